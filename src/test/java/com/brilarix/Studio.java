/*
 * Gives tests the app's project folder and starts the main screen under Robolectric. It also
 * writes and reads WAV files there through WavFile. Tracks are counted from 0 but their files from
 * 1, so track 2 is Track3.wav, written at 44100 Hz.
 */
package com.brilarix;

import java.io.File;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the app's project folder and its tracks, and the main screen. */
final class Studio {
	private Studio() {}

	static String projectPath() {
		String path = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/Project/";
		new File(path).mkdirs();
		return path;
	}

	static void writeWav(String path, short[] samples, int rate) {
		WavFile wav = new WavFile(path, false);
		wav.createFile(rate);
		wav.writeSamples(samples, samples.length);
		wav.finishWrite();
	}

	static void writeTrack(int track, short[] samples) {
		writeWav(projectPath() + "Track" + (track + 1) + ".wav", samples, 44100);
	}

	static short[] readWav(String path) {
		WavFile wav = new WavFile(path, false);
		// Sizes the buffer as the file length less 44 header bytes, at two bytes a sample, never
		// below 0; the count readSamples gives, clamped at 0, then trims it.
		short[] samples = new short[(int) Math.max(0, (new File(path).length() - 44) / 2)];
		wav.openAtOffset(0);
		int n = Math.max(0, wav.readSamples(samples));
		wav.closeReader();
		return Arrays.copyOf(samples, n);
	}

	static short[] readTrack(int track) {
		return readWav(projectPath() + "Track" + (track + 1) + ".wav");
	}

	static BrilarixActivity start() {
		return Robolectric.buildActivity(BrilarixActivity.class).setup().get();
	}
}
