package com.brilarix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brilarix.lite.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Captures audio in fixed-size blocks and finds the dominant frequency with an FFT. It folds that
 * frequency into one octave and reports which of the 36 noteFrequencies slots it falls in.
 */
public class Tuner extends AppCompatActivity implements NativeAudio.BufferHandler
{
	private Context context = this;
	private int writePos;
	private double baseFrequency = 110;
	private static double sampleRate;
	private static boolean capturing;
	private static double[] noteFrequencies = new double[36];
	private static int bufferSize;
	private static double lowFrequency;
	private static double highFrequency;
	private static double[] spectrum;
	private static boolean running;
	private static short[] samples;
	private byte[] byteBuffer;
	private static TunerView tunerView;
    private static ConditionVariable bufferReady = new ConditionVariable();
    private static ConditionVariable taskFinished = new ConditionVariable();


	private class PitchTask extends AsyncTask<Integer, Double, Void>
	{
		protected Void doInBackground(Integer... dummy)
		{
			double maxVal, avgVal, threshold;
			int[] peaks = new int[2];
			int[] lastNotes = new int[3];
			int peakIndex;
			int slot;
			int note;

			// Run the analysis thread at audio priority
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            Context context = getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int boost = Preferences.parseScreenOrientation(prefs.getString("preamp", "0"));
			NativeAudio.configure((NativeAudio.BufferHandler) Tuner.this.context, (int)sampleRate, false, true, 0, boost, false, false);

			capturing = false;
			bufferReady.close();
			writePos = 0;
			NativeAudio.start();

			FFT fft = new FFT(bufferSize, 0);
			spectrum = new double[bufferSize];
			Arrays.fill(lastNotes, 0);

			while (running)
			{
				note = -1;

				// bufferReady is closed before capturing is set, so processRecording cannot open
				// it before block() starts waiting. The loop then sleeps until one full block has
				// arrived.
				writePos = 0;
				bufferReady.close();
				capturing = true;
				bufferReady.block();

				// Recorded bytes are 16-bit little-endian samples.
				ByteBuffer.wrap(byteBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

				for (int i = 0; i < bufferSize; i++)
					spectrum[i] = (double)samples[i];
				fft.powerSpectrum(spectrum);

				// Skip the beginning and end of the spectrum, where low/high frequencies are
				avgVal = 0;
				maxVal = 0;
				for (int i = 5; i < bufferSize/4 - 20; i++)
				{
					avgVal += spectrum[i];
					maxVal = Math.max(spectrum[i], maxVal);
				}
				avgVal /= bufferSize/4;
				// Peak-to-average ratio. On silence this is 0/0, which gives NaN and fails the
				// gain > 100 test below.
				double gain = maxVal / avgVal;

				// Find local maxima close to global max
				threshold = maxVal * 0.8;
				peakIndex = 0;
				int bin = 5;
				while (bin < bufferSize/4 - 20)
				{
					// Maximum local peak?
					if (spectrum[bin] > threshold)
					{
						// Climb to the top of the rise before storing the bin.
						while (spectrum[bin] < spectrum[bin+1])
						{
							bin++;
						}

						// Store index of possible peak
						peaks[peakIndex] = bin;
						// Check no other peaks for same spectral component
						bin += 3;

						if (++peakIndex == 2) break;
						continue;
					}
					bin++;
				}

				boolean found = false;
				double frequency = 0;
				// The estimate is positive because the bin is at least 5, so the octave folding
				// below always ends. The folded frequency lies in [lowFrequency, highFrequency).
				if (peakIndex > 0)
				{
					// Estimate frequency
					frequency = estimateFrequency(peaks[0]);

					// Fit frequency into relevant octave range by doubling or halving
                    while (frequency < lowFrequency)
                    {
                        frequency *= 2;
                    }
                    while (frequency >= highFrequency)
                    {
                        frequency /= 2;
                    }

					// Have found a peak
					found = true;

				}

				// slot is the first one above the frequency. slot/3 is the semitone, and slot%3 is 0
				// below the in-tune band, 1 inside it (within 0.5 %), and 2 above it. The last
				// slot is 1000, so slot stays within 0..35.
				if (found && gain > 100)
				{
					// From frequency, work out note
					for (slot = 0; slot < noteFrequencies.length; slot++)
					{
						if (frequency < noteFrequencies[slot])
							break;
					}

					// Determine if this note has been matched in adjacent samples
					lastNotes[0] = lastNotes[1];
					lastNotes[1] = lastNotes[2];
					lastNotes[2] = slot;
					// Must be within +/- 1 of neighbours (special case for the ends of the array)
					if (((Math.abs(lastNotes[2] - lastNotes[1]) <= 1) || 
						 (Math.abs(lastNotes[2] - lastNotes[1]) == noteFrequencies.length - 1)) &&
						((Math.abs(lastNotes[2] - lastNotes[0]) <= 1) || 
						 (Math.abs(lastNotes[2] - lastNotes[0]) == noteFrequencies.length - 1)))
					{
						note = slot;
					}
				}
				else
				{
					// No clear peak - reset note history
					lastNotes[0] = 1000;
					lastNotes[1] = 2000;
					lastNotes[2] = 3000;
				}

				// Notify UI that frequency has been detected
				publishProgress(new Double[]{(double)note/3, (double)note%3});
			}

			NativeAudio.stop();
			taskFinished.open();
			return null;
		}

		protected void onProgressUpdate(Double... note)
		{
			// A note of -1 arrives as -1/3 and -1.0. Both floor to -1, which gives the neutral
			// display.
			tunerView.setNote((int)Math.floor(note[0]), (int)Math.floor(note[1]));
			tunerView.postInvalidate();
		}

		// Estimate interpolated frequency from FFT power spectrum
		private double estimateFrequency(int i)
		{
			double s0 = Math.sqrt(spectrum[i]);
			double s1 = Math.sqrt(spectrum[i - 1]);
			double s2 = Math.sqrt(spectrum[i + 1]);

			// Shifts the bin toward its larger neighbour by that neighbour's share of the
			// magnitude. i=20, s0=4, s2=1 gives 20.2 bins, which is then multiplied by
			// sampleRate/bufferSize Hz per bin.
			double estimate = s2 > s1 ? i + s2 / (s0 + s2) : i - s1 / (s1 + s0);
			return (estimate * sampleRate) / bufferSize;
		}
	}

