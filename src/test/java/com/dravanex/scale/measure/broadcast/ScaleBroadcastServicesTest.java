/*
 * Runs ScaleBroadcastService and ScaleFoodBroadcastService inside a ScaleServiceHost under
 * Robolectric. Virtual time moves only through host.run, and StandInScale feeds in advertisements
 * or scan failures. Each test then checks three things: the ordered event strings in
 * host.reported, whether the service is still a key in host.running, and which decoder
 * MeasureManager holds. Decoder work is read back from log lines under SdkLogger.TAG, since the
 * decoders only log what they received.
 */
package com.dravanex.scale.measure.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.caldanor.nmg.host.ScaleServiceHost;
import com.caldanor.nmg.host.StandInScale;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import sdk.core.ble.util.SdkLogger;
import sdk.core.scale.manager.MeasureManager;
import sdk.core.scale.measure.broadcast.AlternateBroadcastDecoder;
import sdk.core.scale.measure.broadcast.BroadcastScaleDecoder;

/**
 * The scale broadcast services' jobs as their callers start them, on a stand-in scale, and the
 * rules they rest on: the 5 s hold, the MAC match, the fail type 0 that is no failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleBroadcastServicesTest {

    private static final String MAC = "C4:7C:8D:6A:00:01";
    private static final String OTHER = "C4:7C:8D:6A:00:02";
    /**
     * Key looked up in host.running to tell whether the broadcast service is still alive.
     */
    private static final String BODY = ScaleBroadcastService.class.getName();

    /**
     * A new host per test, since JUnit builds a fresh instance of the class for each test method.
     */
    private final ScaleServiceHost host = new ScaleServiceHost();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every start, intent and permission change in the tests goes through the Application
        // returned here.
        app = host.listen();
    }

    /** Starts a measurement as the SDK's caller does and lets the scan start. */
    private void start(int type, String mac) throws Exception {
        ScaleInfo scale = new ScaleInfo();
        scale.setDeviceType(type);
        scale.setMac(mac);
        assertTrue(ScaleBroadcastService.start(app, scale, new ScaleUser()));
        // Lets the scan come up before a test advertises, so later timings count from here plus
        // 1000 ms.
        host.run(1000);
    }

    private void assertReported(String... events) {
        assertEquals(Arrays.asList(events), host.reported);
    }

    private List<String> decoded() {
        // Keeps only messages containing "Decoder", in log order, so unrelated SDK logging never
        // changes the comparison.
        return ShadowLog.getLogsForTag(SdkLogger.TAG).stream().map(log -> log.msg).filter(msg -> msg.contains("Decoder")).toList();
    }

    @Test
    public void measurementStartsOnTheScalesAdvertisementAndEndsWhenItStops() throws Exception {
        start(121, MAC);
        // The null second argument is an advertisement with no name; the food test passes names
        // here.
        StandInScale.advertise(MAC, null);
        host.run(100);
        assertTrue(MeasureManager.getInstance().getDecoder() instanceof BroadcastScaleDecoder);
        // With no further advertisement, the hold runs out, so state 0 and stop_scan follow state
        // 1.
        host.run(5000);
        assertReported("action_start_scan scan_id=BROADCAST_SCAN_ID",
                "action_device_appear device_appear=" + MAC + ",null",
                "SCALE_STATE device_address=" + MAC + " state=1",
                "SCALE_STATE device_address=" + MAC + " state=0",
                "action_stop_scan scan_id=BROADCAST_SCAN_ID");
        // One advertisement from the matching MAC gives exactly one decode.
        assertEquals(List.of("BroadcastScaleDecoder: 3 bytes from " + MAC + ", not decoded (stand-in)"), decoded());
        assertFalse(host.running.containsKey(BODY));
        // The decoder is cleared once the service stops, so a later measurement starts without
        // one.
        assertEquals(null, MeasureManager.getInstance().getDecoder());
    }

    @Test
    public void anotherScalesAdvertisementIsIgnoredAndTheServiceStopsFiveSecondsAfterTheScanStarts() throws Exception {
        start(120, MAC);
        // OTHER differs from MAC only in its last byte, yet it is still reported as appearing; it
        // never reaches state 1 or a decode.
        StandInScale.advertise(OTHER, null);
        host.run(4100);
        assertTrue(host.running.containsKey(BODY));
        // Worked: the service is still present 5100 ms after start() is called (1000 + 4100) and
        // gone by 5300 ms.
        host.run(200);
        assertReported("action_start_scan scan_id=BROADCAST_SCAN_ID",
                "action_device_appear device_appear=" + OTHER + ",null",
                "SCALE_STATE device_address=" + MAC + " state=0",
                "action_stop_scan scan_id=BROADCAST_SCAN_ID");
        assertEquals(List.of(), decoded());
    }

    @Test
    public void aScaleWithNoMacReportsError1212AndStops() throws Exception {
        // A null MAC gives error 1212 and a state event whose device_address is null.
        start(120, null);
        StandInScale.advertise(MAC, null);
        host.run(100);
        assertTrue(host.reported.contains("BLE_ERROR error_code=1212"));
        assertTrue(host.reported.contains("SCALE_STATE device_address=null state=0"));
        assertFalse(host.running.containsKey(BODY));
    }

    @Test
    public void aScanFailureIsReportedAndStopsTheService() throws Exception {
        start(120, MAC);
        // Type 2 is passed through unchanged as error_code beside a fixed error message.
        StandInScale.failScan(2);
        host.run(100);
        assertTrue(host.reported.contains("SCALE_ERROR device_address=" + MAC + " error_code=2 error_msg=扫描广播秤失败"));
        assertFalse(host.running.containsKey(BODY));
    }

    @Test
    public void stopEndsTheMeasurement() throws Exception {
        start(120, MAC);
        StandInScale.advertise(MAC, null);
        host.run(100);
        assertTrue(ScaleBroadcastService.stop(app));
        host.run(100);
        assertTrue(host.reported.contains("SCALE_STATE device_address=" + MAC + " state=0"));
        assertFalse(host.running.containsKey(BODY));
    }

    @Test
    public void foodScaleTakesTheLatestFoodietAndDecodesOnlyIt() throws Exception {
        app.startForegroundService(new Intent(app, ScaleFoodBroadcastService.class));
        host.run(1000);
        StandInScale.advertise(OTHER, null);
        StandInScale.advertise(MAC, "Foodiet");
        StandInScale.advertise(OTHER, "Fridge");
        StandInScale.advertise(OTHER, "Foodiet");
        host.run(100);
        // Index 1 means the state 5 with no address comes right after the first event, before any
        // scale is picked.
        assertEquals("SCALE_STATE device_address=null state=5", host.reported.get(1));
        // Of four advertisements, only the two named "Foodiet" are decoded, in arrival order; the
        // unnamed one and "Fridge" are skipped.
        assertEquals(List.of("FoodScaleDecoder: 12 bytes from " + MAC + ", not decoded (stand-in)",
                "FoodScaleDecoder: 12 bytes from " + OTHER + ", not decoded (stand-in)"), decoded());
        // The later Foodiet from OTHER replaces MAC as the address reported in state 5.
        assertTrue(host.reported.contains("SCALE_STATE device_address=" + OTHER + " state=5"));
    }

    @Test
    public void eachAdvertisementHoldsTheServiceFiveSecondsLonger() throws Exception {
        start(122, MAC);
        host.run(4000);
        StandInScale.advertise(MAC, null);
        host.run(100);
        // Device type 122 selects AlternateBroadcastDecoder, where 121 selected
        // BroadcastScaleDecoder.
        assertTrue(MeasureManager.getInstance().getDecoder() instanceof AlternateBroadcastDecoder);
        // Worked: the service is still present 4900 ms after the advertisement and gone by 5100
        // ms, so the hold restarts from the latest advertisement, not from the scan start.
        host.run(4800);
        assertTrue(host.running.containsKey(BODY));
        host.run(200);
        assertFalse(host.running.containsKey(BODY));
    }

    @Test
    public void failTypeZeroIsNoFailure() throws Exception {
        start(120, MAC);
        StandInScale.failScan(0);
        host.run(100);
        assertTrue(host.running.containsKey(BODY));
        assertFalse(host.reported.stream().anyMatch(event -> event.startsWith("SCALE_ERROR")));
    }

    @Test
    public void aScanWithoutTheLocationPermissionFails() throws Exception {
        // Denied before start, so the scan fails as it begins and the service stops without any
        // advertisement.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(120, MAC);
        assertTrue(host.reported.contains("SCALE_ERROR device_address=" + MAC + " error_code="
                + BleScanService.SCAN_FAIL_NO_LOCATION_PERMISSION + " error_msg=扫描广播秤失败"));
        assertFalse(host.running.containsKey(BODY));
    }
}
