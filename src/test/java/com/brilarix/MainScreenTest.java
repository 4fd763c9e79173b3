/*
 * These tests start the main screen over a prepared project. They check that the eight lanes map
 * to tracks 0 to 7, that a track still loads when its envelope file can't be written, and that
 * dragging or zooming the timeline moves every lane together with the ruler.
 */
package com.brilarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void lanesShowTheProjectsTracks() {
		// 66150 samples at 44100 Hz last 1.5 s, so the duration below is 1500 ms.
		Studio.writeTrack(0, Signals.sine(440, 44100, 66150, 8000));
		Studio.start();
		assertEquals(0, BrilarixActivity.trackViews[0].getTrackIndex());
		assertEquals(1500, TrackState.getDuration(0));
		for (int i = 1; i < 8; i++) {
			assertEquals(i, BrilarixActivity.trackViews[i].getTrackIndex());
			// No file was written for tracks 1 to 7, so each of them is marked missing.
			assertTrue(TrackState.isMissing(i));
		}
	}

	// Track1.env links into a missing folder, so the envelope can't be saved: the lane still loads.
	@Test
	public void aTrackWhoseEnvelopeCannotBeSavedStillLoads() throws Exception {
		Studio.writeTrack(0, Signals.sine(440, 44100, 66150, 8000));
		// A symlink to a folder that doesn't exist, so writing through it fails.
		Files.createSymbolicLink(Paths.get(Studio.projectPath() + "Track1.env"),
				Paths.get(Studio.projectPath() + "gone/Track1.env"));
		Studio.start();
		assertEquals(1500, TrackState.getDuration(0));
		// A peak of 8000 against full scale 32767 is 20·log10(0.244), about -12.2 dB.
		assertEquals(20 * Math.log10(8000 / 32767.0), TrackState.getPeakDb(0), 0.1);
	}

	@Test
	public void zoomAndScrollMoveLanesAndRulerTogether() {
		BrilarixActivity activity = Studio.start();
		TimelineView timeline = activity.findViewById(com.brilarix.lite.R.id.main_timeline);
		long t = SystemClock.uptimeMillis();
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
		// Drags the timeline 100 px to the left, which at the start zoom moves the play position
		// to index 100.
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, 100, 10, 0));
		timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 100, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, timeline.getPlayPositionIndex());
		for (WaveformView lane : BrilarixActivity.trackViews)
			assertEquals(100, lane.getCenterIndex());

		// After zooming in, the lanes and the ruler must still share one index.
		activity.onOptionsItemSelected(new RoboMenuItem(com.brilarix.lite.R.id.main_menu_zoom_in));
		assertEquals(3, BrilarixActivity.pixelsPerFrame);
		assertEquals(150, timeline.getPlayPositionIndex());
		for (WaveformView lane : BrilarixActivity.trackViews)
			assertEquals(150, lane.getCenterIndex());
	}
}
