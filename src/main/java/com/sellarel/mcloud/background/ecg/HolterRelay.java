/*
 * Drives paged data transfers ("relays") from the HOLTER device over its connection. Each device
 * reply enters decodeResponse and is first forwarded to the supplied Handler. Depending on
 * relayState, the reply is then parsed into report segments, arrhythmia events, heart-rate samples
 * or ECG slices, and answered with the Command2 that requests the next page. notifyListener
 * starts, switches or cancels a relay and sets the deadlines and VRG counter that decodeResponse
 * later reads. A relay ends when a page is short, empty or past its deadline, and sendRelayEnd
 * then posts a what=300 message.
 */
package com.sellarel.mcloud.background.ecg;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.CommandChannelBase;
import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.Connection;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;
import com.sellarel.mcloud.background.r.d.ArrhythmiaEvent;
import com.sellarel.mcloud.background.r.d.EcgSlice;
import com.sellarel.mcloud.background.r.d.HrSample;
import com.sellarel.mcloud.background.r.d.ReportSegment;
import com.sellarel.mcloud.background.codec.ByteCodec;
import com.sellarel.mcloud.background.codec.TimeCodec;

import java.util.HashMap;

public class HolterRelay extends CommandChannelBase {
    private Handler handler;

    public HolterRelay(Handler handler, Connection connection) {
        super(connection);
        this.handler = handler;
    }

    /**
     * Relay phase: 0 idle, 1 report segments (command 15), 2 arrhythmia events (56), 3 heart rate
     * at 60 per sample, 4 heart rate at 1 per sample (both 57), 5 ECG slices (58), 6 ECG paused
     * behind VRG requests (54). It is set by notifyListener and by the transitions inside
     * decodeResponse.
     */
    private int relayState;
    /**
     * Number of successful VRG replies still to absorb in state 6 before ECG resumes;
     * notifyListener sets it to 5 for relay 54 unless vrgTimes overrides it.
     */
    private long vrgCount;
    /**
     * End time for the 1-per-sample heart-rate relay: validateSamples ends the relay when a page
     * reaches exactly this time and ignores pages ending outside the 540000 before it.
     */
    private long hrDeadLine;
    /**
     * nextEcgOffset stops the ECG relay once ecgCursor passes this value.
     */
    private long ecgDeadLine;

    /**
     * Adds a MeasureConfig to BFactory that maps the HOLTER type to this class, with id 6, channel
     * 6, a BLE connection and autoOpen off.
     */
    public static void register() {
        MeasureConfig cfg = new MeasureConfig();
        cfg.deviceType = DeviceType.HOLTER;
        cfg.deviceId = 6;
        cfg.channels = new int[] { 6 };
        cfg.connectionType = BFactory.DeviceKind.BLE;
        cfg.autoOpen = false;
        cfg.deviceClass = HolterRelay.class;
        BFactory.registerType(cfg);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.HOLTER;
    }

