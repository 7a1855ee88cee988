package com.caldanor.nmg.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MMeasureService;
import com.sellarel.mcloud.background.abHelper.BFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The measuring service's host: binds MMeasureService as Android does for a client app (the
 * system creates the service and hands the binder of its onBind to the client's bindService), then
 * plays that client: sends the messages of host.args to the service's Messenger, each with the
 * client's own Messenger as replyTo, and prints every reply (what, arg1, arg2, obj). Arguments:
 * what,arg1[,arg2[,obj]] is a message (arg1 written parent/child is parent | child << 16, as
 * MeasureHandler reads it; obj is the text after the third comma); wait:ms lets the service and
 * the devices run. Each message is followed by 1.5 s of running. Setup arguments, anywhere, set up
 * the stand-in devices before the service starts (BluetoothStandIn: ble:..., bt:...; AudioStandIn:
 * headset:..., mic:...). Run through
 * scripts/start.sh com.sellarel.mcloud.background.MMeasureService ...
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothStandIn.ShadowStandInDevice.class)
public class MeasureServiceHost {

    /**
     * A client app's side of the binding: its Messenger to the service and the replies it got.
     */
    public static final class Client implements ServiceConnection {

        public final List<Message> replies = new ArrayList<>();
        private final ServiceController<MMeasureService> system;
        private Messenger service;
        private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
                System.out.println("[reply] what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " obj=" + msg.obj);
            }
        });

        private Client(ServiceController<MMeasureService> system) {
            this.system = system;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

        public void send(int what, int arg1, int arg2, Object obj) throws RemoteException {
            Message msg = Message.obtain(null, what, arg1, arg2, obj);
            msg.replyTo = replyTo;
            service.send(msg);
        }

        /**
         * The client leaves; with no client left, the system unbinds and destroys the service.
         */
        public void unbind() {
            RuntimeEnvironment.getApplication().unbindService(this);
            system.unbind().destroy();
        }
    }

    /**
     * The stand-ins' setup arguments; false when arg is none.
     */
    public static boolean setup(String arg) {
        return BluetoothStandIn.setup(arg) || AudioStandIn.setup(arg);
    }

    /**
     * Creates the service as the system does when a client binds it, and binds a client.
     */
    public static Client bind() {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MMeasureService.class);
        ServiceController<MMeasureService> system = Robolectric.buildService(MMeasureService.class, intent).create();
        IBinder binder = system.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MMeasureService.class), binder);
        Client client = new Client(system);
        app.bindService(intent, client, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    /**
     * Robolectric keeps static fields from one run to the next in the same JVM: BFactory's cached
     * channels, bound to an earlier service, are dropped as in a new process.
     */
    private static void freshProcess() {
        for (DeviceType type : DeviceType.values()) {
            BFactory.resetDeviceCache(type);
            BFactory.resetChannel(type);
            BFactory.setValue(BFactory.getDeviceId(type), 0);
        }
        BFactory.setTestMode(false);
    }

    /** An arg1: a number, or parent/child. */
    private static int packed(String text) {
        String[] ids = text.split("/");
        return ids.length > 1 ? Integer.parseInt(ids[0]) | Integer.parseInt(ids[1]) << 16 : Integer.parseInt(text);
    }

    @Test
    public void start() throws Exception {
        BluetoothStandIn.phone();
        AudioStandIn.phone();
        String spec = System.getProperty("host.args", "").trim();
        List<String> steps = new ArrayList<>();
        for (String arg : spec.isEmpty() ? new String[0] : spec.split("\\s+")) {
            if (!setup(arg) && !arg.equals(MMeasureService.class.getName())) {
                steps.add(arg);
            }
        }
        Client client = bind();
        System.out.println("[host] MMeasureService bound");
        for (String step : steps) {
            if (step.startsWith("wait:")) {
                AppHost.settle(Long.parseLong(step.substring(5)));
                continue;
            }
            String[] fields = step.split(",", 4);
            int what = Integer.parseInt(fields[0]);
            int arg1 = fields.length > 1 ? packed(fields[1]) : 0;
            int arg2 = fields.length > 2 ? Integer.parseInt(fields[2]) : 0;
            String obj = fields.length > 3 ? fields[3] : null;
            System.out.println("[send] what=" + what + " arg1=" + arg1 + " arg2=" + arg2 + " obj=" + obj);
            client.send(what, arg1, arg2, obj);
            AppHost.settle(1500);
        }
        client.unbind();
    }
}
