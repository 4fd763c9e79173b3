/*
 * Robolectric tests for the Drums activity started from the main menu. They cover generating the
 * timeline into a track, saving and reloading a pattern with its tempo and start delay, a second
 * composer view's bitmap, and the preview played into a file. Helpers turn grid cells and timeline
 * rows into touch events in dp, switch tabs, and run the main looper until a condition holds. The
 * main activity is created once per test and reused, so a reopened Drums comes from the same main
 * screen.
 */
package com.brilarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTabHost;

import com.brilarix.lite.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrumsTest {

	private BrilarixActivity main;

	/**
	 * Each call picks the drums menu entry on main and builds Drums through its full setup from
	 * the intent that entry started.
	 */
	private ActivityController<Drums> openDrums() {
		if (main == null)
			main = Studio.start();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_drums));
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Drums.class, intent).setup();
	}

	private static void showTab(Drums drums, int tab) {
		((FragmentTabHost) drums.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// Runs the pending tab change so the new tab's views exist before they are touched.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, float x, float y, long t) {
		// A down and an up at one point, 50 ms apart, both using t as the gesture's start time.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	// Taps the composer grid cell; a second tap at once makes a double tap.
	private static void tapStep(Drums drums, int step, int row, boolean doubleTap) {
		View grid = drums.findViewById(R.id.DrumsComposerView);
		float dp = grid.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		// Cells are 30 dp wide and 35 dp tall under a 20 dp top band, and the tap aims at the
		// cell's centre: step 8, row 0 is at x 255 dp, y 37 dp.
		touch(grid, (step * 30 + 15) * dp, (20 + row * 35 + 17) * dp, t);
		if (doubleTap)
			touch(grid, (step * 30 + 15) * dp, (20 + row * 35 + 17) * dp, t + 100);
		// Moving the looper clock 500 ms ahead lets any delayed tap handling run before the next
		// call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void tapTimeline(Drums drums, int row, float column) {
		View timeline = drums.findViewById(R.id.SequencerView);
		// A fixed 400-pixel layout lets column be a fraction of the width; rows are 40 dp tall.
		timeline.layout(0, 0, 400, 400);
		touch(timeline, 400 * column, (row + 0.5f) * AppUtils.dpToPx(drums, 40), SystemClock.uptimeMillis());
	}

	// Runs the main looper until the condition holds, for at most 10 s.
	private static void await(java.util.function.BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Sleeping between idles gives background threads time to progress while the looper
		// delivers their posts.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void generatesTheTimelineIntoTheSelectedTrack() throws Exception {
		Drums drums = openDrums().get();
		tapTimeline(drums, 0, 0.2f);     // "+" adds pattern 1 once
		tapTimeline(drums, 0, 0.7f);     // its repeats go to 2
		showTab(drums, 1);
		tapStep(drums, 0, 0, false);
		tapStep(drums, 8, 0, false);
		showTab(drums, 0);
		// Generation runs asynchronously; the test waits for Drums to finish, then delivers
		// RESULT_OK to main.
		drums.findViewById(R.id.drums_button_generate).performClick();
		await(drums::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(drums).getResultCode());
		shadowOf(main).receiveResult(new Intent(main, Drums.class), Activity.RESULT_OK, null);

		// 120 BPM, 4 steps a beat: a step is 5512.5 frames, a pass of 2 bars 176400; 1 s count-in.
		short[] track = Studio.readTrack(0);
		// That is 396900 frames, 9000 ms. Steps 0 and 8 sound at 44100 and 44100 + 8 × 5512.5 =
		// 88200, and again 176400 frames later at 220500 and 264600.
		assertEquals(44100 + 2 * 176400, track.length);
		assertEquals(track.length * 1000L / 44100, TrackState.getDuration(0));
		for (int hit : new int[] { 44100, 88200, 220500, 264600 }) {
			// Each hit must be silent just before it and peak near 16000, within 1500, in its
			// first 400 frames.
			assertEquals(0, Signals.peak(track, hit - 4000, hit - 20));
			assertEquals(16000, Signals.peak(track, hit - 20, hit + 400), 1500);
		}
		assertEquals(110, Signals.frequency(track, 44100, 52000, 44100), 2);
	}

	@Test
	public void aSavedPatternComesBackWithItsVelocities() throws Exception {
		ActivityController<Drums> controller = openDrums();
		Drums drums = controller.get();
		showTab(drums, 1);
		tapStep(drums, 5, 0, false);
		tapStep(drums, 3, 1, false);
		// A double tap on a set cell opens a dialog; the view with id 6 in it is clicked.
		tapStep(drums, 5, 0, true);
		ShadowDialog.getLatestDialog().findViewById(6).performClick();
		showTab(drums, 0);
		((EditText) drums.findViewById(R.id.drums_edit_tempo)).setText("90");
		((EditText) drums.findViewById(R.id.drums_edit_start_delay)).setText("3");
		drums.findViewById(R.id.drums_button_close).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drums.isFinishing());
		// The first instance is destroyed so the reopened one has to load what was saved.
		controller.pause().stop().destroy();

		Drums reopened = openDrums().get();
		assertEquals("90", ((EditText) reopened.findViewById(R.id.drums_edit_tempo)).getText().toString());
		assertEquals("3", ((EditText) reopened.findViewById(R.id.drums_edit_start_delay)).getText().toString());
		showTab(reopened, 1);
		assertEquals(Arrays.asList(3, 1, 0, 5, 0, -6), reopened.getNotes(0));
	}

	@Test
	public void aSecondComposerViewKeepsItsOwnGrid() {
		Drums drums = openDrums().get();
		showTab(drums, 1);
		// A separately inflated composer view: changing the bar count on the shown one must not
		// recycle this view's bitmap.
		DrumsComposerView other = View.inflate(drums, R.layout.drums_composer, null).findViewById(R.id.DrumsComposerView);
		((Spinner) drums.findViewById(R.id.DrumsBarsSpinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((BitmapDrawable) other.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void previewPlaysAndReleasesItsLatchWhenStopped() throws Exception {
		File out = File.createTempFile("preview", ".wav");
		// The property sends device output to a WAV file so the played audio can be read back.
		System.setProperty("brilarix.device.output", out.getPath());
		Drums drums = openDrums().get();
		showTab(drums, 1);
		tapStep(drums, 0, 0, false);
		drums.findViewById(R.id.drums_button_play).performClick();
		// The preview starts 0.3 s in; wait until the hit has been played.
		await(() -> out.length() > 44 + 2 * 20000);
		// playLatch is private, so reflection reads it; after SampleSynth.stop it must count down
		// within 5 s.
		Field field = Drums.class.getDeclaredField("playLatch");
		field.setAccessible(true);
		CountDownLatch latch = (CountDownLatch) field.get(drums);
		SampleSynth.stop();
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		System.clearProperty("brilarix.device.output");
		short[] played = Studio.readWav(out.getPath());
		assertTrue(played.length < 2 * 44100);
		// 0.3 s at 44100 Hz is 13230 frames, so the first 13200 are silent and the hit's 110 Hz
		// follows from 13300.
		assertEquals(0, Signals.peak(played, 0, 13200));
		assertEquals(110, Signals.frequency(played, 13300, 20000, 44100), 2);
	}
}