	/**
	 * taskFinished is closed before running is cleared, so an earlier open cannot release the
	 * block. The loop checks running only after its current block fills, so this waits for up to
	 * one capture.
	 */
	private void waitForTask()
	{
		if (Tuner.running)
		{
            Tuner.taskFinished.close();
            Tuner.running = false;
            Tuner.taskFinished.block();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void finishWithResult()
	{
		waitForTask();
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuner);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTitle(getResources().getString(R.string.tuner));
		tunerView = findViewById(R.id.tuner_view);

		Toolbar toolbar = findViewById(R.id.tuner_toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

	  	// The block size sets the resolution. For example, 44100 Hz with 8192 samples gives about
	  	// 5.4 Hz per bin.
	  	sampleRate = BrilarixActivity.sampleRate;
	  	if (sampleRate <= 12000.0)
	  		bufferSize = 2048;
	  	else if (sampleRate <= 24000.0)
		    bufferSize = 4096;
	  	else
		    bufferSize = 8192;
		samples = new short[bufferSize];
		byteBuffer = new byte[bufferSize*Short.SIZE/Byte.SIZE];

		// For each semitone from the base frequency: lower and upper in-tune limits,
		// then the quarter-tone boundary to the next semitone
		double freq = baseFrequency;
		double noteStep = Math.pow(2.0, 1.0/12.0);
		double quarterStep = Math.pow(2.0, 1.0/24.0);
		for (int i = 0; i < noteFrequencies.length; i += 3)
		{
			noteFrequencies[i] = 0.995 * freq;
			noteFrequencies[i + 1] = 1.005 * freq;
			noteFrequencies[i + 2] = freq * quarterStep;
			freq *= noteStep;
		}
		// Set upper limit slightly above possible frequency range (harmless)
		noteFrequencies[noteFrequencies.length - 1] = 1000.0;
		// Frequency limits for relevant octave
		lowFrequency = Math.floor(baseFrequency / quarterStep + 0.5);
		// lowFrequency is a quarter-tone below baseFrequency: 110 / 2^(1/24) is about 106.9, which
		// rounds to 107, so highFrequency is 214.
		highFrequency = 2.0*lowFrequency;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		running = true;
		// The thread pool executor keeps this endless loop from holding the serial AsyncTask
		// queue.
		new PitchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finishWithResult();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finishWithResult();
			return true;
		}

		return false;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen always ends the tuner. A second call finds running false and skips
		// the wait.
		finishWithResult();
	}

	@Override
    public int fillBuffer(short[] buffer, boolean blocking)
	{
		Arrays.fill(buffer, (short)0);
		// Playback gets silence. The return value is the byte count, two bytes per sample.
		return buffer.length*Short.SIZE/Byte.SIZE;
	}

	@Override
	public void processRecording(byte[] buf, int length, short unused)
	{
		if (!capturing)
			return;

		// Only whole samples are copied. The chunk that reaches capacity is cut to fit and the
		// rest is dropped, then the analysis thread is woken.
		if (writePos + buf.length/2 >= byteBuffer.length/2)
		{
			// Last buffer: fill it up and ignore remaining samples
			System.arraycopy(buf, 0, byteBuffer, writePos*2, (byteBuffer.length/2 - writePos)*2);
			capturing = false;
			bufferReady.open();
		}
		else
		{
			System.arraycopy(buf, 0, byteBuffer, writePos*2, buf.length/2*2);
			writePos += buf.length/2;
		}
	}

	@Override
    public void onPlayerIdle()
    {
    }
}
