/*
 * Runs a card-reading sequence over a classic Bluetooth command channel. After send(2) makes it
 * active, each response that matches the expected command returns the next one, from 102 through
 * 107. Along the way it stores the secret from response 104, the holder name from 105 and the
 * account from 107. The last step reports the validated, semicolon-joined payload through the
 * handler and, while still active, restarts at command 101. A failed response also restarts at
 * 101, while command 3 or uninit stops the cycle, and all byte handling goes through a
 * WelfareCardBackend.
 */
package com.sellarel.mcloud.background.welfare;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.CommandChannelBase;
import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.Connection;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Pattern;

public class WelfareCardChannel extends CommandChannelBase {
    /**
     * Serves as the registered device id, the only channel and the high half of every status
     * message's arg1.
     */
    private static int welfareCmd = 101;
    private WelfareCardBackend backend;
    /**
     * 0 before a cycle; otherwise the number of the command last sent in the read chain, which is
     * also the response number decodeResponse waits for.
     */
    private int state;
    private byte account[];
    private byte secret[];
    private byte holderName[];
    /**
     * Set by send(2) and cleared by send(3) and uninit; decodeResponse chains further commands
     * only while it is true.
     */
    private boolean active;

    private Handler handler;

    public WelfareCardChannel(Handler handler, Connection connection) {
        super(connection);
        this.handler = handler;
    }

    private void sendStatusMessage(final int cmd, final int status, final byte[] payload) {
        Message msg = handler.obtainMessage();
        msg.what = 200;
        // With welfareCmd 101 and no registered type of two or more channels listing 101,
        // resolveDeviceId returns 101 unchanged, so arg1 = (101 << 16) | 101 = 6619237. The map
        // carries the status and bytes, and the message is posted 100 ms later.
        msg.arg1 = (welfareCmd << 16) | BFactory.resolveDeviceId(welfareCmd);
        msg.arg2 = cmd;
        HashMap contentMap = new HashMap();
        contentMap.put("status", status);
        contentMap.put("detail", payload);
        msg.obj = contentMap;
        handler.sendMessageDelayed(msg, 100);
    }

    private boolean isAlphanumeric(String s) {
        // The star also accepts an empty string, so an empty account or secret passes.
        Pattern regex = Pattern.compile("[a-zA-Z0-9]*");
        return regex.matcher(s).matches();
    }

