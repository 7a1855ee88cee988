/*
 * Drives MMeasureService the way a bound client would: each test registers Bluetooth devices
 * through BluetoothStandIn, binds a MeasureServiceHost.Client, sends it Messages and compares the
 * collected replies, written as what/arg2 strings, with expected lists. send clears the reply list
 * before every request and then lets the app run for a set time through AppHost.settle, so each
 * assertion sees only what answered the latest request. assertState asks for the service's state
 * and checks that exactly one reply came, with its code and address. setUp calls
 * BluetoothStandIn.phone() before any device is added, and tearDown unbinds the client, so every
 * test must assign client.
 */
package com.caldanor.nmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Message;

import com.caldanor.nmg.host.AppHost;
import com.caldanor.nmg.host.BluetoothStandIn;
import com.caldanor.nmg.host.MeasureServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MMeasureService as a client app uses it (bound, spoken to by Messenger) with stand-in Bluetooth
 * devices: a blood-pressure meter found by its name and opened over BLE, a classic one opened at
 * its address, and the search's rules and error paths. A meter is asked for under its family
 * (blood pressure, 13) with its model as child (11 BLE, 1 classic).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothStandIn.ShadowStandInDevice.class, BluetoothStandIn.ShadowStandInSocket.class})
public class MeasureServiceTest {

    private static final String METER = "C0:11:22:33:44:55";
    // The family sits in the low 16 bits and the model above them: since << binds tighter than |,
    // 13 | 11 << 16 is 13 + 720896 = 720909.
    private static final int BLE_METER = 13 | 11 << 16;
    // Same family as BLE_METER with model 1 above it: 13 | 1 << 16 is 13 + 65536 = 65549.
    private static final int CLASSIC_METER = 13 | 1 << 16;

    private MeasureServiceHost.Client client;

    @Before
    public void setUp() {
        BluetoothStandIn.phone();
    }

    @After
    public void tearDown() {
        // Called for every test, so a test that never binds would fail here.
        client.unbind();
    }

    private void send(int what, int arg1, Object obj, long millis) throws Exception {
        // Cleared before sending so codes() and reply() look only at replies that arrive after
        // this request.
        client.replies.clear();
        // arg2 is always sent as 0; arg1 carries the type id and obj the address filter or null.
        client.send(what, arg1, 0, obj);
        // millis is how long the app may run before the check; searches that must end on their own
        // are given up to 6000.
        AppHost.settle(millis);
    }

