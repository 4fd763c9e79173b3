/*
 * Lets the user edit metronome settings (tempo, count-in delay, beats per bar, number of bars and
 * first-beat accent), shows the resulting total length as the fields change, and can fill the
 * tempo from taps on a tap area. The settings live in static fields shared by every instance and
 * by the static getters, and they persist in a text file of alternating "[Key]" and value lines
 * under the storage path. Each text edit runs updateLengthLabel, which re-parses all four fields
 * into those statics. OK validates the fields, saves them, hands them to
 * SampleSynth.configurePattern and finishes with RESULT_OK. Up finishes with RESULT_CANCELED.
 */
package com.brilarix;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.brilarix.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Shows metronome configuration.  The displayed length is updated as the fields are edited.
 */
public class Metronome extends AppCompatActivity
{
    /**
     * Cleared by onCreate, so each time this screen opens the settings are read again from the
     * file.
     */
    private static boolean loaded;		// Whether configuration has been loaded
    
    private static int tempo = 120;		// Beats per minute
    private static int startDelay = 1;	// Count-in time in seconds
    private static int beatsPerBar = 4;

    private static boolean accentFirstBeat = true;

    private static int numBars = 10;

    private TextWatcher textWatcher;

    /**
     * Initializes metronome configuration unless that has already been done.  Loads settings
     * from configuration file if it exists, otherwise creates a new configuration file with
     * the current values.
     */
    public static synchronized void initSettings()
    {
        // The check and the set both happen under the class lock, so concurrent callers load or
        // create the file only once per reset.
        if (loaded) return;
        loaded = true;
        File file = new File(BrilarixActivity.getStoragePath() + "Metronome.ini");
        if (!file.exists())
        {
            // On the first run this writes the current defaults, so later runs find a file to
            // load.
            saveSettings();
        }
        else
            loadSettings();
    }

