/*
 * Turns a block of 44100 Hz samples into a correlation over lags 900 to 8819 of a 4410 Hz
 * envelope. The envelope removes a mid-range offset, takes the median of each group of 10 samples
 * and smooths absolute values over 80 points; its first 16384 values, zero-padded to 32768, are
 * autocorrelated and scaled by the zero-lag value. applyGainCorrection then boosts longer lags by
 * a factor set from a target bpm, and needs process to have run first so that smoothed exists. A
 * 4-second block of 176400 samples reuses preallocated buffers; other lengths allocate new ones.
 */
package com.sellarel.mcloud.background.heartaudio;

import com.sellarel.mcloud.background.abHelper.Decode;

import java.util.Arrays;

/**
 * 信号处理类，主要功能：计算信号包络<br>
 * 归一化相关性，信号增益的控制<br>
 * 数据主要：相关性的结果<br>
 * */
public class SignalProcessor {

	public static int sampleRate = 44100;
	private static int decimation = 10;
	private static int decimatedRate = sampleRate / decimation;

	/**
	 * At 4410 Hz, lags 900 to 8820 span 294 down to 30 bpm, giving 7920 correlation values.
	 */
	public static int minLag = 900;
	public static int maxLag = 8820;
	private static int fftSize = 2 * 8192;
	private static final int bufferSize = sampleRate * 4;
	// 音频包络内容
	private double[] envelope;
	private double[] envelopeTrim;
	// 音频处理瞬时存储空间
	private double[] sortBuffer;
	// 音频归一化相关性数据
	private double[] correlation;
	// 补零后的信号数组
	private double[] paddedSignal;
	// 相关性结果
	private double[] smoothed;
	// 补零后的信号长度
	private int windowLength;
	// 信号的增益参数
	private double gain;

	public SignalProcessor() {
		envelope = new double[bufferSize / decimation];
		envelopeTrim = new double[bufferSize / decimation - 80];
		sortBuffer = new double[bufferSize];
		correlation = new double[maxLag - minLag];
		paddedSignal = new double[fftSize * 2];
	}

	private double[] normalizeCorrelation(double[] envelope) {
		int maxLag = SignalProcessor.maxLag;
		int minLag = SignalProcessor.minLag;
		double[] correlation = this.correlation;
		if (maxLag - minLag != correlation.length) {
			correlation = new double[maxLag - minLag];
		}
		// The envelope needs at least 16384 values, so input must hold at least 164640 samples.
		windowLength = fftSize;
		Arrays.fill(paddedSignal, 0.0d);
		for (int i = 0; i < fftSize; i++) {
			paddedSignal[i] = envelope[i];
		}
		double[] correlated = Decode.biasedXcorr(paddedSignal, paddedSignal);
		System.arraycopy(correlated, SignalProcessor.minLag, correlation, 0, correlation.length);

		// biasedXcorr wrote the correlation into paddedSignal, so paddedSignal[0] is its zero-lag
		// value. Scaling happens only when that is positive; a silent envelope's correlation is
		// all zeros and is returned unscaled.
		if (paddedSignal[0] > 0.0d) {
			double max = paddedSignal[0];
			for (int i = 0; i < correlation.length; i++) {
				correlation[i] = correlation[i] / max;
			}
		} else {
			System.out.println("归一化失败");
		}
		return correlation;
	}

	/**
	 * target 0 leaves the gain unchanged and 60 or below sets it to 1. Above 60 the formula is
	 * clamped to 0..1; with windowLength 16384 and target 100 it gives roughly 9.59e10 / 3.24e11 ≈
	 * 0.30.
	 */
	private void updateGain(double target) {
		int dampingFilterLength = this.windowLength;
		if (target == 0)
			return;
		if (target > 60.0) {
			double windowTarget = dampingFilterLength * target;
			double kSunk = windowTarget * (120.0 * decimatedRate - windowTarget);
			double kFloat = 0.85 * dampingFilterLength * target * (windowTarget - 60.0 * decimatedRate);
			double kDenom = (dampingFilterLength * 42.0 * decimatedRate * target) + (1080.0000000000002 * decimatedRate * decimatedRate);
			gain = (kFloat + kSunk) / kDenom;
		} else {
			gain = 1.0;
		}

		if (gain > 1.0) {
			gain = 1.0;
		} else if (gain < 0.0) {
			gain = 0.0;
		}
		System.out.println("控制参数： " + gain);
	}

