/*
 * Runs a half-duplex command channel over a Connection: init connects on a background thread,
 * optionally guarded by a timer that closes a connection still lacking streams, then starts a
 * reader and a sender. The sender takes one command at a time, urgent ones first, writes its
 * encoded bytes and waits on the readThread object until an ack arrives or the subclass timeout
 * passes, writing up to three times. The reader polls the input stream, reports each raw chunk as
 * command -1, and feeds decoded frames to onReceived. onReceived asks the subclass for a follow-up
 * command to queue and hands the ack to the sender. Both queues are guarded by the sendQueue
 * monitor, and the connected flag ends both loops.
 */
package com.sellarel.mcloud.background.abHelper;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.bluetooth.ClockUtil;
import com.sellarel.mcloud.background.codec.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public abstract class CommandChannelBase implements CommandHelper {

    private InputStream input;
    private OutputStream output;

    /**
     * Normal commands in arrival order; its monitor also guards priorityQueue.
     */
    private Queue<Command2> sendQueue;
    /**
     * Holds at most one urgent command, since onReceived clears it before adding.
     */
    private Queue<Command2> priorityQueue;

    private Connection connection;
    /**
     * Bytes read since the sender last took a command; reported as the status of each raw chunk.
     */
    private int receivedBytes;
    private volatile boolean running;
    private volatile boolean connected;

    private SendThread sendThread;
    private ReadThread readThread;
    private ConnectThread connectThread;

    private Timer timer;
    /**
     * Id of the command in flight, used to decode incoming frames and to label timeout reports.
     */
    private int currentCommand;
    private boolean retryExhausted;
    TimerTask timeoutTask;

    public CommandChannelBase() {
        this.sendQueue = new LinkedList<>();
        this.priorityQueue = new LinkedList<>();
    }

    /**
     * BFactory creates each device channel over the connection of its type.
     */
    public CommandChannelBase(Connection connection) {
        this();
        this.connection = connection;
    }

    private class ConnectThread extends Thread {
        private String target;

        ConnectThread(String target) {
            this.target = target;
        }

        public void run() {
            // A non-zero result means the attempt failed; the channel stays unconnected, and a
            // scheduled timeout task later closes the connection.
            int ret = connection.connect(getDeviceType(), target);
            if (ret != 0) {
                return;
            }
            if (!running) {//initi 调用后，如果在超时时间到来前，调用了uninit()
                return;
            }

            if(timer!=null){//避免超时任务关闭已连接的通道
                timer.cancel();
            }
            // Both streams must be set before startThreads, which refuses to start without them.
            input = connection.getInputStream();
            output = connection.getOutputStream();

            startThreads();

            return;
        }
    }

    class ConnectTimeoutTask extends TimerTask{

        @Override
        public void run() {
            // connection is null after uninit.
            if (connection == null) {
                return;
            }
            if (input != null && output != null) {//刚好连接成功，则不会走进if() 块里执行else
                return;
            }else{
                // Waits for the connect thread to end after closing, so it is finished when the
                // task returns.
                connection.close();
                try {
                    connectThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 0 as soon as the connect thread starts, so success only shows later as a connected
     * channel; -1 only when no Connection was given or uninit has cleared it.
     */
    public int init(String target, int timeout) {
        if (connection == null) {
            return -1;
        }
        this.running = true;

        connectThread = new ConnectThread(target);
        if (timeout > 0) {
            // A task left from an earlier init is cancelled so it cannot close this attempt.
            if(timeoutTask!=null){
                timeoutTask.cancel();
            }
            // Daemon timer, so a pending timeout does not keep the process alive; the delay is
            // ClockUtil's offset plus timeout milliseconds.
            timer = new Timer(true);
            timeoutTask = new ConnectTimeoutTask();
            timer.schedule(timeoutTask, ClockUtil.getDelayOffset() + timeout);

        }
        connectThread.start();

        return 0;
    }

    private int startThreads() {
        if (input == null || output == null) {
            return -1;
        }

        // Set before the threads start because both loops run only while connected is true.
        this.connected = true;

        sendThread = new SendThread();
        readThread = new ReadThread();

        sendThread.start();
        readThread.start();
        
        return 0;
    }

    /**
     * send and post behave the same: -1 until connected, otherwise the command is queued behind
     * other normal commands, the sender is woken and params go to notifyListener. The value under
     * "data" must be a byte array or absent.
     */
    public int send(int command, HashMap params) {

        if (!connected) {
            return -1;
        }

        byte[] bytes = (params == null) ? null : (byte[]) params.get("data");
        Command2 c = new Command2(command, bytes);
        synchronized (sendQueue) {
            sendQueue.add(c);
        }
        // The sendThread monitor is the one the sender waits on when both queues are empty.
        synchronized (sendThread) {
            sendThread.notify();
        }

        notifyListener(params);

        return 0;
    }

    public int post(int command, HashMap params) {

        if (!connected) {
            return -1;
        }

        byte[] bytes = params == null ? null : (byte[]) params.get("data");
        Command2 c = new Command2(command, bytes);

        synchronized (sendQueue) {
            sendQueue.add(c);
        }
        synchronized (sendThread) {
            sendThread.notify();
        }
        notifyListener(params);
        return 0;
    }

    /**
     * Leaves the queues alone; it only passes {"cancelRelay": command} to notifyListener and
     * returns 0.
     */
    public int cancelRelay(int command) {

        HashMap p = new HashMap();
        p.put("cancelRelay", Integer.valueOf(command));

        notifyListener(p);

        return 0;
    }


    /**
     * Called on the read thread for raw chunks and decoded frames, and on the send thread by
     * reportTimeout. Returns -1 when the sender isn't running, -2 for a null message, else 0.
     */
    protected int onReceived(DeviceMessage message) {
        if (sendThread == null) {
            return -1;
        }
        if (message == null) {
            return -2;
        }
        Command2 next = decodeResponse(message);

        if (next != null) {
            synchronized (sendQueue) {
                Queue<Command2> target = sendQueue;
                // An urgent follow-up replaces any urgent one still waiting and is taken before
                // every normal command.
                if (next.urgent) {
                    priorityQueue.clear();
                    target = priorityQueue;
                }
                target.add(next);
            }

            // Read again because stopThreads can clear the field from another thread while this
            // runs.
            if(sendThread == null){
                return -1;
            }
            synchronized (sendThread) {
                sendThread.notify();
            }

        }

        if(sendThread == null){
            return -1;
        }
        if(message.command != -1){//command = -1 原始数据
            sendThread.onAck(message.command);//告诉发送线程收到返回信息，继续发送
        }

        return 0;
    }

    /**
     * Stops the threads, then closes and drops the connection and the queue; with connection null,
     * a later init on this object returns -1.
     */
    public int uninit() {
        int ret = stopThreads();

        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (sendQueue != null) {
            sendQueue.clear();
            sendQueue = null;
        }
        return ret;
    }

    private int stopThreads() {
        try {
            // Clearing both flags first lets each loop see it and end once woken.
            this.running = false;
            this.connected = false;

            if ((sendThread != null) && (sendThread.isAlive())) {
                if (readThread != null) {
                    // The sender may be waiting on either monitor, on sendThread when idle or on
                    // readThread while awaiting an ack, so both are notified.
                    synchronized (sendThread) {
                        sendThread.notify();
                    }
                    synchronized (readThread) {
                        readThread.notify();
                    }
                    sendThread.join(1000L);
                    sendThread = null;
                }
            }

            // The reader checks connected every 20 ms while polling, so it normally ends within
            // this wait.
            if ((readThread != null) && (readThread.isAlive())) {
                readThread.join(1000L);
                readThread = null;
            }

            if ((connectThread != null) && (connectThread.isAlive())) {
                connectThread.interrupt();
                connectThread.join(100L);
                connectThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only code 1 does anything: it feeds onReceived a message for currentCommand with status -1,
     * so decodeResponse sees a failure and onAck records currentCommand as the ack.
     */
    private int reportTimeout(int code) {

        if (code == 1) {
            DeviceMessage message = new DeviceMessage();
            message.command = this.currentCommand;
            message.status = -1;

            message.content = "err time out".getBytes();
            onReceived(message);
        }
        return 0;
    }

    /**
     * Returning true makes the sender wait once more for the same command without writing it
     * again; each extra wait still uses one of the three attempts.
     */
    public boolean needsResend(int command, int ackCommand) {
        return false;
    }

    /**
     * Decides whether the last ack, or -1 if none arrived, answers the command just sent.
     */
    public abstract boolean isResponseValid(int command, int ackCommand);

    /**
     * Returning null skips the command with no write and no timeout report.
     */
    public abstract byte[] encodeCommand(Command2 command);

    /**
     * Called with every raw chunk. Returning null skips the chunk.
     */
    public abstract DeviceMessage[] decodeFrames(int command, byte[] content);

    /**
     * Returns the next command to queue, or null; raw chunks (command -1) and the timeout message
     * (status -1) also arrive here.
     */
    public abstract Command2 decodeResponse(DeviceMessage message);

    public abstract void notifyListener(HashMap arg);

    public abstract DeviceType getDeviceType();

    /**
     * Milliseconds the sender waits after each attempt; 0 would wait until notified, as
     * Object.wait does.
     */
    public abstract int getResponseTimeout(int command);

    private class ReadThread extends Thread {
        private ReadThread() {
        }

        public void run() {

            // Each read takes at most 2560 bytes, so a larger burst arrives as several chunks,
            // each passed to decodeFrames on its own.
            byte[] buffer = new byte[2560];
            
            while (connected) {

                byte[] content = null;
                int readCount = 0;
                try {
                    // 轮询直到有数据可读，断开时退出线程
                    do {
                        readCount = input.available();
                        Thread.sleep(20L);
                        if (!connected) {
                            return;
                        }
                    } while (readCount == 0);


                    readCount = input.read(buffer);
                    content = new byte[readCount];

                    System.arraycopy(buffer, 0, content, 0, readCount);
                    receivedBytes += readCount;

                    DeviceMessage originalMessage = new DeviceMessage();
                    // Command -1 marks the raw chunk; status carries the byte count since the
                    // current command was sent, content the ByteCodec string form of the bytes.
                    originalMessage.command = -1;
                    originalMessage.status = receivedBytes;
                    originalMessage.content = ByteCodec.bytesToString(content).getBytes();

                    onReceived(originalMessage);

                    // Frames are decoded against the command in flight, so the subclass knows
                    // which reply it is parsing.
                    DeviceMessage[] messages = decodeFrames(currentCommand, content);
                    if (messages == null) {
                        continue;
                    }

                    for (DeviceMessage m2 : messages) {
                        onReceived(m2);
                    }

                } catch (IOException ioe) {
                    // The link is lost: the channel stops, and closing the connection reports it.
                    ioe.printStackTrace();
                    connected = false;
                    connection.close();
                } catch (Exception ioe) {
                    ioe.printStackTrace();

                }
            }
        }
    }

    private class SendThread extends Thread {
        /**
         * Attempts made for the current command; reset when a new one is taken.
         */
        private short retryCount;

        /**
         * Last command id passed to onAck; reset to -1 before each new command so an older ack
         * doesn't count.
         */
        private int ackCommand;

        /**
         * Runs on the thread that called onReceived; readThread serves only as a monitor here, and
         * notifying it ends the sender's wait early.
         */
        public void onAck(int command) {
            this.ackCommand = command;
            synchronized (readThread) {
                //收到了一条消息，通过比对command命令，相同，匹配，则进行下一跳指令的发送
                readThread.notify();
            }
        }

        private SendThread() {
            this.retryCount = 0;
        }

        public void run() {
            while (connected) {
                boolean needWaitNextCmd = false;
                synchronized (sendQueue) {
                    if (sendQueue.isEmpty() && priorityQueue.isEmpty()) {
                        needWaitNextCmd = true;
                    }
                }
                if (needWaitNextCmd) {
                    // Sleeps until send(), post(), onReceived() or stopThreads() notifies it. The
                    // queues are looked at again under this monitor: a command queued since the
                    // look above has already notified.
                    synchronized (sendThread) {
                        try {
                            synchronized (sendQueue) {
                                needWaitNextCmd = sendQueue.isEmpty() && priorityQueue.isEmpty();
                            }
                            if (needWaitNextCmd) {
                                sendThread.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //mCommandList里面有东西，退出了上面的  wait

                if (!connected) {
                    return;
                }
                // Restarts the byte count reported with raw chunks for this command.
                receivedBytes = 0;
                Command2 command = null;
                // An urgent command in priorityQueue goes before the queued normal commands.
                synchronized (sendQueue) {
                    if (priorityQueue.isEmpty()) {
                        command = sendQueue.remove();
                    } else {
                        command = priorityQueue.remove();
                    }
                }

                this.ackCommand = -1;
                this.retryCount = 0;
                // Published so the reader decodes frames and reportTimeout labels failures with
                // this command.
                currentCommand = command.cmdId;

                byte[] content = encodeCommand(command);//通过命令获得真实指令的byte 数组
                if (content == null) {
                    continue;
                }
                // Decides whether the next attempt writes the bytes or, after needsResend, only
                // waits again.
                boolean firstTime = true;
                while (true) {
                    // Three attempts per command. With no valid ack at all, retryCount goes 1, 2,
                    // 3 across three writes and waits, then this check fails and leaves it at 4,
                    // so the check below reports a timeout.
                    if (this.retryCount++ < 3) {
                        if (firstTime) {
                            try {
                                output.write(content);


                                retryExhausted = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed write uses up an attempt and retries at once without
                                // waiting.
                                continue;
                            }
                        }

                        int wait_timeout = getResponseTimeout(command.cmdId);
                        synchronized (readThread) {
                            try {
                                // Ends when onAck notifies or the timeout passes; either way the
                                // checks below decide what the wakeup meant.
                                readThread.wait(wait_timeout);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                        if (!connected) {//判断线程状态,调用了uninit()命令
                            return;
                        }
                        if (needsResend(command.cmdId, this.ackCommand)) {
                            firstTime = false;
                            continue;
                        }
                        // An ack that doesn't match sends the bytes again.
                        if (!isResponseValid(command.cmdId, this.ackCommand)) {
                            firstTime = true;
                            continue;
                        }
                    }
                    // Reached with a valid ack or after the attempts run out; only the latter,
                    // still without a valid ack, reports a timeout, and the sender then moves on
                    // to the next command.
                    if (this.retryCount >= 3 && !isResponseValid(command.cmdId, this.ackCommand)) {
                        reportTimeout(1);
                        retryExhausted = true;
                    }
                    break;
                }
            }
        }
    }
}