    private static void loadSettings()
    {
        File file = new File(BrilarixActivity.getStoragePath() + "Metronome.ini");
        // Sized at twice the file's byte length to leave room for the decoded characters; slots
        // that are not filled stay '\0'.
        char[] buf = new char[(int)(file.length() * 2)];
        String content = null;
        FileInputStream fIn = null;
        InputStreamReader is = null;
        try
        {
            fIn = new FileInputStream(file);
            is = new InputStreamReader(fIn);
            is.read(buf);
            content = new String(buf);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
                fIn.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Keys sit at even indices with their values on the next line, e.g. "[Tempo]\n120\n" gives
        // lines[0] = "[Tempo]" and lines[1] = "120". The loop steps by two and stops before a
        // final line that has no value after it.
        String[] lines = content.split("\n");
        for (int i = 0; i < lines.length - 1; i += 2)
        {
            // Matching is by key, so the order of pairs does not matter; unknown keys are skipped,
            // and any missing key keeps its current value.
            if (lines[i].equals("[Tempo]"))
                tempo = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[StartDelay]"))
                startDelay = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[BeatsPerBar]"))
                beatsPerBar = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[NumBars]"))
                numBars = Integer.parseInt(lines[i + 1]);
            if (lines[i].equals("[AccentFirstBeat]"))
                accentFirstBeat = Boolean.parseBoolean(lines[i + 1]);
        }
    }

    /**
     * Writes the five key/value pairs in the layout that loadSettings parses, replacing the whole
     * file each time.
     */
    private static void saveSettings()
    {
        File file = new File(BrilarixActivity.getStoragePath() + "Metronome.ini");
        FileOutputStream fOut = null;
        OutputStreamWriter os = null;
        try
        {
            fOut = new FileOutputStream(file);
            os = new OutputStreamWriter(fOut);
            os.write("[Tempo]\n");
            os.write(Integer.toString(tempo) + "\n");
            os.write("[StartDelay]\n");
            os.write(Integer.toString(startDelay) + "\n");
            os.write("[BeatsPerBar]\n");
            os.write(Integer.toString(beatsPerBar) + "\n");
            os.write("[NumBars]\n");
            os.write(Integer.toString(numBars) + "\n");
            os.write("[AccentFirstBeat]\n");
            os.write(Boolean.toString(accentFirstBeat) + "\n");
            os.flush();
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }
        finally
        {
            try
            {
                os.close();
                fOut.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The parsed value is stored in the static field before the range check, so an out-of-range
     * entry is kept even though false is returned. Text that does not parse leaves the field
     * unchanged. The allowed range here is 30 to 300 BPM.
     */
    private boolean readTempo()
    {
        EditText editText = findViewById(getResources().getIdentifier("metro_edit_tempo", "id", getPackageName()));
        try
        {
            tempo = Integer.parseInt(editText.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        if (tempo < 30 || tempo > 300)
            return false;
        return true;
    }
    
    /**
     * Same pattern as readTempo, with a range of 1 to 10 seconds.
     */
    private boolean readStartDelay()
    {
        EditText editText = findViewById(getResources().getIdentifier("metro_edit_start_delay", "id", getPackageName()));
        try
        {
            startDelay = Integer.parseInt(editText.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        if (startDelay < 1 || startDelay > 10)
            return false;
        return true;
    }
    
    /**
     * Same pattern, with a range of 1 to 16 beats.
     */
    private boolean readBeatsPerBar()
    {
        EditText editText = findViewById(getResources().getIdentifier("metro_edit_beats_per_bar", "id", getPackageName()));
        try
        {
            beatsPerBar = Integer.parseInt(editText.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        if (beatsPerBar < 1 || beatsPerBar > 16)
            return false;
        return true;
    }
    
    /**
     * Same pattern, with a range of 1 to 500 bars.
     */
    private boolean readNumBars()
    {
        EditText editText = findViewById(getResources().getIdentifier("metro_edit_num_bars", "id", getPackageName()));
        try
        {
            numBars = Integer.parseInt(editText.getText().toString().trim());
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        if (numBars < 1 || numBars > 500)
            return false;
        return true;
    }
    
    private void saveAndFinish()
    {
        // The checkbox has no listener and is read only here. Callers validate the four text
        // fields before this runs.
        AppCompatCheckBox accentCheckBox = findViewById(getResources().getIdentifier("metro_accent_first_beat", "id", getPackageName()));
        accentFirstBeat = accentCheckBox.isChecked();
        saveSettings();
        // The sample rate is passed so the pattern can be built in audio samples rather than in
        // seconds.
        SampleSynth.configurePattern(startDelay, tempo, beatsPerBar, numBars, BrilarixActivity.sampleRate, accentFirstBeat);
        setResult(RESULT_OK, new Intent());
        finish();
    }
    
    private void cancel()
    {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
    
    /**
     * The results of the read methods are ignored, so the label is built from whatever the statics
     * now hold. That is the previous value for unparsable text and the raw value for out-of-range
     * text.
     */
    private void updateLengthLabel()
    {
        readTempo();
        readStartDelay();
        readBeatsPerBar();
        readNumBars();
        // Gives the length in milliseconds: (count-in + total beats / beats per second) * 1000.
        // For example, tempo 120, delay 1, 4 beats and 10 bars give 40 beats / 2 = 20 s, plus 1 s,
        // which is 21000 ms.
        int length = (int)((startDelay + numBars * beatsPerBar / ((float)tempo / 60.0f)) * 1000.0f);
        // Adds half a tenth of a second so the truncating divisions below round to the nearest
        // tenth. For example, 1960 ms becomes 2010, which shows as 0:02.0 instead of 0:01.9.
        length += 50;
        int mins = length / 60000;
        length -= mins * 60000;
        int secs = length / 1000;
        length -= secs * 1000;
        int tenths = length / 100;
        String s = String.format(Locale.US, "%d:%02d.%d", mins, secs, tenths);
        // A negative part comes from a negative entry, such as a tempo typed as "-60", and is
        // shown as a placeholder.
        if (mins < 0 || secs < 0 || tenths < 0)
            s = "-:--.-";
        TextView lengthTextView = findViewById(getResources().getIdentifier("metro_length", "id", getPackageName()));
        lengthTextView.setText("(" + getResources().getString(R.string.length) + ": " + s + ")");
    }
    
    /**
     * These return the static values, which can hold unsaved edits, because every text change
     * writes the fields into them.
     */
    public static int getTempo()
    {
        return tempo;
    }
    
    public static int getStartDelay()
    {
        return startDelay;
    }
    
    public static int getBeatsPerBar()
    {
        return beatsPerBar;
    }

    /**
     * Tap times fill a four-slot ring buffer, so the tempo estimate uses at most the last four
     * taps (three intervals).
     */
    private int tapIndex;			// Circular queue tap index
    private int tapCount;			// Tap count up to four
    private int tapAnchor;			// Circular queue index of first tap among most recent four
    private long[] tapTimes = new long[4];
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.metronome);
        Toolbar toolbar = findViewById(R.id.metronome_toolbar);
        setSupportActionBar(toolbar);
        // The action bar is null-checked before the Up button and title are set on it.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(R.string.metronome);
        }

        // While this screen is shown, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        textWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                updateLengthLabel();
            }
        };

        // Forces a reload, so the fields start from the saved file and not from edits left in the
        // statics by a cancelled visit.
        loaded = false;
        initSettings();
        
        TextView tempoLabel = findViewById(getResources().getIdentifier("metro_text_tempo", "id", getPackageName()));
        // The ranges shown in the labels match the checks in the read methods.
        tempoLabel.setText(getResources().getString(R.string.tempo) + "\n[30 - 300 BPM]");
        TextView startDelayLabel = findViewById(getResources().getIdentifier("metro_text_start_delay", "id", getPackageName()));
        startDelayLabel.setText(getResources().getString(R.string.start_delay) + "\n[1 - 10 sec]");
        TextView beatsLabel = findViewById(getResources().getIdentifier("metro_text_beats_per_bar", "id", getPackageName()));
        beatsLabel.setText(getResources().getString(R.string.beats_per_bar) + "\n[1 - 16]");
        TextView barsLabel = findViewById(getResources().getIdentifier("metro_text_num_bars", "id", getPackageName()));
        barsLabel.setText(getResources().getString(R.string.num_bars) + "\n[1 - 500]");
        
        EditText editText = findViewById(getResources().getIdentifier("metro_edit_tempo", "id", getPackageName()));
        // Each field is filled before its watcher is attached, so the initial fill triggers no
        // update; a single update runs after the loop.
        editText.setText(Integer.toString(tempo));
        editText.addTextChangedListener(textWatcher);
        editText = findViewById(getResources().getIdentifier("metro_edit_start_delay", "id", getPackageName()));
        editText.setText(Integer.toString(startDelay));
        editText.addTextChangedListener(textWatcher);
        editText = findViewById(getResources().getIdentifier("metro_edit_beats_per_bar", "id", getPackageName()));
        editText.setText(Integer.toString(beatsPerBar));
        editText.addTextChangedListener(textWatcher);
        editText = findViewById(getResources().getIdentifier("metro_edit_num_bars", "id", getPackageName()));
        editText.setText(Integer.toString(numBars));
        editText.addTextChangedListener(textWatcher);
        AppCompatCheckBox accentCheckBox = findViewById(getResources().getIdentifier("metro_accent_first_beat", "id", getPackageName()));
        accentCheckBox.setChecked(accentFirstBeat);

        updateLengthLabel();
        tapIndex = 0;
        tapAnchor = 0;
        tapCount = 0;
        TextView tapArea = findViewById(R.id.tap_area);
        tapArea.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only touch-down counts as a tap. Returning true consumes every event on the tap
                // area.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    long now = SystemClock.uptimeMillis();
                    EditText editText = findViewById(R.id.metro_edit_tempo);
                    // The first tap of a series records its time and clears the tempo field until
                    // a second tap gives an interval.
                    if (tapCount == 0)
                    {
                        tapIndex = tapAnchor = 0;
                        tapCount = 1;
                        tapTimes[tapIndex] = now;
                        editText.setText("");
                    }
                    else
                    {
                        // Advances the write slot around the ring. If it reaches the anchor, the
                        // anchor moves on, so the anchor always points at the oldest of the
                        // retained taps.
                        ++tapIndex;
                        if (tapIndex > 3)
                            tapIndex = 0;
                        if (tapIndex == tapAnchor)
                        {
                            ++tapAnchor;
                            if (tapAnchor > 3)
                                tapAnchor = 0;
                        }
                        tapTimes[tapIndex] = now;
                        if (tapCount < 4)
                            ++tapCount;
                        // Computes intervals / elapsed seconds * 60, rounded. For example, four
                        // taps 500 ms apart give 3 / 1.5 * 60 = 120. This local variable shadows
                        // the static field, which is updated only through the text watcher when
                        // the field is set.
                        int tempo = (int)((float)(tapCount - 1) / ((tapTimes[tapIndex] - tapTimes[tapAnchor]) / 1000.0f) * 60.0f + 0.5f);
                        // Below 10 BPM, meaning a gap of more than 6 s after a single earlier tap,
                        // the series restarts with this tap as its first.
                        if (tempo < 10)
                        {
                            tapAnchor = tapIndex;
                            tapCount = 1;
                            editText.setText("");
                        }
                        else
                        {
                            editText.setText(Integer.toString(tempo));
                        }
                    }
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu that supplies the OK item handled below.
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.ok_menu_ok)
        {
            // The check stops at the first invalid field. On failure a centred toast is shown and
            // the screen stays open.
            if (!readTempo() || !readStartDelay() || !readBeatsPerBar() || !readNumBars())
            {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.invalid_entry, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return true;
            }
            saveAndFinish();
            return true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            cancel();
            return true;
        }
        // Any other item returns false, so the default handling applies.
        return false;
    }
}
