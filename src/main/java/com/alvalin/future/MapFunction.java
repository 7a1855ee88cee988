/*
 * Turns a future's result into the value of the future that map returns; it may throw.
 */
package com.alvalin.future;

public interface MapFunction<T, R> {
    R onResult(T result) throws Exception;
}
