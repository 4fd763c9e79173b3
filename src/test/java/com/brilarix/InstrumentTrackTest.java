/*
 * Robolectric tests of the Instruments screen built on InstrumentsTest's helpers. They render a
 * two-note song into the selected track at a chosen level, play the piano roll into a WAV file,
 * and install or remove patches downloaded from a local PatchServer into bank0 with a rewritten
 * timidity.cfg. tearDown clears the two system properties and stops the server, so nothing carries
 * into the next test.
 */
package com.brilarix;

import static com.brilarix.InstrumentsTest.dialog;
import static com.brilarix.InstrumentsTest.find;
import static com.brilarix.InstrumentsTest.idle;
import static com.brilarix.InstrumentsTest.ok;
import static com.brilarix.InstrumentsTest.select;
import static com.brilarix.InstrumentsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brilarix.lite.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class InstrumentTrackTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;

	@After
	public void tearDown() {
		System.clearProperty("brilarix.patches.url");
		System.clearProperty("brilarix.device.output");
		if (server != null)
			server.stop(0);
	}

	/**
	 * Unlike DrumsTest's version, this fails inside the loop once 10 s pass, running the main
	 * looper between 20 ms sleeps.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			idle(0);
		}
	}

	@Test
	public void aTwoNoteSongBecomesTheSelectedTrackAtItsLevel() {
		// The InstrumentsTest instance also supplies main and request, used below to deliver the
		// result.
		InstrumentsTest song = new InstrumentsTest();
		Instruments instruments = song.open();
		int track = BrilarixActivity.currentSlot;
		assertEquals(120, Metronome.getTempo());
		select(instruments, 1);
		tap(instruments, 0, 3);  // A4
		tap(instruments, 1, 0);  // C5
		// The first event's velocity scales the peak expected below.
		int velocity = instruments.editHistory.getEvent(0).getVelocity();
		select(instruments, 0);
		instruments.findViewById(R.id.instruments_playlist_add).performClick();
		dialog().getListView().performItemClick(null, 1, 1);
		idle(0);
		ok(dialog());
		instruments.onNavigationItemSelected(new RoboMenuItem(R.id.instruments_level));
		// Picker value 24 gives -6 dB; the level -60 enters the check as 10^(-60/200), about
		// 0.501.
		find(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(24);  // -6 dB
		ok(dialog());
		instruments.onNavigationItemSelected(new RoboMenuItem(R.id.instruments_generate_quit));
		assertEquals(Activity.RESULT_OK, shadowOf(instruments).getResultCode());
		shadowOf(song.main).receiveResult(song.request.intent, Activity.RESULT_OK,
				shadowOf(instruments).getResultIntent());

		short[] s = Studio.readTrack(track);
		// The start delay is in seconds; half is 0.5 s, the length of each note checked here.
		int rate = BrilarixActivity.sampleRate, start = Metronome.getStartDelay() * rate, half = rate / 2;
		assertEquals(0, Signals.peak(s, 0, start));
		assertEquals(440, Signals.frequency(s, start, start + half, rate), 1);
		assertEquals(523.25, Signals.frequency(s, start + half, start + 2 * half, rate), 1);
		// With velocity 100 the peak should be 16000 × 100/127 × 0.501, about 6315, within 20.
		assertEquals(16000 * velocity / 127.0 * Math.pow(10, -60 / 200.0), Signals.peak(s, start, start + 2 * half), 20);
		assertEquals(0, Signals.peak(s, start + 2 * half, s.length));
		// The stored duration is the length in milliseconds, rounded down.
		assertEquals(s.length * 1000L / rate, TrackState.getDuration(track));
	}

	@Test
	public void thePianoRollPlaysThePatternThroughTheRenderer() throws Exception {
		File out = folder.newFile("played.wav");
		System.setProperty("brilarix.device.output", out.getPath());
		Instruments instruments = new InstrumentsTest().open();
		select(instruments, 1);
		tap(instruments, 0, 3);  // A4
		instruments.findViewById(R.id.instruments_play_pattern).performClick();
		// 44 header bytes plus 2 × 44100 bytes is one second of 16-bit samples.
		await(() -> out.length() > 44 + 2 * 44100);
		System.clearProperty("brilarix.device.output");
		assertEquals(440, Signals.frequency(Studio.readWav(out.getPath()), 1000, 20000, 44100), 1);
		synchronized (PianoRollFragment.class) {  // the bar has played to its end
		}
	}

	// The server folder holds the contents list and two patches, programs 24 and 40.
	Instruments openPatchDialog(Instruments instruments) throws Exception {
		// Only the first call builds the folder and server; a later call reopens the dialog on the
		// instruments passed in.
		if (instruments == null) {
			File tones = folder.newFolder("Tone_000");
			Files.writeString(new File(tones, "contents.txt").toPath(), "24 nylon.pat\n40 violin.pat\n");
			Files.write(new File(tones, "nylon.pat").toPath(), new byte[] {1, 2, 3});
			Files.write(new File(tones, "violin.pat").toPath(), new byte[5000]);
			// Port 0 lets the system choose a free port; the property points the app at it.
			server = PatchServer.serve(folder.getRoot(), 0);
			System.setProperty("brilarix.patches.url", "http://localhost:" + server.getAddress().getPort() + "/");
			instruments = new InstrumentsTest().open();
		}
		instruments.onNavigationItemSelected(new RoboMenuItem(R.id.instruments_manage));
		// The positive button is enabled once the contents list has loaded.
		await(() -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		return instruments;
	}

	static CheckBox box(int program) {
		// The first CheckBox's parent holds one box a program, each tagged with its program
		// number.
		ViewGroup list = (ViewGroup) find(dialog().getWindow().getDecorView(), CheckBox.class).getParent();
		return list.findViewWithTag(program);
	}

	static String installed() throws Exception {
		String patches = BrilarixActivity.getPatchesPath();
		// Sorted .pat names in bank0, then the whole timidity.cfg, so one string comparison checks
		// files and configuration together.
		String[] names = new File(patches + "bank0").list((d, name) -> name.endsWith(".pat"));
		Arrays.sort(names);
		return String.join(",", names) + "|"
				+ Files.readString(new File(patches + "timidity.cfg").toPath());
	}

	static boolean shows(View view, String text) {
		// A hidden view hides its children too, so the search stops there.
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (shows(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	@Test
	public void tickedPatchesAreInstalledAndUntickedOnesRemoved() throws Exception {
		Instruments instruments = openPatchDialog(null);
		box(24).setChecked(true);
		box(40).setChecked(true);
		ok(dialog());
		await(() -> !dialog().isShowing());
		// 0.pat is present from the start; each installed program gets a file and a line under
		// bank 0.
		assertEquals("0.pat,24.pat,40.pat|bank 0\n0 bank0/0.pat\n24 bank0/24.pat\n40 bank0/40.pat\n", installed());
		assertEquals(5000, new File(BrilarixActivity.getPatchesPath() + "bank0/40.pat").length());

		openPatchDialog(instruments);
		// Reopening shows installed patches ticked; unticking 40 removes its file and its line.
		assertTrue(box(24).isChecked());
		box(40).setChecked(false);
		ok(dialog());
		await(() -> !dialog().isShowing());
		assertEquals("0.pat,24.pat|bank 0\n0 bank0/0.pat\n24 bank0/24.pat\n", installed());
	}

	@Test
	public void aServerThatStopsAnsweringShowsTheErrorAndInstallsNothing() throws Exception {
		Instruments instruments = openPatchDialog(null);
		// The server stops after the list has loaded, so only the download fails.
		server.stop(0);
		box(24).setChecked(true);
		ok(dialog());
		String error = instruments.getString(R.string.instruments_download_error);
		await(() -> shows(dialog().getWindow().getDecorView(), error));
		assertTrue(dialog().isShowing());
		assertEquals("0.pat|bank 0\n0 bank0/0.pat\n", installed());
	}

	@Test
	public void aDownloadCutShortShowsTheErrorAndKeepsNoPartOfIt() throws Exception {
		Instruments instruments = openPatchDialog(null);
		server.createContext("/Tone_000/violin.pat", exchange -> {
			// Length 0 sends a chunked body; 1000 of the 5000 bytes go out before the handler
			// throws, so the download ends early.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		box(40).setChecked(true);
		ok(dialog());
		String error = instruments.getString(R.string.instruments_download_error);
		await(() -> shows(dialog().getWindow().getDecorView(), error));
		// No part of 40.pat may be kept, and the configuration is left as before.
		assertEquals("0.pat|bank 0\n0 bank0/0.pat\n", installed());
	}
}
