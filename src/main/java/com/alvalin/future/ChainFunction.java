package com.alvalin.future;

/**
 * The next step of a chain: the future whose outcome the chained future takes.
 */
public interface ChainFunction<T, R> {
    Future<R> onResult(T result) throws Exception;
}
