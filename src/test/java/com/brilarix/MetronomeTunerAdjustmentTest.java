/*
 * These tests open the Metronome, Tuner and Adjustment screens from the main screen's menu. They
 * redirect the audio device through system properties to WAV files or to a simulated loopback
 * delay. Tests that wait on background audio work poll with short sleeps and run the main looper
 * between checks.
 */
package com.brilarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brilarix.lite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTunerAdjustmentTest {

	@After
	public void clearDevice() {
		// Cleared after every test, so that a device property set by one test never reaches the
		// next.
		System.clearProperty("brilarix.device.input");
		System.clearProperty("brilarix.device.loopback");
	}

	// Opens a side screen from the main screen's menu.
	private static <T extends Activity> ActivityController<T> open(BrilarixActivity main, int item, Class<T> cls) {
		main.onOptionsItemSelected(new RoboMenuItem(item));
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Checks that the menu item started the expected screen before that screen is built from
		// its intent.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void metronomeWritesAClickTrackIntoTheSelectedTrack() {
		BrilarixActivity main = Studio.start();
		Metronome metronome = open(main, R.id.main_menu_metronome, Metronome.class).get();
		type(metronome, R.id.metro_edit_tempo, "120");
		type(metronome, R.id.metro_edit_start_delay, "1");
		type(metronome, R.id.metro_edit_beats_per_bar, "4");
		// At 120 bpm a beat lasts 0.5 s: 1 s of delay plus 4 × 2 beats × 0.5 s gives the 5 s track
		// asserted below.
		type(metronome, R.id.metro_edit_num_bars, "2");
		metronome.onOptionsItemSelected(new RoboMenuItem(R.id.ok_menu_ok));
		assertEquals(Activity.RESULT_OK, shadowOf(metronome).getResultCode());
		shadowOf(main).receiveResult(new Intent(main, Metronome.class), Activity.RESULT_OK, new Intent());

		short[] track = Studio.readTrack(0);
		assertEquals(5 * 44100, track.length);
		assertEquals(5000, TrackState.getDuration(0));
		assertEquals(0, Signals.peak(track, 0, 44100));
		for (int beat = 0; beat < 8; beat++) {
			// The first beat begins after 44100 samples of silence, and each later beat starts
			// 22050 samples (0.5 s) after the one before.
			int start = 44100 + beat * 22050;
			// A click occupies the first 882 samples (20 ms) of its beat, and the rest of the beat
			// must be silent.
			int click = Signals.peak(track, start, start + 882);
			assertEquals(0, Signals.peak(track, start + 882, start + 22050));
			// The first beat of each 4-beat bar is about twice as loud as the others, within 1500.
			assertEquals(beat % 4 == 0 ? 24000 : 12000, click, 1500);
		}
	}

	// What the tuner view draws, as Robolectric's canvas records it.
	private static String drawn(TunerView view) {
		// Draws onto a 400×400 bitmap. Robolectric's shadow records the calls: the first text
		// drawn is the note name, and the description lists every draw call.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		return shadow.getDrawnTextEvent(0).text + "|" + shadow.getDescription();
	}

	private static String tune(double frequency) {
		String path = Studio.projectPath() + "input.wav";
		// Writes 5 s of sine at amplitude 12000 and points the device input at it.
		Studio.writeWav(path, Signals.sine(frequency, 44100, 5 * 44100, 12000), 44100);
		System.setProperty("brilarix.device.input", path);
		ActivityController<Tuner> tuner = open(Studio.start(), R.id.main_menu_tuner, Tuner.class);
		TunerView view = tuner.get().findViewById(R.id.tuner_view);
		String shown = drawn(view);
		// Polls for up to 4 s while the drawn text still starts with an underscore. It sleeps 50
		// ms between checks and runs the tasks that the detection posted to the main looper.
		for (long end = System.currentTimeMillis() + 4000; shown.startsWith("_") && System.currentTimeMillis() < end; ) {
			SystemClock.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shown = drawn(view);
		}
		// Takes the screen through its lifecycle to destroy, so that the next call starts from a
		// fresh Tuner.
		tuner.pause().stop().destroy();
		return shown;
	}

	@Test
	public void tunerShowsTheNoteAndWhetherItIsInTune() {
		Context app = RuntimeEnvironment.getApplication();
		String inTune = tune(440);
		assertTrue(inTune, inTune.startsWith("A|"));
		assertTrue(inTune, inTune.contains("draw color " + app.getColor(R.color.tuner_bgnd_ok)));
		assertFalse(inTune, inTune.contains("ic_arrow"));

		// 452 Hz is about 47 cents above 440 Hz (1200·log2(452/440)): it is still named A, but the
		// background changes and a downward arrow appears.
		String sharp = tune(452);
		assertTrue(sharp, sharp.startsWith("A|"));
		assertTrue(sharp, sharp.contains("draw color " + app.getColor(R.color.tuner_bgnd_nok)));
		assertTrue(sharp, sharp.contains("ic_arrow_downward"));
	}

	private static EditText latencyField(Activity adjustment) {
		return adjustment.findViewById(R.id.adjust_edit_latency);
	}

	@Test
	public void autoAdjustmentFindsTheLoopbackDelay() {
		// Simulates a loopback delay of 120 on the device. The measured latency must come within 3
		// of it.
		System.setProperty("brilarix.device.loopback", "120");
		BrilarixActivity main = Studio.start();
		Adjustment adjustment = open(main, R.id.main_menu_adjustment, Adjustment.class).get();
		adjustment.onOptionsItemSelected(new RoboMenuItem(R.id.adjustment_menu_auto));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Polls for up to 10 s while the field still shows "0", running the main looper between
		// checks.
		for (long end = System.currentTimeMillis() + 10000;
				latencyField(adjustment).getText().toString().equals("0") && System.currentTimeMillis() < end; ) {
			SystemClock.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		int measured = Integer.parseInt(latencyField(adjustment).getText().toString());
		assertEquals(120, measured, 3);
	}

	@Test
	public void typedLatencyIsStoredOnOk() {
		BrilarixActivity main = Studio.start();
		Adjustment adjustment = open(main, R.id.main_menu_adjustment, Adjustment.class).get();
		latencyField(adjustment).setText("6000");
		adjustment.onOptionsItemSelected(new RoboMenuItem(R.id.adjustment_menu_ok));
		// 6000 is rejected: the screen stays open and the stored latency stays 0, while 85 is then
		// accepted and stored.
		assertFalse(adjustment.isFinishing());
		assertEquals(0, BrilarixActivity.getLatency());
		latencyField(adjustment).setText("85");
		adjustment.onOptionsItemSelected(new RoboMenuItem(R.id.adjustment_menu_ok));
		assertEquals(Activity.RESULT_OK, shadowOf(adjustment).getResultCode());
		assertEquals(85, BrilarixActivity.getLatency());
	}
}
