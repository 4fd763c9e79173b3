package com.brilarix;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Imports a .wav or .mp3 file into a track, and mixes the playable tracks into a WAV file in the
 * export folder.
 */
public class AudioFiles {

	/**
	 * Writes the file into the track as mono 16-bit at the project rate: stereo is averaged and
	 * other rates are resampled. WAV files must be PCM, 8 or 16 bits, mono or stereo. False when
	 * the file can't be read; the track is then left as it was.
	 */
	public static boolean importFile(String path, int track) {
		File temp = new File(BrilarixActivity.getTempPath() + "import.wav");
		WavFile target = new WavFile(temp.getPath(), false);
		target.createFile(BrilarixActivity.sampleRate);
		boolean done;
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			if (path.toLowerCase(Locale.US).endsWith(".mp3"))
				done = importMp3(in, target);
			else
				done = importWav(new DataInputStream(in), target);
		} catch (Exception e) {
			done = false;
		}
		target.finishWrite();
		if (!done) {
			temp.delete();
			return false;
		}
		File trackFile = new File(BrilarixActivity.getProjectPath() + "Track" + (track + 1) + ".wav");
		trackFile.delete();
		temp.renameTo(trackFile);
		new File(BrilarixActivity.getProjectPath() + "Track" + (track + 1) + ".env").delete();
		return true;
	}

	private static boolean importWav(DataInputStream in, WavFile target) throws IOException {
		byte[] chunk = new byte[8];
		in.readFully(chunk);
		if (!new String(chunk, 0, 4, "US-ASCII").equals("RIFF"))
			return false;
		in.readFully(chunk, 0, 4);
		if (!new String(chunk, 0, 4, "US-ASCII").equals("WAVE"))
			return false;
		int channels = 0, rate = 0, bits = 0, size;
		while (true) {
			in.readFully(chunk);
			String id = new String(chunk, 0, 4, "US-ASCII");
			size = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
			if (id.equals("data"))
				break;
			byte[] data = new byte[size + (size & 1)];
			in.readFully(data);
			if (id.equals("fmt ")) {
				ByteBuffer fmt = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				if (fmt.getShort(0) != 1)
					return false;
				channels = fmt.getShort(2);
				rate = fmt.getInt(4);
				bits = fmt.getShort(14);
			}
		}
		if (channels < 1 || channels > 2 || (bits != 8 && bits != 16) || rate <= 0)
			return false;
		Sink sink = new Sink(target, rate);
		int frameBytes = channels * bits / 8;
		byte[] bytes = new byte[1024 * frameBytes];
		short[] samples = new short[1024 * channels];
		int n;
		// Reads up to the end of the data chunk, or of the file if it is cut short.
		while ((n = in.readNBytes(bytes, 0, Math.min(bytes.length, size)) / (bits / 8)) > 0) {
			size -= n * bits / 8;
			for (int i = 0; i < n; i++)
				samples[i] = bits == 8 ? (short) (((bytes[i] & 0xff) - 128) << 8)
						: (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
			sink.write(samples, n, channels);
		}
		sink.finish();
		return true;
	}

	private static boolean importMp3(InputStream in, WavFile target) throws Exception {
		Bitstream bitstream = new Bitstream(in);
		Decoder decoder = new Decoder();
		Sink sink = null;
		Header header;
		while ((header = bitstream.readFrame()) != null) {
			SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
			if (sink == null)
				sink = new Sink(target, output.getSampleFrequency());
			sink.write(output.getBuffer(), output.getBufferLength(), output.getChannelCount());
			bitstream.closeFrame();
		}
		if (sink == null)
			return false;
		sink.finish();
		return true;
	}

	// Takes interleaved samples, averages them to mono and writes them at the project rate.
	private static class Sink {
		private final WavFile target;
		private final Resampler resampler;
		private short[] mono = new short[1024];
		private short[] out;

		Sink(WavFile target, int rate) {
			this.target = target;
			resampler = rate == BrilarixActivity.sampleRate ? null
					: new Resampler(rate, BrilarixActivity.sampleRate);
			out = new short[resampler == null ? 0 : resampler.countOutput(2304) + 16];
		}

		void write(short[] samples, int n, int channels) {
			int frames = n / channels;
			if (mono.length < frames)
				mono = new short[frames];
			for (int i = 0; i < frames; i++)
				mono[i] = channels == 1 ? samples[i]
						: (short) ((samples[2 * i] + samples[2 * i + 1]) / 2);
			if (resampler == null) {
				target.writeSamples(mono, frames);
				return;
			}
			// The resampler takes at most 1024 new samples a call.
			for (int i = 0; i < frames; i += 1024)
				target.writeSamples(out, resampler.process(mono, i, Math.min(1024, frames - i), out, 0));
		}

		void finish() {
			if (resampler != null)
				target.writeSamples(out, resampler.flush(out, 0));
		}
	}

	/**
	 * Mixes the playable tracks as playback does: constant-power pans from Panorama.ini when
	 * stereo, then the master gain. Gives the written file.
	 */
	public static File exportMix(boolean stereo) throws IOException {
		int channels = stereo ? 2 : 1;
		int[] pans = new int[8];
		Mixer.readPanoramaIni(pans);
		float masterGain = Mixer.getMasterGain();
		WavFile[] tracks = new WavFile[8];
		for (int i = 0; i < 8; i++) {
			if (TrackState.isPlayable(i)) {
				tracks[i] = new WavFile(i, false);
				if (!tracks[i].openAtOffset(0)) {
					tracks[i].closeReader();
					tracks[i] = null;
				}
			}
		}
		File file = new File(BrilarixActivity.getExportPath() + "Mix_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".wav");
		short[] buffer = new short[4096];
		float[] mix = new float[4096 * channels];
		byte[] bytes = new byte[2 * mix.length];
		try (RandomAccessFile writer = new RandomAccessFile(file, "rw")) {
			writer.setLength(0);
			writer.write(WavFile.header(BrilarixActivity.sampleRate, channels, 0));
			while (true) {
				int frames = 0;
				Arrays.fill(mix, 0f);
				for (int i = 0; i < 8; i++) {
					if (tracks[i] == null)
						continue;
					int n = tracks[i].readSamples(buffer);
					frames = Math.max(frames, n);
					float left = (float) Math.cos(Math.PI / 2.0 * (pans[i] + 100) / 200);
					float right = (float) Math.sin(Math.PI / 2.0 * (pans[i] + 100) / 200);
					for (int j = 0; j < n; j++) {
						if (stereo) {
							mix[2 * j] += left * buffer[j];
							mix[2 * j + 1] += right * buffer[j];
						} else
							mix[j] += buffer[j];
					}
				}
				if (frames <= 0)
					break;
				ByteBuffer out = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
				for (int j = 0; j < frames * channels; j++)
					out.putShort((short) Math.max(-32768, Math.min(32767, Math.round(masterGain * mix[j]))));
				writer.write(bytes, 0, 2 * frames * channels);
			}
			writer.seek(0);
			writer.write(WavFile.header(BrilarixActivity.sampleRate, channels, (int) writer.length() - 44));
		} finally {
			for (WavFile track : tracks)
				if (track != null)
					track.closeReader();
		}
		return file;
	}
}
