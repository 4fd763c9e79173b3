/*
 * Feeds one second of a 1 kHz tone at 48000 Hz through Resampler in 1000-sample blocks, then
 * flushes, and checks that about 44100 samples come out still at 1 kHz.
 */
package com.brilarix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResamplerTest {
	@Test
	public void keepsASinesFrequencyFrom48000To44100() {
		short[] in = Signals.sine(1000, 48000, 48000, 10000);
		Resampler r = new Resampler(48000, 44100);
		short[] out = new short[r.countOutput(in.length) + 2048];
		int n = 0;
		for (int i = 0; i < in.length; i += 1000)
			n += r.process(in, i, 1000, out, n);
		n += r.flush(out, n);
		assertEquals(44100, n, 50);
		assertEquals(1000, Signals.frequency(out, 1000, 40000, 44100), 1);
	}
}
