package com.brilarix;

public class Tremolo {

	/**
	 * Static, so every instance shares one phase and parameter set; constructing another resets
	 * them.
	 */
	private static float depth, phase, phaseStep, gain;
	
	public Tremolo(int modulation, int frequency) {
		phase = 0;
		updateParams(modulation, frequency);
	}
	
	private void updateParams(int modulation, int frequency) {
		// modulation 100 swings the gain between 0 and 1; modulation 0 keeps it at 1.
		depth = 0.5f * modulation / 100f;
		gain = 1.0f - depth;
		// frequency is in tenths of hertz: 50 gives 5 Hz.
		double freq = frequency / 10.0f;
		phaseStep = (float) (freq * 2 * Math.PI / (float) BrilarixActivity.sampleRate);
	}

	public int processWithParams(short[] samples, int n, short[] output, int modulation, int frequency) {
		updateParams(modulation, frequency);
		return process(samples, n, output);
	}
	
	
	public int process(short[] samples, int n, short[] output) {
		for (int i = 0; i < n; i++) {
			// ensure double arithmetic for full precision
			double sample = samples[i];
			double tremolo = depth * Math.sin(phase) + gain;
			sample *= tremolo;
			output[i] = (short) sample;
			phase += phaseStep;
			if (phase >= 2 * Math.PI)
				phase -= 2 * Math.PI;
		}
		return n;
	}
}
