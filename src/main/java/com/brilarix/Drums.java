/*
 * Runs a drum-pattern editor whose state is eight step patterns, a sequence of those patterns and
 * global settings, all read from and written to ini files under BrilarixActivity.getStoragePath().
 * On creation it loads settings and patterns and starts a background task that decodes and
 * resamples ten drum sounds into the samples array, releasing loadLatch when it ends. Play and
 * generate both turn patterns into one flat event list through buildPatternEvents and hand it,
 * with the samples and a gain, to SampleSynth. If the sounds are not ready yet, each records a
 * pending request and shows a progress dialog, and the task's completion handler replays the
 * request. Every exit path cancels the loader and waits on loadLatch before finishing the
 * activity.
 */
package com.brilarix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTabHost;

import com.brilarix.lite.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Serves as the data source for DrumsComposerView through the DrumPattern callbacks, and as the
 * listener for the velocity radio group, so grid edits land directly in patternEvents.
 */
public class Drums extends AppCompatActivity
        implements DrumsComposerView.DrumPattern, RadioGroup.OnCheckedChangeListener {

    /**
     * With unsaved changes, offers Yes (save then leave), No (discard then leave) or Cancel, which
     * only closes the dialog. Every path that leaves sets RESULT_CANCELED, so only generate
     * reports RESULT_OK.
     */
    private void confirmExit()
    {
        if (hasUnsavedChanges()) {
            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setTitle(R.string.drums);
            ab.setMessage(R.string.drums_ask_save);
            ab.setCancelable(true);
            ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling makes the loader stop after its current sample, so the await
                    // below blocks only for that one sample at most.
                    preparationTask.cancel(true);
                    // The edit boxes are saved when both hold valid entries, as generate reads them.
                    int oldTempo = tempo, oldStartDelay = startDelay;
                    // The short-circuit means readStartDelay is not reached when the tempo is bad,
                    // and only tempo can have been overwritten. For example, typing 500 sets tempo
                    // to 500 and returns false, so 120 is put back before saving.
                    if (!readTempo() || !readStartDelay()) {
                        tempo = oldTempo;
                        startDelay = oldStartDelay;
                    }
                    saveAll();
                    try {
                        // Waits until the loader has counted down, so no background work writes
                        // into samples after the activity finishes.
                        loadLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                }
            });
            ab.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Discarding skips saveAll, so edits held in patternEvents and the settings
                    // fields are dropped when the activity finishes.
                    preparationTask.cancel(true);
                    try {
                        loadLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                }
            });
            // A null listener lets the neutral button just dismiss the dialog and stay in the
            // editor.
            ab.setNeutralButton(R.string.cancel, null);
            ab.show();
        }
        else {
            // With nothing to save, this takes the same cancel-and-wait path as the dialog
            // buttons.
            preparationTask.cancel(true);
            try {
                loadLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    /**
     * Reads Drums.ini as alternating key and value lines and sets only the fields whose key it
     * finds, so keys missing from the file keep their current values.
     */
    private void loadSettings()
    {
        char[] buf;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        String contents = null;

        File file = new File(BrilarixActivity.getStoragePath() + "Drums.ini");
        // A reader never yields more chars than the file has bytes, so twice the length always
        // fits. The unused tail stays as NUL chars and ends up in the last split field.
        buf = new char[(int)(file.length() * 2)];

        try
        {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            isr.read(buf);
            contents = new String(buf);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                isr.close();
                fis.close();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }

        // Pairs are taken two lines at a time and the loop stops before the last field, so the
        // trailing NUL-padded field is never read as a key.
        String[] fields = contents.split("\n");
        for (int j = 0; j < fields.length - 1; j += 2)
        {
            if (fields[j].equals("[Tempo]"))
                tempo = Integer.parseInt(fields[j + 1]);
            if (fields[j].equals("[StartDelay]"))
                startDelay = Integer.parseInt(fields[j + 1]);
            if (fields[j].equals("[LeveldB]"))
            {
                levelDb = Integer.parseInt(fields[j + 1]);
                // Clamps the master level to the 0 to -12 dB range the level spinner offers. For
                // example, a stored 3 becomes 0 and a stored -20 becomes -12.
                levelDb = Math.min(levelDb, 0);
                levelDb = Math.max(levelDb, -12);
            }
            if (fields[j].equals("[DefaultVelocitydB]"))
            {
                defaultVelocity  = Integer.parseInt(fields[j + 1]);
                // The round trip through the index clamps the value to 0..-12. For example, 5
                // gives index 0 and so 0, while -15 gives index 12 and so -12.
                defaultVelocity = velocityToIndex(defaultVelocity);
                defaultVelocity = indexToVelocity(defaultVelocity);
            }
        }
    }

    /**
     * Validates the two edit boxes, flattens the sequencer timeline into one event list,
     * configures SampleSynth and closes the activity with RESULT_OK. If the sounds are still
     * loading, it defers itself until PreparationTask completes.
     */
    private void generate()
    {
        int i, j;
        boolean tempoRead, startDelayRead;
        tempoRead = readTempo();
        // The start delay is read only when the tempo is valid, so one bad box is enough to show
        // the invalid-entry toast.
        startDelayRead = tempoRead && readStartDelay();
        if (tempoRead && startDelayRead) {
            ArrayList<Integer> eventList = new ArrayList<Integer>();
            ArrayList<Integer> patterns = sequencerView.getPattern();
            ArrayList<Integer> repeat = sequencerView.getRepeat();
            if (patterns.size() == 0) {
                Toast toast = Toast.makeText(
                        getApplicationContext(), R.string.drums_timeline_empty, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else {
                // If loading is still running, the request is parked. onPostExecute calls generate
                // again, which re-reads the boxes at that time.
                if (loadLatch.getCount() != 0) {
                    progressDialog.show();
                    generatePending = true;
                    return;
                }
                // Settings, sequence and modified patterns are written before the activity
                // finishes, so generating also saves.
                saveAll();
                maxHitsPerStep = 0;
                float maxHits = 1.0f;
                for (i = 0; i < patterns.size(); i++) {
                    int pattern = patterns.get(i);
                    for (j = 0; j < repeat.get(i); j++) {
                        // Each pattern's list ends with PATTERN_END. Dropping the previous one
                        // before appending the next chains all repeats into one sequence with a
                        // single terminator at the end. For example, two repeats of a pattern give
                        // one PATTERN_COMMAND block, its trailing wait, a second PATTERN_COMMAND
                        // block, its trailing wait and then PATTERN_END.
                        if (eventList.size() != 0)
                            eventList.remove(eventList.size() - 1);
                        eventList.addAll(buildPatternEvents(pattern));
                        // buildPatternEvents raises the maxHitsPerStep field as a side effect and
                        // never lowers it; it was set to zero above. The local max starts at 1 so
                        // the value passed on is never below 1.25.
                        maxHits = Math.max(maxHits, maxHitsPerStep);
                    }
                }
                // The gain grows with the most hits on any one step and with lower levels. For
                // example, maxHits 2 at -6 dB gives 1.25 * 2 / 0.501, about 4.99. At 0 dB it gives
                // 2.5.
                SampleSynth.configureSequence(startDelay, tempo, BrilarixActivity.sampleRate, samples,
                                              eventList, 1.25f * maxHits /
                                              (float)Math.pow(10, levelDb / 20.0));
                Intent resultIntent = new Intent();
                // RESULT_OK is the only outcome that tells the caller a sequence was configured.
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }
        else {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.invalid_entry,
                                         Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Static, so it can be read without an activity instance. It returns a value in 0..-12 dB.
     */
    public static int getDefaultVelocity()
    {
        return defaultVelocity;
    }

    /**
     * Counts three sources of change: the per-pattern modified flags, the sequencer view's own
     * flag, and patternChanged, which covers the edit boxes and the level and velocity spinners.
     */
    private boolean hasUnsavedChanges()
    {
        for (int i = 0; i < 8; i++)
            if (modified[i])
                return true;
        if (sequencerView.isModified())
            return true;
        return patternChanged;
    }

    /**
     * Stores the parsed value even when it is out of range, so callers that must keep the old
     * value have to restore it themselves. Only 1 to 10 seconds is accepted.
     */
    private boolean readStartDelay()
    {
        try
        {
            startDelay = Integer.parseInt(startDelayEditText.getText().toString().trim());
            if ((startDelay < 1) || (startDelay > 10))
                return false;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        return true;
    }

    /**
     * As with the start delay, tempo is overwritten before the 30 to 300 BPM check, and a parse
     * failure leaves it unchanged and returns false.
     */
    private boolean readTempo()
    {
        boolean tempoOk = false;

        try
        {
            // Leading and trailing spaces are trimmed, so " 120 " parses as 120.
            tempo = Integer.parseInt(tempoEditText.getText().toString().trim());
            tempoOk = (tempo >= 30) && (tempo <= 300);
        }
        catch (NumberFormatException e) {}
        return tempoOk;
    }

    /**
     * Only patterns flagged as modified are rewritten. The flags are not cleared here.
     */
    private void saveAll()
    {
        int i;

        saveSettings();
        sequencerView.save();
        for (i = 0; i < 8; i++)
            if (modified[i])
                savePattern(i);
    }

    /**
     * Writes the four settings as key and value lines in the layout loadSettings expects. Each
     * value line ends with a newline, so the pairs stay aligned when the file is split.
     */
    private void saveSettings()
    {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        File file = new File(BrilarixActivity.getStoragePath() + "Drums.ini");

        try {
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos);
            osw.write("[Tempo]\n");
            osw.write(Integer.toString(tempo) + "\n");
            osw.write("[StartDelay]\n");
            osw.write(Integer.toString(startDelay) + "\n");
            osw.write("[LeveldB]\n");
            osw.write(Integer.toString(levelDb) + "\n");
            osw.write("[DefaultVelocitydB]\n");
            osw.write(Integer.toString(defaultVelocity) + "\n");
            osw.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                osw.close();
                fos.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the sequencer-tab widgets to the current settings fields and wires the generate and
     * close buttons. The edit boxes are filled before their watchers are attached, so the initial
     * text does not set patternChanged.
     */
    public void initViews()
    {
        sequencerView = findViewById(R.id.SequencerView);
        ((TextView) findViewById(R.id.drums_text_tempo)).
                setText(getResources().getString(R.string.tempo) + "\n[30 - 300 BPM]");
        ((TextView) findViewById(R.id.drums_text_start_delay)).
                setText(getResources().getString(R.string.start_delay) + "\n[1 - 10 sec]");
        TextView tv = findViewById(R.id.drums_text_seq_help);
        tv.setTypeface(null, Typeface.ITALIC);
        tv.setText(getResources().getString(R.string.drums_seq_help));
        tempoEditText = findViewById(R.id.drums_edit_tempo);
        // Any later edit counts as an unsaved change, even one that restores the old text.
        tempoEditText.setText(Integer.toString(tempo));
        tempoEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        patternChanged = true;
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                }
        );
        startDelayEditText = findViewById(R.id.drums_edit_start_delay);
        startDelayEditText.setText(Integer.toString(startDelay));
        startDelayEditText.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        patternChanged = true;
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                }
        );
        // Level spinner positions map to attenuation in dB, so -6 dB selects position 6.
        levelSpinner = findViewById(R.id.DrumsLevelSpinner);
        levelSpinner.setSelection(Math.abs(levelDb));
        levelSpinner.setOnItemSelectedListener(new SpinnerListener());
        velocitySpinner = findViewById(R.id.DrumsDefaultVelocitySpinner);
        // Velocity spinner positions use the same 0..12 index as the velocity dialog.
        velocitySpinner.setSelection(velocityToIndex(defaultVelocity));
        velocitySpinner.setOnItemSelectedListener(new SpinnerListener());
        findViewById(R.id.drums_button_generate).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v) { generate(); }
                });
        findViewById(R.id.drums_button_close).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v) { confirmExit(); }
                });
    }

    /**
     * Radio ids were set to 0..12 in onCreate, so negating the id gives the velocity in dB. For
     * example, id 4 sets -4 dB on the step and row saved by storeVelocity.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // postInvalidate is used after drawing so the grid repaints with the new velocity.
        composerView.drawNote(selectedStep, selectedRow, -checkedId, false);
        composerView.postInvalidate();
        velocityDialog.dismiss();
    }

    /**
     * Shared by all five spinners and told apart by which adapter view fired. Each branch writes
     * only when the position differs from the stored value, so a selection callback that reports
     * the value already set does not mark anything modified.
     */
    public class SpinnerListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
        {
            if (adapterView == barsSpinner) {
                // Spinner positions are zero-based counts, so position 0 means one bar and
                // position 3 means four bars.
                if (position != numBars[currentTrack] - 1) {
                    numBars[currentTrack] = position + 1;
                    composerView.setGroupCount(numBars[currentTrack]);
                    modified[currentTrack] = true;
                }
            }
            else if (adapterView == beatsSpinner) {
                if (position != beatsPerBar[currentTrack] - 1) {
                    beatsPerBar[currentTrack] = position + 1;
                    composerView.setBeatsPerGroup(beatsPerBar[currentTrack]);
                    modified[currentTrack] = true;
                }
            }
            else if (adapterView == subbeatsSpinner) {
                if (position != subdivisions[currentTrack] - 1) {
                    subdivisions[currentTrack] = position + 1;
                    composerView.setStepsPerBeat(subdivisions[currentTrack]);
                    modified[currentTrack] = true;
                }
            }
            else if (adapterView == levelSpinner) {
                // Position p means -p dB, so the check compares position against -levelDb.
                if (position != -levelDb) {
                    levelDb = -position;
                    patternChanged = true;
                }
            }
            else if (adapterView == velocitySpinner) {
                // Comparing indexes rather than raw values keeps an already-clamped default from
                // being flagged again.
                if (position != velocityToIndex(defaultVelocity)) {
                    defaultVelocity = indexToVelocity(position);
                    patternChanged = true;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Builds the tab host, loads or creates settings, starts sample loading, prepares the velocity
     * dialog and loads all eight pattern files. The "-1" tab tag is the sequence view and the tags
     * "0" to "7" are pattern tracks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drums);
        setSupportActionBar(findViewById(R.id.drums_toolbar));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // Every tab uses DrumsFragment and is told apart only by its tag string.
        tabHost.addTab(tabHost.newTabSpec("-1").setIndicator("Seq", null), DrumsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("0").setIndicator("1", null), DrumsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator("2", null), DrumsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator("3", null), DrumsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("3").setIndicator("4", null), DrumsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("4").setIndicator("5", null), DrumsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("5").setIndicator("6", null), DrumsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("6").setIndicator("7", null), DrumsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("7").setIndicator("8", null), DrumsFragment.class, null);
        // Starting on tab 0 opens the sequence view first.
        tabHost.setCurrentTab(0);

        File file = new File(BrilarixActivity.getStoragePath() + "Drums.ini");
        // On first run the defaults are written at once, so Drums.ini exists for later loads.
        if (!file.exists()) {
            tempo = 120;
            startDelay = 1;
            levelDb = 0;
            defaultVelocity = velocityToIndex(0);
            defaultVelocity = indexToVelocity(defaultVelocity);
            saveSettings();
        }
        else
            loadSettings();

        // A fresh count-1 latch replaces the initial zero-count one before the task starts.
        // Anything that awaits it from now on blocks until the loader counts down.
        loadLatch = new CountDownLatch(1);
        generatePending = false;
        pendingPlayTrack = -1;
        preparationTask = new PreparationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The velocity dialog is built once and reused. storeVelocity only checks a button and
        // shows it.
        velocityGroup = new RadioGroup(this);
        velocityButtons = new AppCompatRadioButton[13];
        velocityGroup.setPadding(dpToPx(30), dpToPx(10), dpToPx(20), dpToPx(30));
        velocityGroup.setOrientation(LinearLayout.VERTICAL);
        velocityGroup.setGravity(Gravity.LEFT);
        velocityGroup.setOnCheckedChangeListener(this);
        String[] velocityNames = getResources().getStringArray(R.array.drums_velocity_array);
        for (int j = 0; j < 13; j++) {
            velocityButtons[j] = new AppCompatRadioButton(this);
            velocityButtons[j].setPadding(dpToPx(10), 0, 0, 0);
            velocityButtons[j].setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            velocityButtons[j].setText(velocityNames[j]);
            // Ids 0 to 12 double as velocity indexes, and onCheckedChanged relies on that.
            velocityButtons[j].setId(j);
            velocityGroup.addView(velocityButtons[j]);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.setPadding(0, dpToPx(10), 0, 0);
        scrollView.addView(velocityGroup);
        velocityDialogBuilder = new AlertDialog.Builder(this);
        velocityDialogBuilder.setTitle(R.string.drums_velocity);
        velocityDialogBuilder.setView(scrollView);
        velocityDialogBuilder.setCancelable(true);
        velocityDialog = velocityDialogBuilder.create();

        // The info dialog cannot be dismissed by back or by tapping outside. Only OK closes it,
        // and OK stores the don't-show-again choice.
        if (BrilarixActivity.isDrumsVelocityMessageEnabled()) {
            LinearLayout dialogLayout = new LinearLayout(this);
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLayout.setLayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                               ViewGroup.LayoutParams.WRAP_CONTENT));
            dialogLayout.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            ScrollView messageTextScrollView = new ScrollView(this);
            TextView messageText = new TextView(this);
            messageText.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            messageText.setText(getResources().getString(R.string.drums_velocity_message));
            final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
            dontShowAgain.setText(R.string.dont_show_again);
            dontShowAgain.setChecked(false);
            dialogLayout.addView(messageText);
            dialogLayout.addView(dontShowAgain);
            messageTextScrollView.addView(dialogLayout);
            AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
            infoDialog.setTitle(R.string.info);
            infoDialog.setView(messageTextScrollView);
            infoDialog.setCancelable(false);
            infoDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (dontShowAgain.isChecked())
                        BrilarixActivity.setDrumsVelocityMessageEnabled(false);
                }
            });
            infoDialog.show();
        }

        // patternEvents must exist before loadPatternFile, which replaces each slot through set.
        // The list is created with eight empty slots first for that reason.
        patternChanged = false;
        patternEvents = new ArrayList<>(8);
        for (int i = 0; i < 8; i++) {
            patternEvents.add(new ArrayList<Integer>());
            loadPatternFile(i);
            modified[i] = false;
        }
    }

    /**
     * Back goes through the same save prompt as the close button instead of leaving at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops any preview playback when the activity leaves the foreground and waits for the play
     * latch, so the synth is not left running.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // A count of zero means nothing is playing, because the initial latch and any released
        // latch both have count zero.
        if (playLatch.getCount() != 0) {
            SampleSynth.stop();
            try {
                playLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the ten drum sounds in index order matching the instrument rows: bass, snare, three
     * toms, rimshot, crash, ride and two hi-hats. Every return path counts loadLatch down, so
     * waiters are never left blocked.
     */
    private class PreparationTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... tasks)
        {
            // A cancel check after each sample limits the time confirmExit waits to about one
            // sample load.
            samples[0] = loadSample(R.raw.bass_drum);
            if (isCancelled()) {
                loadLatch.countDown();
                return 0;
            }
            samples[1] = loadSample(R.raw.snare_drum);
            if (isCancelled()) {
                loadLatch.countDown();
                return 0;
            }
            samples[2] = loadSample(R.raw.tom1);
            if (isCancelled()) {
                loadLatch.countDown();
                return 0;
            }
            samples[3] = loadSample(R.raw.tom2);
            if (isCancelled()) {
                loadLatch.countDown();
                return 0;
            }
            samples[4] = loadSample(R.raw.tom3);
            if (isCancelled()) {
                loadLatch.countDown();
                return 0;
            }
            samples[5] = loadSample(R.raw.break1);
            if (isCancelled()) {
                loadLatch.countDown();
                return 0;
            }
            samples[6] = loadSample(R.raw.crash);
            if (isCancelled()) {
                loadLatch.countDown();
                return 0;
            }
            samples[7] = loadSample(R.raw.ride);
            if (isCancelled()) {
                loadLatch.countDown();
                return 0;
            }
            samples[8] = loadSample(R.raw.hihat1);
            if (isCancelled()) {
                loadLatch.countDown();
                return 0;
            }
            // No cancel check is needed after the last sample, because the latch is released and
            // the task returns either way.
            samples[9] = loadSample(R.raw.hihat2);
            loadLatch.countDown();
            return 0;
        }

        /**
         * Runs on the UI thread before loading and only creates the dialog. It is shown later, and
         * only if generate or playPattern has to wait.
         */
        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(Drums.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(
                    getResources().getString(R.string.drums_preparation));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        /**
         * Runs on the UI thread after a non-cancelled load, then replays any generate or play
         * request made while loading.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            progressDialog.dismiss();
            // generate may finish the activity, but the pending play check after it still runs.
            if (generatePending)
                generate();
            if (pendingPlayTrack >= 0)
                playPattern(pendingPlayTrack);
        }
    }

    /**
     * Asks for confirmation before wiping a pattern. The track is final so the button handler can
     * mark the right pattern as modified.
     */
    private void confirmClearPattern(final int track)
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle("Pattern " + Integer.toString(track + 1));
        ab.setMessage(R.string.drums_confirm_clear);
        ab.setCancelable(true);
        ab.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Playback is stopped and awaited before clearing, so the synth does not keep
                // playing the old events.
                if (playLatch.getCount() != 0) {
                    SampleSynth.stop();
                    try {
                        playLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                composerView.clearPattern();
                modified[track] = true;
            }
        });
        ab.setNegativeButton(R.string.no, null);
        ab.show();
    }

    /**
     * Maps a velocity in dB to a radio or spinner index clamped to 0..12. For example, -5 gives 5,
     * 3 gives 0 and -20 gives 12.
     */
    private static int velocityToIndex(int velocity)
    {
        return Math.max(Math.min(-velocity, 12), 0);
    }

    /**
     * Inverse of velocityToIndex for indexes 0..12, so index 7 gives -7 dB.
     */
    public static int indexToVelocity(int index)
    {
        return -index;
    }

    /**
     * Encodes one pattern as PATTERN_COMMAND, steps per beat, then for each hit a wait in steps,
     * an instrument row and a velocity, and finally a closing wait and PATTERN_END. Hits at steps
     * 0 and 2 of a four-step pattern give -2, sub, 0,r,v, 2,r,v, 2, -1.
     */
    private ArrayList<Integer> buildPatternEvents(int track)
    {
        ArrayList<Integer> eventList = new ArrayList<Integer>();
        eventList.add(PATTERN_COMMAND);
        eventList.add(subdivisions[track]);
        // wait counts steps since the previous hit. It is reset on each hit and bumped at the end
        // of each step, so a second hit on the same step gets wait 0.
        int wait = 0;
        int stepCount = numBars[track] * beatsPerBar[track] * subdivisions[track];
        for (int i = 0; i < stepCount; i++) {
            int notesInStep = 0;
            for (int j = 0; j < 10; j++) {
                int velocity = getNote(track, i, j);
                if (velocity != SIXTEENTH_REST) {
                    eventList.add(wait);
                    eventList.add(j);
                    eventList.add(velocity);
                    notesInStep++;
                    wait = 0;
                }
            }
            maxHitsPerStep = Math.max(maxHitsPerStep, notesInStep);
            // Counted after the step's hits, so a step with no hit adds one to the gap before the
            // next hit.
            wait++;
        }
        // The closing wait runs from the last hit's step to the end of the pattern, so a repeat
        // chained after it starts on time.
        eventList.add(wait);
        eventList.add(PATTERN_END);
        return eventList;
    }

    /**
     * Reads a 16-bit little-endian WAV resource and resamples it from 48000 Hz to the app rate. It
     * expects the canonical 44-byte header, with the data chunk size at byte 40.
     */
    private short[] loadSample(int resId)
    {
        BufferedInputStream is = new BufferedInputStream(getResources().openRawResource(resId));
        byte[] header = new byte[44];
        try {
            is.read(header, 0, 44);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(header);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The size is in bytes and each sample is two bytes, so 20000 bytes give 10000 samples.
        int dataChunkSize = byteBuffer.getInt(40);
        int dataSize = dataChunkSize / 2;
        short[] sourceSamples = new short[dataSize];
        byte[] sampleData = new byte[dataChunkSize];
        try {
            is.read(sampleData, 0, dataChunkSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byteBuffer = ByteBuffer.wrap(sampleData);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer sampleShortBuffer = byteBuffer.asShortBuffer();
        sampleShortBuffer.get(sourceSamples);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final int BLOCK_SIZE = 2048;

        Resampler resampler = new Resampler(48000.0, BrilarixActivity.sampleRate);
        // The extra 100 slots give headroom beyond the resampler's own estimate, because the flush
        // writes more output.
        int bufferSize = resampler.countOutput(dataSize) + 100;
        short[] buffer = new short[bufferSize];
        int inIndex = 0;
        int outIndex = 0;
        // Input is fed in 2048-sample blocks. For example, 10000 samples run four full blocks
        // (8192), and the remaining 1808 go through the call after the loop.
        while (dataSize >= BLOCK_SIZE) {
            outIndex += resampler.process(sourceSamples, inIndex, BLOCK_SIZE, buffer, outIndex);
            inIndex += BLOCK_SIZE;
            dataSize -= BLOCK_SIZE;
        }
        // The remainder call may see zero samples when the length is an exact multiple of the
        // block size.
        outIndex += resampler.process(sourceSamples, inIndex, dataSize, buffer, outIndex);
        outIndex += resampler.flush(buffer, outIndex);
        // Copies to an exactly sized array, so the samples' length equals the number of output
        // frames produced.
        short[] output = new short[outIndex];
        for (int i = 0; i < output.length; i++)
            output[i] = buffer[i];
        return output;
    }

    /**
     * Previews one pattern with a fixed 0.3 start delay, stopping any current preview first. If
     * the sounds are not loaded yet, the request is parked in pendingPlayTrack.
     */
    private void playPattern(int track)
    {
        pendingPlayTrack = -1;
        if (playLatch.getCount() != 0) {
            SampleSynth.stop();
            try {
                playLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        maxHitsPerStep = 0;
        // The events are built before the load check, so an empty pattern is reported at once
        // instead of after waiting.
        ArrayList<Integer> eventList = buildPatternEvents(currentTrack);
        // maxHitsPerStep stays zero only if this pattern has no hit.
        if (maxHitsPerStep == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.drums_empty,
                                         Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // The pending track is replayed by onPostExecute once the load completes.
        if (loadLatch.getCount() != 0) {
            progressDialog.show();
            pendingPlayTrack = track;
            return;
        }
        // Same gain formula as generate, but from this pattern alone. Two hits on one step at 0 dB
        // give 2.5.
        float gain = 1.25f * maxHitsPerStep
                             / (float)Math.pow(10, levelDb / 20.0);
        SampleSynth.configureSequence(0.3f, tempo, BrilarixActivity.sampleRate, samples, eventList, gain);
        // A new latch is created before playback starts, so onPause and clearing can wait on it.
        playLatch = new CountDownLatch(1);
        SampleSynth.writeAndPlay(playLatch);
    }

    /**
     * Resets the track to 2 bars of 4 beats with 4 steps each (32 steps) and an empty event list,
     * then overlays whatever the pattern file provides. A missing file keeps these defaults.
     */
    private void loadPatternFile(int track)
    {
        char[] buf;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        String contents = null;

        numBars[track] = 2;
        beatsPerBar[track] = 4;
        subdivisions[track] = 4;
        patternEvents.set(track, new ArrayList<Integer>());
        File file = new File(BrilarixActivity.getStoragePath() + "Drums" + Integer.toString(track + 1) + ".ini");
        if (!file.exists())
            return;
        // Same sizing rule as loadSettings. Twice the byte length is always enough chars.
        buf = new char[(int)(file.length() * 2)];

        try
        {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            isr.read(buf);
            contents = new String(buf);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                isr.close();
                fis.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        String[] fields = contents.split("\n");
        int format = 0;
        int time = 0;

        // Header pairs are read until [Data]. The event section has no key lines, so the method
        // returns from inside it instead of continuing the pair loop.
        for (int j = 0; j < fields.length - 1; j += 2)
        {
            if (fields[j].equals("[Format]"))
                format = Integer.parseInt(fields[j + 1]);
            if (fields[j].equals("[NumBars]"))
                numBars[track] = Integer.parseInt(fields[j + 1]);
            if (fields[j].equals("[BeatsPerBar]"))
                beatsPerBar[track] = Integer.parseInt(fields[j + 1]);
            if (fields[j].equals("[Subbeats]"))
                subdivisions[track] = Integer.parseInt(fields[j + 1]);
            if (fields[j].equals("[Data]"))
            {
                // The step count comes from the header values read so far, so NumBars, BeatsPerBar
                // and Subbeats must come before [Data], as savePattern writes them.
                int stepCount = numBars[track] * beatsPerBar[track] * subdivisions[track];
                j++;
                // Entries: step delta, instrument and, for negative formats, velocity
                while (j < fields.length - 1)
                {
                    time += Integer.parseInt(fields[j]);
                    int pitch = Integer.parseInt(fields[j + 1]);
                    j += 2;
                    // A negative instrument is the terminator savePattern writes. Any event at or
                    // past the pattern length also ends reading, which drops hits beyond a
                    // shortened pattern.
                    if ((pitch < 0) || (time >= stepCount))
                        return;
                    // Only rows 0..9 are stored. Files in a non-negative format carry no velocity
                    // and get the current default.
                    if (pitch < 10) {
                        if (format < 0) {
                            appendEvent(track, time, pitch, Integer.parseInt(fields[j]));
                            j++;
                        }
                        else
                            appendEvent(track, time, pitch, getDefaultVelocity());
                    }
                }
                return;
            }
        }
    }

    /**
     * Empties the event list of the given pattern. Callers redraw it as needed.
     */
    @Override
    public void clearAll(int track)
    {
        patternEvents.set(track, new ArrayList<Integer>());
        modified[track] = true;
    }

    /**
     * Shows the given pattern in the composer, draws the instrument-label strip beside its grid,
     * syncs the three size spinners and rebinds clear and play to this track.
     */
    public void selectTrack(final int track)
    {
        int i, titlelineHeight, lineHeight, x, y;
        currentTrack = track;
        composerView = findViewById(R.id.DrumsComposerView);
        // The composer is configured before its sizes are read below, so the label strip matches
        // its grid height and line spacing.
        composerView.configure(this, track, numBars[track], beatsPerBar[track], subdivisions[track]);
        maxHitsPerStep = 0;

        String[] instruments = {"Bass","Snare","Tom 1","Tom 2","Tom 3","Rimshot",
                                "Crash","Ride","Hi-Hat 1","Hi-Hat 2"};

        Paint bgndPaint = new Paint();
        bgndPaint.setColor(ContextCompat.getColor(
                BrilarixActivity.getInstance(), R.color.drums_outbgnd));

        Paint textPaint = new Paint();
        textPaint.setTextSize(dpToPx(15));
        textPaint.setAntiAlias(true);
        textPaint.setColor(ContextCompat.getColor(BrilarixActivity.getInstance(), R.color.drums_text));
        Rect textBox = new Rect();
        textPaint.getTextBounds(instruments[9], 0, instruments[9].length(), textBox);

        // The strip is as wide as the "Hi-Hat 2" label plus 15 dp, and as tall as the composer
        // bitmap. RGB_565 has no alpha, so drawPaint fills it opaquely.
        Bitmap backdrop = Bitmap.createBitmap(textBox.width() + dpToPx(15), composerView.
                                              getBitmapHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(backdrop);
        canvas.drawPaint(bgndPaint);

        titlelineHeight = composerView.getTitlelineHeight();
        lineHeight = composerView.getLineHeight();
        x = dpToPx(5);
        y = (lineHeight - textBox.height()) / 2 + titlelineHeight + textBox.height();
        for (i = 0; i < 10; i++) {
            canvas.drawText(instruments[i], x, y, textPaint);
            y += lineHeight;
        }

        // Row dividers start at the title line and repeat every line height down the strip, in the
        // composer's dark grid paint.
        y = titlelineHeight;
        while (y < backdrop.getHeight()) {
            canvas.drawLine(0, y, backdrop.getWidth(), y, composerView.getPaintGridDark());
            y += lineHeight;
        }
        ((ImageView) findViewById(R.id.DrumsInstrumentsImageView)).setImageBitmap(backdrop);
        barsSpinner = findViewById(R.id.DrumsBarsSpinner);
        beatsSpinner = findViewById(R.id.DrumsBeatsSpinner);
        subbeatsSpinner = findViewById(R.id.DrumsSubbeatsSpinner);
        // Spinners are set before their listeners are attached. The listener's unchanged-value
        // check then ignores callbacks that report these positions.
        barsSpinner.setSelection(numBars[track] - 1);
        beatsSpinner.setSelection(beatsPerBar[track] - 1);
        subbeatsSpinner.setSelection(subdivisions[track] - 1);
        barsSpinner.setOnItemSelectedListener(new SpinnerListener());
        beatsSpinner.setOnItemSelectedListener(new SpinnerListener());
        subbeatsSpinner.setOnItemSelectedListener(new SpinnerListener());
        composerView.rebuild();

        findViewById(R.id.drums_button_clear).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v) { confirmClearPattern(track); }
                });
        findViewById(R.id.drums_button_play).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v) { playPattern(track); }
                });
    }

    /**
     * Writes the pattern in format -1: the header values, then each event as a step delta, row and
     * velocity, then a closing delta to the pattern end and a -1 row that loadPatternFile treats
     * as the end.
     */
    public void savePattern(int track)
    {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        File file = new File(BrilarixActivity.getStoragePath() + "Drums" + Integer.toString(track + 1) + ".ini");
        try {
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos);
            osw.write("[Format]\n");
            // A negative format tells the loader that each event line set includes a velocity.
            osw.write("-1\n");
            osw.write("[NumBars]\n");
            osw.write(Integer.toString(numBars[track]) + "\n");
            osw.write("[BeatsPerBar]\n");
            osw.write(Integer.toString(beatsPerBar[track]) + "\n");
            osw.write("[Subbeats]\n");
            osw.write(Integer.toString(subdivisions[track]) + "\n");
            osw.write("[Data]\n");

            int time = 0;
            // Deltas are valid only because patternEvents is kept ordered by step. Events at steps
            // 0 and 5 give deltas 0 and 5.
            for (int i = 0; i < patternEvents.get(track).size(); i += 3)
            {
                int newTime = patternEvents.get(track).get(i);
                osw.write(Integer.toString(newTime - time) + "\n");
                time = newTime;
                osw.write(Integer.toString(patternEvents.get(track).get(i + 1)) + "\n");
                osw.write(Integer.toString(patternEvents.get(track).get(i + 2)) + "\n");
            }
            // With 32 steps and the last event at step 5, the closing delta is 27. The loader adds
            // it to reach the pattern end before the -1 row stops it.
            time = numBars[track] * beatsPerBar[track] * subdivisions[track] - time;
            osw.write(Integer.toString(time) + "\n");
            osw.write(Integer.toString(-1) + "\n");
            osw.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                osw.close();
                fos.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends without sorting, so callers must add events in ascending step order, as file loading
     * does.
     */
    private void appendEvent(int track, int time, int pitch, int velocity)
    {
        patternEvents.get(track).add(time);
        patternEvents.get(track).add(pitch);
        patternEvents.get(track).add(velocity);
    }

    /**
     * Remembers which cell was tapped for onCheckedChanged, preselects its current velocity and
     * opens the shared velocity dialog.
     */
    @Override
    public void storeVelocity(int step, int pitch, int velocity)
    {
        selectedStep = step;
        selectedRow = pitch;
        // The velocity is clamped through the index, so an out-of-range value still selects a
        // valid button.
        velocityButtons[velocityToIndex(velocity)].setChecked(true);
        velocityDialog.show();
    }

    /**
     * Returns the live list, so the caller sees, and can change, the stored events directly.
     */
    @Override
    public ArrayList<Integer> getNotes(int track)
    {
        return patternEvents.get(track);
    }

    /**
     * Removes the event at a step and row if present, and marks the pattern modified even when
     * nothing matched. The scan stops at the first later step, relying on the step ordering.
     */
    @Override
    public void removeNote(int track, int time, int pitch)
    {
        modified[track] = true;
        for (int i = 0; i < patternEvents.get(track).size(); i += 3)
        {
            int currentTime = patternEvents.get(track).get(i);
            if (currentTime > time)
                break;
            if (currentTime == time)
                if (patternEvents.get(track).get(i + 1) == pitch)
                {
                    // Each remove shifts the rest left, so three removals at the same index drop
                    // the step, the row and the velocity of one triplet.
                    patternEvents.get(track).remove(i);
                    patternEvents.get(track).remove(i);
                    patternEvents.get(track).remove(i);
                    break;
                }
        }
    }

    /**
     * Inserts or updates an event while keeping triplets ordered by step, then by row within a
     * step. For example, adding row 2 at step 4 before an existing row 5 at step 4 places it
     * first.
     */
    @Override
    public void setNote(int track, int time, int pitch, int velocity)
    {
        modified[track] = true;
        for (int i = 0; i < patternEvents.get(track).size(); i += 3)
        {
            int currentTime = patternEvents.get(track).get(i);
            if (currentTime > time)
            {
                // The new triplet goes before the first event at a later step. Three adds at i,
                // i+1 and i+2 keep its fields in order.
                patternEvents.get(track).add(i, time);
                patternEvents.get(track).add(i + 1, pitch);
                patternEvents.get(track).add(i + 2, velocity);
                return;
            }
            if (currentTime == time)
            {
                // An event already at this step and row only has its velocity replaced, so there
                // is never more than one event per cell.
                if (patternEvents.get(track).get(i + 1) == pitch)
                {
                    patternEvents.get(track).set(i + 2, velocity);
                    return;
                }
                else if (patternEvents.get(track).get(i + 1) > pitch)
                {
                    patternEvents.get(track).add(i, time);
                    patternEvents.get(track).add(i + 1, pitch);
                    patternEvents.get(track).add(i + 2, velocity);
                    return;
                }
            }
        }
        patternEvents.get(track).add(time);
        patternEvents.get(track).add(pitch);
        patternEvents.get(track).add(velocity);
    }

    /**
     * Finds the velocity at a step and row by linear scan, stopping at the first later step.
     * buildPatternEvents calls it for every step and row.
     */
    @Override
    public int getNote(int track, int time, int pitch)
    {
        for (int i = 0; i < patternEvents.get(track).size(); i += 3)
        {
            int currentTime = patternEvents.get(track).get(i);
            if (currentTime > time)
                break;
            if (currentTime == time)
                if (patternEvents.get(track).get(i + 1) == pitch)
                    return patternEvents.get(track).get(i + 2);
        }
        // SIXTEENTH_REST marks an empty cell. It lies outside the 0..-12 velocity range, so it
        // cannot be mistaken for a real hit.
        return SIXTEENTH_REST;
    }

    /**
     * Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26.25 + 0.5,
     * truncated to 26.
     */
    private int dpToPx(float dp)
    {
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Kept so anonymous listeners can build dialogs on this activity.
     */
    final Context context = this;

    static final int SIXTEENTH_REST = 1000;
    /**
     * These two markers open and close the command stream built by buildPatternEvents. Both are
     * negative, so they differ from rows, waits and subdivision counts.
     */
    static final int PATTERN_COMMAND = -2;
    static final int PATTERN_END = -1;

    private RadioGroup velocityGroup;
    private AlertDialog.Builder velocityDialogBuilder;
    private AlertDialog velocityDialog;
    private AppCompatRadioButton[] velocityButtons;

    private FragmentTabHost tabHost;
    private SequencerView sequencerView;
    private EditText tempoEditText;
    private EditText startDelayEditText;
    private DrumsComposerView composerView;
    private Spinner barsSpinner;
    private Spinner beatsSpinner;
    private Spinner subbeatsSpinner;
    private Spinner levelSpinner;
    private Spinner velocitySpinner;

    private int tempo;
    private int startDelay;
    private int levelDb;
    private boolean patternChanged;
    /**
     * Static, so getDefaultVelocity can serve pattern loading through a static call. It holds
     * 0..-12 dB.
     */
    private static int defaultVelocity;
    /**
     * Each slot starts as a one-element array until PreparationTask replaces it. The index is the
     * instrument row used in events.
     */
    private short[][] samples = new short[10][1];
    /**
     * A count of zero means no preview is playing. playPattern replaces it for each playback.
     */
    private CountDownLatch playLatch = new CountDownLatch(0);
    /**
     * Starts released. onCreate swaps in a count-1 latch that the loader releases when it ends.
     */
    private CountDownLatch loadLatch = new CountDownLatch(0);
    private AsyncTask<Void, Void, Integer> preparationTask;
    private int selectedStep;
    private int selectedRow;

    /**
     * Per-pattern sizes, indexed by track 0..7. Their product is the step count of that pattern.
     */
    private int[] numBars = new int[8];
    private int[] beatsPerBar = new int[8];
    private int[] subdivisions = new int[8];
    // Per pattern: flat list of (step, instrument, velocity) triplets ordered by step
    private ArrayList<ArrayList<Integer>> patternEvents;
    private ProgressDialog progressDialog;
    /**
     * Set when generate is asked for before the sounds are loaded, and acted on by onPostExecute.
     */
    private boolean generatePending;
    /**
     * Track to preview after loading, or -1 for none. playPattern clears it on each call.
     */
    private int pendingPlayTrack;
    private int currentTrack;
    /**
     * Per-pattern dirty flags. saveAll writes only flagged patterns, and hasUnsavedChanges checks
     * them.
     */
    private boolean[] modified = new boolean[8];
    /**
     * Scratch maximum of hits on one step. It is raised by buildPatternEvents, and each caller
     * resets it before building.
     */
    private int maxHitsPerStep;
}