    private byte[] buildPayload() {
        StringBuffer sb = new StringBuffer();
        // Null parts become empty text, so account "A1", secret "B2" and name "N" give "A1;B2;N".
        // Only the name is decoded as GB2312; the other parts and the result use the platform
        // default charset.
        sb.append(account == null ? "" : new String(account))
                .append(";");
        sb.append(secret == null ? "" : new String(secret))
                .append(";");
        try {
            sb.append(holderName == null ? "" : new String(holderName, "GB2312"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sb.append("");
        }
        return sb.toString().getBytes();
    }

    public static void registerType() {
        MeasureConfig info = new MeasureConfig();
        info.deviceType = DeviceType.WELFARE_CARD;
        // deviceId is the registry id: BFactory.getDeviceId and typeById both
        // read it.
        info.deviceId = welfareCmd;
        // With a single channel this type is skipped by resolveDeviceId; getChannelInstance builds
        // deviceClass through the (Handler, Connection) constructor, because BLUETOOTH_CLASSIC
        // falls through to that case.
        info.channels = new int[]{welfareCmd};
        info.connectionType = BFactory.DeviceKind.BLUETOOTH_CLASSIC;
        info.autoOpen = true;
        info.deviceClass = WelfareCardChannel.class;
        BFactory.registerType(info);
    }

    private int validateData() {
        // Returns 1 when any part is missing, 2 when the account or secret holds anything but
        // ASCII letters and digits, and 0 otherwise; this value becomes the status of the final
        // report.
        if (account == null || secret == null || holderName == null) {
            return 1;
        }
        if (!isAlphanumeric(new String(account)) || !isAlphanumeric(new String(secret))) {
            return 2;
        }
        return 0;
    }

    @Override
    public boolean isResponseValid(int command, int ackCommand) {
        return backend.isValidCommand(command, ackCommand);
    }

    @Override
    public Command2 decodeResponse(DeviceMessage m) {
        Command2 cmd = null;
        // A response with command -1 is passed on as is, with no next command and no state change.
        if (m.command == -1) {
            sendStatusMessage(m.command, m.status, m.content);
        } else if (m.status == 0) {
            // When the channel is inactive or the response is to command 3, the cycle ends and
            // state resets, so a later start begins again from 0.
            if (!active || m.command == 3) {
                sendStatusMessage(m.command, m.status, m.content);
                state = 0;
                return null;
            }
            // each expected response advances the read sequence to the next command
            switch (state) {
                // In state 0 only the answer to command 2 starts the chain, which jumps straight
                // to 102 and clears the previous card's fields. A response that does not match the
                // expected command returns null and leaves state unchanged, so the chain waits.
                case 0:
                    if (m.command == 2) {
                        cmd = new Command2(102, null);
                        account = null;
                        secret = null;
                        holderName = null;
                        state = 102;
                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 101:
                    if (m.command == 101) {
                        cmd = new Command2(102, null);
                        account = null;
                        secret = null;
                        holderName = null;
                        state = 102;
                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 102:
                    if (m.command == 102) {
                        cmd = new Command2(103, null);
                        state = 103;
                    }
                    break;
                case 103:
                    if (m.command == 103) {
                        cmd = new Command2(104, null);
                        state = 104;
                    }
                    break;
                case 104:
                    if (m.command == 104) {
                        cmd = new Command2(105, null);
                        state = 105;
                        // The secret is reported at once, ahead of the final payload; the holder
                        // name follows the same pattern in state 105.
                        secret = m.content;
                        sendStatusMessage(m.command, m.status, secret);
                    }
                    break;
                case 105:
                    if (m.command == 105) {
                        cmd = new Command2(106, null);
                        state = 106;
                        holderName = m.content;
                        sendStatusMessage(m.command, m.status, holderName);
                    }
                    break;
                case 106:
                    if (m.command == 106) {
                        cmd = new Command2(107, null);
                        state = 107;
                    }
                    break;
                case 107:
                    if (m.command == 107) {
                        account = m.content;
                        // The account arrives last, so validation and the joined payload are
                        // reported here under command number 2.
                        sendStatusMessage(2, validateData(), buildPayload());
                        state = 101;
                        try {// wait before starting the next read cycle
                            Thread.sleep(1200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // active is checked only after the 1200 ms pause, so command 101 is
                        // returned only if the channel is still active then.
                        if (active) {
                            cmd = new Command2(101, null);
                        }
                    }
                    break;
            }
        } else {
            // A non-zero status waits 600 ms and restarts at 101 while active; the failure text is
            // reported under command 2 either way.
            if (active) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (active) {
                cmd = new Command2(101, null);
                state = 101;
            }
            sendStatusMessage(2, m.status, "read failed".getBytes());
        }
        return cmd;
    }

    @Override
    public byte[] encodeCommand(Command2 cmd) {
        return backend.encodeCommand(cmd);
    }

    @Override
    public DeviceMessage[] decodeFrames(int command, byte[] datagrams) {
        return backend.decodeResponse(command, datagrams);
    }

    @Override
    public void notifyListener(HashMap map) {

    }

    @Override
    public int send(int command, HashMap extra) {
        // While active, only command 3 passes and clears the flag, and everything else returns -1.
        // While inactive, 2 sets the flag, 3 returns -1, and other commands pass without changing
        // it.
        if (active) {
            if (command == 3) {
                active = false;
            } else {
                return -1;
            }
        } else {
            if (command == 2) {
                active = true;
            } else if (command == 3) {
                return -1;
            }
        }
        return super.send(command, extra);
    }

    @Override
    public int uninit() {
        // With state cleared, the next cycle starts from 0 and waits for the answer to command 2.
        active = false;
        state = 0;
        return super.uninit();
    }

    @Override
    public int getResponseTimeout(int command) {
        // The backend's mapCommand value for the command is returned as the response timeout.
        return backend.mapCommand(command);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.WELFARE_CARD;
    }
}
