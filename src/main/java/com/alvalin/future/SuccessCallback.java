/*
 * Receives the result of a successful future, registered through whenSuccess.
 */
package com.alvalin.future;

public interface SuccessCallback<T> {
    void onSuccess(T result);
}
