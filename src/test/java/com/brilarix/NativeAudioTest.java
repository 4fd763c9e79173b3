/*
 * These tests load the native library once, create its engine, and drive NativeAudio with a
 * BufferHandler. Each test follows the same order: point the device output or input at a WAV file
 * through a property, configure, start, wait on a latch filled by the handler, stop, and clear the
 * property. They check the played samples, recording with gain, the ring's peaks and a failed
 * recorder.
 */
package com.brilarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioTest {
	/**
	 * Stops later tests in this class from loading the library and creating the engine again.
	 */
	private static boolean loaded;

	@Before
	public void loadLibrary() {
		if (!loaded) {
			System.loadLibrary("brilarix");
			NativeAudio.createEngine();
			loaded = true;
		}
	}

	/** A handler that ignores idle and recorded buffers. */
	abstract static class Handler implements NativeAudio.BufferHandler {
		/**
		 * No-op defaults, so each test overrides only the callbacks it checks.
		 */
		public void onPlayerIdle() {}
		public void processRecording(byte[] bytes, int num, short max) {}
	}

	@Test
	public void playsTwoBuffersThenSilence() throws Exception {
		File out = File.createTempFile("played", ".wav");
		System.setProperty("brilarix.device.output", out.getPath());
		CountDownLatch idle = new CountDownLatch(1);
		List<Short> sent = new ArrayList<>();
		NativeAudio.configure(new Handler() {
			int calls;
			@Override public void onPlayerIdle() { idle.countDown(); }
			public int fillBuffer(short[] buf, boolean blocking) {
				// Whatever the handler leaves past its count must not be played.
				Arrays.fill(buf, (short) 999);
				// The first call fills the whole buffer, the second fills 300 samples, and later
				// calls fill none. The return value is in bytes, 2 per sample.
				int n = ++calls == 1 ? buf.length : calls == 2 ? 300 : 0;
				for (int i = 0; i < n; i++) {
					buf[i] = (short) (calls == 1 ? i * 31 - 20000 : 15000 - i);
					sent.add(buf[i]); }
				return 2 * n; }
		}, 48000, false, false, 0, 0, false, true);
		assertEquals(0, NativeAudio.start());
		assertTrue(idle.await(5, TimeUnit.SECONDS));
		NativeAudio.stop();
		System.clearProperty("brilarix.device.output");
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Byte 40 of the 44-byte header is the data size, which must equal the file length minus
		// the header.
		assertEquals(wav.capacity() - 44, wav.getInt(40));
		assertTrue(wav.capacity() > 44 + 2 * sent.size());
		for (int i = 0; 44 + 2 * i < wav.capacity(); i++)
			assertEquals(i < sent.size() ? sent.get(i) : 0, wav.getShort(44 + 2 * i));
		int[] peaks = new int[2];
		NativeAudio.takePeaks(peaks);
		// The largest magnitude sent is 20000, from the first sample (-20000), and both peak
		// entries must report it.
		assertArrayEquals(new int[] { 20000, 20000 }, peaks);
	}

	@Test
	public void recordsTheInputWithGainAfterWarmUp() throws Exception {
		// Robolectric's recorder buffers are 250 ms long: 7 warm-up buffers and 2 more take 2.25 s.
		short[] in = new short[192000];
		Random random = new Random(3);
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * in.length).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte PCM header: 1 channel, 48000 Hz, 96000 bytes per second, 2-byte frames, 16
		// bits per sample.
		wav.put("RIFF".getBytes()).putInt(36 + 2 * in.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes()).putInt(2 * in.length);
		for (int i = 0; i < in.length; i++)
			wav.putShort(in[i] = (short) (random.nextInt(40001) - 20000));
		File file = File.createTempFile("input", ".wav");
		Files.write(file.toPath(), wav.array());
		System.setProperty("brilarix.device.input", file.getPath());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		List<Integer> nums = new ArrayList<>();
		CountDownLatch buffers = new CountDownLatch(2);
		NativeAudio.configure(new Handler() {
			@Override public void processRecording(byte[] bytes, int num, short max) {
				// Only the first two buffers are kept.
				if (buffers.getCount() == 0) return;
				got.write(bytes, 0, bytes.length);
				nums.add(num);
				buffers.countDown(); }
			public int fillBuffer(short[] buf, boolean blocking) {
				Arrays.fill(buf, (short) 0);
				return 2 * buf.length; }
		}, 48000, false, true, 60, 0, true, false);
		assertEquals(0, NativeAudio.start());
		assertTrue(buffers.await(10, TimeUnit.SECONDS));
		NativeAudio.stop();
		System.clearProperty("brilarix.device.input");
		// Ceiling division: a recordBufferSize of 4000 gives 5, and every callback's num must
		// equal it.
		int chunks = (NativeAudio.recordBufferSize + 959) / 960;
		for (int num : nums) assertEquals(chunks, num);
		short[] rec = new short[got.size() / 2];
		ByteBuffer.wrap(got.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(rec);
		// The warm-up skips some buffers: find where the recording starts in the input.
		int start = 0;
		while (start < in.length && !matches(in, start, rec, 50)) start++;
		assertTrue(start < in.length - rec.length);
		assertTrue(matches(in, start, rec, rec.length));
	}

	@Test
	public void ringGivesEachBuffersPeaksThenReadsEmpty() throws Exception {
		File file = File.createTempFile("input", ".wav");
		Studio.writeWav(file.getPath(), Signals.sine(441, 48000, 10 * 48000, 10000), 48000);
		System.setProperty("brilarix.device.input", file.getPath());
		// 26 buffers take the ring's write position round past its end.
		CountDownLatch buffers = new CountDownLatch(26);
		int[] wrong = new int[1];
		NativeAudio.configure(new Handler() {
			@Override public void processRecording(byte[] bytes, int num, short max) {
				short top = 0;
				// Reads back num samples. Their maximum must equal max, and one more read must
				// return 0.
				for (int i = 0; i < num; i++) top = (short) Math.max(top, NativeAudio.readSample());
				if (top != max || NativeAudio.readSample() != 0) wrong[0]++;
				buffers.countDown(); }
			public int fillBuffer(short[] buf, boolean blocking) {
				Arrays.fill(buf, (short) 0);
				return 2 * buf.length; }
		}, 48000, false, true, 0, 0, true, false);
		assertEquals(0, NativeAudio.start());
		assertTrue(buffers.await(30, TimeUnit.SECONDS));
		NativeAudio.stop();
		System.clearProperty("brilarix.device.input");
		assertEquals(0, wrong[0]);
	}

	@Test
	public void stopsAfterARecorderThatFailedToOpen() {
		System.setProperty("brilarix.device.input", "/nonexistent/input.wav");
		NativeAudio.configure(new Handler() {
			public int fillBuffer(short[] buf, boolean blocking) { return 0; }
		}, 48000, false, true, 0, 0, false, false);
		// A recorder that can't open makes start return non-zero, and stop must still succeed
		// afterwards.
		assertNotEquals(0, NativeAudio.start());
		NativeAudio.stop();
		System.clearProperty("brilarix.device.input");
	}

	private static boolean matches(short[] in, int start, short[] rec, int n) {
		// Gain 10^(60/200) is about 1.995 (+6 dB). With clamping, 20000 becomes 32767 and -10000
		// becomes -19953, each within 1 of the recording.
		float gain = (float) Math.pow(10, 60 / 200.0);
		for (int i = 0; i < n && start + i < in.length; i++)
			if (Math.abs(Math.max(-32768, Math.min(32767, Math.round(in[start + i] * gain))) - rec[i]) > 1)
				return false;
		return true;
	}
}
