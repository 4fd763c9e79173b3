package com.brilarix;

import java.util.Arrays;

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

	/**
	 * Renders what was configured into the track's TrackN.wav: the count-in as silence, then a
	 * click of 20 ms at each beat, the accented ones at twice the level of the others.
	 */
	public static void writeTrack(int track) {
		WavFile wav = new WavFile(track, false);
		wav.createFile(sampleRate);
		int beats = beatsPerBar * numBars;
		int clickFrames = sampleRate / 50;
		short[] beat = new short[sampleRate];
		int written = 0;
		for (int b = 0; b <= beats; b++) {
			int start = startDelay * sampleRate + (int) Math.round(b * 60.0 * sampleRate / tempo);
			while (written < start) {
				int n = Math.min(start - written, beat.length);
				Arrays.fill(beat, 0, n, (short) 0);
				wav.writeSamples(beat, n);
				written += n;
			}
			if (b == beats)
				break;
			float level = accent && b % beatsPerBar == 0 ? 24000 : 12000;
			int n = Math.min(clickFrames, (int) Math.round(60.0 * sampleRate / tempo));
			for (int i = 0; i < n; i++)
				beat[i] = (short) (level * (1f - (float) i / n) * Math.sin(2 * Math.PI * 1000 * i / sampleRate));
			wav.writeSamples(beat, n);
			written += n;
		}
		wav.finishWrite();
	}

	// The latency measurement's test signal: silence, then a short high tone.
	private static int silenceLeft;
	private static short[] highSine;

	/**
	 * Starts a stretch of numSamples samples of silence at the given sample rate.
	 */
	public static void reset(int sampleRate, int numSamples) {
		silenceLeft = numSamples;
	}

	/**
	 * Fills the start of the buffer with the next part of the silence; returns the number of
	 * samples filled, 0 once the silence is over.
	 */
	public static int fillSilence(short[] buffer) {
		int n = Math.min(silenceLeft, buffer.length);
		Arrays.fill(buffer, 0, n, (short) 0);
		silenceLeft -= n;
		return n;
	}

	/**
	 * Builds a tone of 20 ms at an eighth of the sample rate, faded in and out, peaking at
	 * amplitude times full scale; returns its length in samples.
	 */
	public static int initHighSine(int sampleRate, float amplitude) {
		highSine = new short[sampleRate / 50];
		for (int i = 0; i < highSine.length; i++)
			highSine[i] = (short) (32767 * amplitude * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / highSine.length))
					* Math.sin(2 * Math.PI * i / 8));
		return highSine.length;
	}

	public static void fillHighSine(short[] buffer) {
		System.arraycopy(highSine, 0, buffer, 0, highSine.length);
	}
}
