/*
 * A single shared instance turns one block of audio samples into a heart rate: SignalProcessor
 * builds a lag correlation, corrects it using the previous result, and the strongest lag becomes
 * beats per minute. lastBpm carries over between calls and falls back to 100 after a rejected
 * block.
 */
package com.sellarel.mcloud.background.heartaudio;

import java.text.DecimalFormat;
import java.util.Locale;

public class HeartRateMonitor {
	private static HeartRateMonitor instance;
	private SignalProcessor processor;
	private int rate;
	private int lagOffset;
	private double lastBpm;

	private double findPeakBpm(double[] correlated) {
		double bpm = 0;
		double maxCorr = 0;
		int lag = 0;
		for (int i = 0; i < correlated.length; i++) {
			if (maxCorr < correlated[i]) {
				maxCorr = correlated[i];
				lag = i;
			}
		}
		// Index i stands for lag i + 900 at the decimated rate of 4410, so a peak at index 1300 is
		// lag 2200, giving 264600 / 2200 ≈ 120.3 bpm.
		lag = lag + lagOffset;
		bpm = (double) (rate * 60) / lag;
		// Lags under 1100, that is above about 240.5 bpm, and peaks weaker than 0.68 are rejected
		// as 0.
		if ((maxCorr < 0.68) || (lag < 1100)) {
			bpm = 0;
		}
		return bpm;
	}

	public static synchronized HeartRateMonitor getInstance() {
		if (instance == null) {
			instance = new HeartRateMonitor();
		}
		return instance;
	}

	private HeartRateMonitor() {
		processor = new SignalProcessor();
		rate = processor.computeRate();
		lagOffset = SignalProcessor.minLag;
		lastBpm = 100.0d;
	}

	public double measure(short[] signal) {
		DecimalFormat formatter = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.ENGLISH);
		formatter.applyPattern("0.0");
		processor.process(signal);
		double bpm = findPeakBpm(processor.applyGainCorrection(lastBpm));
		if (bpm != 0.0) {
			// Rounds to one decimal by formatting with pattern 0.0 in an English locale and
			// parsing back.
			bpm = Double.valueOf(formatter.format(bpm));
			lastBpm = bpm;
		} else {
			lastBpm = 100.0d;
		}
		System.out.println("经过优化的频率" + bpm);
		return bpm;
	}

	@Override
	protected void finalize() throws Throwable {
		processor = null;
		super.finalize();
	}
}
