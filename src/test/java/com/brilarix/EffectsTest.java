/*
 * Robolectric tests of per-track effects reached from the main screen. open touches a track's lane
 * and picks the effects menu to start EffectSelector; settings opens an effect's parameter screen
 * from its gear button; choose and ok confirm, pass the result back to main and wait for the
 * progress dialog to close. Each test writes a track first, starts main, applies an effect and
 * measures the processed track with Signals; Effects' static settings are checked after ok, and
 * Tremolo is also run directly.
 */
package com.brilarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilarix.lite.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

	private BrilarixActivity main;
	/**
	 * The last effects request; ok returns the selector's result against it.
	 */
	private Intent request;

	@Test
	public void tremoloSwingsAtTheKnobFrequencyAndTheFxFileKeepsTheKnobs() throws Exception {
		Studio.writeTrack(2, Signals.sine(1000, 44100, 44100, 10000));
		main = Studio.start();
		EffectSelector selector = open(2);
		Effects tremolo = settings(selector, R.id.settings_tremolo);
		// A drag that lands on the knob's very centre leaves it turning as before.
		RotaryKnobView frequency = tremolo.findViewById(R.id.tremolo_knob_frequency);
		int[] xy = new int[2];
		frequency.getLocationOnScreen(xy);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE})
			frequency.onTouchEvent(MotionEvent.obtain(t, t, action,
					xy[0] + frequency.getWidth() / 2f, xy[1] + frequency.getHeight() / 2f, 0));
		// Twenty steps down leaves the display at 4.0, which Effects stores in tenths as the 40
		// checked below.
		turn(frequency, -20);
		turn(tremolo.findViewById(R.id.tremolo_knob_modulation), 80);
		assertEquals("4.0", ((TextView) tremolo.findViewById(R.id.tremolo_display_frequency)).getText().toString());
		// Home on the settings screen leads back to the selector, where ok applies the effect.
		tremolo.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ok(selector);

		assertEquals(6, Effects.readTrackFile(2));
		assertEquals(40, Effects.tremoloFrequency);
		assertEquals(100, Effects.tremoloModulation);
		// 4 Hz at full depth: loud at the gain's peaks (1/16 s, 5/16 s), silent at its troughs
		short[] out = Studio.readTrack(2);
		for (int k = 0; k < 4; k++) {
			// A 4 Hz cycle is 11025 frames, so for k = 0 the peak window is centred on frame 2756
			// and the trough window on frame 8268, each 300 frames either side.
			int peak = (int) ((k + 0.25) * 44100 / 4), trough = (int) ((k + 0.75) * 44100 / 4);
			assertTrue(Signals.peak(out, peak - 300, peak + 300) > 9000);
			assertTrue(Signals.peak(out, trough - 300, trough + 300) < 1000);
		}
	}

	@Test
	public void tremoloKeepsItsFrequencyAfterMinutes() {
		main = Studio.start();
		// Five minutes of a steady level at 5 Hz and full depth, a second at a time
		Tremolo tremolo = new Tremolo(100, 50);
		short[] in = new short[44100], out = new short[44100];
		Arrays.fill(in, (short) 20000);
		// One Tremolo instance processes 300 one-second blocks, so its phase carries across calls;
		// out keeps only the last second, where drift would show.
		for (int s = 0; s < 300; s++)
			tremolo.process(in, in.length, out);
		// Shifting down by half of the 20000 input level centres the swing on zero before its rate
		// is measured.
		for (int i = 0; i < out.length; i++)
			out[i] -= 10000;
		assertEquals(5, Signals.frequency(out, 0, out.length, 44100), 0.05);
	}

	@Test
	public void walkieTalkieKeepsItsBandAndNoEffectGivesBackTheOriginal() throws Exception {
		// The first half is a 2250 Hz tone and the second a 200 Hz tone, so one track shows what
		// is kept and what is cut.
		short[] inBand = Signals.sine(2250, 44100, 22050, 8000), below = Signals.sine(200, 44100, 22050, 8000);
		short[] dry = new short[44100];
		System.arraycopy(inBand, 0, dry, 0, 22050);
		System.arraycopy(below, 0, dry, 22050, 22050);
		Studio.writeTrack(1, dry);
		main = Studio.start();
		choose(open(1), R.id.radio_walkie_talkie);
		short[] out = Studio.readTrack(1);
		assertTrue(Signals.peak(out, 5000, 20000) > 4000);
		// The 200 Hz half, checked from frame 27000 to skip the change-over, must fall below 400.
		assertTrue(Signals.peak(out, 27000, 44100) < 400);

		choose(open(1), R.id.radio_no_effect);
		// Choosing no effect afterwards must return the stored dry track sample for sample.
		assertArrayEquals(dry, Studio.readTrack(1));
	}

	@Test
	public void reverbLengthensAnImpulseIntoATail() throws Exception {
		short[] dry = new short[44100];
		// A single impulse at frame 100; sound 2000 to 6000 frames later can only be the reverb's
		// tail.
		dry[100] = 20000;
		Studio.writeTrack(0, dry);
		main = Studio.start();
		choose(open(0), R.id.radio_reverb);
		short[] out = Studio.readTrack(0);
		assertTrue(out.length >= dry.length);
		assertTrue(Signals.peak(out, 2000, 6000) > 20);
	}

	@Test
	public void reverbAndFlangerClipLoudInputInsteadOfWrappingRound() throws Exception {
		// Amplitude 30000 sits near the 16-bit limit of 32767, so added reflections or a gain of 6
		// knob steps pass it.
		short[] loud = Signals.sine(100, 44100, 44100, 30000);
		Studio.writeTrack(0, loud);
		Studio.writeTrack(1, loud);
		main = Studio.start();
		EffectSelector selector = open(0);
		Effects reverb = settings(selector, R.id.settings_reverb);
		turn(reverb.findViewById(R.id.reverb_knob_gain), 6);
		reverb.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ok(selector);
		choose(open(1), R.id.radio_flanger);
		// A sum past full scale that wraps round jumps from one end of the range to the other.
		for (int track = 0; track < 2; track++) {
			short[] out = Studio.readTrack(track);
			for (int i = 1; i < out.length; i++)
				assertTrue(Math.abs(out[i] - out[i - 1]) < 30000);
		}
	}

	@Test
	public void autoTuneMovesA230HzToneTo220HzInAMajor() throws Exception {
		// a 230 Hz tone with its octave: the pitch estimate takes a lone peak only near the last one
		short[] tone = Signals.sine(230, 44100, 44100, 10000), octave = Signals.sine(460, 44100, 44100, 3000);
		for (int i = 0; i < tone.length; i++)
			tone[i] += octave[i];
		Studio.writeTrack(3, tone);
		main = Studio.start();
		EffectSelector selector = open(3);
		Effects autoTune = settings(selector, R.id.settings_auto_tune);
		((Spinner) autoTune.findViewById(R.id.key_spinner)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		autoTune.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ok(selector);
		assertEquals(0, Effects.getAutoTuneKey());
		assertEquals(220, Signals.frequency(Studio.readTrack(3), 8000, 36000, 44100), 2);
	}

	// From the main screen: touch the track's lane, then the effects menu entry.
	private EffectSelector open(int track) {
		View lane = BrilarixActivity.trackViews[track];
		long t = SystemClock.uptimeMillis();
		// The touch lands 5 pixels inside the lane's right edge, halfway down, which selects that
		// track before the menu entry.
		lane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, lane.getWidth() - 5, lane.getHeight() / 2, 0));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_effects));
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		// The effects request must carry the touched track's index.
		assertEquals(track, request.getIntExtra("track", -1));
		return Robolectric.buildActivity(EffectSelector.class, request).setup().get();
	}

	private Effects settings(EffectSelector selector, int gear) {
		selector.findViewById(gear).performClick();
		Intent intent = shadowOf(selector).getNextStartedActivity();
		return Robolectric.buildActivity(Effects.class, intent).setup().get();
	}

	private void choose(EffectSelector selector, int radio) throws Exception {
		selector.findViewById(radio).performClick();
		ok(selector);
	}

	// OK on the selector, its result back to the main screen, and the processing awaited.
	private void ok(EffectSelector selector) throws Exception {
		selector.onOptionsItemSelected(new RoboMenuItem(R.id.ok_menu_ok));
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls for at most 1000 × 10 ms, about 10 s, letting the looper handle the dismissal
		// posted by the processing thread.
		for (int i = 0; i < 1000 && progress.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}

	// Drags around the knob's centre, 31 degrees per move: one step each.
	private static void turn(RotaryKnobView knob, int steps) {
		int[] xy = new int[2];
		knob.getLocationOnScreen(xy);
		// The drag circles at a radius of a quarter of the knob's width around its screen centre.
		float cx = xy[0] + knob.getWidth() / 2f, cy = xy[1] + knob.getHeight() / 2f, r = knob.getWidth() / 4f;
		long t = SystemClock.uptimeMillis();
		knob.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + r, cy, 0));
		for (int i = 1; i <= Math.abs(steps); i++) {
			// Move i sits 31 × i degrees from the start, so steps of -20 end 620 degrees clockwise
			// in reverse.
			double a = Math.toRadians(31 * i * Math.signum(steps));
			knob.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
					cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a), 0));
		}
	}
}
