/*
 * Receives the error of a failed future, given to catchError.
 */
package com.alvalin.future;

public interface FailCallback {
    void onFail(Throwable error);
}
