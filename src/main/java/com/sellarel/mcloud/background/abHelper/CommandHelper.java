package com.sellarel.mcloud.background.abHelper;

import java.util.HashMap;

/**
 * 命令帮助类
 *
 */
public interface CommandHelper {
    /**
     * 初始化
     *
     * @param target
     * @param timeout
     */
    public abstract int init(String target, int timeout);

    /**
     * 发送命令
     *
     * @param command
     * @param params
     */
    public abstract int send(int command, HashMap params);

    /**
     * 发送命令
     *
     * @param command
     * @param params
     */
    public abstract int post(int command, HashMap params);

    /**
     * 撤销命令
     *
     * @param command
     */
    public abstract int cancelRelay(int command);

    /**
     * 释放
     */
    public abstract int uninit();
}
