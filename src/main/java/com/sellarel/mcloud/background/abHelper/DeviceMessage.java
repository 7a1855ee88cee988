/*
 * One decoded device reply: the command it answers, a status code and the raw content bytes.
 */
package com.sellarel.mcloud.background.abHelper;

public class DeviceMessage {
    public int command = -1;// 返回的指令
    public int status = 0;// 返回的指令执行状态
    public byte[] content = null;// 返回的指令执行内容
}
