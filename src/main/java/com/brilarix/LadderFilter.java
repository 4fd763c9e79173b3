package com.brilarix;

/**
 * Four two-pole stages, the first two tuned by lowHz and the last two by highHz; state carries across
 * process calls.
 */
public class LadderFilter {

	private float z1, z2, z3, z4, z5, z6, z7, z8;
	private float sinA, sinB, resonance, resonance2, gain;
	private double sampleRate;
	
	public LadderFilter(int sampleRate) {
		this.sampleRate = sampleRate;
		resonance = 2;
		z1 = 0;
		z2 = 0;
		z3 = 0;
		z4 = 0;
		resonance2 = 2;
		z5 = 0;
		z6 = 0;
		z7 = 0;
		z8 = 0;
	}
	
	public void process(short[] samples, int n, short[] output, int lowHz, int highHz, int level) {
		sinA = (float) (2.0 * Math.sin(Math.PI * lowHz / sampleRate));
		sinB = (float) (2.0 * Math.sin(Math.PI * highHz / sampleRate));
		gain = (float) Math.pow(10.0, level / 20.0);
		// level is in decibels, then scaled by band width: level 0 over a 1000 Hz band gives 5.
		// highHz must differ from lowHz.
		gain *= 5000.0f / (highHz - lowHz);
		for (int i = 0; i < n; i++) {
			float f = 0;
			float u2 = z1 * sinA + z2;
			float ff = samples[i] - u2 - z1 * resonance;
			z1 += ff * sinA;
			z2 = u2;
			u2 = z3 * sinA + z4;
			ff = ff - u2 - z3 * resonance;
			z3 += ff * sinA;
			z4 = u2;
			u2 = z5 * sinB + z6;
			ff = ff - u2 - z5 * resonance2;
			z5 += ff * sinB;
			z6 = u2;
			u2 = z7 * sinB + z8;
			// the last stage takes the previous stage's low-pass output
			ff = z6 - u2 - z7 * resonance2;
			z8 = u2;
			f += u2;
			output[i] = (short) (gain * f);
			// Updated after z8 so that z8 takes the previous z7.
			z7 += ff * sinB;

		}
	}
	
}
