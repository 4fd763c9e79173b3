/*
 * Checks the edit menu on a single track. Each test writes TRACK into a track, starts the main
 * screen, picks that lane and sets the markers to 0.5 s and 1 s, samples 22050 to 44100 at 44100
 * Hz. Menu items run straight through onOptionsItemSelected. The test then compares the track file
 * and TrackState with arrays built by join. shownMenu rebuilds the toolbar menu to see which items
 * are visible.
 */
package com.brilarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;

import androidx.appcompat.widget.Toolbar;

import com.brilarix.lite.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class TrackEditTest {

	// Two seconds that never repeat within the track; the markers span 0.5 to 1 s.
	private static final short[] TRACK = new short[88200];
	static {
		for (int i = 0; i < TRACK.length; i++)
			TRACK[i] = (short) (i % 30011 + 1);
	}

	private BrilarixActivity activity;

	// Starts the main screen with TRACK in the given track and picks its lane for editing.
	private void startOn(int track) {
		Studio.writeTrack(track, TRACK);
		activity = Studio.start();
		WaveformView lane = BrilarixActivity.trackViews[track];
		long t = SystemClock.uptimeMillis();
		// Only a down event is sent, near the lane's right edge at mid height; the tests rely on
		// it alone to pick the lane.
		lane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				lane.getWidth() - 5, lane.getHeight() / 2, 0));
		BrilarixActivity.setMarkerPosition(0, 0.5f);
		BrilarixActivity.setMarkerPosition(1, 1f);
	}

	private void menu(int id) {
		// Calls the handler directly with a fake item, bypassing whether the item is shown;
		// shownMenu checks visibility separately.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private Menu shownMenu() {
		// Invalidating then idling the main looper lets the toolbar menu be rebuilt before its
		// items are read.
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
	}

	/**
	 * Concatenates the parts in order, copying the whole result for each part; with no parts it
	 * gives an empty array.
	 */
	private static short[] join(short[]... parts) {
		short[] all = new short[0];
		for (short[] part : parts) {
			int n = all.length;
			all = Arrays.copyOf(all, n + part.length);
			System.arraycopy(part, 0, all, n, part.length);
		}
		return all;
	}

	@Test
	public void cutRemovesTheMarkedRangeAndUndoRedoSwapIt() {
		startOn(2);
		Menu menu = shownMenu();
		assertFalse(menu.findItem(R.id.main_menu_undo).isVisible());
		assertFalse(menu.findItem(R.id.main_menu_paste).isVisible());

		menu(R.id.main_menu_cut);
		// Keeps samples 0 to 22050 and 44100 onward, 22050 + 44100 = 66150 samples, which is 1500
		// ms at 44100 Hz.
		short[] cut = join(Arrays.copyOf(TRACK, 22050), Arrays.copyOfRange(TRACK, 44100, 88200));
		assertArrayEquals(cut, Studio.readTrack(2));
		assertEquals(1500, TrackState.getDuration(2));
		menu = shownMenu();
		assertTrue(menu.findItem(R.id.main_menu_undo).isVisible());
		assertEquals("Undo Cut", menu.findItem(R.id.main_menu_undo).getTitle().toString());
		assertFalse(menu.findItem(R.id.main_menu_redo).isVisible());
		assertTrue(menu.findItem(R.id.main_menu_insert).isVisible());

		menu(R.id.main_menu_undo);
		// Undo restores all 88200 samples, 2000 ms, and swaps which of undo and redo is shown.
		assertArrayEquals(TRACK, Studio.readTrack(2));
		assertEquals(2000, TrackState.getDuration(2));
		menu = shownMenu();
		assertFalse(menu.findItem(R.id.main_menu_undo).isVisible());
		assertTrue(menu.findItem(R.id.main_menu_redo).isVisible());

		menu(R.id.main_menu_redo);
		assertArrayEquals(cut, Studio.readTrack(2));
		assertEquals(1500, TrackState.getDuration(2));
	}

	@Test
	public void copyThenInsertLengthensTheTrackByTheCopyAndPasteOverwrites() {
		startOn(0);
		menu(R.id.main_menu_copy);
		assertArrayEquals(TRACK, Studio.readTrack(0));
		short[] copy = Arrays.copyOfRange(TRACK, 22050, 44100);
		menu(R.id.main_menu_insert);
		// The 22050 copied samples go in at the first marker, 0.5 s: 88200 + 22050 = 110250
		// samples, 2500 ms.
		short[] inserted = join(Arrays.copyOf(TRACK, 22050), copy, Arrays.copyOfRange(TRACK, 22050, 88200));
		assertArrayEquals(inserted, Studio.readTrack(0));
		assertEquals(2500, TrackState.getDuration(0));

		BrilarixActivity.setMarkerPosition(0, 0f);
		menu(R.id.main_menu_paste);
		// Paste overwrites from the moved marker as many samples as the copy holds, so the first
		// 22050 become the copy and the length stays 110250.
		assertArrayEquals(join(copy, Arrays.copyOfRange(inserted, 22050, 110250)), Studio.readTrack(0));
	}

	@Test
	public void silenceZeroesTheRangeAndKeepsTheLength() {
		startOn(1);
		menu(R.id.main_menu_silence);
		short[] expected = TRACK.clone();
		// Only the marked range becomes 0; the track keeps its 88200 samples.
		Arrays.fill(expected, 22050, 44100, (short) 0);
		assertArrayEquals(expected, Studio.readTrack(1));
	}

	@Test
	public void deletedTrackComesBackWithItsMuteStateAndEffects() throws IOException {
		// Written before the screen starts so the effects file exists alongside Track4.wav for
		// track 3.
		File fx = new File(Studio.projectPath() + "Track4.fx");
		try (FileWriter writer = new FileWriter(fx)) {
			writer.write("reverb\n");
		}
		startOn(3);
		TrackState.setMuted(3, true);

		menu(R.id.main_menu_delete_track);
		assertTrue(TrackState.isMissing(3));
		assertFalse(new File(Studio.projectPath() + "Track4.wav").exists());
		assertFalse(fx.exists());
		assertFalse(TrackState.isMuted(3));

		// Undo must bring back the wav, the effects file's contents and the mute flag, which is
		// also saved to the muted file as the track number 3.
		menu(R.id.main_menu_undo);
		assertFalse(TrackState.isMissing(3));
		assertArrayEquals(TRACK, Studio.readTrack(3));
		assertEquals("reverb", BrilarixActivity.readLines(fx)[0]);
		assertTrue(TrackState.isMuted(3));
		assertEquals("3", BrilarixActivity.readLines(new File(Studio.projectPath() + "muted"))[0]);

		menu(R.id.main_menu_redo);
		assertTrue(TrackState.isMissing(3));
		assertFalse(fx.exists());
	}
}
