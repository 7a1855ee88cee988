/*
 * A unit of work for the send thread: command id, optional payload bytes, and whether it goes to
 * the priority queue.
 */
package com.sellarel.mcloud.background.abHelper;

public class Command2 {
    public int cmdId;
    public byte[] data;
    public boolean urgent;

    public Command2(int cmd, byte[] content) {
        this.cmdId = cmd;
        this.data = content;
        this.urgent = false;
    }

    public Command2(int cmd, byte[] content, boolean urgent) {
        this.cmdId = cmd;
        this.data = content;
        this.urgent = urgent;
    }
}
