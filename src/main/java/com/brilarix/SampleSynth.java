package com.brilarix;

/**
 * Synthesizes the generated tracks. It holds one configured pattern at a time, statically.
 */
public class SampleSynth {

	private static int startDelay, tempo, beatsPerBar, numBars, sampleRate;
	private static boolean accent;

	/**
	 * A click track: startDelay seconds of count-in, then numBars bars of beatsPerBar clicks at
	 * tempo beats per minute, the first click of each bar accented when asked.
	 */
	public static void configurePattern(int startDelay, int tempo, int beatsPerBar, int numBars,
			int sampleRate, boolean accent) {
		SampleSynth.startDelay = startDelay;
		SampleSynth.tempo = tempo;
		SampleSynth.beatsPerBar = beatsPerBar;
		SampleSynth.numBars = numBars;
		SampleSynth.sampleRate = sampleRate;
		SampleSynth.accent = accent;
	}
}
