package com.alvalin.future;

/**
 * The reading side of a {@link Promise}: callbacks for its outcome, and futures chained on it.
 */
public interface Future<T> {
    Future<T> catchError(FailCallback failCallback);

    Future<T> whenSuccess(SuccessCallback<T> successCallback);

    <R> Future<R> thenCompose(ChainFunction<T, R> chainFunction);

    <R> Future<R> map(MapFunction<T, R> mapper);
}