	private double[] computeEnvelope(short[] signal) {
		// Only a 4-second block reuses the fields; any other length gets fresh arrays sized from
		// it.
		double[] out = (signal.length == bufferSize) ? envelope : new double[signal.length / decimation];
		double[] tmp = (signal.length == bufferSize) ? envelopeTrim : new double[signal.length / decimation - 80];
		double[] sortArray = (signal.length == bufferSize) ? sortBuffer : new double[signal.length];
		for (int i = 0; i < signal.length; i++) {
			sortArray[i] = signal[i];
		}
		// mean of the middle 40%..60% of the sorted samples, used as the offset
		int lower = (int) (sortArray.length * (40d / 100d));
		int higher = (int) (sortArray.length * (60d / 100d));
		Arrays.sort(sortArray, 0, sortArray.length - 1);
		double sum = 0;
		for (int index = lower; index < higher; index++) {
			sum = sum + sortArray[index];
		}
		sum = sum / (higher - lower + 1);

		for (int i = 0; i < signal.length; i++) {
			// The offset is subtracted in the caller's array, which is modified in place.
			signal[i] = (short) (int) (signal[i] - sum);
		}
		for (int i = 0; i < signal.length / decimation; i++) {
			Arrays.sort(signal, i * decimation, (i + 1) * decimation - 1);
		}

		if ((decimation % 2) == 0) {
			int lowMedian = (decimation / 2) - 1;
			int highMedian = decimation / 2;
			for (int i = 0; i < (signal.length) / decimation; i++) {
				// Averages the two middle values of each 10-sample group in integer arithmetic, so
				// 3 and 4 give 3.
				out[i] = (signal[lowMedian + decimation * i] + signal[highMedian + decimation * i]) / 2;
			}
		} else {
			int median = decimation / 2;
			for (int i = 0; i < signal.length / decimation; i++) {
				out[i] = (signal[median + decimation * i]);
			}
		}
		for (int i = 0; i < out.length - 80; i++) {
			double accum = 0.0;
			for (int k = 0; k < 80; k++) {
				// accum / 80 + |out[i]| equals the mean of |out[i..i+79]|; only out[i] is
				// overwritten and later entries are still unread, so this is a forward moving
				// average. The last 80 entries are left as they were and dropped by the copy
				// below.
				accum += Math.abs(out[i + k]) - Math.abs(out[i]);
			}
			out[i] = accum / 80 + Math.abs(out[i]);
		}
		System.arraycopy(out, 0, tmp, 0, tmp.length);
		return tmp;
	}

	/**
	 * Recomputes the shared decimated rate, 44100 / 10 = 4410, and returns it.
	 */
	public int computeRate() {
		return decimatedRate = sampleRate / decimation;
	}

	public void process(short[] data) {
		// A null block is ignored and the previous correlation stays in place.
		if (data == null)
			return;
		smoothed = normalizeCorrelation(computeEnvelope(data));
	}

	public double[] applyGainCorrection(double rate) {
		updateGain(rate);
		for (int i = 0; i < smoothed.length; i++) {
			// Multiplies each lag by windowLength / (windowLength − gain × lag): gain 0 leaves
			// values unchanged, while gain 1 at lag 8819 scales by 16384 / 7565 ≈ 2.17.
			smoothed[i] = smoothed[i] * windowLength / (windowLength - gain * (minLag + i));
		}
		return smoothed;
	}

	@Override
	protected void finalize() throws Throwable {
		envelope = null;
		envelopeTrim = null;
		sortBuffer = null;
		correlation = null;
		paddedSignal = null;
		super.finalize();
	}
}
