package com.dalravik.communicate;

/**
 * Abstract base declaring a single boolean query, isSupported, for subclasses to implement.
 */
public abstract class AudioSupportChecker {

    public abstract boolean isSupported();

}
