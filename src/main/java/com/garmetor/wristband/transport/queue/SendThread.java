/*
 * Takes incoming frames from a bounded queue on its own thread, feeds them to the owner's parser
 * to reassemble packets, and answers with acks from PacketProtocol.buildAck. It shares owner.state
 * with its PacketTransport under owner.lock. States 0 and 1 drive reassembly, and state 2 routes a
 * parsed frame into owner.waitResult and signals owner.ackCondition. The constructor starts the
 * thread, and quit interrupts it to end the loop.
 */
package com.garmetor.wristband.transport.queue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class SendThread extends Thread {

    /**
     * Sequence of the last packet handed to onData; a completed packet with the same sequence is
     * acked again but not redelivered.
     */
    private int lastSeq;
    private PacketTransport owner;
    private ArrayBlockingQueue<byte[]> queue;
    private boolean running;

    SendThread(PacketTransport transport) {
        owner = transport;
        queue = new ArrayBlockingQueue<>(100);
        running = true;
        start();
    }

    private void setState(int state) {
        owner.lock.lock();
        try {
            owner.state = state;
        } finally {
            owner.lock.unlock();
        }
    }

    private int readState() {
        owner.lock.lock();
        try {
            return owner.state;
        } finally {
            owner.lock.unlock();
        }
    }

    /**
     * forceRetry is true on the timeout path, on results 256 and 258, and on unmatched state-2
     * results; if the build returns null, nothing is sent.
     */
    private void sendCurrent(boolean forceRetry) {
        byte[] bytes = PacketProtocol.buildAck(forceRetry, owner.parser.getSequence());
        if (bytes == null) {
            return;
        }
        owner.responseCallback.onResponse(bytes);
    }

    // State 0 means idle, 1 means a multi-frame packet is being received.
    private void handleFrame(byte[] frame) {
        int check;
        if (owner.state == 0) {
            owner.state = 1;
            check = owner.parser.parseFirst(frame);
        } else {
            check = owner.parser.parseNext(frame);
        }

        // Results 1, 2, 3, 256, 257 and 258 all return state to 0; result 0 keeps state 1 unless
        // the sequence repeats lastSeq, so later frames continue the same packet.
        switch (check) {
            case 0:
                if (owner.parser.getSequence() == lastSeq) {
                    owner.state = 0;
                    sendCurrent(false);
                }
                break;

            case 1:
            case 2:
            case 257:
                owner.state = 0;
                break;

            case 256:
            case 258:
                owner.state = 0;
                sendCurrent(true);
                break;

            case 3:
                if (owner.parser.getSequence() != lastSeq) {
                    lastSeq = owner.parser.getSequence();
                    // Copies the first getDataLength() bytes into a new array, then acks before
                    // calling onData, so the ack goes out even if onData throws.
                    int len = owner.parser.getDataLength();
                    byte[] data = new byte[len];
                    System.arraycopy(owner.parser.getData(), 0, data, 0, len);
                    owner.state = 0;
                    sendCurrent(false);
                    owner.dataCallback.onData(data);
                } else {
                    owner.state = 0;
                    sendCurrent(false);
                }
                break;
        }
    }

    public void cancelPending() {
        synchronized (this) {
            // With -1, the next completed packet is delivered even if it repeats the previous
            // sequence, unless that sequence is -1.
            lastSeq = -1;
        }
    }

    public boolean enqueue(byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            // Blocks while all 100 slots are full; returns false for null data or an interrupted
            // wait.
            queue.put(data);
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void quit() {
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            byte[] frame = null;

            // State is read under the lock, and the lock is released before blocking so other
            // threads can change it.
            int state = readState();
            try {

                // While a packet is half received, waits at most 10000 ms for its next frame; when
                // idle, waits with no limit.
                if (state == 1) {
                    frame = queue.poll(10000, TimeUnit.MILLISECONDS);
                } else {
                    frame = queue.take();
                }

                // no further frame arrived in time while receiving
                if (frame == null) {
                    setState(0);
                    sendCurrent(true);
                    continue;
                }

            } catch (InterruptedException e) {
                // An interrupt (quit) ends the thread.
                e.printStackTrace();
                break;
            }

            if (frame == null || frame.length == 0) {
                continue;
            }

            owner.lock.lock();
            try {
                switch (owner.state) {
                    case 0:
                    case 1:
                        handleFrame(frame);
                        break;
                    case 2:
                        // wake the thread waiting for the command result
                        int check = owner.parser.parseFirst(frame);
                        // Result 1 sets waitResult false and result 2 sets it true; 257 is
                        // ignored, and any other result sends a retry ack without waking waiters.
                        switch (check) {
                            case 1:
                                owner.waitResult = false;
                                owner.ackCondition.signalAll();
                                break;

                            case 2:
                                owner.waitResult = true;
                                owner.ackCondition.signalAll();
                                break;

                            case 257:
                                break;

                            default:
                                sendCurrent(true);
                                break;
                        }
                        break;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            owner.lock.unlock();
        }
    }
}
