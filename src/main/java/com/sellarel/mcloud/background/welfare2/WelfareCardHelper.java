/*
 * Runs a repeating card read as a state machine: send(2) turns the session on and send(3) off, and
 * each good reply to the command awaited in runState makes decodeResponse return the next command,
 * 102 through 107, for the base class to queue. Along the way it keeps the 104 reply as token, 105
 * as userName and 107 as account, then reports a validation code with an "account;token;userName"
 * payload as command 2 and restarts at 101 while still on. A failed reply also restarts at 101.
 * Every report goes to the Handler as message 200 after 100 ms; framing, encoding, ack matching
 * and wait times come from a WelfareCardProtocol.
 */
package com.sellarel.mcloud.background.welfare2;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.Connection;
import com.sellarel.mcloud.background.abHelper.CommandChannelBase;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class WelfareCardHelper extends CommandChannelBase {

    /**
     * Serves as device id and only channel at registration, and as the upper half of each
     * message's arg1.
     */
    private static int channelId = 104;
    /**
     * Id of the command whose reply is awaited; 0 means waiting for the reply to the start command
     * 2.
     */
    private int runState;
    private byte[] account;
    private byte[] token;
    private byte[] userName;

    private WelfareCardProtocol protocol;
    private Handler handler;

    public WelfareCardHelper(Handler handler, Connection connection) {
        super(connection);
        this.handler = handler;
    }

    /**
     * True between an accepted send(2) and an accepted send(3) or uninit; gates send and the
     * restart of reads.
     */
    private boolean active;

    /**
     * Describes this device to BFactory: one channel with id 104, Bluetooth classic transport,
     * opened automatically, handled by this class.
     */
    public static void register() {
        MeasureConfig mc = new MeasureConfig();
        mc.deviceType = DeviceType.WELFARE_CARD2;
        mc.deviceId = channelId;
        mc.channels = new int[]{channelId};
        mc.connectionType = BFactory.DeviceKind.BLUETOOTH_CLASSIC;
        mc.autoOpen = true;
        mc.deviceClass = WelfareCardHelper.class;
        BFactory.registerType(mc);
    }

    private void notifyStatus(int command, int code, byte[] content) {

        Message msg = handler.obtainMessage();
        msg.what = 200;
        // Channel id in the high 16 bits with the resolved device id ORed in: 104 << 16 gives
        // 6815744 before the OR.
        msg.arg1 = ((channelId << 16) | BFactory.resolveDeviceId(channelId));
        msg.arg2 = command;

        HashMap arg = new HashMap();
        arg.put("status", Integer.valueOf(code));
        arg.put("detail", content);

        msg.obj = arg;

        // Every report is delivered 100 ms later on the Handler's thread.
        handler.sendMessageDelayed(msg, 100L);
    }

    private boolean isAlphanumeric(String string) {
        // The star accepts the empty string, so an empty account or token passes; matches() must
        // cover the whole string.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]*");
        return pattern.matcher(string).matches();
    }

    // 0: 数据完整有效, 1: 数据缺失, 2: 格式不符
    private int validateData() {

        // userName is only checked for presence, not format; account and token are read with the
        // default charset.
        if (this.account == null || this.token == null || this.userName == null) {
            return 1;
        }
        if (isAlphanumeric(new String(this.account)) && isAlphanumeric(new String(this.token))) {
            return 0;
        }
        return 2;
    }

    public boolean isResponseValid(int command, int ackCommand) {
        return protocol.isResponseValid(command, ackCommand);
    }

    /**
     * Called by the base class for every message; returning null queues nothing.
     */
    public Command2 decodeResponse(DeviceMessage m) {

        Command2 command = null;

        // Raw chunks are passed on with their byte count as status and never advance the state.
        if (m.command == -1) {
            notifyStatus(m.command, m.status, m.content);
            return null;
        }

        // Non-zero status covers device errors and the -1 the sender uses for a timeout.
        if (m.status != 0) {
            if (active) {
                try {
                    // The pause runs on the thread that called onReceived: the reader for device
                    // replies, the sender for timeouts.
                    Thread.sleep(600L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Checked again after the pause; the restart begins at 101 whatever state was current.
            if (active) {
                command = new Command2(101, null);
                runState = 101;
            }
            notifyStatus(2, m.status, "read failed".getBytes());
        } else {
            // A reply to the stop command 3, or any reply while off, is passed through as is and
            // resets the state to 0.
            if (!active || m.command == 3) {
                notifyStatus(m.command, m.status, m.content);
                runState = 0;
                return null;
            }


            // A reply whose command doesn't match the state returns null and leaves the state as
            // it was. Trace: after send(2) is acked in state 0 the chain queues 102, 103 up to
            // 107; the 107 reply triggers the report and queues 101, whose reply starts 102 again.
            switch (runState) {//当前状态
                case 0:
                    if (m.command != 2) {
                        return command;
                    }
                    command = new Command2(102, null);
                    // Clears earlier results so the next report only holds values from this pass.
                    this.account = null;
                    this.token = null;
                    this.userName = null;

                    runState = 102;
                    try {
                        Thread.sleep(600L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;

                case 101:
                    if (m.command != 101) {
                        return command;
                    }
                    command = new Command2(102, null);
                    this.account = null;
                    this.token = null;
                    this.userName = null;

                    runState = 102;
                    try {
                        Thread.sleep(600L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;

                case 102:
                    if (m.command != 102) {
                        return command;
                    }

                    command = new Command2(103, null);

                    runState = 103;
                    break;


                case 103:
                    if (m.command != 103) {
                        return command;
                    }

                    command = new Command2(104, null);

                    runState = 104;
                    break;

                case 104:
                    if (m.command != 104) {
                        return command;
                    }

                    command = new Command2(105, null);
                    this.runState = 105;
                    this.token = m.content;
                    // The token is reported on its own as soon as it arrives.
                    notifyStatus(m.command, m.status, this.token);
                    break;

                case 105:
                    if (m.command != 105) {
                        return command;
                    }

                    command = new Command2(106, null);
                    this.runState = 106;
                    this.userName = m.content;

                    notifyStatus(m.command, m.status, this.userName);
                    break;

                case 106:
                    if (m.command != 106) {
                        return command;
                    }

                    command = new Command2(107, null);
                    this.runState = 107;
                    break;

                case 107:
                    if (m.command != 107) {
                        return command;
                    }

                    this.account = m.content;

                    // Reported as command 2, with validateData's code as status and the joined
                    // fields as detail.
                    notifyStatus(2, validateData(), buildPayload());

                    this.runState = 101;
                    try {
                        Thread.sleep(1200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // After a send(3) during the pause, no further read is queued.
                    if (active) {
                        command = new Command2(101, null);
                    }
                    break;
            }

        }
        return command;
    }

    /**
     * Does nothing, so params given to send and post go no further.
     */
    public void notifyListener(HashMap m) {
    }

    /**
     * Joins account, token and userName with ';', missing ones as empty: account "A1" with nothing
     * else gives "A1;;". userName is decoded as GB2312, the others with the default charset.
     */
    private byte[] buildPayload() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(this.account == null ? "" : new String(this.account));
        buffer.append(";");
        buffer.append(this.token == null ? "" : new String(this.token));
        buffer.append(";");
        try {
            buffer.append(this.userName == null ? "" : new String(this.userName, "GB2312"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            buffer.append("");
        }
        return buffer.toString().getBytes();
    }

    public byte[] encodeCommand(Command2 command) {
        return this.protocol.encodeCommand(command);
    }

    public DeviceMessage[] decodeFrames(int command, byte[] content) {
        return this.protocol.decodeFrames(command, content);
    }

    /**
     * While off, 3 is refused and 2 turns the session on; while on, only 3 passes and turns it
     * off. The flag changes before super.send, so it changes even when the channel isn't connected
     * and -1 comes back; post is not gated.
     */
    public int send(int command, HashMap params) {
        if (!this.active) {
            if (command == 2) {
                this.active = true;
            } else {
                if (command == 3) {
                    return -1;
                }

            }

        } else if (this.active) {
            if (command == 3) {
                this.active = false;
            } else {
                return -1;
            }
        }
        return super.send(command, params);
    }

    public int uninit() {
        // Reset so the next session starts off and at state 0.
        this.active = false;
        this.runState = 0;
        return super.uninit();
    }

    public DeviceType getDeviceType() {
        return DeviceType.WELFARE_CARD2;
    }

    /**
     * Used by the sender as its wait after each attempt, in milliseconds.
     */
    public int getResponseTimeout(int command) {
        return this.protocol.getWaitTime(command);
    }
}
