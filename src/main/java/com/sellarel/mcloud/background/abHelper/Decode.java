package com.sellarel.mcloud.background.abHelper;

/**
 * Signal arithmetic of the heart-sound processing (SignalProcessor).
 */
public class Decode {

    /**
     * The biased cross-correlation r[k] = (1/N) * sum over n of x[n] * y[n + k], for the lags k
     * = 0 .. N-1, where N is the length of both arrays, a power of two. It is computed through
     * the FFT, so the caller pads the signal with zeros (to twice its length) to keep the lags
     * from wrapping around. The result is written into x, which is returned: x[0] is then the
     * zero-lag value that SignalProcessor normalises by. x and y may be the same array.
     */
    public static double[] biasedXcorr(double[] x, double[] y) {
        int n = x.length;
        double[] xr = x.clone();
        double[] xi = new double[n];
        fft(xr, xi, false);
        double[] yr = xr;
        double[] yi = xi;
        if (y != x) {
            yr = y.clone();
            yi = new double[n];
            fft(yr, yi, false);
        }
        // conj(X) * Y transforms back into the correlation
        double[] re = new double[n];
        double[] im = new double[n];
        for (int k = 0; k < n; k++) {
            re[k] = xr[k] * yr[k] + xi[k] * yi[k];
            im[k] = xr[k] * yi[k] - xi[k] * yr[k];
        }
        fft(re, im, true);
        for (int k = 0; k < n; k++) {
            x[k] = re[k] / n;
        }
        return x;
    }

    /**
     * In-place radix-2 FFT of (re, im); the inverse one is scaled by 1/n.
     */
    private static void fft(double[] re, double[] im, boolean inverse) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = (inverse ? 2 : -2) * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double cr = Math.cos(angle * k);
                    double ci = Math.sin(angle * k);
                    int a = i + k;
                    int b = a + len / 2;
                    double tr = re[b] * cr - im[b] * ci;
                    double ti = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        if (inverse) {
            for (int i = 0; i < n; i++) {
                re[i] /= n;
                im[i] /= n;
            }
        }
    }
}
