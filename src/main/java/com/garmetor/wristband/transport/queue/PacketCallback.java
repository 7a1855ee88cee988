/*
 * Abstract transport event sink with seven methods, covering reset, incoming data, responses,
 * packets in either direction, acknowledgements, errors and status codes.
 */
package com.garmetor.wristband.transport.queue;

public abstract class PacketCallback {

    public abstract void onReset();

    public abstract void onData(byte[] data);

    public abstract void onResponse(byte[] data);

    public abstract void onPacket(boolean write, byte[] data);

    public abstract void onAck(boolean read, boolean write);

    public abstract void onError(String error);

    public abstract void onStatus(int status);
}