    @Override
    public Command2 decodeResponse(DeviceMessage msg) {
        ArrhythmiaEvent[] events = null;
        HrSample[] samples = null;
        ReportSegment[] segments = null;
        EcgSlice slice = null;

        // Every reply, whatever the state, is echoed to the Handler first as what=200 with the
        // device id, the command and a status/detail map, delayed by 100 ms.
        Message handlerMsg = handler.obtainMessage();
        handlerMsg.what = 200;
        handlerMsg.arg1 = BFactory.getDeviceId(DeviceType.HOLTER);
        handlerMsg.arg2 = msg.command;
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("status", msg.status);
        args.put("detail", msg.content);
        handlerMsg.obj = args;
        handler.sendMessageDelayed(handlerMsg, 100);

        Command2 next = null;
        if (msg.command == 10) // 接力中断，确保重连时要清除接力状态
        {
            // Command 10 resets relayState to 0, so the switch below falls to default and no
            // follow-up command is returned.
            relayState = 0;
            buildVrgRequest(0);
        }
        switch (relayState) {
            case 1: // report segment relay
                // While a relay runs, replies for other commands are ignored: next stays null, so
                // nothing is sent.
                if (msg.command != 15) {
                    break;
                }
                // A positive status leaves segments null, which lastSegmentId treats as the end of
                // the relay.
                if (msg.status <= 0) {
                    segments = ReportSegment.parseAll(msg.content, 0, msg.content.length);
                }
                // A full page of 18 or more segments continues from the id of its last segment;
                // e.g. 180 content bytes give 18 ten-byte segments, so another request is built
                // with the last id.
                short id = lastSegmentId(segments);
                if (id == -1) {
                    sendRelayEnd(15, 0);
                    relayState = 0;// 上次接力已停止
                    break;
                }
                next = buildSegmentRequest(id);
                sleepBriefly();
                break;
            case 2: // arrhythmia event relay
                if (msg.command != 56) {
                    break;
                }
                if (msg.status <= 0) {
                    events = ArrhythmiaEvent.parseEvents(msg.content, 0, msg.content.length);
                }
                // Fewer than 25 events ends this phase and chains straight into the 60-per-sample
                // heart-rate relay, starting from time 0.
                int result = validateEvents(events);
                if (result == -1) {
                    sendRelayEnd(56, 0);
                    relayState = 3;// 切换到心率接力阶段
                    next = buildSampleRequest(0);
                    // 接力中断+切换
                    break;
                }
                next = buildEventRequest();
                sleepBriefly();
                break;
            case 3: // heart rate relay, 60 s per sample
                if (msg.command != 57) {
                    break;
                }
                if (msg.status <= 0) {
                    samples = HrSample.parseSamples(msg.content, 0, msg.content.length);
                }
                // -1 ends the relay; -2 keeps state 3 but sends nothing; any other value is the
                // end time of this page and becomes the start of the next request.
                int result2 = validateSamples(samples);
                if (result2 == -1) {
                    sendRelayEnd(57, 0);
                    // 接力中断
                    break;
                }
                else if (result2 == -2) {
                    // 数据帧有效但没有有效数据
                    break;
                }
                next = buildSampleRequest(result2);
                sleepBriefly();
                // 接力继续
                break;
            case 4: // heart rate relay, 1 s per sample
                if (msg.command != 57) {
                    break;
                }
                if (msg.status <= 0) {
                    samples = HrSample.parseSamples(msg.content, 0, msg.content.length);
                }
                int starttime = validateSamples(samples);
                if (starttime == -1) {
                    // The fast relay reports its end as type 157 with hrDeadLine attached, whereas
                    // the 60-per-sample relay sends 57 with 0.
                    sendRelayEnd(157, hrDeadLine);
                    // 接力中断
                    break;
                }
                else if (starttime == -2) {
                    // 数据帧有效但没有有效数据
                    break;
                }
                next = buildFastSampleRequest(starttime);
                sleepBriefly();
                // 接力继续
                break;
            case 6: // ECG relay paused by VRG requests
                switch (msg.command) {
                    case 54:
                        if (msg.status != 0) {
                            break;
                        }
                        // Each successful VRG reply counts down. Starting from 5, the sixth reply
                        // drops the count to -1, and if an ECG position is known, ECG resumes from
                        // ecgCursor.
                        vrgCount--;
                        if (vrgCount < 0 && ecgCursor > 0) {

                            relayState = 5;
                            next = buildEcgSliceRequest((int) ecgCursor);
                            sleepBriefly();
                        }
                        break;
                    case 58:
                        // A slice arriving while paused still advances ecgCursor and may end the
                        // relay, but the reply to it is always another VRG request, even if the
                        // relay has just ended.
                        if (msg.status == 0) {
                            if (msg.status <= 0) {
                                slice = EcgSlice.parse(msg.content, 0, msg.content.length);
                            }
                            int ecgNext = nextEcgOffset(slice);
                            if (ecgNext == -1) {
                                sendRelayEnd(58, ecgDeadLine);
                            }
                        }
                        next = buildVrgRequest(0);
                        break;
                }
                break;
            case 5: // ECG relay
                if (msg.command != 58) {
                    break;
                }
                if (msg.status <= 0) {
                    slice = EcgSlice.parse(msg.content, 0, msg.content.length);
                }
                // Slices stamped before ecgCursor return null at once, skipping nextEcgOffset so
                // the cursor never moves backwards.
                if (slice != null) {
                    long time_stamp = TimeCodec.fromTimestamp(slice.timestamp);
                    if (time_stamp < ecgCursor) {
                        return null;
                    }
                }
                // -1 means the cursor passed ecgDeadLine or the state is not an ECG one; a null or
                // zero-channel slice re-requests from the unchanged cursor.
                int ecgNext = nextEcgOffset(slice);
                if (ecgNext == -1) {
                    sendRelayEnd(58, ecgDeadLine);
                    // 接力中断
                    break;
                }
                next = buildEcgSliceRequest(ecgNext);
                sleepBriefly();
                // 接力继续
                break;
            default:
                break;
        }
        return next;
    }

