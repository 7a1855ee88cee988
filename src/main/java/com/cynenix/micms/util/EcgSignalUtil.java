package com.cynenix.micms.util;

import java.util.List;

/**
 * Prepares ADC samples for drawing. A sample of n steps is n * adcToMv / 1000 mV, as the renderers
 * scale it; samples stay in ADC steps and are limited to ±5 mV, an ECG input's range.
 */
public class EcgSignalUtil {

    private static final double RANGE_MV = 5;

    /**
     * Limits the samples in place.
     */
    public static void normalizeSamples(short[] samples, double adcToMv) {
        short limit = (short) Math.min(Short.MAX_VALUE, RANGE_MV * 1000 / adcToMv);
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) Math.max(-limit, Math.min(limit, samples[i]));
        }
    }

    /**
     * The samples of the list as an array, limited as {@link #normalizeSamples} does.
     */
    public static short[] convertSamples(List<Short> list, double adcToMv) {
        short[] samples = new short[list.size()];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = list.get(i);
        }
        normalizeSamples(samples, adcToMv);
        return samples;
    }
}
