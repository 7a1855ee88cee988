/*
 * A callback that takes no argument and returns nothing, invoked through onFinished.
 */
package com.alvalin.future;

public interface FinishCallback {
    void onFinished();
}
