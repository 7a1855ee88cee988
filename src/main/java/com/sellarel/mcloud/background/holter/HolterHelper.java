/*
 * Pulls stored recordings from a holter device in a series of request and response rounds over a
 * command channel. Every response is first posted to the handler as a what=200 message. After
 * that, relayState picks which response command is expected, and the payload is parsed and
 * checked. The method then either returns the next fetch command for the channel to send, or posts
 * a what=300 end message and returns null. notifyListener must set relayState and the deadlines
 * before responses arrive, and decodeResponse moves relayState on as each phase ends.
 */
package com.sellarel.mcloud.background.holter;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.MeasureConfig;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.Command2;
import com.sellarel.mcloud.background.abHelper.Connection;
import com.sellarel.mcloud.background.abHelper.CommandChannelBase;
import com.sellarel.mcloud.background.abHelper.DeviceMessage;
import com.sellarel.mcloud.background.r.d.ArrhythmiaEvent;
import com.sellarel.mcloud.background.r.d.EcgSlice;
import com.sellarel.mcloud.background.r.d.HrSample;
import com.sellarel.mcloud.background.r.d.ReportSegment;
import com.sellarel.mcloud.background.codec.ByteCodec;
import com.sellarel.mcloud.background.codec.TimeCodec;

import java.util.HashMap;

public class HolterHelper extends CommandChannelBase {

    private Handler handler;

    public HolterHelper(Handler handler, Connection connection) {
        super(connection);
        this.handler = handler;
    }

    private HolterProtocol protocol;

    /**
     * Phase of the relay: 0 idle, 1 report segments (command 15), 2 arrhythmia events (56), 3
     * per-minute HR (57), 4 per-second HR (57), 5 ECG (58).
     */
    private int relayState;

    /**
     * End time in milliseconds for per-second HR; checkFrames accepts only windows ending in the
     * nine minutes up to it.
     */
    private long hrDeadLine;
    /**
     * ECG slices ending after this time end the ECG relay.
     */
    private long ecgDeadLine;

    /**
     * End time of the latest ECG slice; slices starting earlier are dropped, and a failed parse
     * refetches from here.
     */
    private long lastEcgTime;

    @Override
    public boolean needsResend(int command, int ackCommand) {
        // Resend decisions are delegated to the protocol's relay check.
        return protocol.checkRelayAllowed(command, ackCommand);
    }

    @Override
    public boolean isResponseValid(int command, int ackCommand) {
        return protocol.checkCommandValid(command, ackCommand);
    }

    @Override
    public Command2 decodeResponse(DeviceMessage message) {
        // Posted before any state handling, 100 ms delayed, so the listener sees every response,
        // including those ignored below.
        Message msg = handler.obtainMessage();
        msg.what = 200;
        msg.arg1 = BFactory.getDeviceId(getDeviceType());
        msg.arg2 = message.command;
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("status", message.status);
        args.put("detail", message.content);
        msg.obj = args;
        handler.sendMessageDelayed(msg, 100);

        Command2 next = null;
        int nextCursor;
        // Command 10 resets to idle and returns null, so no follow-up is sent.
        if (message.command == 10) {
            relayState = 0;
            next = buildVrgRequest(0);
            return null;
        }
        switch (relayState) {
            case 5:// ECG
                // While in the ECG phase, any other command is dropped without a follow-up.
                if (message.command != 58)
                    return null;
                EcgSlice slice = null;
                // A positive status leaves slice null, which checkEcgSlice turns into a refetch
                // from lastEcgTime.
                if (message.status <= 0) {
                    slice = EcgSlice.parse(message.content, 0, message.content.length);
                }
                if (slice != null && TimeCodec.toMillis(slice.timestamp) < lastEcgTime) {
                    return null;
                }
                nextCursor = checkEcgSlice(slice);
                // -1 means the slice ran past ecgDeadLine, so the end is reported together with
                // that deadline.
                if (nextCursor == -1) {
                    sendRelayEnd(58, ecgDeadLine);
                    return null;
                } else {

                    // The next fetch starts where this slice ended.
                    next = buildEcgFetch(nextCursor);
                }
                break;
            case 4:
                if (message.command != 57)
                    return null;
                HrSample[] frames = null;
                if (message.status <= 0) {
                    frames = HrSample.parseSamples(message.content, 0, message.content.length);
                }
                // -1 ends the phase (null, under 90 frames, or ending exactly at hrDeadLine); -2
                // drops the batch and sends nothing further.
                nextCursor = checkFrames(frames);
                if (nextCursor == -1) {
                    sendRelayEnd(157, hrDeadLine);
                    return null;
                } else if (nextCursor == -2) {
                    return null;
                } else {
                    next = buildSecondFetch(nextCursor);
                }
                break;
            case 3:
                if (message.command != 57)
                    return null;
                frames = null;
                if (message.status <= 0) {
                    frames = HrSample.parseSamples(message.content, 0, message.content.length);
                }
                // Per-minute data has no deadline, so its end is reported with time 0.
                nextCursor = checkFrames(frames);
                if (nextCursor == -1) {
                    sendRelayEnd(57, 0);
                    return null;
                } else if (nextCursor == -2) {
                    return null;
                } else {
                    next = buildMinuteFetch(nextCursor);
                }
                break;
            case 2:
                if (message.command != 56)
                    return null;
                ArrhythmiaEvent[] records = null;
                if (message.status <= 0) {
                    records = ArrhythmiaEvent.parseEvents(message.content, 0, message.content.length);
                }
                // A null batch or one under 25 events ends the event phase; per-minute HR then
                // starts from cursor 0.
                int resultCode = checkRecords(records);
                if (resultCode == -1) {
                    sendRelayEnd(56, 0);
                    relayState = 3;
                    next = buildMinuteFetch(0);
                    // returned without the pause below
                    return next;
                } else {
                    // A full batch means more events may follow, so the bulk request is sent
                    // again.
                    next = buildBulkRequest();
                }
                break;
            case 1:
                if (message.command != 15)
                    return null;
                ReportSegment[] statuses = null;
                if (message.status <= 0) {
                    statuses = ReportSegment.parseAll(message.content, 0, message.content.length);
                }
                // A short or null batch ends the relay and returns to idle; otherwise the next
                // request continues from the last segment's id.
                short state = lastStatus(statuses);
                if (state == -1) {
                    sendRelayEnd(15, 0);
                    relayState = 0;
                    return null;
                } else {
                    next = buildRelayRequest(state);
                }
                break;
            default:
                return null;
        }
        // Blocks the calling thread 10 ms before the next command goes out.
        pause();
        return next;
    }

