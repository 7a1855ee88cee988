package com.caldanor.core.http;

/**
 * Work in progress that its owner can stop.
 */
public interface CancelableTask {
    void cancel(boolean mayInterrupt);
}
