package com.brilarix;

import android.os.ConditionVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Synthesizes the generated tracks. It holds one configured pattern or drum sequence at a time,
 * statically.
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
		SampleSynth.events = null;
	}

	private static float delaySeconds, gainDivisor;
	private static short[][] samples;
	private static ArrayList<Integer> events;
	// The sequence's hits in start order, {start frame, instrument, velocity in dB} each
	private static ArrayList<int[]> hits;
	private static int frame, firstHit, totalFrames, longestSample;
	private static volatile boolean stopped;
	private static final ConditionVariable playDone = new ConditionVariable();

	/**
	 * A drum sequence: startDelay seconds of silence, then the hits of the event list, each the
	 * instrument's sample at its velocity, all divided by gainDivisor. The list holds -2 and the
	 * steps per beat to start a pattern, a (wait in steps, instrument, velocity) triplet per hit,
	 * a closing wait before the next -2, and -1 at its end.
	 */
	public static void configureSequence(float startDelay, int tempo, int sampleRate,
			short[][] samples, ArrayList<Integer> events, float gainDivisor) {
		SampleSynth.delaySeconds = startDelay;
		SampleSynth.tempo = tempo;
		SampleSynth.sampleRate = sampleRate;
		SampleSynth.samples = samples;
		SampleSynth.events = events;
		SampleSynth.gainDivisor = gainDivisor;
	}

	/**
	 * Reads the event list into the hits and goes back to the start. The sequence ends with the
	 * last closing wait or the last sound, whichever comes later.
	 */
	private static void rewindSequence() {
		hits = new ArrayList<int[]>();
		double position = delaySeconds * sampleRate, stepFrames = 0;
		totalFrames = longestSample = 0;
		for (int i = 0; events.get(i) != Drums.PATTERN_END; ) {
			if (events.get(i) == Drums.PATTERN_COMMAND) {
				stepFrames = 60.0 * sampleRate / tempo / events.get(i + 1);
				i += 2;
				continue;
			}
			position += events.get(i) * stepFrames;
			// A wait followed by a marker is the closing wait of a pattern.
			if (events.get(i + 1) < 0) {
				i++;
				continue;
			}
			int start = (int) Math.round(position), length = samples[events.get(i + 1)].length;
			hits.add(new int[] {start, events.get(i + 1), events.get(i + 2)});
			totalFrames = Math.max(totalFrames, start + length);
			longestSample = Math.max(longestSample, length);
			i += 3;
		}
		totalFrames = Math.max(totalFrames, (int) Math.round(position));
		frame = firstHit = 0;
	}

	// Mixes the next frames of the sequence into the buffer; 0 at its end.
	private static int fillSequence(short[] buffer) {
		int n = Math.min(buffer.length, totalFrames - frame);
		float[] mix = new float[n];
		while (firstHit < hits.size() && hits.get(firstHit)[0] + longestSample <= frame)
			firstHit++;
		for (int h = firstHit; h < hits.size() && hits.get(h)[0] < frame + n; h++) {
			int[] hit = hits.get(h);
			short[] sample = samples[hit[1]];
			float gain = (float) Math.pow(10, hit[2] / 20.0) / gainDivisor;
			for (int i = Math.max(hit[0], frame); i < Math.min(hit[0] + sample.length, frame + n); i++)
				mix[i - frame] += sample[i - hit[0]] * gain;
		}
		for (int i = 0; i < n; i++)
			buffer[i] = (short) Math.max(-32768, Math.min(32767, Math.round(mix[i])));
		frame += n;
		return n;
	}

	private static void writeSequence(int track) {
		WavFile wav = new WavFile(track, false);
		wav.createFile(sampleRate);
		rewindSequence();
		short[] buffer = new short[8192];
		int n;
		while ((n = fillSequence(buffer)) > 0)
			wav.writeSamples(buffer, n);
		wav.finishWrite();
	}

	/**
	 * Plays the configured sequence on a thread of its own until its end or stop(), then closes
	 * the player and counts the latch down.
	 */
	public static void writeAndPlay(final CountDownLatch latch) {
		rewindSequence();
		stopped = false;
		playDone.close();
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeAudio.configure(new NativeAudio.BufferHandler() {
					@Override
					public void onPlayerIdle() {
						playDone.open();
					}

					@Override
					public void processRecording(byte[] bytes, int num, short max) {
					}

					// Counted in bytes, as the other handlers count
					@Override
					public int fillBuffer(short[] buf, boolean blocking) {
						return stopped ? 0 : 2 * fillSequence(buf);
					}
				}, sampleRate, false, false, 0, 0, false, false);
				if (NativeAudio.start() == 0)
					playDone.block();
				NativeAudio.stop();
				latch.countDown();
			}
		}).start();
	}

	public static void stop() {
		stopped = true;
		playDone.open();
	}

	/**
	 * Renders what was configured last into the track's TrackN.wav: the drum sequence, or the
	 * count-in as silence, then a click of 20 ms at each beat, the accented ones at twice the level
	 * of the others.
	 */
	public static void writeTrack(int track) {
		if (events != null) {
			writeSequence(track);
			return;
		}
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