    private void pause() {
        try {
            // An interruption only cuts the wait short; the next command is still returned.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private Command2 buildVrgRequest(int offset) {
        // offset is in seconds and is scaled to milliseconds before encoding.
        byte[] args = ByteCodec.allocate(TimeCodec.toLength(offset*1000));
        return new Command2(54, args, true);
    }

    private short lastStatus(ReportSegment[] data) {
        if (data == null)
            return -1;
        // Fewer than 18 segments marks the last batch. For example, 18 segments whose last id is
        // 40 give 40 as the next start.
        if (data.length < 18)
            return -1;
        return data[data.length - 1].id;
    }

    private int checkFrames(HrSample[] frames) {
        if (frames == null)
            return -1;
        // Accepts only an interval that matches the phase: 1 in state 4 and 60 in state 3. Other
        // nonzero intervals are not filtered here.
        if ((frames.length < 90)) {
            return -1;
        }
        byte interval = frames[0].interval;
        if (interval == 0)
            return -2;
        if ((interval == 1) && (relayState != 4))
            return -2;
        if ((interval == 60) && (relayState != 3))
            return -2;
        long startTime = TimeCodec.toMillis(frames[0].timestamp);
        // Batch span is interval × 1000 × frames. For example, interval 1 and 90 frames starting
        // at T end at T+90000; interval 60 and 90 frames span 5,400,000 ms.
        int secs = interval * 1000 * frames.length;
        long endTime = startTime + secs;
        if ((interval == 1) && (endTime == hrDeadLine)) {
            return -1;
        }
        if (interval == 1) {
            // only accept per-second data from the last nine minutes before the deadline
            if (endTime < hrDeadLine - 9 * 60 * 1000) {
                return -2;
            }
            if (endTime > hrDeadLine)
                return -2;
        }
        return (int) endTime;
    }

    private int checkRecords(ArrhythmiaEvent[] result) {
        if (result == null)
            return -1;
        // 0 means a full batch of at least 25 events; -1 means null or short.
        if (result.length < 25)
            return -1;
        return 0;
    }

    private Command2 buildBulkRequest() {
        // Command 56 always carries the same fixed argument and no cursor.
        byte[] args = ByteCodec.allocate(65536);
        return new Command2(56, args);
    }

    private Command2 buildRelayRequest(short start) {
        byte[] args = ByteCodec.encodeShort(start);
        return new Command2(15, args);
    }

    private Command2 buildEcgFetch(int cursor) {
        byte[] args = ByteCodec.allocate(TimeCodec.toLength(cursor));
        return new Command2(58, args);
    }

    private Command2 buildMinuteFetch(int cursor) {
        byte[] args = ByteCodec.allocate(TimeCodec.toLength(cursor));
        // Byte 3 carries the interval; 60 matches the per-minute check in checkFrames.
        args[3] = 60;
        return new Command2(57, args);
    }

    private Command2 buildSecondFetch(int cursor) {
        byte[] args = ByteCodec.allocate(TimeCodec.toLength(cursor));
        // Interval 1 matches the per-second check in checkFrames for state 4.
        args[3] = 1;
        return new Command2(57, args);
    }

    private int checkEcgSlice(EcgSlice slice) {
        if (slice == null) {
            // A missing slice returns lastEcgTime, so the same range is fetched again.
            return (int) lastEcgTime;
        }
        if (relayState != 5)
            return -1;
        Long currentTime = TimeCodec.toMillis(slice.timestamp);
        long samples = slice.samples.length;
        // Duration in milliseconds is samples × 4 / channel. For example, 500 samples on 2
        // channels gives 1000 ms, so a start of 10,000 ends at 11,000.
        long interval = (samples * 4) / slice.channel;
        long endTime = currentTime + interval;
        // lastEcgTime is updated before the deadline test, so it advances even when the relay ends
        // here.
        lastEcgTime = endTime;
        if (endTime > ecgDeadLine) {
            return -1;
        }
        return (int) endTime;
    }

    private void sendRelayEnd(int cmdId, long lastTime) {
        Message msg = handler.obtainMessage();
        msg.what = 300;
        // Shifts bind tighter than |, so the resolved id fills the low 16 bits and the device id
        // the high bits.
        msg.arg1 = BFactory.resolveDeviceId(BFactory.getDeviceId(getDeviceType()))
                | BFactory.getDeviceId(getDeviceType())
                << 16;
        msg.arg2 = cmdId;
        // The time is boxed as a Long; callers pass 0 when no deadline applies.
        msg.obj = lastTime;
        handler.sendMessageDelayed(msg, 100);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void notifyListener(HashMap options) {
        if (options == null)
            return;
        // Only the key's presence matters; any value cancels the relay.
        Integer simpleCmd = (Integer) options.get("cancelRelay");
        if (simpleCmd != null) {
            relayState = 0;
        }
        Integer cmdId = (Integer) options.get("relay");
        if (cmdId != null) {
            // Ids other than these four leave relayState unchanged. Because cancelRelay is checked
            // first, a relay key in the same options wins.
            switch (cmdId) {
                case 56:
                    relayState = 2;
                    break;
                case 58:
                    relayState = 5;
                    break;
                case 15:
                    relayState = 1;
                    break;
                case 57:
                    relayState = 4;
                    break;
            }
        }
        // these options are read but not used
        Boolean vrgRefetch = (Boolean) options.get("vrgRefetch");
        Long vrgDeadLine = (Long) options.get("vrgDeadLine");
        Integer vrgIndex = (Integer) options.get("vrgIndex");
        // The local shadows the field, so the field is written through this.
        Long hrDeadLine = (Long) options.get("hrDeadLine");
        if (hrDeadLine != null) {
            this.hrDeadLine = hrDeadLine;
        }
        Long ecgDeadLine = (Long) options.get("ecgDeadLine");
        if (ecgDeadLine != null) {
            // Processed last, so an ECG deadline forces the ECG phase over cancelRelay and relay.
            relayState = 5;
            this.ecgDeadLine = ecgDeadLine;
            // Seeds the cursor 31 s before the deadline. For example, a deadline of 100,000 gives
            // 69,000.
            lastEcgTime = this.ecgDeadLine - 31 * 1000;
        }
    }

    @Override
    public byte[] encodeCommand(Command2 command) {
        return protocol.encodeRequest(command);
    }

    @Override
    public DeviceMessage[] decodeFrames(int fromCommand, byte[] frame) {
        return protocol.decodeResponses(fromCommand, frame);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.HOLTER2;
    }

    public static void register() {
        MeasureConfig config = new MeasureConfig();
        config.deviceType = DeviceType.HOLTER2;
        // Registered as a BLE device with id 206 that is not opened automatically.
        config.deviceId = 206;
        // The single channel entry reuses the device id.
        config.channels = new int[]{config.deviceId};
        config.connectionType = BFactory.DeviceKind.BLE;
        config.autoOpen = false;
        config.deviceClass = HolterHelper.class;
        BFactory.registerType(config);
    }

    @Override
    public int getResponseTimeout(int command) {
        // The timeout comes from the protocol's per-command packet length.
        return protocol.getPacketLength(command);
    }
}
