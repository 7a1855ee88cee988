/*
 * Queries this class's assertion status once at load, discarding it.
 */
package com.sellarel.mcloud.background.heartaudio;

public class AssertionInit {
	static {
		AssertionInit.class.desiredAssertionStatus();
	}
}
