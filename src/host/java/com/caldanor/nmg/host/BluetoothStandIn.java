package com.caldanor.nmg.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.sellarel.mcloud.background.ble.DeviceChannelC;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in Bluetooth devices for the measuring service (MMeasureService), on Robolectric's
 * Bluetooth shadows; no real device is attached. The phone has Bluetooth on, with BLE, and the app
 * holds the Bluetooth permissions. A BLE device shows once in every LE scan under its name and
 * address with its rssi, accepts a GATT connection 100 ms after it is asked, offers one service
 * holding the characteristics DeviceChannelC looks for (each writable and notifying, with its
 * client configuration descriptor), and, once the client has enabled notifications on one of
 * them, notifies its chunks there, one every 100 ms. A classic device answers a serial-port
 * (RFCOMM) connection at its address and its socket gives its chunks, one every 100 ms; an address
 * with no classic stand-in refuses the connection; a classic device switched off (off()) drops its
 * link, and the phone's socket stream fails from then on. Set up from the host's arguments
 * (MeasureServiceHost) or by tests.
 */
public class BluetoothStandIn {

    private static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString(DeviceChannelC.clientConfigDescriptorUuid);
    private static final String[] CHARACTERISTICS = {DeviceChannelC.commandUuidFfb2, DeviceChannelC.commandUuidFff6,
            DeviceChannelC.uuidFff1, DeviceChannelC.uuidFff4, DeviceChannelC.uuid2a9c, DeviceChannelC.uuidFca2,
            DeviceChannelC.baseTemperatureWriteUuid, DeviceChannelC.baseTemperatureNotifyUuid};
    private static final long TICK = 100;

    private static final List<Advertiser> advertisers = new ArrayList<>();
    private static final List<Link> links = new ArrayList<>();
    private static final Set<BluetoothAdapter.LeScanCallback> served = new HashSet<>();
    private static final Map<String, byte[][]> classic = new HashMap<>();
    private static final Set<String> off = ConcurrentHashMap.newKeySet();
    private static Handler main;

    private static final class Advertiser {
        BluetoothDevice device;
        int rssi;
        byte[][] chunks;
    }

    /** One GATT connection to a BLE stand-in. */
    private static final class Link {
        BluetoothGatt gatt;
        BluetoothGattService service;
        byte[][] chunks;
        int sent;
    }

