package com.brilarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.brilarix.lite.R;

import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** Record, play, loop and stop from the main screen, with the sound-device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

	@After
	public void stopEngine() {
		PlaybackState.stop();
		System.clearProperty("brilarix.device.input");
		System.clearProperty("brilarix.device.output");
	}

	@Test
	public void recordingFillsTheArmedTrackWithTheInput() throws Exception {
		// 441 Hz repeats every 100 samples at 44100 Hz.
		short[] in = Signals.sine(441, 44100, 8 * 44100, 10000);
		File input = File.createTempFile("input", ".wav");
		Studio.writeWav(input.getPath(), in, 44100);
		System.setProperty("brilarix.device.input", input.getPath());
		BrilarixActivity activity = Studio.start();
		assertTrue(TrackState.isMissing(0));
		// Recording starts at the lanes' position, half a second in.
		int second = 50 * BrilarixActivity.pixelsPerFrame;
		activity.onScrollBy(-second / 2);
		press(activity, R.id.main_button_record);
		// The lanes follow the recording.
		runUntil(() -> BrilarixActivity.trackViews[0].getCenterIndex() >= 2 * second, 10000);
		// The armed lane alone is drawn as recording, until the recording stops.
		assertTrue(showsRecording(BrilarixActivity.trackViews[0]));
		assertFalse(showsRecording(BrilarixActivity.trackViews[1]));
		press(activity, R.id.main_button_stop);
		assertFalse(showsRecording(BrilarixActivity.trackViews[0]));

		assertFalse(TrackState.isMissing(0));
		assertTrue(TrackState.getDuration(0) >= 1900);
		assertFalse(TrackState.isAvailable(1));
		short[] rec = Studio.readTrack(0);
		assertEquals(TrackState.getDuration(0), rec.length * 1000L / 44100, 1);
		// Silence up to the start position; then the warm-up and the latency offset skip or pad
		// some input: align by the waveform.
		assertEquals(0, Signals.peak(rec, 0, 22050));
		int from = 44100, shift = 0;
		while (shift < 100 && !matches(rec, from, in, shift, 100)) shift++;
		assertTrue(shift < 100);
		assertTrue(matches(rec, from, in, shift, rec.length - from));
	}

	@Test
	public void playingGivesTheSumOfTheUnmutedTracks() throws Exception {
		short[] a = Signals.sine(437, 44100, 22050, 6000), b = Signals.sine(1013, 44100, 22050, 5000);
		Studio.writeTrack(0, a);
		Studio.writeTrack(1, b);
		Studio.writeTrack(2, Signals.sine(3000, 44100, 22050, 9000));
		File output = File.createTempFile("played", ".wav");
		System.setProperty("brilarix.device.output", output.getPath());
		BrilarixActivity activity = Studio.start();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mixer_stereo", false).commit();
		TrackState.setMuted(2, true);
		press(activity, R.id.main_button_loop);
		press(activity, R.id.main_button_play);
		runUntil(() -> PlaybackState.getState() == 0, 5000);
		assertEquals(0, PlaybackState.getState());
		// The lanes moved on with the play position.
		assertTrue(BrilarixActivity.trackViews[0].getCenterIndex() >= 40);

		short[] sum = new short[a.length];
		for (int i = 0; i < sum.length; i++)
			sum[i] = (short) (a[i] + b[i]);
		short[] out = Studio.readWav(output.getPath());
		// Past the fade-in the output is the sum of the two unmuted tracks.
		int at = find(out, sum, 8000);
		assertTrue(at >= 8000);
		// A refill that comes late to the device replays an older buffer: allow some, but every
		// part played is of the sum.
		assertTrue(agreement(out, at - 8000 + 4410, sum, 4410, sum.length - 4410) > 0.5);
		for (int i = 4416; i + 32 <= sum.length; i += 32)
			assertTrue(occurs(out, at - 8000 + i, sum, 32));
	}

	@Test
	public void loudTracksPlayClippedAtFullScale() throws Exception {
		short[] a = Signals.sine(101, 44100, 22050, 20000);
		Studio.writeTrack(0, a);
		Studio.writeTrack(1, a);
		File output = File.createTempFile("played", ".wav");
		System.setProperty("brilarix.device.output", output.getPath());
		BrilarixActivity activity = Studio.start();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mixer_stereo", false).commit();
		press(activity, R.id.main_button_loop);
		press(activity, R.id.main_button_play);
		runUntil(() -> PlaybackState.getState() == 0, 5000);

		// Past full scale the sum is clipped, not wrapped round to the other sign.
		short[] sum = new short[a.length];
		for (int i = 0; i < sum.length; i++)
			sum[i] = (short) Math.max(-32768, Math.min(32767, 2 * a[i]));
		short[] out = Studio.readWav(output.getPath());
		int at = find(out, sum, 8000);
		assertTrue(at >= 8000);
		for (int i = 4416; i + 32 <= sum.length; i += 32)
			assertTrue(occurs(out, at - 8000 + i, sum, 32));
	}

	@Test
	public void loopPlaysTheMarkerRangeAgain() throws Exception {
		short[] noise = noise(88200);
		short[] out = playLoopFromHalfASecondToOne(noise);

		// 0.5 s to 1 s comes after the first second, again and again.
		int at = find(out, noise, 22050);
		assertTrue(at >= 22050);
		for (int k = 0; k < 3; k++)
			assertTrue(agreement(out, at + k * 22050, noise, 22050, 22050) > 0.5);
		assertTrue(agreement(out, at - 11025, noise, 11025, 11025) > 0.5);
	}

	@Test
	public void loopPastTheEndOfTheTracksPlaysItsStartAgain() throws Exception {
		short[] noise = noise(30870);
		short[] out = playLoopFromHalfASecondToOne(noise);

		// The track ends at 0.7 s, before the loop's end: 0.5 s comes again after the silence.
		int at = find(out, noise, 22050);
		assertTrue(at >= 22050);
		assertTrue(find(Arrays.copyOfRange(out, at + 100, out.length), noise, 22050) >= 0);
	}

	// Plays track 0 for 3.5 s, looping between the markers at 0.5 s and 1 s; gives what was heard.
	private static short[] playLoopFromHalfASecondToOne(short[] track) throws Exception {
		Studio.writeTrack(0, track);
		File output = File.createTempFile("played", ".wav");
		System.setProperty("brilarix.device.output", output.getPath());
		BrilarixActivity activity = Studio.start();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mixer_stereo", false).commit();
		BrilarixActivity.setMarkerPosition(0, 0.5f);
		BrilarixActivity.setMarkerPosition(1, 1f);
		press(activity, R.id.main_button_play);
		runUntil(() -> false, 3500);
		press(activity, R.id.main_button_stop);
		return Studio.readWav(output.getPath());
	}

	@Test
	public void playAfterARecordingPastTheLoopPlaysTheLoop() throws Exception {
		short[] noise = noise(8 * 44100);
		File input = File.createTempFile("input", ".wav"), output = File.createTempFile("played", ".wav");
		Studio.writeWav(input.getPath(), noise, 44100);
		System.setProperty("brilarix.device.input", input.getPath());
		System.setProperty("brilarix.device.output", output.getPath());
		BrilarixActivity activity = Studio.start();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mixer_stereo", false).commit();
		float[] loop = new float[2];
		assertTrue(BrilarixActivity.getMarkerPositions(loop));
		press(activity, R.id.main_button_record);
		runUntil(() -> BrilarixActivity.trackViews[0].getCenterIndex() >= (loop[1] + 1) * 50 * BrilarixActivity.pixelsPerFrame, 10000);
		press(activity, R.id.main_button_stop);
		press(activity, R.id.main_button_play);
		runUntil(() -> false, 3500);
		press(activity, R.id.main_button_stop);

		// The loop plays from its start (after the fade-in), then again.
		short[] rec = Studio.readTrack(0), out = Studio.readWav(output.getPath());
		int start = (int) (loop[0] * 44100), length = (int) (loop[1] * 44100) - start;
		int at = find(out, rec, start + 4410);
		assertTrue(at >= 0);
		assertTrue(agreement(out, at - 4410 + length, rec, start, length) > 0.5);
	}

	@Test
	public void playWithNoTrackAndTheLoopOnSaysSo() {
		BrilarixActivity activity = Studio.start();
		press(activity, R.id.main_button_play);
		assertEquals(activity.getString(R.string.no_playable_track), ShadowToast.getTextOfLatestToast());
		assertEquals(0, PlaybackState.getState());
	}

	@Test
	public void armingALaneShowsTheInputLevel() throws Exception {
		File input = File.createTempFile("input", ".wav");
		Studio.writeWav(input.getPath(), Signals.sine(441, 44100, 8 * 44100, 16000), 44100);
		System.setProperty("brilarix.device.input", input.getPath());
		BrilarixActivity activity = Studio.start();
		WaveformView lane = BrilarixActivity.trackViews[2];
		int x = 0, y = 0;
		for (int i = 0; i < lane.getWidth() * lane.getHeight(); i++)
			if (lane.isMicTouch(i % lane.getWidth(), i / lane.getWidth())) {
				x = i % lane.getWidth();
				y = i / lane.getWidth();
				break;
			}
		long t = SystemClock.uptimeMillis();
		lane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		assertFalse(TrackState.isAvailable(2));
		LevelIndicator meter = activity.findViewById(R.id.main_level_indicator);
		runUntil(() -> meter.getLevelLinear() > 0, 5000);
		// 16000 of 32767
		assertEquals(0.49, meter.getLevelLinear(), 0.01);
	}

	private static void press(BrilarixActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	// Handles the engine's messages until done or the timeout, once a second: the lanes then
	// scroll a few times only, as Robolectric's canvas record of each scroll at least doubles.
	private static void runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static short[] noise(int n) {
		short[] noise = new short[n];
		Random random = new Random(5);
		for (int i = 0; i < n; i++)
			noise[i] = (short) (random.nextInt(20001) - 10000);
		return noise;
	}

	// Whether the lane draws the recording sign, as Robolectric's canvas records it
	private static boolean showsRecording(WaveformView lane) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(lane.getWidth(), lane.getHeight(), Bitmap.Config.ARGB_8888));
		lane.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			if (shadow.getDrawnTextEvent(i).text.equals("Rec"))
				return true;
		return false;
	}

	// Whether got[at..] holds want[from..] for n samples, within 1
	private static boolean matches(short[] got, int at, short[] want, int from, int n) {
		if (at < 0 || at + n > got.length || from + n > want.length)
			return false;
		for (int i = 0; i < n; i++)
			if (Math.abs(got[at + i] - want[from + i]) > 1)
				return false;
		return true;
	}

	// Share of got[at..] that holds want[from..] for n samples, within 1
	private static double agreement(short[] got, int at, short[] want, int from, int n) {
		int agree = 0;
		for (int i = 0; i < n; i++)
			if (at + i < got.length && Math.abs(got[at + i] - want[from + i]) <= 1)
				agree++;
		return (double) agree / n;
	}

	// Where want[from..from+100] first shows in got, -1 if nowhere
	private static int find(short[] got, short[] want, int from) {
		for (int i = 0; i + 100 <= got.length; i++)
			if (matches(got, i, want, from, 100))
				return i;
		return -1;
	}

	// Whether got[at..at+n] shows anywhere in want
	private static boolean occurs(short[] got, int at, short[] want, int n) {
		for (int i = 0; i + n <= want.length; i++)
			if (matches(got, at, want, i, n))
				return true;
		return false;
	}
}
