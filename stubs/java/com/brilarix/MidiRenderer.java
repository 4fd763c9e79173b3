// Stand-in for the app's native MIDI synthesizer, which renders temp.mid with the instrument
// patches that timidity.cfg names and cannot be had here. It reads the Standard MIDI File that
// MidiWriter writes (tempo, program change, note on and off) and renders each note as a plain
// sine tone of its pitch, at a level following its velocity, for its duration.
package com.brilarix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MidiRenderer {

	/**
	 * Renders the file into mono 16-bit samples at the given rate, the level in tenths of a dB.
	 */
	public static short[] render(String midiPath, int sampleRate, int levelDbx10) throws IOException {
		byte[] d = Files.readAllBytes(Paths.get(midiPath));
		int division = (d[12] & 0xFF) << 8 | d[13] & 0xFF;
		int pos = 22, end = 22 + ((d[18] & 0xFF) << 24 | (d[19] & 0xFF) << 16 | (d[20] & 0xFF) << 8 | d[21] & 0xFF);
		double tempo = 500000, seconds = 0;
		int[] started = new int[128];
		double[] startTime = new double[128];
		List<double[]> notes = new ArrayList<>();
		while (pos < end) {
			int delta = 0, b;
			do {
				b = d[pos++] & 0xFF;
				delta = delta << 7 | b & 0x7F;
			} while ((b & 0x80) != 0);
			seconds += delta * tempo / 1e6 / division;
			int status = d[pos++] & 0xFF;
			if (status == 0xFF) {
				int type = d[pos++] & 0xFF, length = d[pos++] & 0xFF;
				if (type == 0x51)
					tempo = (d[pos] & 0xFF) << 16 | (d[pos + 1] & 0xFF) << 8 | d[pos + 2] & 0xFF;
				pos += length;
			} else if ((status & 0xF0) == 0xC0) {
				pos++;
			} else {
				int note = d[pos++] & 0x7F, velocity = d[pos++] & 0x7F;
				if ((status & 0xF0) == 0x90 && velocity > 0) {
					started[note] = velocity;
					startTime[note] = seconds;
				} else if (started[note] > 0) {
					notes.add(new double[] {note, started[note], startTime[note], seconds});
					started[note] = 0;
				}
			}
		}
		float[] mix = new float[(int) Math.round(seconds * sampleRate)];
		double gain = Math.pow(10, levelDbx10 / 200.0);
		int fade = sampleRate / 200;
		for (double[] n : notes) {
			double frequency = 440 * Math.pow(2, (n[0] - 69) / 12);
			int from = (int) Math.round(n[2] * sampleRate), to = (int) Math.round(n[3] * sampleRate);
			for (int i = from; i < to && i < mix.length; i++) {
				double envelope = Math.min(1, Math.min(i - from, to - i) / (double) fade);
				mix[i] += (float) (gain * 16000 * n[1] / 127 * envelope * Math.sin(2 * Math.PI * frequency * (i - from) / sampleRate));
			}
		}
		short[] samples = new short[mix.length];
		for (int i = 0; i < mix.length; i++)
			samples[i] = (short) Math.max(-32768, Math.min(32767, Math.round(mix[i])));
		return samples;
	}
}