    /** The replies as what/arg2 (status code or command). */
    private List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (Message reply : client.replies) {
            // A reply with what 100 and arg2 1012 becomes "100/1012"; data chunks show as
            // "200/-1".
            codes.add(reply.what + "/" + reply.arg2);
        }
        return codes;
    }

    private Message reply(int code) {
        for (Message reply : client.replies) {
            // Returns the first match only, so a code that repeats is checked at its first
            // occurrence.
            if (reply.arg2 == code) {
                return reply;
            }
        }
        // Lists every reply received, to show what came instead.
        throw new AssertionError("no reply " + code + " in " + codes());
    }

    private void assertState(int code, String address) throws Exception {
        send(4, 13, null, 200);
        assertEquals(List.of("100/" + code), codes());
        // An empty string, not null, is the address expected when nothing is open.
        assertEquals(address, client.replies.get(0).obj);
    }

    @Test
    public void bleMeterIsFoundOpenedQueriedAndClosedAndItsChunksReachTheClient() throws Exception {
        // A BLE device with name, address, signal strength -58 and two chunks of data it sends
        // once opened.
        BluetoothStandIn.ble("mCloud-P4", METER, -58, new byte[]{(byte) 0xA1, 0x02}, new byte[]{0x03});
        client = MeasureServiceHost.bind();
        assertState(1001, "");

        send(1, BLE_METER, METER, 2500);
        // Only the first four replies have a fixed order; the rest are data chunks whose count
        // depends on how the read thread splits the stream.
        assertEquals(List.of("100/1002", "100/1003", "100/1011", "100/1012"), codes().subList(0, 4));
        assertEquals("mCloud-P4|" + METER, ((Map) reply(1003).obj).get("detail"));
        assertEquals(-58, ((Map) reply(1003).obj).get("rssi"));
        assertEquals(METER, reply(1012).obj);
        // the read thread reads the stream as it comes: the two chunks arrive alone or together
        StringBuilder bytes = new StringBuilder();
        // Chunks start at index 4, after the four status replies checked above.
        for (Message chunk : client.replies.subList(4, client.replies.size())) {
            assertEquals("200/-1", chunk.what + "/" + chunk.arg2);
            assertEquals(13, chunk.arg1);
            bytes.append(((Map) chunk.obj).get("detail"));
        }
        // The hex of all chunks joined: 0xA1 0x02 then 0x03 give "A10203" however they were split.
        assertEquals("A10203", bytes.toString());

        assertState(1012, METER);
        // Closing yields one reply carrying the address that was open, after which the state is
        // the empty one again.
        send(3, 13, null, 1000);
        assertEquals(List.of("100/1014"), codes());
        assertEquals(METER, client.replies.get(0).obj);
        assertState(1001, "");
    }

    @Test
    public void disconnectReportOfAnotherDeviceLeavesTheOpenMeterOpen() throws Exception {
        BluetoothStandIn.ble("mCloud-P4", METER, -58);
        client = MeasureServiceHost.bind();
        send(1, BLE_METER, METER, 2500);

        // posted to the service's handler as a device channel posts it
        send(1014, BLE_METER, "D0:00:00:00:00:01", 500);
        assertEquals(List.of(), codes());
        assertState(1012, METER);
        send(3, 13, null, 1000);
    }

    @Test
    public void classicMeterOpensAtTheFilterAddressWithoutASearch() throws Exception {
        BluetoothStandIn.classic("00:11:22:33:44:77", new byte[]{(byte) 0xAA, 0x01});
        client = MeasureServiceHost.bind();

        // With the classic model the filter address is opened directly, so no search replies come
        // before the open replies and the single data chunk.
        send(1, CLASSIC_METER, "00:11:22:33:44:77", 1500);
        assertEquals(List.of("100/1011", "100/1012", "200/-1"), codes());
        assertEquals("AA01", ((Map) reply(-1).obj).get("detail"));
        send(3, 13, null, 1000);
        assertEquals(List.of("100/1014"), codes());
    }

    @Test
    public void classicMeterSwitchedOffWhileOpenIsReportedClosed() throws Exception {
        BluetoothStandIn.classic("00:11:22:33:44:77", new byte[]{(byte) 0xAA, 0x01});
        client = MeasureServiceHost.bind();
        send(1, CLASSIC_METER, "00:11:22:33:44:77", 1500);

        client.replies.clear();
        // Switching the device off, with no request from the client, must by itself produce the
        // closed reply.
        BluetoothStandIn.off("00:11:22:33:44:77");
        AppHost.settle(1000);
        assertEquals(List.of("100/1014"), codes());
        assertEquals("00:11:22:33:44:77", client.replies.get(0).obj);
        assertState(1001, "");
    }

    @Test
    public void searchThatFindsNoMeterEndsWith1006() throws Exception {
        // The only device advertises another name, so the search ends without a match.
        BluetoothStandIn.ble("Thermo-X", METER, -60);
        client = MeasureServiceHost.bind();

        send(1, BLE_METER, null, 6000);
        assertEquals(List.of("100/1002", "100/1006"), codes());
        assertEquals("1|not found", reply(1006).obj);
        assertState(1001, "");
    }

    @Test
    public void meterTheFilterDoesNotNameIsReportedAndOpenedOnlyWhenTheClientPicksIt() throws Exception {
        BluetoothStandIn.ble("mCloud-P4", METER, -58);
        client = MeasureServiceHost.bind();

        // The filter names another address, so the meter is only reported; asking again with the
        // meter's own address then opens it.
        send(1, BLE_METER, "D0:00:00:00:00:01", 6000);
        assertEquals(List.of("100/1002", "100/1003", "100/1005"), codes());
        send(1, BLE_METER, METER, 2500);
        assertEquals(List.of("100/1011", "100/1012"), codes());
        send(3, 13, null, 1000);
    }

    @Test
    public void typeIdThatNothingRegistersIsNotKept() throws Exception {
        client = MeasureServiceHost.bind();

        // 77 has no model bits and a family nothing registers, so there is no reply at all, and
        // the state query afterwards shows arg1 0.
        send(1, 77, null, 1000);
        assertEquals(List.of(), codes());
        send(4, 77, null, 200);
        assertEquals(List.of("100/1001"), codes());
        assertEquals(0, client.replies.get(0).arg1);
    }

    @Test
    public void disconnectWhileSearchingStopsTheSearch() throws Exception {
        client = MeasureServiceHost.bind();

        send(1, BLE_METER, null, 500);
        assertEquals(List.of("100/1002"), codes());
        // Closing during the search gets no reply, and the 6000 ms wait outlasts the search, so an
        // empty list also shows its end report never came.
        send(3, 13, null, 6000);
        assertEquals(List.of(), codes());
        // No LE scan callback left on the adapter shows the scan itself was stopped.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertState(1001, "");
    }
}
