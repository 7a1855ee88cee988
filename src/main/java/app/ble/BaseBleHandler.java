/*
 * Base class for per-operation BLE handlers. onWrite logs the operation name that
 * ByteUtil.getOperate derives from the outgoing bytes and its hex form, then passes the bytes to
 * client.b along with the service and characteristic UUIDs and the response. Every other hook is
 * an empty default for subclasses to override. DeviceManager fetches handlers by operation name
 * from its router and calls hooks such as onNotify, onRead, onSync, onStopMeasure and onDisconnect
 * on them.
 */
package app.ble;

import android.content.Context;

import com.inuker.bluetooth.library.a_2;
import com.inuker.bluetooth.library.j.k.f_2;

import app.ble.bean.PersonInfoBean;
import app.ble.callback.DataCallback;
import app.ble.constant.ByteUtil;
import app.ble.constant.Constants;
import app.ble.param.ParamObject;
import app.ble.util.BytesUtil;

public abstract class BaseBleHandler {

    /**
     * Stays null until setContext is called; nothing in this base class reads it.
     */
    protected Context context;

    /**
     * 写入数据
     *
     * @param value    指令值
     * @param mac      mac地址
     */

    public int onWrite(byte[] value, a_2 client, String mac, f_2 response) {
        com.inuker.bluetooth.library.m.a_2.d("onWrite,action=" + ByteUtil.getOperate(Constants.notifyUuid, value)
                + ",value=" + BytesUtil.bytesToHex(value));
        client.b(mac, Constants.serviceUuid, Constants.characteristicUuid, value, response);
        // Always returns 0 whatever happens to the write; any outcome can only come back through
        // response.
        return 0;
    }

    public void onRead(a_2 client, String mac, f_2 response) {

    }

    public void onReadSportModel(a_2 client, String mac, f_2 response) {

    }

    public void onDisconnect(final a_2 client, final String mac, final f_2 response) {

    }

    public void onStopMeasure(a_2 client, String mac, f_2 response) {

    }


    public void onSync(final a_2 client, final String mac, final f_2 response, PersonInfoBean user) {

    }


    public void setContext(Context context) {
        this.context = context;
    }

    public void onNotify(a_2 client, String mac, f_2 response, String operate, boolean success, ParamObject value) {

    }

    public void onReceive(byte[] value) {

    }

    public void onReceiveData(byte[] value, DataCallback callback) {

    }

}
