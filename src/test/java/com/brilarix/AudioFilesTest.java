/*
 * Robolectric tests for bringing audio in and out through the main activity's menu. Import tests
 * write a file into an Input folder beside the project, pass it through the FileBrowser activity
 * with choose, then read the track back through Studio and measure it with Signals. The export
 * test prepares three tracks, pan and mixer files, mutes one track and parses the single exported
 * file byte by byte. The share test checks the chooser intent that wraps the picked file.
 */
package com.brilarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.brilarix.lite.R;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioFilesTest {

	/** Opens the browser from the menu on the file's folder, taps the file and returns its result. */
	private static void choose(BrilarixActivity activity, int menuId, File file) {
		activity.onOptionsItemSelected(new RoboMenuItem(menuId));
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FileBrowser.class.getName(), intent.getComponent().getClassName());
		intent.putExtra("directoryPath", file.getParent());
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
		ListView list = browser.findViewById(R.id.fileListView);
		// The loop scans every row and does not stop at the first match; position and id are both
		// passed as i.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().equals(file.getName()))
				list.performItemClick(null, i, i);
		ShadowActivity result = shadowOf(browser);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		shadowOf(activity).receiveResult(intent, result.getResultCode(), result.getResultIntent());
	}

	private static File inputFile(String name) {
		// The folder sits one level above the project path; mkdirs lets the first write succeed on
		// a fresh run.
		File dir = new File(Studio.projectPath(), "../Input");
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Length may be off by 5%, frequency by 0.5% and peak by 10%; frequency and peak are taken
	 * over the middle half to skip the edges. For example, 44100 expected frames accepts 41895 to
	 * 46305.
	 */
	private static void assertTone(short[] track, int frames, double freq, int peak) {
		assertEquals(frames, track.length, frames * 0.05);
		assertEquals(freq, Signals.frequency(track, track.length / 4, track.length * 3 / 4, 44100), freq * 0.005);
		assertEquals(peak, Signals.peak(track, track.length / 4, track.length * 3 / 4), peak * 0.1);
	}

	@Test
	public void stereo48kWavIsAveragedAndResampled() throws Exception {
		short[] tone = Signals.sine(1000, 48000, 48000, 8000);
		// 44 header bytes plus 4 bytes a frame for two 16-bit channels.
		ByteBuffer wav = ByteBuffer.allocate(44 + 4 * tone.length).order(ByteOrder.LITTLE_ENDIAN);
		// The size after the first 8 bytes is 36 header bytes plus the data.
		wav.putInt(0x46464952).putInt(36 + 4 * tone.length).putInt(0x45564157).putInt(0x20746d66).putInt(16);
		// Format 1, two channels, 48000 Hz, and 4 bytes times 48000 as the byte rate.
		wav.putShort((short) 1).putShort((short) 2).putInt(48000).putInt(4 * 48000);
		wav.putShort((short) 4).putShort((short) 16).putInt(0x61746164).putInt(4 * tone.length);
		// Only the left channel carries the tone, so averaging to mono halves 8000 to the 4000
		// checked below, and one second resampled to 44100 Hz gives 44100 frames.
		for (short s : tone)
			wav.putShort(s).putShort((short) 0);
		File file = inputFile("tone.wav");
		Files.write(file.toPath(), wav.array());

		BrilarixActivity activity = Studio.start();
		choose(activity, R.id.main_menu_import, file);
		assertFalse(TrackState.isMissing(0));
		assertTone(Studio.readTrack(0), 44100, 1000, 4000);
	}

	@Test
	public void mp3IsDecodedAtTheProjectRate() throws Exception {
		File file = inputFile("sine440.mp3");
		try (InputStream in = getClass().getResourceAsStream("/sine440.mp3")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		BrilarixActivity activity = Studio.start();
		choose(activity, R.id.main_menu_import, file);
		// 0.5 s at 22050 Hz, plus the encoder's and decoder's padding
		assertTone(Studio.readTrack(0), 22050 + 2500, 440, 8000);
	}

	@Test
	public void unreadableFileLeavesTheTrack() throws Exception {
		Studio.writeTrack(0, Signals.sine(440, 44100, 4410, 8000));
		File file = inputFile("notes.wav");
		// Plain text under a .wav name, so the extension alone cannot make it importable.
		Files.write(file.toPath(), "not a sound, only some words".getBytes());
		BrilarixActivity activity = Studio.start();
		choose(activity, R.id.main_menu_import, file);
		// The failure must show the import_failed toast, leave the second slot empty and write no
		// Track2.wav.
		assertEquals(activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(TrackState.isMissing(1));
		assertFalse(new File(Studio.projectPath() + "Track2.wav").exists());
	}

	@Test
	public void exportMixesPlayableTracksWithPansAndMaster() throws Exception {
		short[] a = Signals.sine(440, 44100, 8000, 8000);
		// Track 1 is shorter, so its channel must fall to zero after frame 6000.
		short[] b = Signals.sine(660, 44100, 6000, 4000);
		Studio.writeTrack(0, a);
		Studio.writeTrack(1, b);
		// Track 2 is the longest but is muted below, so the 8000-frame mix shows that it adds
		// neither sound nor length.
		Studio.writeTrack(2, Signals.sine(880, 44100, 9000, 8000));
		// Pans -100, 100 and 0, one line a track, send track 0 fully left and track 1 fully right.
		Files.write(new File(Studio.projectPath() + "Panorama.ini").toPath(), "-100\n100\n0\n".getBytes());
		// The master volume in tenths of a dB: -60 is -6 dB, a gain of 10^-0.3, about 0.501, used
		// below.
		Files.write(new File(Studio.projectPath() + "Mixer.ini").toPath(), "[MasterVolumedBx10]\n-60\n".getBytes());
		BrilarixActivity activity = Studio.start();
		TrackState.setMuted(2, true);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_export));

		// Export must have finished by the time the menu call returns, leaving exactly one file.
		File[] files = new File(BrilarixActivity.getExportPath()).listFiles();
		assertEquals(1, files.length);
		ByteBuffer mix = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Channel count at byte 22, rate at 24 and data size at 40; 8000 stereo frames take 32000
		// bytes.
		assertEquals(2, mix.getShort(22));
		assertEquals(44100, mix.getInt(24));
		assertEquals(4 * 8000, mix.getInt(40));
		float gain = (float) Math.pow(10, -0.3);
		for (int i = 0; i < 8000; i++) {
			// Frame i holds left at 44 + 4i and right at 46 + 4i; the tolerance of 1 absorbs
			// rounding.
			assertEquals(Math.round(gain * a[i]), mix.getShort(44 + 4 * i), 1);
			assertEquals(i < 6000 ? Math.round(gain * b[i]) : 0, mix.getShort(46 + 4 * i), 1);
		}
	}

	@Test
	public void shareSendsTheChosenFile() throws Exception {
		BrilarixActivity activity = Studio.start();
		File file = new File(BrilarixActivity.getExportPath(), "Song.wav");
		Studio.writeWav(file.getPath(), Signals.sine(440, 44100, 100, 8000), 44100);
		choose(activity, R.id.main_menu_share, file);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND whose stream is a content URI from the app's file
		// provider, ending in the file's name.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
		assertEquals("Song.wav", uri.getLastPathSegment());
	}
}