    @Override
    public boolean needsResend(int command, int ackCommand) {
        return transport.isSupported(command, ackCommand);
    }

    @Override
    public boolean isResponseValid(int command, int ackCommand) {
        return transport.isValid(command, ackCommand);
    }

    /**
     * Keys are applied in a fixed order, so later ones win: ecgDeadLine forces state 5 even when
     * relay asked for 54, and vrgTimes overrides the default vrgCount of 5. The values must be
     * Integer or Long as cast, or a ClassCastException is thrown.
     */
    @Override
    public void notifyListener(HashMap args) {
        if (args == null) {
            return;
        }
        Integer stop = (Integer) args.get("cancelRelay"); //$NON-NLS-1$
        if (stop != null) {
            relayState = 0;
        }
        Integer type = (Integer) args.get("relay"); //$NON-NLS-1$
        if (type != null) {
            switch (type.intValue()) {
                case 58:
                    relayState = 5;
                    break;
                case 54:
                    relayState = 6;
                    vrgCount = 5;
                    break;
                case 56:
                    relayState = 2;
                    break;
                case 15:
                    relayState = 1;
                    break;
                case 57:
                    relayState = 4;
                    break;
                default:
                    break;
            }
        }
        Long heartrate = (Long) args.get("hrDeadLine");
        if (heartrate != null) {
            hrDeadLine = heartrate;
        }
        Long ecg = (Long) args.get("ecgDeadLine");
        if (ecg != null) {
            relayState = 5;
            ecgDeadLine = ecg;
            // ECG restarts 31000 before the deadline; e.g. ecgDeadLine 100000 gives ecgCursor
            // 69000.
            ecgCursor = ecgDeadLine - 31000;
        }
        Long vrgTimes = (Long) args.get("vrgTimes"); //$NON-NLS-1$
        if (vrgTimes != null) {
            vrgCount = vrgTimes;
        }
    }

    @Override
    public byte[] encodeCommand(Command2 cmd) {
        return transport.encode(cmd);
    }

    @Override
    public DeviceMessage[] decodeFrames(int command, byte[] frames) {
        return transport.decode(command, frames);
    }

    @Override
    public int getResponseTimeout(int cmd) {
        return transport.getPayloadSize(cmd);
    }

    private Command2 buildEventRequest() {
        // The payload is ByteCodec.allocate of the constant 65536 and does not depend on the
        // previous page, so every event request carries the same bytes.
        byte[] data = ByteCodec.allocate(65536);
        return new Command2(56, data);
    }

    private Command2 buildSampleRequest(int begin) {
        // Byte 3 of the encoded start is overwritten with the sample interval, the same position
        // from which HrSample.parseSamples reads the interval.
        byte[] data = ByteCodec.allocate(TimeCodec.toTimestamp(begin));
        data[3] = 60;// 60 s per sample
        return new Command2(57, data);
    }

    private Command2 buildFastSampleRequest(int begin) {
        byte[] data = ByteCodec.allocate(TimeCodec.toTimestamp(begin));
        data[3] = 1;// 1 s per sample
        return new Command2(57, data);
    }

