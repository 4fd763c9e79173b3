/*
 * Computes an in-place radix-2 FFT, using precomputed twiddle tables and an optional Blackman
 * window. The constructor fixes size and levels and fills the tables. transform works on separate
 * real and imaginary arrays. inverseTransform reuses transform through conjugation, switching the
 * window off for that call. powerSpectrum runs the same butterflies on a real signal and leaves
 * squared magnitudes in the first half. magnitudes and phases read a slice of bins from arrays
 * that have already been transformed.
 */
package com.brilarix;

import java.util.Arrays;

// FFT implementation

public class FFT {

    /**
     * size is the transform length; levels is log2(size), the number of butterfly stages.
     */
    int size, levels;
    private double[] window;
    private double[] cosTable, sinTable;
    private int windowed;

    FFT(int n, int windowed) {

        size = n;
        // Example: n=1024 gives levels 10. For n=1000 the result is 9, and 512 != 1000, so the
        // check below rejects it.
        levels = (int) (Math.log(n) / Math.log(2.0));
        this.windowed = windowed;

        if (n != (1 << levels))
            throw new RuntimeException("FFT length must be power of 2");

        // Half-length tables suffice because twiddle indices stay below size/2 in every stage.
        cosTable = new double[size / 2];
        sinTable = new double[size / 2];

        // The negative step gives the forward kernel e^(-2πik/n).
        double dn = -Math.PI * 2.0 / n;
        for (int i = 0; i < (size / 2); i++) {
            double phi = i * dn;
            cosTable[i] = Math.cos(phi);
            sinTable[i] = Math.sin(phi);
        }

        if (windowed == 1) {
            // Blackman window
            window = new double[size];
            for (int i = 0; i < size; i++) {
                // The window is zero at both ends: at i=0 and at i=size-1 the terms sum to
                // 0.42-0.5+0.08=0.
                window[i] = 0.42 - 0.5 * Math.cos(2.0 * Math.PI * i / (size - 1)) + 0.08 * Math.cos(4 * Math.PI * i / (size - 1));
            }
        }
    }

    /**
     * The size parameter shadows the field and counts the bins returned. Entry k is |X[loBin+k]|;
     * for example, loBin 2 and size 3 read bins 2, 3 and 4.
     */
    public double[] magnitudes(double[] re, double[] im, int loBin, int size) {
        double m[] = new double[size];
        for (int i = loBin; i < loBin + size; ++i) {
            m[i - loBin] = Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2));
        }
        return m;
    }

    /**
     * Reads the same slice as magnitudes, giving angles in radians from atan2, within -π..π.
     */
    public double[] phases(double[] re, double[] im, int loBin, int size) {
        double p[] = new double[size];
        for (int i = loBin; i < loBin + size; ++i) {
            p[i - loBin] = Math.atan2(im[i], re[i]);
        }
        return p;
    }

    /**
     * Overwrites both arrays with the spectrum. When windowing is on, both inputs are multiplied
     * by the window first.
     */
    public void transform(double[] re, double[] im) {

        if (windowed != 0) {
            for (int i = 0; i < size; ++i) {
                re[i] *= window[i];
                im[i] *= window[i];
            }
        }

        int n = size;
        int i, j, k, n2, a;
        double c, s, dx, dy;

        j = 0;
        n2 = n / 2;

        // bit-reversal permutation
        for (i = 1; i < n - 1; i++) {
            // j follows the bit reversal of i by a reversed binary increment: clear the leading
            // one bits from the top, then set the next bit. For n=8, i=1 gives j=4 and i=3 gives
            // j=6.
            k = n2;
            while (j >= k) {
                j = j - k;
                k = k / 2;
            }
            j = j + k;
            // Swapping only when i<j swaps each pair once instead of twice.
            if (i < j) {
                dx = re[i];
                re[i] = re[j];
                re[j] = dx;
                dx = im[i];
                im[i] = im[j];
                im[j] = dx;
            }
        }

        n2 = 1;

        // Stage i joins halves that are n apart into blocks of n2. The twiddle index steps by
        // size/n2, so a covers 0, size/n2, and so on, below size/2.
        for (i = 0; i < levels; i++) {

            n = n2;
            n2 = n2 + n2;
            a = 0;

            for (j = 0; j < n; j++) {

                c = cosTable[a];
                s = sinTable[a];
                a += 1 << (levels - i - 1);

                for (k = j; k < size; k = k + n2) {
                    // Butterfly: t = w·x[k+n], then x[k+n] = x[k]-t and x[k] = x[k]+t.
                    dx = re[k + n] * c - im[k + n] * s;
                    dy = re[k + n] * s + im[k + n] * c;
                    re[k + n] = re[k] - dx;
                    im[k + n] = im[k] - dy;
                    re[k] += dx;
                    im[k] += dy;
                }
            }
        }
    }

    /**
     * Conjugates, transforms forward without the window, then conjugates again and divides by
     * size.
     */
    public void inverseTransform(double[] re, double[] im) {
        // conj(FFT(conj(x)))/N equals the inverse transform. Dividing im by -size below does the
        // second conjugation and the scaling in one step.
        for (int i = 0; i < size; i++) im[i] = -im[i];

        // The window is switched off for the inner call and restored afterwards.
        int w = windowed;
        windowed = 0;
        transform(re, im);
        windowed = w;

        for (int i = 0; i < size; ++i) {
            re[i] /= size;
            im[i] /= -size;
        }
    }

    /**
     * Treats signal as real input with zero imaginary part. Windowing changes the caller's array.
     * Afterwards signal[0..size/2-1] holds |X|², and the upper half keeps leftover real parts of
     * the transform.
     */
    void powerSpectrum(double[] signal) {

        double[] imag = new double[size];
        Arrays.fill(imag, 0.0);

        if (windowed != 0) {
            for (int i = 0; i < size; ++i) {
                signal[i] *= window[i];
            }
        }

        int n = size;
        int i, j, k, n2, a;
        double c, s, dx, dy;

        j = 0;
        n2 = n / 2;

        // bit-reversal permutation
        for (i = 1; i < n - 1; i++) {
            k = n2;
            while (j >= k) {
                j = j - k;
                k = k / 2;
            }
            j = j + k;

            if (i < j) {
                dx = signal[i];
                signal[i] = signal[j];
                signal[j] = dx;
            }
        }

        n2 = 1;

        for (i = 0; i < levels; i++) {
            n = n2;
            n2 = n2 + n2;
            a = 0;

            for (j = 0; j < n; j++) {
                c = cosTable[a];
                s = sinTable[a];
                a += 1 << (levels - i - 1);

                for (k = j; k < size; k = k + n2) {
                    dx = signal[k + n] * c - imag[k + n] * s;

                    dy = signal[k + n] * s + imag[k + n] * c;
                    signal[k + n] = signal[k] - dx;
                    imag[k + n] = imag[k] - dy;
                    signal[k] += dx;
                    imag[k] += dy;
                }
            }
        }

        // Only the first half is written; for real input the upper bins mirror the lower ones.
        for (i = 0; i < size / 2; ++i) {
            signal[i] = signal[i] * signal[i] + imag[i] * imag[i];
        }
    }
}
