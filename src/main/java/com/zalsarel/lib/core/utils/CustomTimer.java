/*
 * Counts whole seconds on a java.util.Timer and, once the count reaches the timeout, cancels the
 * timer and calls the callback with the tag. Counting starts in the constructor; stop cancels it
 * early.
 */
package com.zalsarel.lib.core.utils;

import java.util.Timer;
import java.util.TimerTask;

public class CustomTimer {
	private int mTimeout;
	private Timer mTimer;

	public abstract static class CustomTimerCallback {
		protected abstract void onTimeout(String tag);
	}

	private CustomTimerCallback mCb = null;
	private String tag;

	public CustomTimer(int timeout, CustomTimerCallback callback, String tag) {
		mTimeout = timeout;
		mCb = callback;
		this.tag = tag;
		mTimer = new Timer();
		ProgressTask task = new ProgressTask();
		// The first run is at delay 0, so timeout 3 fires at about 2 s (runs at 0, 1 and 2 s give
		// counts 1, 2 and 3).
		mTimer.schedule(task, 0, 1 * 1000);
	}

	public void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private class ProgressTask extends TimerTask {
		int elapsed = 0;

		@Override
		public void run() {
			elapsed += 1;
			if (elapsed >= mTimeout) {
				mTimer.cancel();
				mTimer = null;
				if (mCb != null) {
					// Runs on the timer's thread.
					mCb.onTimeout(tag);
				}
			}
		}
	}
}