    private Command2 buildVrgRequest(int begin) {
        // Unlike the other builders, this one multiplies begin by 1000 before encoding; every call
        // here passes 0.
        byte[] data = ByteCodec.allocate(TimeCodec.toTimestamp(begin * 1000));
        return new Command2(54, data, true);
    }

    /**
     * A null array or fewer than 18 segments is taken as the last page and yields -1.
     */
    private short lastSegmentId(ReportSegment[] segments) {
        if (segments == null) {
            return -1;
        }
        if (segments.length < 18) {
            return -1;
        }

        return segments[segments.length - 1].id;
    }

    private Command2 buildSegmentRequest(short id) {
        return new Command2(15, ByteCodec.shortToBytes(id));
    }


    /**
     * Position reached in the ECG relay, in the value space of TimeCodec.fromTimestamp; it becomes
     * -1 once the deadline is passed.
     */
    private long ecgCursor;

    private Command2 buildEcgSliceRequest(int begin) {
        byte[] data = ByteCodec.allocate(TimeCodec.toTimestamp(begin));
        return new Command2(58, data);
    }

    /**
     * Moves ecgCursor to the slice start plus samples.length * 4 / channel, using integer
     * division. E.g. start 1000 with 125 samples gives 1500 for one channel and 1250 for two;
     * passing ecgDeadLine sets the cursor to -1 and returns that.
     */
    private int nextEcgOffset(EcgSlice slice) {
        if (slice == null || slice.channel == 0) {
            return (int) ecgCursor;
        }
        if (relayState == 5 || relayState == 6) {
            long begin = TimeCodec.fromTimestamp(slice.timestamp);
            int count = slice.samples.length;
            ecgCursor = begin + count * 4 / slice.channel;
            if (ecgCursor > ecgDeadLine) {
                ecgCursor = -1;
                return (int) ecgCursor;
            }
            return (int) ecgCursor;
        }
        return -1;
    }

    private SerialProtocol transport;

    private void sendRelayEnd(int relayType, long deadline) {
        Message msg = handler.obtainMessage();
        msg.what = 300;
        // Puts the device id in the upper 16 bits and BFactory.resolveDeviceId's result in the
        // lower bits; with id 6 the upper part is 0x60000.
        msg.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(getDeviceType())) | BFactory.getDeviceId(getDeviceType()) << 16;
        msg.arg2 = relayType;
        msg.obj = deadline;
        handler.sendMessageDelayed(msg, 100);
    }

    /**
     * Blocks the calling thread for 10 ms before a follow-up request is returned; an interrupt
     * only prints a stack trace, and the request still goes out.
     */
    private void sleepBriefly() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the end time of the page, -1 to end the relay, or -2 to ignore the page. A page
     * needs at least 90 samples, and an interval of 1 is accepted only in state 4 and 60 only in
     * state 3. E.g. 90 samples at interval 60 starting at T end at T + 5400000.
     */
    private int validateSamples(HrSample[] samples) {
        if (samples == null) {
            return -1;
        }
        if (samples.length < 90) {
            return -1;
        }
        byte interval = samples[0].interval;
        if (interval == 0) {
            return -2;
        }
        if (interval == 1 && relayState != 4) {
            return -2;
        }
        if (interval == 60 && relayState != 3) {
            return -2;
        }
        long current = TimeCodec.fromTimestamp(samples[0].timestamp) + interval * 1000 * samples.length;
        if (interval == 1 && current == hrDeadLine) {
            return -1;
        }
        // For interval 1, a page ending outside [hrDeadLine - 540000, hrDeadLine] is skipped
        // rather than ending the relay.
        if (interval == 1 && (current < hrDeadLine - 9 * 60 * 1000 || current > hrDeadLine)) {
            return -2;
        }
        return (int) current;
    }

    /**
     * A null array or fewer than 25 events marks the last page.
     */
    private int validateEvents(ArrhythmiaEvent[] result) {
        if (result == null) {
            return -1;
        }
        if (result.length < 25) {
            return -1;
        }
        return 0;
    }

}
