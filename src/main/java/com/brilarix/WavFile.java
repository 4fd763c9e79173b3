package com.brilarix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A mono 16-bit WAV file with the canonical 44-byte header that TrackState.isValidWav accepts.
 * Written by appending samples after createFile, finished by finishWrite; read from a frame
 * offset, also on a pool thread through readAsync.
 */
public class WavFile {

	private static final ExecutorService readers = Executors.newCachedThreadPool();
	private final File file;
	private RandomAccessFile writer, reader;
	private byte[] bytes = new byte[0];
	private volatile int framesRead;

	public WavFile(int track, boolean unused) {
		this(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".wav", unused);
	}

	public WavFile(String path, boolean unused) {
		file = new File(path);
	}

	// The canonical 44-byte header of 16-bit PCM audio
	static byte[] header(int sampleRate, int channels, int dataBytes) {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(0x46464952).putInt(36 + dataBytes).putInt(0x45564157).putInt(0x20746d66).putInt(16);
		header.putShort((short) 1).putShort((short) channels).putInt(sampleRate).putInt(2 * channels * sampleRate);
		header.putShort((short) (2 * channels)).putShort((short) 16).putInt(0x61746164).putInt(dataBytes);
		return header.array();
	}

	public void createFile(int sampleRate) {
		try {
			writer = new RandomAccessFile(file, "rw");
			writer.setLength(0);
			writer.write(header(sampleRate, 1, 0));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeSamples(short[] samples, int n) {
		byte[] data = new byte[2 * n];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, n);
		writeBytes(data);
	}

	public void writeBytes(byte[] data) {
		writeBytesRange(data, 0, data.length);
	}

	public void writeBytesRange(byte[] data, int offset, int length) {
		try {
			writer.write(data, offset, length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Patches the RIFF and data sizes and closes the file.
	public void finishWrite() {
		try {
			int length = (int) writer.length();
			writer.seek(4);
			writer.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length - 8).array());
			writer.seek(40);
			writer.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length - 44).array());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int getFrameCount() {
		return (int) Math.max(0, (file.length() - 44) / 2);
	}

	/**
	 * Opens the file for reading at the given frame; false when it can't be opened or the frame
	 * lies outside the audio.
	 */
	public boolean openAtOffset(int frame) {
		try {
			reader = new RandomAccessFile(file, "r");
		} catch (IOException e) {
			return false;
		}
		return seekSample(frame);
	}

	public boolean seekSample(int frame) {
		if (reader == null || frame < 0 || frame >= getFrameCount())
			return false;
		try {
			reader.seek(44 + 2L * frame);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	// Fills the buffer from the current position; returns the samples read, -1 at the end.
	public int readSamples(short[] buffer) {
		return readSamplesCount(buffer, buffer.length);
	}

	public int readSamplesCount(short[] buffer, int n) {
		if (reader == null)
			return -1;
		if (bytes.length < 2 * n)
			bytes = new byte[2 * n];
		int count = 0;
		try {
			int read;
			while (count < 2 * n && (read = reader.read(bytes, count, 2 * n - count)) > 0)
				count += read;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (n > 0 && count < 2)
			return -1;
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer, 0, count / 2);
		return count / 2;
	}

	// Reads the next buffer on a pool thread; the latch is counted down in any case.
	public void readAsync(final short[] buffer, final CountDownLatch latch) {
		readers.execute(new Runnable() {
			@Override
			public void run() {
				try {
					framesRead = readSamples(buffer);
				} finally {
					latch.countDown();
				}
			}
		});
	}

	public int getFramesRead() {
		return framesRead;
	}

	public void closeReader() {
		try {
			if (reader != null)
				reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		reader = null;
	}

	private int getSampleRate() {
		int[] values = new int[4];
		return TrackState.readWavHeader(file, values) ? values[0] : BrilarixActivity.sampleRate;
	}

	public int getDurationMs() {
		return (int) (getFrameCount() * 1000L / getSampleRate());
	}

	// Number of whole 20 ms envelope frames
	public int getEnvelopeFrameCount() {
		return getFrameCount() / (getSampleRate() / 50);
	}

	/**
	 * Fills one minimum and one maximum per 20 ms envelope frame, the last frame partial.
	 */
	public void computePeaks(short[] minima, short[] maxima) {
		int window = getSampleRate() / 50;
		short[] samples = new short[window];
		openAtOffset(0);
		for (int f = 0; f < minima.length; f++) {
			int n = reader == null ? -1 : readSamples(samples);
			short min = 0, max = 0;
			for (int i = 0; i < n; i++) {
				min = (short) Math.min(min, samples[i]);
				max = (short) Math.max(max, samples[i]);
			}
			minima[f] = min;
			maxima[f] = max;
		}
		closeReader();
	}
}
