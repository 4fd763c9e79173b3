package com.brilarix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brilarix.lite.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Activity that implements an automatic latency adjustment tool
 */

public class Adjustment extends AppCompatActivity implements NativeAudio.BufferHandler
{
    final Context context = this;

    private EditText latencyField;
    private int latencyValue;
    private int originalLatency;

    // fields used for automated latency measurement in a separate thread
    private byte [] recordBuffer;
    private int recordedSamples;
    private WavFile wavWriter;
    private int correlationOffset;
    private int hardwareLatency;
    private CountDownLatch latch;


    private void showAutoDialog() // show "Warning" dialog before starting measurement
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(R.string.auto);
        dialog.setMessage(R.string.latency_auto_message);
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // latency measurement runs in a background task
                new MeasureTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 0, 0);
            }
        });

        dialog.show();
    }


    /**
     * Builds the test WAV (silence, high sine, silence), plays it while recording, and returns the
     * latency in ms, or the negated error code if audio fails to start.
     */
    private int measureLatency()
    {
        int sampleRate = BrilarixActivity.sampleRate;
        int latency;
        short[] buffer = new short[2 * 1024];

        // create temporary WAV file with test material
        String fileName = BrilarixActivity.getStoragePath() + "Sample.wav";
        File sampleFile = new File(fileName);
        // Remove a file left by an earlier run before writing the new one.
        if (sampleFile.exists())
            sampleFile.delete();

        wavWriter = new WavFile(fileName, false);
        wavWriter.createFile(BrilarixActivity.sampleRate);

        int actualLength;
        SampleSynth.reset(sampleRate, sampleRate);
        while ((actualLength = SampleSynth.fillSilence(buffer)) > 0)
            wavWriter.writeSamples(buffer, actualLength);

        float amplitude = 1.0F; // test tone amplitude during measurement
        actualLength = SampleSynth.initHighSine(sampleRate, amplitude);
        SampleSynth.fillHighSine(buffer);
        wavWriter.writeSamples(buffer, actualLength);
        short[] highSine = new short[actualLength];
        // Keep a copy of the tone as the correlation template, because buffer is overwritten by
        // the trailing silence below.
        System.arraycopy(buffer, 0, highSine, 0, actualLength);

        SampleSynth.reset(sampleRate, sampleRate);
        while ((actualLength = SampleSynth.fillSilence(buffer)) > 0)
            wavWriter.writeSamples(buffer, actualLength);
        wavWriter.finishWrite();
        wavWriter.openAtOffset(0);

        // Room for 2 * sampleRate 16-bit samples.
        recordBuffer = new byte [4 * sampleRate];
        recordedSamples = 0;

        // The latch must exist before start, because onPlayerIdle counts it down once playback
        // ends; measureLatency blocks on it until then.
        latch = new CountDownLatch(1);

        // read the pre-amplifier setting
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // The preamp preference is stored as a string, with "0" as the default.
        int preAmp = Integer.parseInt(prefs.getString("preamp","0"));

        NativeAudio.configure(this, sampleRate, false, true, 0, preAmp, false, false);
        int err = NativeAudio.start();
        if (err != 0) // audio sub-system does not respond. Abort the audio measurement
        {
            wavWriter.closeReader();
            sampleFile.delete();
            // A non-zero error is returned negated and shows up in the latency field in place of a
            // measured value.
            return -err;
        }

        try
        {
            // If the wait is interrupted, the measurement goes on with whatever has been recorded
            // so far.
            latch.await();
        }
        catch (InterruptedException  e)
        {
            e.printStackTrace();
        }

        NativeAudio.stop();
        wavWriter.closeReader();
        sampleFile.delete();

        // convert the capture byte buffer to short-integer buffer and look for test signal in it
        short [] recordedBuffer = new short [recordBuffer.length / 2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(recordBuffer);
        // Captured bytes are read as little-endian 16-bit PCM.
        ShortBuffer shortBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        shortBuffer.get(recordedBuffer);

        // The tone is searched between 0.75 s and 1.5 s into the recording; at 48000 Hz that is
        // offsets 36000 to 72000, jTo included. The scan reads up to jTo + highSine.length - 1, so
        // the tone must stay shorter than sampleRate / 2 samples to remain inside the 2 *
        // sampleRate recorded samples.
        correlationOffset = samplesToMs(findBestOffset(highSine, recordedBuffer, 3 * sampleRate / 4, 3* sampleRate / 2));

        // Adding 500000 ns rounds to the nearest millisecond, e.g. 12,600,000 ns gives 13 ms.
        hardwareLatency = (int)((NativeAudio.getLatencyNanos() + 500000L) / 1000000L); // latency of audio hardware in msec

        // find time difference between test material being synthesized and the same material captured
        // return this time difference, decreased by 1 second (to enforce time margin) and hardware latency
        latency = correlationOffset - 1000 - hardwareLatency;

        // For example, a match at 1250 ms with 13 ms hardware latency gives 1250 - 1000 - 13 = 237
        // ms.
        return latency;
    }

    private class MeasureTask extends AsyncTask<Integer, Integer, Integer>
    {
        private ProgressDialog progressDialog;

        protected Integer doInBackground(Integer... unused)
        {
            // run the measurement at urgent audio priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            return measureLatency();
        }

        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(Adjustment.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.in_progress));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void onPostExecute(Integer latency)
        {
            if (progressDialog != null)
                progressDialog.dismiss();

            // The measured value is only shown in the field; it is stored only when the user
            // confirms with OK.
            latencyField.setText(Integer.toString(latency));
        }
    }


    private void cancelAdjustment()
    {
        parseLatencyInput();
        // With unparsable input, latencyValue keeps its last value, and that value is compared
        // here.
        if (latencyValue != originalLatency) // latency has been changed - confirm terminating the activity
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            dialog.setTitle(R.string.cancel);
            dialog.setMessage(R.string.confirm_cancel);
            dialog.setCancelable(true);

            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
            });

            dialog.setNegativeButton(R.string.no, null);
            dialog.show();
        }
        else
        {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    private void confirmAdjustment()
    {
        if ( parseLatencyInput() )
        {
            BrilarixActivity.setLatency(latencyValue);

            setResult(RESULT_OK, new Intent());
            finish();
        }
        else // invalid user input. Report an error
        {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.invalid_entry, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private boolean parseLatencyInput()
    {
        try
        {
            latencyValue = Integer.parseInt(latencyField.getText().toString().trim());
            // The accepted range is -1000 to 5000 ms inclusive, the same as the label set in
            // onCreate. An out-of-range value is still left in latencyValue, while unparsable text
            // leaves latencyValue unchanged.
            if ( (latencyValue < -1000) || (latencyValue > 5000) )
                return false;
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }

        return true;
    }

    private int samplesToMs(int samples)
    {
        // Rounds to the nearest millisecond: 36000 samples at 48000 Hz give 750 ms.
        return (int)(1000.0f * samples / BrilarixActivity.sampleRate + 0.5f);
    }


    @Override
    public void onPlayerIdle()
    {
        latch.countDown(); // we arrive here after playing the complete WAV file
    }

    // callbacks used by native audio pipeline during latency measurement
    @Override
    public int fillBuffer(short[] buffer, boolean blocking) // outbound buffer request(source is a WAV file)
    {
        int readCount = wavWriter.readSamples(buffer);
        if (readCount < 0)
            readCount = 0;
        // Returned as a byte count, two per 16-bit sample; a negative read is reported as 0 bytes.
        return 2 * readCount;
    }

    @Override
    public void processRecording(byte[] bytes, int num, short max) // save recorded input audio data
    {
        int actualLength = bytes.length / 2;
        // Both counts are in 16-bit samples. A chunk that would reach or pass the end
        // of recordBuffer is dropped whole, not truncated.
        if (recordedSamples + actualLength < recordBuffer.length / 2)
        {
            System.arraycopy(bytes, 0, this.recordBuffer, 2 * recordedSamples, 2 * actualLength);
            this.recordedSamples += actualLength;
        }
    }

    // method that locates signal inside the long recorded buffer by correlating
    // a template signal with the recorded samples; returns the offset of the strongest match
    private int findBestOffset(short [] signal, short [] buffer, int jFrom, int jTo)
    {
        int bestOffset = 0;
        float partialSum, bestValue = 0.0f;

        for (int j = jFrom; j <= jTo; j++)
        {
            partialSum = 0;
            for (int i = 0; i < signal.length; i++)
                partialSum += signal[i] * buffer[j + i];

            // The absolute value lets a polarity-inverted capture match as well. If every sum is
            // 0, offset 0 is returned.
            if (Math.abs(partialSum) > bestValue)
            {
                bestValue = Math.abs(partialSum);
                bestOffset = j;
            }
        }

        return bestOffset;
    }


    ////////////////////////////////////////////////////
    // Activity callbacks
    ////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjustment);
        Toolbar toolbar = findViewById(R.id.adjustment_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.adjustment));
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        latencyValue = BrilarixActivity.getLatency();
        originalLatency = latencyValue;

        ((TextView) findViewById( getResources().getIdentifier("adjust_text_latency_help","id", this.getPackageName())))
                .setText(getResources().getString(R.string.latency_help));

        ((TextView) findViewById( getResources().getIdentifier("adjust_text_latency","id", this.getPackageName())))
                .setText(getResources().getString(R.string.latency) + "\n[-1000 ... +5000 msec]");

        latencyField = findViewById(getResources().getIdentifier("adjust_edit_latency", "id", this.getPackageName()));
        latencyField.setText(Integer.toString(latencyValue));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.adjustment_menu, menu);
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back goes through cancelAdjustment so a changed value asks for confirmation; returning
        // true keeps the default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            cancelAdjustment();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // handle button clicks in the menu bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.adjustment_menu_ok)
        {
            confirmAdjustment();
            return true;
        }
        else if (item.getItemId() == R.id.adjustment_menu_auto)
        {
            showAutoDialog();
            return true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            cancelAdjustment();
            return true;
        }
        else
            return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
