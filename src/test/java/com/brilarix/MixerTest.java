/*
 * These tests open the Mixer from the main screen's menu, change its controls, and pass its result
 * back through finishMixer. They then check the track file, Panorama.ini, the playback output, the
 * preferences and the ad consent. Each test sets main before calling openMixer, which stores the
 * intent that finishMixer reuses. The output and consent properties are cleared after every test.
 */
package com.brilarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilarix.lite.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MixerTest {
	private BrilarixActivity main;
	private Intent mixerIntent;

	@After
	public void clearSettings() {
		System.clearProperty("brilarix.device.output");
		System.clearProperty("brilarix.consent.eea");
	}

	/** Opens the Mixer from the main screen's menu. */
	private Mixer openMixer() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_mixer));
		mixerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Mixer.class, mixerIntent).setup().get();
	}

	/** Hands the Mixer's result back to the main screen. */
	private void finishMixer(Mixer mixer) {
		assertTrue(mixer.isFinishing());
		// Hands the Mixer's own result code and intent to the main screen, whose result handling
		// applies or drops the changes.
		shadowOf(main).receiveResult(mixerIntent, shadowOf(mixer).getResultCode(), shadowOf(mixer).getResultIntent());
	}

	@Test
	public void levelLoweredBySixDbLowersTheTracksPeak() {
		Studio.writeTrack(0, Signals.sine(440, 44100, 22050, 8000));
		main = Studio.start();
		Mixer mixer = openMixer();
		SeekBar level = mixer.findViewById(R.id.mixer_seekBar_level1);
		// Lowers the level by 60 steps. The asserts expect a 6 dB drop (8000 becomes about 4010)
		// and a stored level of -60, so one step is 0.1 dB.
		level.setProgress(level.getProgress() - 60);
		mixer.onOptionsItemSelected(new RoboMenuItem(R.id.mixer_menu_ok));
		finishMixer(mixer);
		short[] track = Studio.readTrack(0);
		assertEquals(22050, track.length);
		assertEquals(-6.0, 20 * Math.log10(Signals.peak(track, 0, track.length) / 8000.0), 0.01);
		assertEquals(-60, BrilarixActivity.getTrackLevel(0));
	}

	@Test
	public void panChangeGoesToPanoramaIniAndTheNextPlayback() throws Exception {
		Studio.writeTrack(0, Signals.sine(440, 44100, 11025, 8000));
		main = Studio.start();
		Mixer mixer = openMixer();
		((SeekBar) mixer.findViewById(R.id.mixer_seekBar_pan1)).setProgress(0);
		mixer.onOptionsItemSelected(new RoboMenuItem(R.id.mixer_menu_ok));
		finishMixer(mixer);
		assertEquals("-100", BrilarixActivity.readLines(new File(Studio.projectPath() + "Panorama.ini"))[0]);

		File out = File.createTempFile("played", ".wav");
		System.setProperty("brilarix.device.output", out.getPath());
		assertEquals(0, BrilarixActivity.trackPlayer.prepare(false, 0, 0, null, null, false, 0, 0, 0, true, true, false, 0));
		// Waits up to 5 s (100 × 50 ms) for playback to finish.
		for (int i = 0; i < 100 && !PlaybackState.finished; i++)
			Thread.sleep(50);
		PlaybackState.stop();
		short[] stereo = Studio.readWav(out.getPath());
		int left = 0, right = 0;
		// The output is interleaved stereo, with the left sample at each even index.
		for (int i = 0; i + 1 < stereo.length; i += 2) {
			left = Math.max(left, Math.abs(stereo[i]));
			right = Math.max(right, Math.abs(stereo[i + 1]));
		}
		// Only the left channel carries the sine, close to its full 8000, and the right channel is
		// silent.
		assertTrue(left > 7900);
		assertEquals(0, right);
	}

	@Test
	public void previewFollowsAMuteAtOnce() throws Exception {
		Studio.writeTrack(0, Signals.sine(440, 44100, 88200, 16000));
		// Track 0 is loud (16000) and track 1 is quiet (2000), so the mixed and muted outputs are
		// easy to tell apart.
		Studio.writeTrack(1, Signals.sine(440, 44100, 88200, 2000));
		main = Studio.start();
		Mixer mixer = openMixer();
		File before = File.createTempFile("before", ".wav"), after = File.createTempFile("after", ".wav");
		System.setProperty("brilarix.device.output", before.getPath());
		mixer.findViewById(R.id.mixer_button_play_pause).performClick();
		// The test expects the first file to hold the full mix and the second to hold the output
		// once track 0 is muted.
		System.setProperty("brilarix.device.output", after.getPath());
		Thread.sleep(400);
		((CheckBox) mixer.findViewById(R.id.mixer_checkbox_mute1)).setChecked(true);
		Thread.sleep(400);
		mixer.findViewById(R.id.mixer_button_play_pause).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		short[] mixed = Studio.readWav(before.getPath()), muted = Studio.readWav(after.getPath());
		assertTrue(muted.length > 8820);
		assertTrue(Signals.peak(mixed, 0, mixed.length) > 12000);
		int peak = Signals.peak(muted, 0, muted.length);
		// Only the quieter track 1 remains, and its peak must fall in the asserted band.
		assertTrue(peak > 1300 && peak < 1500);
		assertTrue(TrackState.isMuted(0));
	}

	@Test
	public void cancelledChangeLeavesTheTrackAsItWas() {
		short[] samples = Signals.sine(440, 44100, 22050, 8000);
		Studio.writeTrack(0, samples);
		main = Studio.start();
		Mixer mixer = openMixer();
		SeekBar level = mixer.findViewById(R.id.mixer_seekBar_level1);
		level.setProgress(level.getProgress() - 60);
		((SeekBar) mixer.findViewById(R.id.mixer_seekBar_pan1)).setProgress(20);
		((SeekBar) mixer.findViewById(R.id.mixer_seekBar_master)).setProgress(28);
		// Back with unsaved changes asks for confirmation first, and the positive button discards
		// them.
		mixer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(mixer.isFinishing());
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mixer).getResultCode());
		finishMixer(mixer);
		// Level, master gain, pan file and samples are all left unchanged by the cancel.
		assertEquals(0, BrilarixActivity.getTrackLevel(0));
		assertEquals(1f, Mixer.getMasterGain(), 0f);
		assertFalse(new File(Studio.projectPath() + "Panorama.ini").exists());
		assertArrayEquals(samples, Studio.readTrack(0));
	}

	@Test
	public void preferencesShowMessagesAgainResetsTheTips() {
		main = Studio.start();
		BrilarixActivity.setShowPerformanceTip(false);
		Mixer mixer = openMixer();
		mixer.onOptionsItemSelected(new RoboMenuItem(R.id.mixer_menu_preferences));
		Preferences preferences = Robolectric.buildActivity(Preferences.class,
				shadowOf(mixer).getNextStartedActivity()).setup().get();
		Preferences.SettingsFragment settings = (Preferences.SettingsFragment)
				preferences.getFragmentManager().findFragmentById(R.id.content_frame);
		((CheckBoxPreference) settings.findPreference("show_messages_again")).setChecked(true);
		preferences.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(preferences.isFinishing());
		// Ticking "show messages again" turns the performance tip back on.
		assertTrue(BrilarixActivity.shouldShowPerformanceTip());
	}

	@Test
	public void consentInTheEeaChoosesNonPersonalizedAds() {
		System.setProperty("brilarix.consent.eea", "true");
		main = Studio.start();
		// With the EEA property set, start-up shows a consent form. Item 1 leads to a banner
		// marked non-personalized.
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(form.isShowing());
		shadowOf(form).clickOnItem(1);
		Mixer mixer = openMixer();
		ViewGroup banner = mixer.findViewById(R.id.ad_container);
		assertEquals("Ad banner-1 (non-personalized)", ((TextView) banner.getChildAt(0)).getText().toString());
	}
}
