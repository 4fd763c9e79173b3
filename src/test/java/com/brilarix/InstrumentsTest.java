/*
 * These tests open the Instruments screen from the main screen's menu under Robolectric, enter
 * notes by touching the composer grid, and arrange patterns on the playlist tab. They check the
 * written MIDI file, undo and redo, rename and copy, snap per pattern, pattern deletion and the
 * limit on patterns. Each test calls open() first, because it sets main and request, and the MIDI
 * test later uses both to hand the result back. Every helper that acts on the UI then idles the
 * main looper, so that posted work has run before the asserts.
 */
package com.brilarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilarix.lite.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class InstrumentsTest {
	/**
	 * Set by open(). The request is kept so that its intent can be passed back to main when the
	 * result is delivered.
	 */
	BrilarixActivity main;
	IntentForResult request;

	Instruments open() {
		main = Studio.start();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_instruments));
		request = shadowOf(main).getNextStartedActivityForResult();
		// Pins the request code that the main screen's menu uses to start this screen.
		assertEquals(7, request.requestCode);
		Instruments instruments = Robolectric.buildActivity(Instruments.class, request.intent).setup().get();
		// Runs the tasks already posted to the main looper without moving its clock.
		idle(0);
		return instruments;
	}

	static void idle(int ms) {
		// Advances the paused main looper's clock by ms and runs every task due by then, so
		// idle(0) runs only the tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void select(Instruments instruments, int tab) {
		instruments.tabLayout.getTabAt(tab).select();
		idle(0);
	}

	// A tap in the composer's grid at a step (a quarter at the start zoom) and a row below note 72.
	static void tap(Instruments instruments, int step, int row) {
		InstrumentsComposerView view = instruments.composerView;
		// One grid cell is 30 dp rounded to whole pixels. The tap lands at a cell's centre, past
		// an offset of three cells plus 2 px. At density 1, step 1 and row 3 give x = 90 + 2 + 45
		// = 137 and y = 105.
		int size = (int) (30 * view.getResources().getDisplayMetrics().density + 0.5f);
		float x = 3 * size + 2 + size * (step + 0.5f), y = size * (row + 0.5f);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets any work that the view delays for up to 400 ms after the release run before the
		// next tap or assertion.
		idle(400);
	}

	static int noteCount(Instruments instruments) {
		int n = 0;
		// Counts events until getEvent returns null, then halves the count, taking each note as a
		// pair of events: 4 events give 2 notes.
		for (EventItem item; (item = instruments.editHistory.getEvent(n)) != null; n++) ;
		return n / 2;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the type, or null if the tree
	 * has none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void twoNotesPlayedTwiceBecomeTempMid() throws Exception {
		Instruments instruments = open();
		select(instruments, 1);
		tap(instruments, 0, 0);
		// Row 3 is three rows below row 0, which gives note 69 against row 0's 72, as the asserts
		// below expect.
		tap(instruments, 1, 3);
		assertEquals(2, noteCount(instruments));

		select(instruments, 0);
		instruments.findViewById(R.id.instruments_playlist_add).performClick();
		// Picks the second entry of the list that the add button shows. A further dialog with a
		// number picker then opens.
		dialog().getListView().performItemClick(null, 1, 1);
		idle(0);
		// Two repeats, so the assertion below expects the two notes again one bar later.
		find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(2);
		ok(dialog());
		// Writes temp.mid and finishes the screen with RESULT_OK.
		instruments.onNavigationItemSelected(new RoboMenuItem(R.id.instruments_generate_quit));

		assertEquals(Activity.RESULT_OK, shadowOf(instruments).getResultCode());
		assertTrue(instruments.isFinishing());
		Track track = MidiSystem.getSequence(new File(BrilarixActivity.getTempPath() + "temp.mid")).getTracks()[0];
		List<Long> ticks = new ArrayList<>();
		List<Integer> notes = new ArrayList<>();
		for (int i = 0; i < track.size(); i++) {
			MidiEvent event = track.get(i);
			if (event.getMessage() instanceof ShortMessage && ((ShortMessage) event.getMessage()).getCommand() == ShortMessage.NOTE_ON
					&& ((ShortMessage) event.getMessage()).getData2() > 0) {
				ticks.add(event.getTick());
				notes.add(((ShortMessage) event.getMessage()).getData1());
			}
		}
		// The start delay in ticks: 480 ticks per quarter times quarters per second times the
		// delay. At 120 bpm and a delay of 1, that is 480 × 2 × 1 = 960.
		long delay = Math.round(480.0 * Metronome.getTempo() / 60 * Metronome.getStartDelay());
		// One bar is 480 ticks per beat times the beats per bar.
		long bar = 480 * instruments.beats;
		// Step 1 sounds one quarter (480 ticks) after step 0, and the second repeat sounds one bar
		// later.
		assertEquals(List.of(delay, delay + 480, delay + bar, delay + bar + 480), ticks);
		assertEquals(List.of(72, 69, 72, 69), notes);
		// Delivers the result to the main screen as the framework would, so the main screen's
		// result handling runs too.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(instruments).getResultIntent());
	}

	@Test
	public void aSongThatCannotBeWrittenKeepsTheScreenOpenWithAMessage() throws Exception {
		Instruments instruments = open();
		select(instruments, 1);
		tap(instruments, 0, 0);
		File temp = new File(BrilarixActivity.getTempPath());
		// Replaces the temp folder with a plain file, so that creating temp.mid under it fails.
		AppUtils.deleteRecursive(temp);
		assertTrue(temp.createNewFile());  // no file can be made under a plain file
		float keyboard = 60 * instruments.getResources().getDisplayMetrics().density;  // previews a note
		long t = SystemClock.uptimeMillis();
		// A note preview (a press without a release) and pattern playback are both started before
		// the failing write.
		instruments.composerView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, keyboard, 10, 0));
		instruments.findViewById(R.id.instruments_play_pattern).performClick();

		select(instruments, 0);
		instruments.findViewById(R.id.instruments_playlist_add).performClick();
		dialog().getListView().performItemClick(null, 1, 1);
		idle(0);
		ok(dialog());
		instruments.onNavigationItemSelected(new RoboMenuItem(R.id.instruments_generate_quit));
		// When the write fails, the screen stays open and the latest dialog shows the write error
		// string.
		assertFalse(instruments.isFinishing());
		TextView message = dialog().findViewById(android.R.id.message);
		assertEquals(instruments.getString(R.string.instruments_generate_write_error), message.getText().toString());
	}

	@Test
	public void undoRemovesTheLastNoteAndRedoBringsItBack() {
		Instruments instruments = open();
		select(instruments, 1);
		tap(instruments, 0, 0);
		tap(instruments, 1, 3);
		instruments.onOptionsItemSelected(new RoboMenuItem(R.id.action_undo));
		assertEquals(1, noteCount(instruments));
		// Undo removed the second tap (note 69), so the remaining first event is the note from row
		// 0.
		assertEquals(72, instruments.editHistory.getEvent(0).getNote());
		instruments.onOptionsItemSelected(new RoboMenuItem(R.id.action_redo));
		assertEquals(2, noteCount(instruments));
	}

	@Test
	public void renameAndCopyKeepThePatterns() {
		Instruments instruments = open();
		select(instruments, 2);  // "+" adds pattern 2
		tap(instruments, 0, 0);
		select(instruments, 1);
		// Renames the song. The copy dialog that follows is accepted with its default name, "Copy
		// of Tune".
		instruments.onNavigationItemSelected(new RoboMenuItem(R.id.instruments_rename));
		find(dialog().getWindow().getDecorView(), EditText.class).setText("Tune");
		ok(dialog());
		instruments.onNavigationItemSelected(new RoboMenuItem(R.id.instruments_make_copy));
		ok(dialog());

		instruments.onNavigationItemSelected(new RoboMenuItem(R.id.instruments_open));
		// The open list shows the copy first and then the original.
		assertEquals("Copy of Tune", dialog().getListView().getItemAtPosition(0));
		assertEquals("Tune", dialog().getListView().getItemAtPosition(1));
		dialog().getListView().performItemClick(null, 0, 0);
		idle(0);
		assertEquals("Copy of Tune", instruments.getSupportActionBar().getTitle());
		// Four tabs: the playlist, Pattern 1, Pattern 2 and the "+" tab, so the copy kept both
		// patterns.
		assertEquals(4, instruments.tabLayout.getTabCount());
		assertEquals("Pattern 2", instruments.tabLayout.getTabAt(2).getText());
		select(instruments, 2);
		assertEquals(1, noteCount(instruments));
	}

	@Test
	public void eachPatternOpensWithItsOwnSnap() {
		Instruments instruments = open();
		select(instruments, 1);
		((Spinner) instruments.findViewById(R.id.instruments_snap)).setSelection(1);  // 1/8
		idle(0);
		select(instruments, 2);  // "+" adds pattern 2 at 1/4
		tap(instruments, 0, 0);
		// Pattern 2 opens at its own 1/4 snap, not the 1/8 set on pattern 1, and the first tap
		// lands at time 0.
		assertEquals(0, instruments.editHistory.getEvent(0).getAbsoluteTime());
	}

	@Test
	public void aChordInTheSavedViewStateStaysOffWithoutChordMode() throws Exception {
		Instruments instruments = open();
		// Saves a view state that marks a chord before pattern 1 opens. Without chord mode, a tap
		// must still add exactly one note.
		Files.writeString(Paths.get(instruments.getStoragePath() + "v1"), "[c]\n1\n");
		select(instruments, 1);
		tap(instruments, 0, 0);
		assertEquals(1, noteCount(instruments));
	}

	@Test
	public void deletingTheOnlyPatternStartsAnEmptyPatternOne() {
		Instruments instruments = open();
		select(instruments, 1);
		tap(instruments, 0, 0);
		select(instruments, 1);  // reselecting opens the pattern menu
		// Takes the third entry of the pattern menu (deletion, per the test's name) and confirms
		// it.
		dialog().getListView().performItemClick(null, 2, 2);
		idle(0);
		ok(dialog());
		// After the only pattern is deleted, the tabs are the playlist, a new empty Pattern 1 and
		// "+", with Pattern 1 selected.
		assertEquals(3, instruments.tabLayout.getTabCount());
		assertEquals(1, instruments.tabLayout.getSelectedTabPosition());
		assertEquals(0, noteCount(instruments));
	}

	@Test
	public void aThirdPatternIsRefusedWithTheDemoNote() {
		Instruments instruments = open();
		select(instruments, 2);
		// Tapping "+" again once Pattern 2 exists is refused: the tab count stays at 4, selection
		// moves to tab 0, and the dialog's message names the limit of 2.
		select(instruments, 3);
		assertEquals(4, instruments.tabLayout.getTabCount());
		assertEquals(0, instruments.tabLayout.getSelectedTabPosition());
		TextView message = dialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains(" 2 "));
	}

	@Test
	public void theShippedPianoIsOfferedAndListed() throws Exception {
		Instruments instruments = open();
		instruments.onNavigationItemSelected(new RoboMenuItem(R.id.instruments_instrument));
		// Accepting the instrument dialog writes timidity.cfg into the patches path, mapping
		// program 0 to the shipped bank0/0.pat.
		ok(dialog());
		String config = new String(Files.readAllBytes(Paths.get(BrilarixActivity.getPatchesPath() + "timidity.cfg")));
		assertTrue(config, config.contains("0 bank0/0.pat"));
	}
}
