/*
 * Runs the pattern-based song editor screen. Each song is a folder under the songs path holding a
 * settings file "s", and a shared "ts" file maps slot numbers to song names. The activity hosts a
 * playlist fragment and a piano roll fragment behind a tab bar whose middle tabs mirror
 * patternList. Drawer entries open dialogs that change a setting and save it at once with
 * saveSongSettings. Two AsyncTasks fetch a remote patch list and then download or remove patch
 * files, after which writeTimidityConfig rebuilds the synthesizer config from what is on disk.
 * Generate-and-quit renders the playlist into a temp MIDI file and returns the output level in the
 * result intent.
 */
package com.brilarix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brilarix.lite.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Hosts the composer view and both fragments, answering their queries about timing, pattern ids
 * and storage from the fields below. The getters return live field values, so a dialog that
 * changes a field is seen by the next query without further notification.
 */
public class Instruments extends AppCompatActivity
implements NavigationView.OnNavigationItemSelectedListener, InstrumentsComposerView.ComposerHost, PlaylistFragment.PlaylistHost, PianoRollFragment.PianoRollHost {

	/**
	 * Absolute path of the current song's folder, always ending in "/" so names such as "s" and
	 * "temp" can be appended directly.
	 */
	private String songDirectory = null;
	/**
	 * Parent folder of all song folders, read once in onCreate; the ts slot file sits directly
	 * inside it.
	 */
	private String songsDirectory = null;
	private String songName = null;
	/**
	 * Slot number chosen by the caller; it is the key under which this activity's song name is
	 * stored in the ts file.
	 */
	private int songSlot;
	final Context context = this;
	/**
	 * Null until the piano roll registers its view through setComposerView; many actions test it
	 * to decide whether there is an open pattern whose state must be stored first.
	 */
	InstrumentsComposerView composerView = null;
	/**
	 * Undo manager of the open pattern, taken from composerView.events; while it is null
	 * updateUndoRedoIcons hides both icons.
	 */
	EventUndoManager editHistory = null;

	/**
	 * Beats per bar, kept between 2 and 12, the same range the time signature picker offers.
	 */
	public int beats;
	/**
	 * Denominator of the time signature; the dialog only produces 4 or 8, and bar length in ticks
	 * is derived as 1920 / beatUnit * beats.
	 */
	public int beatUnit;
	/**
	 * Stored under the [eoa] tag and returned by getDefaultNoteValue; it keeps the default of 4
	 * unless the s file supplies another value.
	 */
	public int beatUnitDefault;
	/**
	 * Percent velocity given to new notes; the velocity dialog offers it in steps of 5 from 5 to
	 * 100.
	 */
	public int defaultVelocity;
	private int tempo;
	private int startDelay;
	/**
	 * Output level in tenths of a decibel, so 15 means +1.5 dB; the level dialog writes multiples
	 * of 5 between -60 and +60, and the value goes back to the caller as LeveldBx10.
	 */
	private int levelDbTimes10;
	/**
	 * Program number 0 to 127 of the song's instrument; it indexes instrumentNames and the
	 * installed patch table, and writeTimidityConfig resets it to 0 when its patch file is
	 * missing.
	 */
	private int instrumentIndex;
	/**
	 * Id of the pattern being edited; getTrackId returns it and addPattern sets it to the new
	 * pattern's id.
	 */
	int activePattern;
	private String[] instrumentNames;
	/**
	 * Flat list of pattern ids and names in pairs, in tab order: even indexes hold the id as text
	 * and the following odd index its name. For example ["1", "Pattern 1", "3", "Pattern 3"] gives
	 * two pattern tabs tagged 1 and 3.
	 */
	ArrayList<String> patternList = new ArrayList<String>();
	TabLayout tabLayout;
	/**
	 * Set when a song switch has replaced patternList, so refreshPatternTabs knows the tab bar and
	 * playlist no longer match the data; the rebuild clears it first.
	 */
	private boolean tabsDirty;
	PlaylistFragment playlistFragment;
	PianoRollFragment pianoRollFragment;

	private PatchDownloadTask downloadTask = null;
	private BankSyncTask syncTask = null;
	/**
	 * Written on the UI thread by the Cancel buttons and polled inside downloadPatch on the
	 * AsyncTask worker thread, hence volatile so the worker sees the change.
	 */
	private volatile boolean downloadCancelled = false;
	/**
	 * Progress dialog shown while BankSyncTask runs; its Cancel button is enabled again when the
	 * sync ends with an error.
	 */
	private AlertDialog downloadDialog = null;
	private TextView downloadStatusText = null;
	private ProgressBar downloadProgressBar = null;
	/**
	 * First download dialog, which lists instruments once PatchDownloadTask has fetched the patch
	 * list.
	 */
	private AlertDialog downloadAlertDialog = null;
	private ScrollView downloadScrollView = null;
	/**
	 * Holds one checkbox per entry of the remote patch list, each tagged with its program number;
	 * read when the user confirms the first download dialog.
	 */
	private LinearLayout bankCheckboxContainer = null;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Set in onCreateOptionsMenu; updateUndoRedoIcons looks up items in it, so it needs the
	 * options menu to have been created.
	 */
	private Menu optionsMenu;
	/**
	 * Kept as a field so the instrument dialog's OK listener can find the checked button.
	 */
	private RadioGroup instrumentRadioGroup;

	/**
	 * Builds the screen in a fixed order. The song name and folder come first because the title
	 * and every file path depend on them. Defaults are set before loadSongSettings so any tag
	 * missing from the s file keeps its default, and writeTimidityConfig runs after loading so a
	 * stored instrument without an installed patch falls back to program 0. The tab bar is then
	 * filled from patternList and the playlist fragment is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruments);
		tabsDirty = false;

		Toolbar toolbar = findViewById(R.id.instruments_toolbar);
		tabLayout = findViewById(R.id.instruments_tab_layout);
		setSupportActionBar(toolbar);

		instrumentNames = getResources().getStringArray(R.array.instrument_names);
		songSlot = BrilarixActivity.currentSlot;
		songsDirectory = BrilarixActivity.getSongsPath();
		songName = chooseSongNameForSlot(songSlot);
		songDirectory = songsDirectory + songName + "/";
		// Runs after songDirectory is assigned, since setSongDirectory only acts when that field
		// is non-null; it empties the song's temp subfolder and creates it again.
		setSongDirectory(songDirectory);

		getSupportActionBar().setTitle(songName);

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar,
				R.string.open_settings_drawer, R.string.close_settings_drawer) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				NavigationView navigationView = findViewById(R.id.nav_view);
				Menu navigationMenu = navigationView.getMenu();

				// Passing null lets menu icons keep their own colours instead of the navigation
				// view's tint.
				navigationView.setItemIconTintList(null);

				RelativeLayout instrumentView = (RelativeLayout) navigationMenu.findItem(R.id.instruments_instrument).getActionView();
				TextView instrumentText1 = instrumentView.findViewById(R.id.two_line_title);
				instrumentText1.setText(getResources().getString(R.string.instrument));
				TextView instrumentText2 = instrumentView.findViewById(R.id.two_line_text);
				instrumentText2.setText(instrumentNames[instrumentIndex]);

				RelativeLayout levelView = (RelativeLayout) navigationMenu.findItem(R.id.instruments_level).getActionView();
				TextView levelText1 = levelView.findViewById(R.id.two_line_title);
				levelText1.setText(getResources().getString(R.string.instruments_level));
				TextView levelText2 = levelView.findViewById(R.id.two_line_text);
				// The plus sign is added only for positive values, since negatives already carry a
				// minus from the float: 15 shows "+1.5 dB", -30 shows "-3.0 dB" and 0 shows "0.0
				// dB".
				if (levelDbTimes10 > 0) {
					levelText2.setText("+" + (levelDbTimes10 / 10.0f) + " dB");
				} else {
					levelText2.setText((levelDbTimes10 / 10.0f) + " dB");
				}

				RelativeLayout velocityView = (RelativeLayout) navigationMenu.findItem(R.id.instruments_default_velocity).getActionView();
				TextView velocityText1 = velocityView.findViewById(R.id.two_line_title);
				velocityText1.setText(getResources().getString(R.string.instruments_default_velocity));
				TextView velocityText2 = velocityView.findViewById(R.id.two_line_text);
				velocityText2.setText(AppUtils.roundToStep(defaultVelocity) + " %");

				RelativeLayout tempoView = (RelativeLayout) navigationMenu.findItem(R.id.instruments_tempo).getActionView();
				TextView tempoText1 = tempoView.findViewById(R.id.two_line_title);
				tempoText1.setText(getResources().getString(R.string.instruments_tempo));
				TextView tempoText2 = tempoView.findViewById(R.id.two_line_text);
				tempoText2.setText(tempo + " BPM");

				RelativeLayout timeSignatureView = (RelativeLayout) navigationMenu.findItem(R.id.instruments_time_signature).getActionView();
				TextView timeSignatureText1 = timeSignatureView.findViewById(R.id.two_line_title);
				timeSignatureText1.setText(getResources().getString(R.string.instruments_time_signature));
				TextView timeSignatureText2 = timeSignatureView.findViewById(R.id.two_line_text);
				timeSignatureText2.setText(beats + "/" + beatUnit);

				RelativeLayout startDelayView = (RelativeLayout) navigationMenu.findItem(R.id.instruments_start_delay).getActionView();
				TextView startDelayText1 = startDelayView.findViewById(R.id.two_line_title);
				startDelayText1.setText(getResources().getString(R.string.instruments_start_delay));
				TextView startDelayText2 = startDelayView.findViewById(R.id.two_line_text);
				startDelayText2.setText(startDelay + " s");

				RelativeLayout manageView = (RelativeLayout) navigationMenu.findItem(R.id.instruments_manage).getActionView();
				TextView manageText1 = manageView.findViewById(R.id.two_line_title);
				manageText1.setText(R.string.instruments_download_dotdotdot);
				TextView manageText2 = manageView.findViewById(R.id.two_line_text);
				manageText2.setTypeface(null, Typeface.NORMAL);
				manageText2.setText("- " + getResources().getString(R.string.instruments_for_free) + " -");

				// The purchase entry is drawn faded and italic with a not-available subtitle;
				// selecting it only opens the demo notice.
				MenuItem purchaseMenuItem = navigationMenu.findItem(R.id.instruments_purchase);
				RelativeLayout purchaseView = (RelativeLayout) purchaseMenuItem.getActionView();
				TextView purchaseText1 = purchaseView.findViewById(R.id.two_line_title);
				purchaseText1.setText(R.string.instruments_buy_dotdotdot);
				purchaseText1.setTypeface(null, Typeface.ITALIC);
				purchaseText1.setAlpha(0.27f);
				purchaseMenuItem.getIcon().setAlpha(70);
				TextView purchaseText2 = purchaseView.findViewById(R.id.two_line_text);
				purchaseText2.setText("- " + getResources().getString(R.string.instruments_not_available) + " -");
				purchaseText2.setTypeface(null, Typeface.ITALIC);
				purchaseText2.setAlpha(0.27f);
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Metronome.initSettings();
		tempo = Metronome.getTempo();
		startDelay = Metronome.getStartDelay();
		// Clamps the metronome's beats per bar into 2 to 12, the time signature picker's range, so
		// 1 becomes 2 and 16 becomes 12.
		beats = Math.max(Metronome.getBeatsPerBar(), 2);
		beats = Math.min(beats, 12);
		beatUnit = 4;
		beatUnitDefault = 4;
		defaultVelocity = 100;  // 100%
		levelDbTimes10 = 0;
		instrumentIndex = 0;  // Acoustic Grand Piano

		// Starts with a single pattern with id 1 so a song without an s file still has a tab to
		// edit; loadSongSettings replaces this when the file exists.
		patternList.clear();
		patternList.add("1");
		patternList.add(getResources().getString(R.string.instruments_pattern) + " 1");
		activePattern = 1;

		// read song settings
		loadSongSettings();

		// create timidity config
		writeTimidityConfig();

		// create the fragments
		playlistFragment = new PlaylistFragment();
		pianoRollFragment = new PianoRollFragment();

		// create and populate tab bar
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setText(R.string.instruments_playlist);
		tabLayout.addTab(tab);
		// Walks patternList in pairs; each pattern tab shows the name and carries the numeric
		// pattern id as its tag.
		for (int i = 0; i < patternList.size(); i += 2) {
			tab = tabLayout.newTab();
			tab.setTag(Integer.valueOf(Integer.parseInt(patternList.get(i))));
			tab.setText(patternList.get(i + 1));
			tabLayout.addTab(tab);
		}
		// A last tab with only an add icon follows the pattern tabs, so the bar is always
		// playlist, then patterns, then this add tab; addPattern and refreshPatternTabs rely on
		// that layout.
		tab = tabLayout.newTab();
		tab.setIcon(R.drawable.ic_add_circle_outline_transwhite);
		tabLayout.addTab(tab);

		tabLayout.addOnTabSelectedListener(new TabSelectionListener(this));

		// start with playlist
		addFragment(playlistFragment);
 	}

	/**
	 * Back is consumed in stages: it first closes an open drawer, then clears an active selection
	 * in the composer, and only then stores the pattern state with setEventState and asks how to
	 * quit.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			if (composerView != null) {
				if (composerView.isEditing()) {
					// clear the selection instead of quitting the activity
					composerView.clearSelection();
					return;
				}
				composerView.setEventState(beats, beatUnit);
			}
			showQuitDialog();
		}
	}

	/**
	 * Forwards the change so the drawer toggle matches the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Rebuilding the options menu reruns onCreateOptionsMenu, which refreshes the undo and redo
	 * icon states.
	 */
	@Override
	public void onEventsChanged() {
		invalidateOptionsMenu();
	}

	/**
	 * Adds the fragment to the single fragment container; onCreate shows the playlist this way.
	 */
	void addFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.instruments_fragment_container, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	/**
	 * Detaching keeps the fragment instance so attachFragment can show it again later.
	 */
	void detachFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.detach(fragment);
		ft.commit();
	}

	void attachFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.attach(fragment);
		ft.commit();
	}

	/**
	 * Always returns false; with showAlways it also shows the demo notice. finishWithResult calls
	 * it with false only for the returned flag, so no dialog appears there.
	 */
	@Override
	public boolean showDemoIfNeeded(boolean showAlways) {
		if (showAlways) {
			String message = (getResources().getString(R.string.instruments_brilarix_demo_1) + " "
					+ "2" + " "
					+ getResources().getString(R.string.instruments_brilarix_demo_2));
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setCancelable(true);
			// got it button
			alertDialogBuilder.setPositiveButton(R.string.instruments_got_it, null);
			AlertDialog alertDialog = alertDialogBuilder.show();
		}
		return false;
	}

	/**
	 * Shows a cancelable one-button message for a string resource; used for name validation and
	 * render failures.
	 */
	final void showMessage(int message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setCancelable(true);
		// OK button
		alertDialogBuilder.setPositiveButton(R.string.ok, null);
		AlertDialog alertDialog = alertDialogBuilder.show();
	}
	private void showMessageDialog(int title, int message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setCancelable(true);
		// OK button
		alertDialogBuilder.setPositiveButton(R.string.ok, null);
		AlertDialog alertDialog = alertDialogBuilder.show();
	}

	/**
	 * Builds a 128-entry table of installed patches by listing the bank0 folder and setting the
	 * index named by each "<program>.pat" file, so 25.pat marks program 25.
	 */
	private boolean[] listInstalledPatches() {
		boolean[] list = new boolean[128];
		String bankDirectory = BrilarixActivity.getPatchesPath() + "bank0/";
		String[] files = new File(bankDirectory).list();
		for (int i = 0; i < files.length; i++) {
			// The dot is escaped because split takes a regular expression, where a bare dot
			// matches any character.
			String[] token = files[i].split("\\.");
			if ("pat".equals(token[1])) {
				list[Integer.parseInt(token[0])] = true;
			}
		}
		return list;
	}

	/**
	 * Regenerates timidity.cfg from the installed patches: a "bank 0" header and then one line per
	 * program, such as "25 bank0/25.pat". It runs again after each bank sync so downloads and
	 * deletions take effect.
	 */
	private void writeTimidityConfig() {
		File file = new File(BrilarixActivity.getPatchesPath() + "timidity.cfg");
		OutputStreamWriter outputStreamWriter = null;
		FileOutputStream outputStream = null;
		boolean[] list = listInstalledPatches();
		// Falls back to program 0 when the selected instrument has no patch file on disk.
		if (!list[instrumentIndex]) {
			instrumentIndex = 0;
		}
		try {
			outputStream = new FileOutputStream(file);
			outputStreamWriter = new OutputStreamWriter(outputStream);
			outputStreamWriter.write("bank 0\n");
			for (int i = 0; i < 128; i++) {
				if (list[i]) {
					outputStreamWriter.write("" + i + " bank0/" + i + ".pat" + "\n");
				}
			}
			outputStreamWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputStreamWriter.close();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isChordMode() {
		return false;
	}

	@Override
	public String getStoragePath() {
		return songDirectory;
	}

	@Override
	public int getBeatsPerBar() {
		return beats;
	}

	@Override
	public int getBeatDivisor() {
		return beatUnit;
	}

	@Override
	public int getDefaultNoteValue() {
		return beatUnitDefault;
	}

	@Override
	public int getDefaultVelocity() {
		return defaultVelocity;
	}

	@Override
	public int getInstrumentIndex() {
		return instrumentIndex;
	}

	/**
	 * The composer's track id is the active pattern id.
	 */
	@Override
	public int getTrackId() {
		return activePattern;
	}

	/**
	 * Id 0 is reserved for the one-bar silence entry of the playlist. Other ids are looked up by
	 * position in the parallel arrays from getPatternIds and getPatternNames, and an unknown id
	 * yields null.
	 */
	@Override
	public String getPatternName(int id) {
		if (id == 0) {
			return getResources().getString(R.string.instruments_one_bar_silence);
		}
		Integer[] ids = getPatternIds();
		CharSequence[] names = getPatternNames();
		for (int i = 0; i < ids.length; i++) {
			// ids[i] is an Integer and id an int, so the comparison unboxes and compares values
			// rather than references.
			if (ids[i] == id) {
				return (String) names[i];
			}
		}
		return null;
	}

	@Override
	public CharSequence[] getPatternNames() {
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		for (int i = 1; i < patternList.size(); i += 2) {
			list.add(patternList.get(i));
		}
		return list.toArray(new CharSequence[list.size()]);
	}

	@Override
	public Integer[] getPatternIds() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// parseInt throws NumberFormatException when an even slot holds anything but a number, so
		// patternList must keep strict id/name pairs.
		for (int i = 0; i < patternList.size(); i += 2) {
			list.add(Integer.parseInt(patternList.get(i)));
		}
		return list.toArray(new Integer[list.size()]);
	}

	/**
	 * Called when the piano roll supplies its view; the undo manager is taken from that view so
	 * undo, redo and the icon states follow the pattern now shown.
	 */
	@Override
	public void setComposerView(InstrumentsComposerView pianoRollView) {
		composerView = pianoRollView;
		editHistory = pianoRollView.events;
		updateUndoRedoIcons();
	}

	@Override
	public void onSnapChanged() {
		pianoRollFragment.refresh();
	}

	/**
	 * editHistory is read again from composerView.events after the reset, so it refers to whatever
	 * manager the view holds afterwards.
	 */
	final void deleteAllNotes() {
		if (composerView != null) {
			composerView.resetSession(true);
			editHistory = composerView.events;
			composerView.postInvalidate();
		}
		updateUndoRedoIcons();
	}

	/**
	 * Deletes only after confirmation; Cancel or dismissing the dialog leaves the notes untouched.
	 */
	final void confirmDeleteAllNotes() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.instruments_delete_notes);
		alertDialogBuilder.setMessage(R.string.instruments_confirm_delete_all_notes);
		alertDialogBuilder.setPositiveButton(R.string.instruments_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteAllNotes();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.cancel, null);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.show();
	}

	/**
	 * Returns the largest id in patternList, or 0 when it is empty; a new pattern takes this plus
	 * one, so a new id never equals one currently in the list.
	 */
	private int findMaxPatternId() {
		int maxId = 0;
		for (int i = 0; i < patternList.size(); i += 2) {
			maxId = Math.max(Integer.parseInt(patternList.get(i)), maxId);
		}
		return maxId;
	}

	/**
	 * tabPosition is the tab index the new pattern takes, normally the add tab's index. Tab 0 is
	 * the playlist, so the pair goes to index (tabPosition - 1) * 2: with two patterns the add tab
	 * is at 3 and the pair lands at index 4, the end of the list.
	 */
	final void addPattern(int tabPosition) {
		activePattern = findMaxPatternId() + 1;
		// add the new pattern to the pattern list
		String patternName = getResources().getString(R.string.instruments_pattern) + " " + activePattern;
		// Inserting the name first and then the id at the same index leaves the id in front,
		// keeping the id/name pair order.
		patternList.add((tabPosition - 1) * 2, patternName);
		patternList.add((tabPosition - 1) * 2, Integer.toString(activePattern));
		// create a tab
		TabLayout.Tab tab = tabLayout.newTab();
		tab.setTag(Integer.valueOf(activePattern));
		tab.setText(patternName);
		tabLayout.addTab(tab, tabPosition, true);
		// scroll the new tab into view
		ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
		View tabv = vg.getChildAt(tabPosition);
		int right = tabv.getRight();
		tabLayout.scrollTo(right, 0);
		// Save the new pattern(bar)-tab configuration to disk.
		// This is needed as the pattern name is stored in the "s" file
		saveSongSettings();
		EventUndoManager.updateBarMapping(getStoragePath(), activePattern, 0);
	}

	/**
	 * Removes both entries of the first matching pair: after the id at i is removed the name
	 * shifts down to i, so the second remove(i) takes it. The tab bar is not changed here.
	 */
	final void removePattern(int id) {
		// remove the pattern from the pattern list
		for (int i = 0; i < patternList.size(); i += 2) {
			if (Integer.parseInt(patternList.get(i)) == id) {
				patternList.remove(i);
				patternList.remove(i);
				break;
			}
		}
	}

	/**
	 * Replaces only the name of the first pair whose id matches; an unknown id leaves the list
	 * unchanged.
	 */
	void renamePattern(int id, String name) {
		for (int i = 0; i < patternList.size(); ) {
			if (Integer.parseInt(patternList.get(i)) == id) {
				patternList.remove(i + 1);
				patternList.add(i + 1, name);
				break;
			}
			i += 2;
		}
	}

	@Override
	public void refreshPatternTabs() {
		if (!tabsDirty) {
			return;
		}
		tabsDirty = false;
		// repopulate the list
		playlistFragment.loadEntries();
		playlistFragment.refreshEntries();
		// repopulate the tab bar
		int tabCount = tabLayout.getTabCount() - 2;
		for (int i = 0; i < tabCount; i++) {
			tabLayout.removeTabAt(1);
		}
		for (int i = patternList.size() - 2; i >= 0; i -= 2) {
			TabLayout.Tab tab = tabLayout.newTab();
			tab.setTag(Integer.valueOf(Integer.parseInt(patternList.get(i))));
			tab.setText(patternList.get(i + 1));
			tabLayout.addTab(tab, 1, false);
		}
		tabLayout.invalidate();
	}

	/**
	 * Builds "<copy> <of> <name>" from two string resources and, if a folder of that name already
	 * exists, tries "<copy>(2) <of> <name>", then (3) and so on, returning the first name with no
	 * folder.
	 */
	private String makeCopyName(String name) {
		// Find the first copy name that is not used yet
		String fullName;
		String copy = BrilarixActivity.getInstance().getResources().getString(R.string.instruments_copy_of_1);
		String of = BrilarixActivity.getInstance().getResources().getString(R.string.instruments_copy_of_2);
		String fixPart = copy + " " + of + " " + name;
		fullName = fixPart;
		String songDirName = songsDirectory + fullName;
		File songDirFile = new File(songDirName);
		if (!songDirFile.exists()) {  // testing for directory existence
			return fullName;
		}
		for (int i = 2;; i++) {
			fullName = copy + "(" + i + ") " + of + " " + name;
			songDirName = songsDirectory + fullName;
			songDirFile = new File(songDirName);
			if (!songDirFile.exists()) {  // testing for directory existence
				return fullName;
			}
		}
	}

	/**
	 * Returns the default title if no folder has that name, otherwise the title followed by "(2)",
	 * "(3)" and so on, whichever number first has no folder; the loop only ends on a free name.
	 */
	private String generateSongName() {
		// Generate a song name that is not yet used.
		String fullName = BrilarixActivity.getInstance().getResources().getString(R.string.default_song_title);
		String songDirName = songsDirectory + fullName;
		File songDirFile = new File(songDirName);
		if (!songDirFile.exists()) {  // testing for directory existence
			return fullName;
		}
		for (int i = 2;; i++) {
			fullName = BrilarixActivity.getInstance().getResources().getString(R.string.default_song_title)
					+ "(" + i + ")";
			songDirName = songsDirectory + fullName;
			songDirFile = new File(songDirName);
			if (!songDirFile.exists()) {  // testing for directory existence
				break;
			}
		}
		return fullName;
	}

	/**
	 * The ts file holds lines in pairs, a slot number and then that slot's song name, for example
	 * "0\nMy song\n1\nOther\n". Returns the name paired with the slot, or null when the file is
	 * missing or empty or has no such slot.
	 */
	private String readSongNameForSlot(int slot) {
		boolean exists = true;
		File file = null;
		FileInputStream inputStream = null;
		InputStreamReader inputReader = null;
		String str = "";
		String[] strArray;

		// open the ts file
		file = new File(songsDirectory + "ts");
		exists = file.exists();

		if (exists && file.length() == 0) {
			exists = false;
		}

		// read
		if (exists) {
			// The char buffer is twice the byte length, and unused chars stay zero after the
			// decoded text. When the file ends with a newline, that zero tail becomes the final,
			// unpaired element of the split, which the pair loop skips.
			char[] inputBuffer = new char[(int)(file.length() * 2)];
			try {
				inputStream = new FileInputStream(file);
				inputReader = new InputStreamReader(inputStream);
				inputReader.read(inputBuffer);
				str = new String(inputBuffer);
			} catch (Exception e) {
				e.printStackTrace();
				str = "";
			} finally {
				try {
					inputReader.close();
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// parse the lines
			int i = 0;
			strArray = str.split("\n");
			// Stops before the last element so i + 1 is always a valid index; an odd trailing
			// element is ignored.
			for (; i < strArray.length - 1; i += 2) {
				if (Integer.parseInt(strArray[i]) == slot) {
					return strArray[i + 1];
				}
			}

		}
		return null;
	}

	/**
	 * Rewrites the whole ts file: existing pairs are copied back with the name replaced where the
	 * slot matches, and if none matched a new slot/name pair is appended. The file is read fully
	 * before the output stream truncates it.
	 */
	private void saveSongNameForSlot(int slot, String name) {
		boolean exists = true;
		File file = null;
		FileOutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		FileInputStream inputStream = null;
		InputStreamReader inputReader = null;
		String str = "";
		String[] strArray = null;

		// open or create the ts file
		file = new File(songsDirectory + "ts");
		exists = file.exists();

		// An empty file is treated like a missing one, leaving strArray null so only the new pair
		// is written.
		if (exists && file.length() == 0) {
			exists = false;
		}

		// read
		if (exists) {
			char[] inputBuffer = new char[(int)(file.length() * 2)];
			try {
				inputStream = new FileInputStream(file);
				inputReader = new InputStreamReader(inputStream);
				inputReader.read(inputBuffer);
				str = new String(inputBuffer);
				strArray = str.split("\n");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					inputReader.close();
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// write
		try {
			outputStream = new FileOutputStream(file);
			outputStreamWriter = new OutputStreamWriter(outputStream);
			boolean saved = false;
			if (strArray != null) {
				for (int i = 0; i < strArray.length - 1; i += 2) {
					outputStreamWriter.write(strArray[i] + "\n");
					if (Integer.parseInt(strArray[i]) == slot) {
						outputStreamWriter.write(name + "\n");
						saved = true;
					} else {
						outputStreamWriter.write(strArray[i + 1] + "\n");
					}
				}
			}
			if (!saved) {
				outputStreamWriter.write("" + Integer.toString(slot) + "\n");
				outputStreamWriter.write(name + "\n");
			}
			outputStreamWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputStreamWriter.close();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the slot's recorded name when there is one; otherwise it generates a free name, records
	 * it for the slot and creates its folder, so later starts in the same slot find it.
	 */
	private String chooseSongNameForSlot(int slot) {
		boolean needToCreate = true;
		String songName = null;
		File file = null;

		// check for the ts file
		file = new File(songsDirectory + "ts");
		needToCreate = !file.exists();

		// read
		if (!needToCreate) {
			// read the song name from the corresponding slot from the ts file
			songName = readSongNameForSlot(slot);
		}

		if (songName == null) {
			// if not found, generate new name and save it
			songName = generateSongName();
			saveSongNameForSlot(slot, songName);

			// create the directory
			File songDirFile = new File(songsDirectory + songName);
			songDirFile.mkdir();
		}

		return songName;
	}

	/**
	 * Alpha 255 shows an available action, 127 greys out an unavailable one, and 0 hides both
	 * icons while no pattern editor is attached.
	 */
	private void updateUndoRedoIcons() {

		MenuItem undoMenuItem = optionsMenu.findItem(R.id.action_undo);
		MenuItem redoMenuItem = optionsMenu.findItem(R.id.action_redo);

		if (editHistory != null) {
			if (editHistory.canUndo()) {
				undoMenuItem.getIcon().setAlpha(255);
			} else {
				undoMenuItem.getIcon().setAlpha(127);
			}
			if (editHistory.canRedo()) {
				redoMenuItem.getIcon().setAlpha(255);
			} else {
				redoMenuItem.getIcon().setAlpha(127);
			}
		} else {
			// hide the icons
			undoMenuItem.getIcon().setAlpha(0);
			redoMenuItem.getIcon().setAlpha(0);
		}
	}

	@Override
	public void previewNote(int pitch) {
		pianoRollFragment.previewNote(pitch);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	/**
	 * Chooses the action set by drawer state; the undo and redo icons are only updated for the
	 * normal set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		MenuInflater menuInflater = getMenuInflater();
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			menuInflater.inflate(R.menu.instruments_drawer_actions, menu);
		} else {
			menuInflater.inflate(R.menu.instruments_actions, menu);
			updateUndoRedoIcons();
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Undo and redo act only when a composer view is attached; the selection is cleared after the
	 * step and the menu rebuilt so the icons follow canUndo and canRedo. Help is consumed without
	 * any action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == R.id.action_undo) {
			if (composerView != null) {
				editHistory.undo();
				composerView.clearSelection();
				invalidateOptionsMenu();
			}
			return true;
		}

		if (item.getItemId() == R.id.action_redo) {
			if (composerView != null) {
				editHistory.redo();
				composerView.clearSelection();
				invalidateOptionsMenu();
			}
			return true;
		}

		if (item.getItemId() == R.id.action_help) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the drawer entries and then closes the drawer. Entries that leave or replace the
	 * song first store the open pattern with setEventState. Settings entries open dialogs whose OK
	 * handler updates a field and calls saveSongSettings, while Cancel changes nothing.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		View dialogLayout;
		TextView startDelayText;
		AlertDialog alertDialog;
		AlertDialog.Builder alertDialogBuilder;

		switch (menuItem.getItemId()) {
			case R.id.instruments_new:
				if (composerView != null) {
					composerView.setEventState(beats, beatUnit);
				}
				createNewSong();
				break;
			case R.id.instruments_open:
				if (composerView != null) {
					composerView.setEventState(beats, beatUnit);
				}
				showOpenSongDialog();
				break;
			case R.id.instruments_generate_quit:
				if (composerView != null) {
					composerView.setEventState(beats, beatUnit);
				}
				finishWithResult();
				break;
			case R.id.instruments_delete:
				showDeleteSongDialog();
				break;
			// Rename and copy share one dialog: rename starts with the current name, copy with the
			// first free copy name, and the OK handler branches on menuId.
			case R.id.instruments_make_copy:
			case R.id.instruments_rename:
				final EditText input = new EditText(this);
				final int menuId = menuItem.getItemId();

				// let the keyboard only have a go button
				input.setSingleLine();
				if (menuId == R.id.instruments_rename) {
					input.setText(songName);
				} else {
					input.setText(makeCopyName(songName));
				}
				input.selectAll();
				FrameLayout container = new FrameLayout(this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = getResources().getDimensionPixelSize(
						R.dimen.instruments_dialog_margin);
				params.rightMargin = getResources().getDimensionPixelSize(
						R.dimen.instruments_dialog_margin);
				input.setLayoutParams(params);
				container.addView(input);

				alertDialogBuilder = new AlertDialog.Builder(this);
				if (menuId == R.id.instruments_rename) {
					alertDialogBuilder.setTitle(R.string.instruments_rename_song);
				} else {
					alertDialogBuilder.setTitle(R.string.instruments_make_copy);
				}
				alertDialogBuilder.setView(container);
				alertDialogBuilder.setCancelable(true);
				// OK button
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						// Checks run in order: an empty name is ignored silently, a leading dot is
						// refused (listSongs would skip such a folder), the current name or any
						// existing folder is reported as taken, and a failed mkdir is reported as
						// an invalid name.
						String name = input.getText().toString().trim();
						if (name.length() == 0) {
							return;
						}
						if (name.charAt(0) == '.') {
							showMessage(R.string.leading_dot_prohibited);
							return;
						}
						if (name.equals(songName)) {
							showMessage(R.string.instruments_song_exists);
							return;
						}
						String fullPathDirName = BrilarixActivity.getSongsPath() + name;
						File testSongDir = new File(fullPathDirName);
						if (testSongDir.exists()) {
							showMessage(R.string.instruments_song_exists);
							return;
						}
						// This should succeed
						boolean success = testSongDir.mkdir();
						if (!success) {
							showMessage(R.string.instruments_invalid_name);
							return;
						}
						File oldSongDir = new File(BrilarixActivity.getSongsPath() + songName);

						// A copy stores the pattern state, duplicates the folder and keeps the
						// editor on the original song; a rename moves the folder and updates the
						// path, the slot's ts entry and the title.
						if (menuId != R.id.instruments_rename) {
							if (composerView != null) {
								composerView.setEventState(beats, beatUnit);
							}
							AppUtils.copy(oldSongDir, testSongDir);
						} else {
							testSongDir.delete();
							oldSongDir.renameTo(testSongDir);
							songDirectory = BrilarixActivity.getSongsPath() + name + "/";
							setSongName(name);
							getSupportActionBar().setTitle(name);
						}
					}
				});
				// Cancel button
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				alertDialog = alertDialogBuilder.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				alertDialog.show();

				break;
			case R.id.instruments_instrument:
				// Offers only instruments whose patch file is installed; each button's tag holds
				// its program number and the current instrument starts checked.
				instrumentRadioGroup = new RadioGroup(this);
				RadioButton instRadioButton;
				boolean[] list = listInstalledPatches();
				for (int i = 0; i < 128; i++) {
					if (list[i]) {
						instRadioButton = new AppCompatRadioButton(this);
						instRadioButton.setId(View.generateViewId());
						instRadioButton.setText(instrumentNames[i]);
						instRadioButton.setTag(Integer.valueOf(i));
						if (i == instrumentIndex) {
							instRadioButton.setChecked(true);
						}
						instrumentRadioGroup.addView(instRadioButton);
					}
				}
				ScrollView instScrollView = new ScrollView(this);
				final int dialogMargin = getResources().getDimensionPixelSize(
						R.dimen.instruments_dialog_margin);
				instScrollView.setPadding(dialogMargin, dialogMargin, dialogMargin, dialogMargin);
				instScrollView.addView(instrumentRadioGroup);

				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(R.string.instrument);
				alertDialogBuilder.setView(instScrollView);
				alertDialogBuilder.setCancelable(true);
				// OK button
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The program number is read back from the checked button's tag, because
						// the view ids are generated at runtime and carry no meaning.
						int selectedId = instrumentRadioGroup.getCheckedRadioButtonId();
						RadioButton instRadioButton =
								instrumentRadioGroup.findViewById(selectedId);
						instrumentIndex = (Integer) instRadioButton.getTag();
						saveSongSettings();
					}
				});
				// Cancel button
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				alertDialog = alertDialogBuilder.show();
				break;
			case R.id.instruments_default_velocity:
				dialogLayout = getLayoutInflater().inflate(R.layout.default_velocity_dialog, null);
				final NumberPicker velocityPicker = dialogLayout.findViewById(R.id.numberPicker);

				// Create dialog builder
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(R.string.instruments_default_velocity);
				alertDialogBuilder.setView(dialogLayout);
				alertDialogBuilder.setCancelable(true);
				// OK button
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						int value = velocityPicker.getValue();
						// Picker index 0 to 19 stands for 5 to 100 percent, so index 15 gives 80;
						// the result passes through AppUtils.scaleLevel before it is stored and
						// sent to the composer.
						defaultVelocity = AppUtils.scaleLevel((value + 1) * 5);
						saveSongSettings();
						if (composerView != null) {
							composerView.setDefaultVelocity(defaultVelocity);
						}
					}
				});
				// Cancel button
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				// Show dialog
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				// Init controls
				velocityPicker.setMaxValue(19);
				velocityPicker.setMinValue(0);
				velocityPicker.setValue(AppUtils.roundToStep(defaultVelocity) / 5 - 1);
				String[] velocityValues = new String[20];
				for (int i = 0; i < 20; i++) {
					velocityValues[i] = Integer.toString((i + 1) * 5);
				}
				velocityPicker.setDisplayedValues(velocityValues);
				velocityPicker.setWrapSelectorWheel(true);
				velocityPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				break;
			case R.id.instruments_level:
				dialogLayout = getLayoutInflater().inflate(R.layout.instruments_level_dialog, null);
				final NumberPicker levelPicker = dialogLayout.findViewById(R.id.numberPicker);

				// Create dialog builder
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(R.string.instruments_level);
				alertDialogBuilder.setView(dialogLayout);
				alertDialogBuilder.setCancelable(true);
				// OK button
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						int value = levelPicker.getValue();
						// Index 12 means 0 dB, each step is half a decibel and higher indexes are
						// quieter: index 0 gives +60 (+6.0 dB) and index 24 gives -60 (-6.0 dB).
						levelDbTimes10 = -(value - 12) * 5;
						saveSongSettings();
					}
				});
				// Cancel button
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				// Show dialog
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				// Init controls
				levelPicker.setMaxValue(24);
				levelPicker.setMinValue(0);
				// Inverse of the OK mapping: a stored 15 gives 12 - 3 = 9, and index 9 maps back
				// to 15.
				levelPicker.setValue(12 - (levelDbTimes10 / 5));
				String[] valuesLevels = new String[26];
				for (int i = 0; i < 26; i++) {
					// Label i reads -(i * 5 - 60) / 10 dB, so i = 0 gives +6.0 and i = 12 gives
					// 0.0; zero has its own label so it carries no sign.
					float dbValue = -(float)(i * 5 - 60) / 10.0f;
					if (dbValue == 0.0f) {
						valuesLevels[i] = "0.0";
					} else if (dbValue > 0.0f) {
						valuesLevels[i] = "+" + Float.toString(dbValue);
					} else{
						valuesLevels[i] = Float.toString(dbValue);
					}
				}
				levelPicker.setDisplayedValues(valuesLevels);
				levelPicker.setWrapSelectorWheel(false);
				levelPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				break;
			case R.id.instruments_start_delay:
				dialogLayout = getLayoutInflater().inflate(R.layout.start_delay_dialog, null);
				final NumberPicker startDelayPicker = dialogLayout.findViewById(R.id.numberPicker);
				startDelayText = dialogLayout.findViewById(R.id.startDelayText);
				startDelayText.setText("[" + "1 - 10 " + getResources().getString(R.string.seconds) + "]");

				// Create dialog builder
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(R.string.start_delay);
				alertDialogBuilder.setView(dialogLayout);
				alertDialogBuilder.setCancelable(true);
				// OK button
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						// Seconds of silence placed before the music when rendering; the picker
						// offers 1 to 10.
						startDelay = startDelayPicker.getValue();
						saveSongSettings();
					}
				});
				// Cancel button
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				// Show dialog
				alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				// Init controls
				startDelayPicker.setMaxValue(10);
				startDelayPicker.setMinValue(1);
				startDelayPicker.setValue(startDelay);
				startDelayPicker.setWrapSelectorWheel(true);
				startDelayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				break;
			case R.id.instruments_tempo:
				dialogLayout = getLayoutInflater().inflate(R.layout.tempo_dialog, null);
				final NumberPicker numberPicker100 = dialogLayout.findViewById(R.id.numberPicker100);
				final NumberPicker numberPicker10 = dialogLayout.findViewById(R.id.numberPicker10);
				final NumberPicker numberPicker1 = dialogLayout.findViewById(R.id.numberPicker1);
				final TextView tempoText = dialogLayout.findViewById(R.id.tempoText);
				tempoText.setText("[" + "30 - 300 " + "BPM" + "]");

				// Create dialog builder
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(R.string.tempo);
				alertDialogBuilder.setView(dialogLayout);
				alertDialogBuilder.setCancelable(true);
				// OK button
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						// Tempo is built from three digit pickers, so hundreds 1, tens 2 and units
						// 0 give 120 BPM.
						tempo = numberPicker100.getValue() * 100
								+ numberPicker10.getValue() * 10
								+ numberPicker1.getValue();
						saveSongSettings();
					}
				});
				// Cancel button
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				// Show dialog
				alertDialog = alertDialogBuilder.show();
				final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

				NumberPicker.OnValueChangeListener okButtonControlListener = new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// Recomputes the tempo on each digit change, disabling OK and turning the
						// range hint red while it lies outside 30 to 300.
						int localTempo = numberPicker100.getValue() * 100
								+ numberPicker10.getValue() * 10
								+ numberPicker1.getValue();
						if (localTempo < 30 || localTempo > 300) {
							tempoText.setTextColor(0xffff0000);
							okButton.setEnabled(false);
						} else {
							tempoText.setTextColor(0xff000000);
							okButton.setEnabled(true);
						}
					}
				};

				// Init controls
				int currentTempo = tempo;
				// Splits the current tempo into digits: 120 gives left 1, right 20, then middle 2
				// and right 0.
				int left = currentTempo / 100;
				int right = currentTempo - left * 100;
				int middle = right / 10;
				right = right - middle * 10;
				numberPicker100.setMaxValue(3);
				numberPicker100.setMinValue(0);
				numberPicker100.setValue(left);
				// A hundreds digit of 0 is shown as a blank, so tempos below 100 read as two
				// digits.
				String[] hundredsValues = {" ", "1", "2", "3"};
				numberPicker100.setDisplayedValues(hundredsValues);
				numberPicker100.setWrapSelectorWheel(true);
				numberPicker100.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker100.setOnValueChangedListener(okButtonControlListener);
				numberPicker10.setMaxValue(9);
				numberPicker10.setMinValue(0);
				numberPicker10.setValue(middle);
				numberPicker10.setWrapSelectorWheel(true);
				numberPicker10.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker10.setOnValueChangedListener(okButtonControlListener);
				numberPicker1.setMaxValue(9);
				numberPicker1.setMinValue(0);
				numberPicker1.setValue(right);
				numberPicker1.setWrapSelectorWheel(true);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setOnValueChangedListener(okButtonControlListener);
				break;
			case R.id.instruments_time_signature:
				dialogLayout = getLayoutInflater().inflate(R.layout.time_signature_dialog, null);
				final NumberPicker numberPickerBeats = dialogLayout.findViewById(R.id.numberPickerBeats);
				final NumberPicker numberPickerUnit = dialogLayout.findViewById(R.id.numberPickerUnit);

				// Create dialog builder
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder.setTitle(R.string.instruments_time_signature);
				alertDialogBuilder.setView(dialogLayout);
				alertDialogBuilder.setCancelable(true);
				// OK button
				alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						// Unit index 0 means a denominator of 4 and 1 means 8. The composer then
						// receives the new signature, has its snap reset and is redrawn.
						beats = numberPickerBeats.getValue();
						if (numberPickerUnit.getValue() == 0) {
							beatUnit = 4;
						} else {
							beatUnit = 8;
						}
						saveSongSettings();
						if (composerView != null) {
							composerView.setTimeSignature(beats, beatUnit);
							composerView.resetSnap();
							composerView.postInvalidate();
						}
					}
				});
				// Cancel button
				alertDialogBuilder.setNegativeButton(R.string.cancel, null);
				// Show dialog
				alertDialog = alertDialogBuilder.show();
				// Init controls
				numberPickerBeats.setMaxValue(12);
				numberPickerBeats.setMinValue(2);
				numberPickerBeats.setValue(beats);
				numberPickerBeats.setWrapSelectorWheel(true);
				numberPickerBeats.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPickerUnit.setMaxValue(1);
				numberPickerUnit.setMinValue(0);
				if (beatUnit == 4) {
					numberPickerUnit.setValue(0);
				} else {
					numberPickerUnit.setValue(1);
				}
				String[] unitValues = {"4", "8"};
				numberPickerUnit.setDisplayedValues(unitValues);
				numberPickerUnit.setWrapSelectorWheel(true);
				numberPickerUnit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				break;
			// Two-stage download: PatchDownloadTask first fetches the remote instrument list, then
			// the user ticks the instruments to keep and BankSyncTask downloads or deletes
			// patches. Nothing starts without an active or connecting network.
			case R.id.instruments_manage:
				// Check for Internet availability
				ConnectivityManager cm =
						(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null &&
						activeNetwork.isConnectedOrConnecting();
				if (isConnected)
				{
					// Create the UI for downloading the missing patches
					downloadStatusText = new TextView(this);
					downloadProgressBar = new ProgressBar(this);
					downloadScrollView = new ScrollView(this);
					final FrameLayout frameLayout = new FrameLayout(this);
					FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					layoutparams.topMargin = getResources().getDimensionPixelSize(
							R.dimen.instruments_dialog_margin);
					layoutparams.leftMargin = getResources().getDimensionPixelSize(
							R.dimen.instruments_dialog_margin);
					layoutparams.rightMargin = getResources().getDimensionPixelSize(
							R.dimen.instruments_dialog_margin);
					// The three views share one FrameLayout: the progress bar shows while a task
					// runs, the status text shows errors, and the scroll view later holds the
					// checkboxes; each step makes one of them visible.
					downloadProgressBar.setIndeterminate(true);
					downloadProgressBar.setLayoutParams(layoutparams);
					frameLayout.addView(downloadProgressBar);
					downloadStatusText.setLayoutParams(layoutparams);
					frameLayout.addView(downloadStatusText);
					downloadStatusText.setVisibility(View.INVISIBLE);
					downloadScrollView.setLayoutParams(layoutparams);
					frameLayout.addView(downloadScrollView);
					downloadScrollView.setVisibility(View.INVISIBLE);

					final AlertDialog.Builder downloadBuilder =
							new AlertDialog.Builder(this);
					downloadBuilder.setTitle(R.string.instruments_download);
					downloadBuilder.setView(frameLayout);
					downloadBuilder.setCancelable(false);
					// Positive Button
					downloadBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						// Encodes the choices as a flat array of pairs, program number then 1 to
						// install or 0 to remove, so [0, 1, 25, 0] keeps program 0 and removes
						// program 25.
						public void onClick(DialogInterface dialog, int id) {
							final int bankChildren = bankCheckboxContainer.getChildCount();
							Integer[] list = new Integer[2 * bankChildren];
							for (int i = 0; i < bankChildren; i++) {
								CheckBox checkBox =
										(CheckBox) bankCheckboxContainer.getChildAt(i);
								list[2 * i] = (Integer) checkBox.getTag();
								if (checkBox.isChecked()) {
									list[2 * i + 1] = 1;
								} else {
									list[2 * i + 1] = 0;
								}
							}
							downloadCancelled = false;
							syncTask = new BankSyncTask(Instruments.this);
							syncTask.execute(list);

							((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
							frameLayout.removeView(downloadScrollView);
							downloadProgressBar.setVisibility(View.VISIBLE);

							final AlertDialog.Builder downloadBuilder =
									new AlertDialog.Builder(context);
							downloadBuilder.setTitle(R.string.instruments_download);
							downloadBuilder.setView(frameLayout);
							downloadBuilder.setCancelable(false);
							// Negative Button
							downloadBuilder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											downloadCancelled = true;
										}
									});

							downloadDialog = downloadBuilder.show();
						}
					});
					// Negative Button
					downloadBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							downloadCancelled = true;
						}
					});

					downloadAlertDialog = downloadBuilder.create();
					downloadAlertDialog.show();
					// OK stays disabled until PatchDownloadTask has filled the list; the button
					// can only be fetched after show().
					downloadAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

					downloadCancelled = false;
					downloadTask = new PatchDownloadTask(Instruments.this);
					// The remote list is saved locally as bank0/contents.txt, which BankSyncTask
					// later reads and deletes.
					downloadTask.execute("Tone_000/contents.txt", "bank0/contents.txt");
				}
				else {
					showMessageDialog(R.string.instruments_download,
							R.string.instruments_offline);
				}
				break;
			case R.id.instruments_purchase:
				showDemoDialog();
				break;
			case R.id.instruments_online_manual:
				Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://music-software.example/Brilarix/doku.php?id=manual:start"));
				// The manual opens only when some app can handle the view intent, which avoids an
				// ActivityNotFoundException.
				if (browseIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(browseIntent);
				}
				break;
			// Leaves without rendering and returns RESULT_CANCELED; the pattern state is stored
			// and the temp folder cleared only when a composer view exists.
			case R.id.instruments_quit:
				if (composerView != null) {
					composerView.setEventState(beats, beatUnit);
					cleanTempDirectory(songDirectory);
				}
				Intent playbackIntent = new Intent();
				setResult(RESULT_CANCELED, playbackIntent);
				finish();
				break;
			default:
				break;
		}


		// close drawer
		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

		return true;
	}

	/**
	 * Shows the same notice as showDemoIfNeeded(true).
	 */
	private void showDemoDialog() {
		String message = (getResources().getString(R.string.instruments_brilarix_demo_1)
				+ " 2"
				+ " "
				+ getResources().getString(R.string.instruments_brilarix_demo_2));
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setCancelable(true);
		// got it? button
		alertDialogBuilder.setPositiveButton(R.string.instruments_got_it, null);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Offers generate-and-quit, quit without generating (clears the temp folder and returns
	 * RESULT_CANCELED), or cancel to stay.
	 */
	private void showQuitDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.instruments_quit);
		alertDialogBuilder.setMessage(R.string.instruments_what_to_do);
		alertDialogBuilder.setCancelable(true);
		// generate and quit
		alertDialogBuilder.setPositiveButton(R.string.instruments_generate_quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishWithResult();
			}
		});
		// quit without generating
		alertDialogBuilder.setNegativeButton(R.string.instruments_quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cleanTempDirectory(songDirectory);
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		alertDialogBuilder.setNeutralButton(R.string.cancel, null);
		alertDialogBuilder.show();
	}

	/**
	 * Moves the editor to another existing song. The old song's temp folder is removed while
	 * songDirectory still points at it, the slot entry is rewritten, settings are loaded over the
	 * current fields, and the tabs are marked stale. If the playlist tab is showing they are
	 * rebuilt at once; otherwise the playlist tab is selected.
	 */
	private void switchSong(String name) {
		// set the song name and directory
		cleanTempDirectory(songDirectory);
		songDirectory = BrilarixActivity.getSongsPath() + name + "/";
		setSongDirectory(songDirectory);
		setSongName(name);
		getSupportActionBar().setTitle(name);

		// read song settings
		loadSongSettings();

		tabsDirty = true;
		if (tabLayout.getSelectedTabPosition() == 0) {
			refreshPatternTabs();
		} else {
			tabLayout.scrollTo(0, 0);
			tabLayout.getTabAt(0).select();
		}
	}

	/**
	 * Creates a free-named folder and resets the settings first, because the new song has no s
	 * file; loadSongSettings then gives it a single default pattern.
	 */
	private void createNewSong() {
		String name = generateSongName();
		// create the directory
		(new File(BrilarixActivity.getSongsPath() + name)).mkdir();
		loadDefaultSettings();
		switchSong(name);
	}

	/**
	 * Lists song folder names, skipping plain files and names with a leading dot, optionally
	 * leaving out the current song, sorted without regard to case. Returns null when nothing
	 * qualifies.
	 */
	private CharSequence[] listSongs(boolean includeCurrent) {
		String fullPathDirName = BrilarixActivity.getSongsPath();
		File songsDir = new File(fullPathDirName);
		String[] songNames = songsDir.list();
		// Sized for every entry; k counts the kept names, and the copy below trims the array to k.
		CharSequence[] possibleSongNames = new CharSequence[songNames.length];
		int k = 0;
		for (int i = 0; i < songNames.length; i++) {
			File subDir = new File(BrilarixActivity.getSongsPath() + "/" + songNames[i]);
			// Do not consider non-directories and files starting with a dot
			if (!subDir.isDirectory() || songNames[i].startsWith(".")) {
				continue;
			}
			// decide also whether to include the current song or not
			if (!includeCurrent) {
				if (songNames[i].toString().equals(songName)) {
					continue;
				}
			}
			possibleSongNames[k++] = songNames[i];
		}
		if (k == 0) {  // no songs found
			return null;
		}

		CharSequence[] possibleSongNamesArray = new CharSequence[k];
		for (int i = 0; i < k; i++) {
			possibleSongNamesArray[i] = possibleSongNames[i];
		}

		// sort the music directories
		Arrays.sort(possibleSongNamesArray, new Comparator<CharSequence>() {
			@Override
			public int compare(CharSequence object1, CharSequence object2) {
				return object1.toString().compareToIgnoreCase(object2.toString());
			}
		});

		return possibleSongNamesArray;
	}

	private void showOpenSongDialog() {
		final CharSequence[] possibleSongNamesArray = listSongs(/*includeCurrent=*/true);

		// show the dialog, the dialog closes automatically and calls the following listener
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.instruments_open_song);
		alertDialogBuilder.setItems(possibleSongNamesArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking the song that is already open does nothing.
				if (!possibleSongNamesArray[which].equals(songName)) {
					// Settings missing from the song's s file take the defaults, as for a new song.
					loadDefaultSettings();
					switchSong((String) possibleSongNamesArray[which]);
				}
			}

		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.show();
	}

	/**
	 * Two steps: pick a song, then confirm. If the open song is picked, a new song is created and
	 * opened first; then the name's ts entries and its folder are removed.
	 */
	private void showDeleteSongDialog() {
		final CharSequence[] possibleSongNamesArray = listSongs(/*includeCurrent=*/true);
		if (possibleSongNamesArray == null) {
			return;
		}

		// create the dialog
		final AlertDialog.Builder deleteSongDialog = new AlertDialog.Builder(context);
		deleteSongDialog.setTitle(R.string.instruments_delete_song);

		// let the user select the song to delete
		deleteSongDialog.setItems(possibleSongNamesArray,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String songNameToDelete = possibleSongNamesArray[which].toString();
						// show a confirmation dialog
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
						alertDialog.setTitle(R.string.instruments_delete_song);
						String message = getResources().getString(
								R.string.instruments_confirm_delete_song)
								+ "\n\n\"" + songNameToDelete + "\"";
						alertDialog.setMessage(message);
						alertDialog.setPositiveButton(R.string.instruments_delete,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// if the song to delete is the current song, create a new song
										if (songNameToDelete.equals(songName)) {
											createNewSong();
										}

										// delete the song name from the ts file
										deleteSong(songNameToDelete);

										// delete the song directory
										File file = new File(BrilarixActivity.getSongsPath() + songNameToDelete);
										if (file.exists()) {
											AppUtils.deleteRecursive(file);
										}
									}
								});
						alertDialog.setNegativeButton(R.string.cancel, null);
						alertDialog.setCancelable(true);
						alertDialog.show();
					}
				});
		deleteSongDialog.setCancelable(true);
		AlertDialog alertDialog = deleteSongDialog.show();
	}

	/**
	 * Changes the current name and writes it into the ts pair of this activity's slot.
	 */
	private void setSongName(String name) {
		songName = name;
		saveSongNameForSlot(songSlot, name);
	}

	/**
	 * Acts only when the songDirectory field is already set: it clears that song's temp subfolder
	 * and creates it again empty, mkdirs also creating the song folder if absent.
	 */
	private void setSongDirectory(String name) {
		if (songDirectory != null) {
			cleanTempDirectory(name);
			File file = new File(songDirectory + "temp");
			file.mkdirs();
		}
	}

	/**
	 * Applies the install and remove choices on a worker thread. Counts of downloaded and removed
	 * patches are reported in a snackbar; the first download error stops the remaining work and is
	 * shown in the progress dialog.
	 */
	private class BankSyncTask extends AsyncTask<Integer, Integer, String> {
		private int successCount;
		private int removedCount;

		private Context context;
		private PowerManager.WakeLock wakeLock;

		public BankSyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A partial wake lock keeps the CPU running during downloads even with the screen off;
			// onPostExecute releases it.
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			wakeLock.acquire();
			successCount = 0;
			removedCount = 0;
		}

		@Override
		protected String doInBackground(Integer... pairs) {
			boolean[] list = listInstalledPatches();
			String[] token;
			// Reads the list fetched earlier and deletes it in the same call.
			String[] bank0Contents =
					readLines(BrilarixActivity.getPatchesPath() + "bank0/contents.txt", true);
			String[] remoteFileNames = new String[128];
			for (int i = 0; i < bank0Contents.length; ++i) {
				token = bank0Contents[i].split(" ");
				// Each line is "<program> <remote file name>"; remoteFileNames maps the program number
				// to that file name.
				remoteFileNames[Integer.parseInt(token[0])] = token[1];
			}
			// Steps through the program/choice pairs built by the OK handler; programs already in
			// the requested state are skipped, so unchanged checkboxes cause no download or
			// deletion.
			for (int i = 0; i < pairs.length; i += 2) {
				if (pairs[i + 1] == 1) {  // install
					if (!list[pairs[i]]) {  // install if not installed yet
						// The remote name comes from the list, while the local name is always
						// bank0/<program>.pat, the form listInstalledPatches reads.
						String infile = "Tone_000/" + remoteFileNames[pairs[i]];
						String outfile = "bank0/" + pairs[i] + ".pat";
						String downloadError = downloadPatch(infile, outfile);
						if (downloadError != null) {
							return downloadError;
						}
						successCount++;
					}
				} else {             // delete
					if (list[pairs[i]]) {  // delete if installed
						String outfile = BrilarixActivity.getPatchesPath() + "bank0/" + pairs[i] + ".pat";
						File file = new File(outfile);
						if (file.exists()) {
							file.delete();
							removedCount++;
						}
					}
				}
			}
			return null; // null means we finished without error
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			// The wake lock is released and the config rewritten before the result is checked, so
			// patches changed before a failure or cancel are still reflected in timidity.cfg.
			wakeLock.release();
			writeTimidityConfig();
			ViewGroup rootView;
			// The snackbar anchors to the layout that is showing: the piano roll when a composer
			// view is attached, otherwise the playlist.
			if (composerView != null) {
				rootView = findViewById(R.id.instruments_piano_roll_layout);
			} else {
				rootView = findViewById(R.id.instruments_playlist_layout);
			}
			if (result != null) {
				if ("cancelled".equals(result)) {
					Snackbar
							.make(rootView,
									R.string.instruments_download_aborted,
									Snackbar.LENGTH_LONG)
							.show();
				} else {
					downloadStatusText.setText(R.string.instruments_download_error);
					downloadStatusText.setVisibility(View.VISIBLE);
					downloadProgressBar.setVisibility(View.INVISIBLE);
					downloadDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
				}
				return;
			}
			downloadDialog.dismiss();
			// Nothing is reported when the choices changed nothing; the message spans two lines,
			// so single-line mode is turned off on the snackbar's text view.
			if (successCount + removedCount != 0) {
				CharSequence text =
						(successCount + " "
								+ getResources().getString(R.string.instruments_downloaded) + "\n"
								+ removedCount + " "
								+ getResources().getString(R.string.instruments_removed));
				Snackbar downloadSnackbar =
						Snackbar.make(rootView,
								text,
								Snackbar.LENGTH_LONG);
				View snackBarView = downloadSnackbar.getView();
				TextView tv = snackBarView.findViewById(
						R.id.snackbar_text);
				tv.setSingleLine(false);
				downloadSnackbar.show();
			}
		}
	}

	/**
	 * Reads a whole text file into lines, turning CRLF and LFCR into LF first, and deletes the
	 * file afterwards when asked. Returns null when the file does not exist.
	 */
	private String[] readLines(String fileName, boolean delete) {
		File file = new File(fileName);
		String str = null;
		if (!file.exists()) {
			return null;
		}
		char[] inputBuffer = new char[(int)file.length()];
		FileInputStream inputStream = null;
		InputStreamReader inputReader = null;
		try {
			inputStream = new FileInputStream(file);
			inputReader = new InputStreamReader(inputStream);
			inputReader.read(inputBuffer);
			str = new String(inputBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputReader.close();
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (delete) {
			file.delete();
		}
		str = str.replaceAll("\r\n", "\n");
		str = str.replaceAll("\n\r", "\n");
		return str.split("\n");
	}

	/**
	 * Fetches the remote instrument list and, on success, fills the first download dialog with one
	 * checkbox per listed program.
	 */
	private class PatchDownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private PowerManager.WakeLock wakeLock;

		public PatchDownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... list) {
			return downloadPatch(list[0], list[1]);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PowerManager powerManager =
					(PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getClass().getName());
			wakeLock.acquire();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			wakeLock.release();
			if (result != null) {
				ViewGroup rootView;
				if (composerView != null) {
					rootView = findViewById(R.id.instruments_piano_roll_layout);
				} else {
					rootView = findViewById(R.id.instruments_playlist_layout);
				}
				if ("cancelled".equals(result)) {
					Snackbar
							.make(rootView, R.string.instruments_download_aborted,
									Snackbar.LENGTH_LONG)
							.show();
				} else {
					downloadStatusText.setText(R.string.instruments_download_error);
					downloadStatusText.setVisibility(View.VISIBLE);
					downloadProgressBar.setVisibility(View.INVISIBLE);
					downloadAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
				}
				return;
			}
			String[] token;
			String[] lines = readLines(BrilarixActivity.getPatchesPath() + "bank0/contents.txt", false);
			bankCheckboxContainer = new LinearLayout(Instruments.this);
			bankCheckboxContainer.setOrientation(LinearLayout.VERTICAL);

			boolean[] list = listInstalledPatches();
			// Each line is "<program> <remote file>"; the checkbox shows the instrument name for
			// that program, is tagged with its number and starts checked when the patch is
			// installed.
			for (int i = 0; i < lines.length; i++) {
				token = lines[i].split(" ");
				CheckBox bankCheckbox = new AppCompatCheckBox(Instruments.this);
				bankCheckbox.setText(instrumentNames[Integer.parseInt(token[0])]);
				bankCheckbox.setTag(Integer.valueOf(Integer.parseInt(token[0])));
				if (list[Integer.parseInt(token[0])]) {
					bankCheckbox.setChecked(true);
					if (Integer.parseInt(token[0]) == 0) {
						// acoustic grand piano is chosen by default and cannot be disabled
						bankCheckbox.setEnabled(false);
					}
				}
				bankCheckboxContainer.addView(bankCheckbox);
			}

			// Show the list instead of the progress bar
			downloadScrollView.addView(bankCheckboxContainer);
			downloadScrollView.setVisibility(View.VISIBLE);
			downloadStatusText.setVisibility(View.INVISIBLE);
			downloadProgressBar.setVisibility(View.INVISIBLE);
			downloadAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
		}
	}

	/**
	 * Copies one remote file into the patches folder in 4096-byte chunks. Returns null on success,
	 * "cancelled" when the flag was set, or a message for a non-200 response or an exception;
	 * callers test for exactly these cases. The base address can be overridden with the system
	 * property brilarix.patches.url.
	 */
	private String downloadPatch(String infile, String outfile) {
		String urlString = System.getProperty("brilarix.patches.url",
				"https://music-software.example/Brilarix/patches/") + infile;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();

			// expect OK Response 200
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "Server returned HTTP " + urlConnection.getResponseCode()
						+ " " + urlConnection.getResponseMessage();
			}

			// download the file
			inputStream = urlConnection.getInputStream();
			String fullOutfile = BrilarixActivity.getPatchesPath() + outfile;
			File file = new File(fullOutfile);
			outputStream = new FileOutputStream(file);

			byte[] data = new byte[4096];
			int count;
			while ((count = inputStream.read(data)) != -1) {
				// cancel download requested
				if (downloadCancelled) {
					inputStream.close();
					// delete the partially downloaded file
					file.delete();
					return "cancelled";
				}

				outputStream.write(data, 0, count);
			}
		} catch (Exception e) {
			// A file cut short is not left to count as installed.
			if (outputStream != null) {
				new File(BrilarixActivity.getPatchesPath() + outfile).delete();
			}
			return e.toString();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ignored) {
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return null; // null means we finished without error
	}

	/**
	 * Renders the playlist to the temp MIDI file and finishes with RESULT_OK. A result of -3, -2 or
	 * -1 from renderMidiFile keeps the activity open with a message instead.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		int renderResult = renderMidiFile();
		if (renderResult == -3) {
			showMessage(R.string.instruments_generate_write_error);
			return;
		}
		if (renderResult == -2) {
			showMessage(R.string.instruments_generate_all_patterns_empty);
			return;
		}
		if (renderResult == -1) {
			showMessage(R.string.instruments_generate_playlist_empty);
			return;
		}
		// The level goes back to the caller as LeveldBx10, and HasFullPermission carries
		// showDemoIfNeeded(false), which is false.
		intent.putExtra("LeveldBx10", levelDbTimes10);
		intent.putExtra("HasFullPermission", showDemoIfNeeded(false));
		cleanTempDirectory(songDirectory);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Deletes the temp subfolder of the songDirectory field, with its contents, when the field is
	 * set.
	 */
	private void cleanTempDirectory(String songDirectory) {
		if (this.songDirectory != null) {
			File file = new File(this.songDirectory + "temp");
			if (file.exists()) {
				AppUtils.deleteRecursive(file);
			}
		}
	}

	/**
	 * Writes the playlist as a single-track MIDI file in the temp path. Each entry is "<pattern
	 * id>:<repetitions>", and id 0 stands for a silent bar. Returns -1 for an empty playlist, -3
	 * when the file cannot be opened, -2 when no pattern contributed events, and 0 otherwise.
	 */
	private int renderMidiFile() {
		MidiWriter midiWriter = null;
		// Bar length in ticks: 1920 / beatUnit gives ticks per beat, so 4/4 yields 480 * 4 = 1920
		// and 6/8 yields 240 * 6 = 1440; the integer division is exact for units 4 and 8.
		int barLengthTicks = 1920 / beatUnit * beats;
		int entryCount = playlistFragment.getEntryCount();
		if (entryCount == 0) {
			return -1;
		}

		// Open a temporary midi file in the temporary storage folder
		String fileName = BrilarixActivity.getTempPath() + "temp.mid";
		midiWriter = new MidiWriter(fileName, tempo, 480);
		// -3 when the file cannot be written.
		if (!midiWriter.open()) {
			return -3;
		}

		// Write instrument setting
		midiWriter.writeProgramChange(0, instrumentIndex);

		// Write start delay time
		if (startDelay > 0) {
			// A silent note on/off pair carries the delay as its delta time: at 120 BPM and 2 s
			// this is 480 * 120 / 60 * 2 = 1920 ticks, with + 0.5f rounding before the cast.
			midiWriter.writeNoteOn(0, 0, 0, 0);
			midiWriter.writeNoteOff(
					(int)(480.0f * tempo / 60.0f * startDelay + 0.5f),
					0, 0
			);
		}

		// Write events
		boolean done = true;
		int patternRepetitions, patternId;
		String record;
		String[] tokens;
		EventUndoManager patternEventsReader;
		EventItem item;
		for (int i = 0; i < entryCount; i++) {
			// get the pattern id and number of repetitions
			record = playlistFragment.getEntry(i);
			tokens = record.split(":");
			patternId = Integer.parseInt(tokens[0]);
			patternRepetitions = Integer.parseInt(tokens[1]);

			if (patternId == 0) {  // write a silence bar to the midi file
				// Each silent bar is a note on/off pair on note 0 with velocity 0, with the off
				// delayed by one bar.
				for (int j = 0; j < patternRepetitions; j++) {
					midiWriter.writeNoteOn(0, 0, 0, 0);
					midiWriter.writeNoteOff(
							barLengthTicks,
							0, 0);
				}
			} else {               // write the pattern events to the midi file
				// Events are read from the song folder by pattern id; a pattern without a first
				// event is skipped on every repetition and adds no time.
				patternEventsReader = new EventUndoManager(songDirectory, patternId);
				for (int j = 0; j < patternRepetitions; j++) {
					int soundStartTime = 0;
					int previousTime = 0;
					item = patternEventsReader.getEvent(0);
					if (item == null) {
						continue;
					}
					soundStartTime = item.getAbsoluteTime();
					previousTime = soundStartTime;
					// Time before the first event is written as silence so the pattern keeps its
					// offset within the bar; each later delta is the event's distance from the one
					// before, tracked in previousTime.
					if (soundStartTime != 0) {
						midiWriter.writeNoteOn(0, 0, 0, 0);
						midiWriter.writeNoteOff(
								soundStartTime,
								0, 0);
					}
					for (int k = 0; (item = patternEventsReader.getEvent(k)) != null; k++) {
						if (item.getType() == EventItem.NOTE_ON) {  // note on
							midiWriter.writeNoteOn(
									item.getAbsoluteTime() - previousTime,
									0, item.getNote(), item.getVelocity());
							previousTime = item.getAbsoluteTime();
						} else if (item.getType() == EventItem.NOTE_OFF) {  // note off
							midiWriter.writeNoteOff(
									item.getAbsoluteTime() - previousTime,
									0, item.getNote());
							previousTime = item.getAbsoluteTime();
						}
					}
					// Fill up the last bar of the pattern
					int rest = previousTime % barLengthTicks;
					if (rest != 0) {
						midiWriter.writeNoteOn(0, 0, 0, 0);
						midiWriter.writeNoteOff(
								barLengthTicks - rest,
								0, 0);
					}
					done = false;
				}
			}
		}

		midiWriter.close();
		if (done) {
			return -2;
		}
		return 0;
	}

	/**
	 * Uses the same timing scheme as renderMidiFile for the single pattern in editHistory, written
	 * once. Returns false when the pattern has no events or the file cannot be written.
	 */
	@Override
	public boolean writePatternMidi(boolean withStartDelay) {
		// Returns before any file is created when the pattern has no events.
		EventItem item = editHistory.getEvent(0);
		if (item == null) {
			return false;
		}

		// Open a temporary midi file in the temporary storage folder
		String fileName = BrilarixActivity.getTempPath() + "temp.mid";
		MidiWriter midiWriter = new MidiWriter(fileName, tempo, 480);
		if (!midiWriter.open()) {
			return false;
		}

		// Write instrument setting
		midiWriter.writeProgramChange(0, instrumentIndex);

		// Write start delay time
		if (withStartDelay && startDelay > 0) {
			midiWriter.writeNoteOn(0, 0, 0, 0);
			midiWriter.writeNoteOff(
					(int)(480.0f * tempo / 60.0f * startDelay + 0.5f),
					0, 0);
		}

		int previousTime = item.getAbsoluteTime();
		if (previousTime != 0) {
			midiWriter.writeNoteOn(0, 0, 0, 0);
			midiWriter.writeNoteOff(previousTime, 0, 0);
		}
		for (int k = 0; (item = editHistory.getEvent(k)) != null; k++) {
			if (item.getType() == EventItem.NOTE_ON) {  // note on
				midiWriter.writeNoteOn(
						item.getAbsoluteTime() - previousTime,
						0, item.getNote(), item.getVelocity());
				previousTime = item.getAbsoluteTime();
			} else if (item.getType() == EventItem.NOTE_OFF) {  // note off
				midiWriter.writeNoteOff(
						item.getAbsoluteTime() - previousTime,
						0, item.getNote());
				previousTime = item.getAbsoluteTime();
			}
		}

		// Fill up the last bar
		int barLengthTicks = 1920 / beatUnit * beats;
		int rest = previousTime % barLengthTicks;
		if (rest != 0) {
			midiWriter.writeNoteOn(0, 0, 0, 0);
			midiWriter.writeNoteOff(barLengthTicks - rest, 0, 0);
		}
		midiWriter.close();
		return true;
	}

	/**
	 * Reads the s file as tag/value line pairs and overwrites only the fields whose tags appear,
	 * so the current values act as defaults. The [pt] value is patternList joined with colons, for
	 * example "1:Pattern 1:2:Pattern 2:". A missing file or an empty pattern list leaves a single
	 * pattern with id 1.
	 */
	private void loadSongSettings() {
		boolean exists;
		File file;
		FileInputStream inputStream = null;
		InputStreamReader inputReader = null;
		String str = null;
		String[] strArray, token;

		// open file
		file = new File(songDirectory + "s");
		exists = file.exists();

		// read
		if (exists) {
			// patternList is cleared before reading so [pt] rebuilds it from scratch; if [pt] is
			// absent, the check after the loop restores the default pattern.
			patternList.clear();
			char[] inputBuffer = new char[(int)(file.length() * 2)];
			try {
				inputStream = new FileInputStream(file);
				inputReader = new InputStreamReader(inputStream);
				inputReader.read(inputBuffer);
				str = new String(inputBuffer);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					inputReader.close();
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// parse the lines
			strArray = str.split("\n");
			for (int i = 0; i < strArray.length - 1; i += 2) {
				// [n]
				if (strArray[i].equals("[n]")) {
					instrumentIndex = Integer.parseInt(strArray[i + 1]);
				}
				// [e]
				if (strArray[i].equals("[e]")) {
					tempo = Integer.parseInt(strArray[i + 1]);
				}
				// [ae]
				if (strArray[i].equals("[ae]")) {
					startDelay = Integer.parseInt(strArray[i + 1]);
				}
				// [eea]
				if (strArray[i].equals("[eea]")) {
					beats = Integer.parseInt(strArray[i + 1]);
				}
				// [en]
				if (strArray[i].equals("[en]")) {
					beatUnit = Integer.parseInt(strArray[i + 1]);
				}
				// [eoa]
				if (strArray[i].equals("[eoa]")) {
					beatUnitDefault = Integer.parseInt(strArray[i + 1]);
				}
				// [ee]
				if (strArray[i].equals("[ee]")) {
					defaultVelocity = Integer.parseInt(strArray[i + 1]);
				}
				// [el]
				if (strArray[i].equals("[el]")) {
					levelDbTimes10 = Integer.parseInt(strArray[i + 1]);
				}
				// [pt]
				if (strArray[i].equals("[pt]")) {
					// String.split drops the trailing empty string left by the final colon, so the
					// pieces are exactly the id and name entries.
					token = strArray[i + 1].split(":");
					for (int j = 0; j < token.length; j++) {
						patternList.add(token[j]);
					}
				}
			}
			if (patternList.size() == 0) {  // something wrong
				patternList.add("1");
				patternList.add(getResources().getString(R.string.instruments_pattern)
						+ " 1");
			}
		} else {
			// no settings yet, start with a single pattern
			patternList.clear();
			patternList.add("1");
			patternList.add(getResources().getString(R.string.instruments_pattern)
					+ " 1");
		}
	}

	/**
	 * Rewrites the whole s file from the fields in a fixed tag order, each tag line followed by
	 * its value line, which is the format loadSongSettings parses. patternList goes on one
	 * colon-joined line ending in a colon.
	 */
	final void saveSongSettings() {
		File file;
		FileOutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		String str;

		// open or create file
		file = new File(songDirectory + "s");

		// write
		try {
			outputStream = new FileOutputStream(file);
			outputStreamWriter = new OutputStreamWriter(outputStream);
			// [n]
			outputStreamWriter.write("[n]\n");
			outputStreamWriter.write(Integer.toString(instrumentIndex) + "\n");
			// [e]
			outputStreamWriter.write("[e]\n");
			outputStreamWriter.write(Integer.toString(tempo) + "\n");
			// [ae]
			outputStreamWriter.write("[ae]\n");
			outputStreamWriter.write(Integer.toString(startDelay) + "\n");
			// [eea]
			outputStreamWriter.write("[eea]\n");
			outputStreamWriter.write(Integer.toString(beats) + "\n");
			// [en]
			outputStreamWriter.write("[en]\n");
			outputStreamWriter.write(Integer.toString(beatUnit) + "\n");
			// [eoa]
			outputStreamWriter.write("[eoa]\n");
			outputStreamWriter.write(Integer.toString(beatUnitDefault) + "\n");
			// [ee]
			outputStreamWriter.write("[ee]\n");
			outputStreamWriter.write(Integer.toString(defaultVelocity) + "\n");
			// [el]
			outputStreamWriter.write("[el]\n");
			outputStreamWriter.write(Integer.toString(levelDbTimes10) + "\n");
			// [pt]
			if (patternList.size() != 0) {
				outputStreamWriter.write("[pt]\n");
				str = "";
				for (int i = 0; i < patternList.size(); i++) {
					str += patternList.get(i) + ":";
				}
				outputStreamWriter.write(str + "\n");
			}
			outputStreamWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputStreamWriter.close();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets the settings fields to the defaults onCreate uses, leaving patternList and the
	 * pattern state untouched.
	 */
	private void loadDefaultSettings() {
		tempo = Metronome.getTempo();
		startDelay = Metronome.getStartDelay();
		beats = Math.max(Metronome.getBeatsPerBar(), 2);
		beats = Math.min(beats, 12);
		beatUnit = 4;
		beatUnitDefault = 4;
		defaultVelocity = 100;  // 100%
		levelDbTimes10 = 0;
		instrumentIndex = 0;
	}

	/**
	 * Rewrites the ts file keeping only the pairs whose name differs from songName, so every slot
	 * pointing at the deleted song loses its entry. A missing or empty file, or a failed read,
	 * leaves it unchanged.
	 */
	private void deleteSong(String songName) {
		boolean exists;
		File file;
		FileInputStream inputStream = null;
		InputStreamReader inputReader = null;
		FileOutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		String str;
		String[] strArray = null;

		// open the ts file
		file = new File(songsDirectory + "ts");
		exists = file.exists();

		if (exists && file.length() == 0) {
			exists = false;
		}

		// read
		if (exists) {
			char[] inputBuffer = new char[(int)(file.length() * 2)];
			try {
				inputStream = new FileInputStream(file);
				inputReader = new InputStreamReader(inputStream);
				inputReader.read(inputBuffer);
				str = new String(inputBuffer);
				strArray = str.split("\n");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					inputReader.close();
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			return;  // nothing to delete
		}

		// parse the lines, delete the line with songName
		if (strArray == null) {
			return;
		}
		try {
			outputStream = new FileOutputStream(file);
			outputStreamWriter = new OutputStreamWriter(outputStream);
			for (int i = 0; i < strArray.length - 1; i += 2) {
				if (!strArray[i + 1].equals(songName)) {
					outputStreamWriter.write(strArray[i] + "\n");
					outputStreamWriter.write(strArray[i + 1] + "\n");
				}
			}
			outputStreamWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputStreamWriter.close();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