    /**
     * The phone's Bluetooth, with no device around: the state of a fresh run.
     */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        advertisers.clear();
        links.clear();
        served.clear();
        classic.clear();
        off.clear();
        main = new Handler(Looper.getMainLooper());
        main.postDelayed(BluetoothStandIn::tick, TICK);
    }

    /**
     * ble:name,address[,rssi[,hex/hex...]] or bt:address[,hex/hex...]; false when arg is neither.
     */
    public static boolean setup(String arg) {
        String[] fields = arg.substring(arg.indexOf(':') + 1).split(",");
        if (arg.startsWith("ble:")) {
            ble(fields[0], fields[1], fields.length > 2 ? Integer.parseInt(fields[2]) : -60,
                    chunks(fields.length > 3 ? fields[3] : ""));
        } else if (arg.startsWith("bt:")) {
            classic(fields[0], chunks(fields.length > 1 ? fields[1] : ""));
        } else {
            return false;
        }
        System.out.println("[device] " + arg);
        return true;
    }

    public static void ble(String name, String address, int rssi, byte[]... chunks) {
        Advertiser advertiser = new Advertiser();
        advertiser.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        advertiser.rssi = rssi;
        advertiser.chunks = chunks;
        ShadowBluetoothDevice device = shadowOf(advertiser.device);
        device.setName(name);
        device.setGattConnectionInterceptor(gatt -> accept(gatt, chunks));
        advertisers.add(advertiser);
    }

    public static void classic(String address, byte[]... chunks) {
        classic.put(address, chunks);
    }

    /** The classic device at address is switched off: its link drops. */
    public static void off(String address) {
        off.add(address);
    }

    private static byte[][] chunks(String hex) {
        String[] parts = hex.isEmpty() ? new String[0] : hex.split("/");
        byte[][] chunks = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            chunks[i] = new byte[parts[i].length() / 2];
            for (int j = 0; j < chunks[i].length; j++) {
                chunks[i][j] = (byte) Integer.parseInt(parts[i].substring(2 * j, 2 * j + 2), 16);
            }
        }
        return chunks;
    }

    /** A GATT client asked for the device: it is connected a moment later, as over the air. */
    private static void accept(BluetoothGatt gatt, byte[][] chunks) {
        Link link = new Link();
        link.gatt = gatt;
        link.chunks = chunks;
        link.service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : CHARACTERISTICS) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            link.service.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(link.service);
        String address = gatt.getDevice().getAddress();
        main.postDelayed(() -> {
            links.add(link);
            shadowOf(gatt).notifyConnection(address);
        }, TICK);
    }

    /**
     * Every 100 ms on the main thread: each new LE scan gets every BLE device once, and each
     * connection with notifications on gets its next chunk.
     */
    private static void tick() {
        Set<BluetoothAdapter.LeScanCallback> scans = new HashSet<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        served.retainAll(scans);
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            if (served.add(scan)) {
                for (Advertiser advertiser : advertisers) {
                    scan.onLeScan(advertiser.device, advertiser.rssi, new byte[0]);
                }
            }
        }
        for (Link link : links) {
            BluetoothGattCharacteristic notifying = subscribed(link);
            if (notifying != null && link.sent < link.chunks.length && shadowOf(link.gatt).isConnected()) {
                notifying.setValue(link.chunks[link.sent++]);
                shadowOf(link.gatt).getGattCallback().onCharacteristicChanged(link.gatt, notifying);
            }
        }
        main.postDelayed(BluetoothStandIn::tick, TICK);
    }

    private static BluetoothGattCharacteristic subscribed(Link link) {
        for (BluetoothGattCharacteristic characteristic : link.service.getCharacteristics()) {
            byte[] config = characteristic.getDescriptor(CLIENT_CONFIG).getValue();
            if (Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(config, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * The classic stand-ins' side of the phone's RFCOMM sockets (registered through @Config).
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowStandInDevice extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice realDevice;

        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return answer(super.createRfcommSocketToServiceRecord(uuid));
        }

        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            return answer(super.createRfcommSocketToServiceRecord(null));
        }

        private BluetoothSocket answer(BluetoothSocket socket) throws IOException {
            // the socket knows the device it is for, as on Android
            ReflectionHelpers.setField(socket, "mDevice", realDevice);
            byte[][] chunks = classic.get(realDevice.getAddress());
            if (chunks == null) {
                // nobody answers at this address: connect() is refused
                socket.close();
                return socket;
            }
            OutputStream feeder = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
            Thread device = new Thread(() -> {
                try {
                    for (byte[] chunk : chunks) {
                        Thread.sleep(TICK);
                        feeder.write(chunk);
                        feeder.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    // the socket was closed
                }
            }, "classic stand-in " + realDevice.getAddress());
            device.setDaemon(true);
            device.start();
            return socket;
        }
    }

    /**
     * The phone's side of a classic stand-in's socket (registered through @Config): once the
     * device is switched off, the stream fails as an Android socket's does when the link is lost.
     */
    @Implements(BluetoothSocket.class)
    public static class ShadowStandInSocket extends ShadowBluetoothSocket {

        @RealObject
        private BluetoothSocket realSocket;

        @Override
        @Implementation
        protected InputStream getInputStream() {
            return new FilterInputStream(super.getInputStream()) {
                @Override
                public int available() throws IOException {
                    if (off.contains(realSocket.getRemoteDevice().getAddress())) {
                        throw new IOException("bt socket closed");
                    }
                    return super.available();
                }
            };
        }
    }
}
