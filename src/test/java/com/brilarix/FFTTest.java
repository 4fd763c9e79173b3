/*
 * Checks that FFT puts a sine in its own bin, gives the signal back through its inverse, and
 * refuses a length that is no power of two.
 */
package com.brilarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FFTTest {
	@Test
	public void sineLandsInItsBin() {
		int n = 1024;
		double[] re = new double[n], im = new double[n];
		// 37 whole cycles in 1024 samples put the energy in bin 37 of the magnitudes from 0 to
		// n/2.
		for (int i = 0; i < n; i++) re[i] = Math.sin(2 * Math.PI * 37 * i / n);
		new FFT(n, 1).transform(re, im);
		double[] m = new FFT(n, 0).magnitudes(re, im, 0, n / 2);
		int best = 0;
		for (int i = 1; i < m.length; i++) if (m[i] > m[best]) best = i;
		assertEquals(37, best);
	}

	@Test
	public void inverseOfAWindowedInstanceGivesTheSignalBack() {
		int n = 1024;
		double[] x = new double[n], re = new double[n], im = new double[n];
		// Two tones; after the forward and inverse transforms the real parts must match them and
		// the imaginary parts be zero within 1e-9.
		for (int i = 0; i < n; i++) re[i] = x[i] = Math.sin(2 * Math.PI * 37 * i / n) + 0.5 * Math.cos(2 * Math.PI * 90 * i / n);
		new FFT(n, 0).transform(re, im);
		new FFT(n, 1).inverseTransform(re, im);
		for (int i = 0; i < n; i++) {
			assertEquals(x[i], re[i], 1e-9);
			assertEquals(0, im[i], 1e-9);
		}
	}

	@Test
	public void lengthThatIsNoPowerOfTwoIsRejected() {
		assertThrows(RuntimeException.class, () -> new FFT(1000, 0));
	}
}
