package com.brilarix;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brilarix.lite.R;

import java.util.concurrent.CountDownLatch;

/**
 * GUI element for mini-player display and interaction.  The widget has play/pause, and seek bar elements.
 * Playback runs in a background task that updates the seek bar.
 */
public class MiniPlayer extends LinearLayout
{
    private int track;
    private int effect;
    private SeekBar seekBar;
    private ImageButton playPauseButton;

    // Keeps a new playback from starting before the previous one has ended.
    private CountDownLatch playbackLatch;
    
    /**
     * Runs playOriginal on a pool thread. Progress values come back on the UI thread as seek bar
     * positions, and -1 marks the end of playback.
     */
    class PlaybackTask extends AsyncTask<Integer, Integer, Integer>
    {
        private PlaybackState engine;

        /**
         * publishProgress is protected in AsyncTask, so this wrapper lets the engine post progress
         * through the task.
         */
        public class ProgressReporter
        {
            private PlaybackTask task;
            
            public ProgressReporter(PlaybackTask task)
            {
                this.task = task;
            }
            
            public void report(int position)
            {
                task.publishProgress(position);
            }
        }

        private ProgressReporter reporter = new ProgressReporter(this);

        protected PlaybackTask()
        {
        }

        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground, so the engine is fixed when the task
            // starts.
            engine = BrilarixActivity.trackPlayer;
        }

        protected void onProgressUpdate(Integer... positions)
        {
            // End marker: resets the button and the playing flag so the next click starts a new
            // playback.
            if (positions[0] == -1)
            {
                playPauseButton.setImageResource(R.drawable.ic_play_white);
                playing = false;
                PlaybackState.stop();
                // Counting down a latch already at zero has no effect, so this and the countDown
                // in doInBackground can both run.
                playbackLatch.countDown();		// Latch is restored when button is hit or seek bar moved
    
            }
            else
                seekBar.setProgress(positions[0]);
        }
 
        // Plays from the given seek bar position, reporting progress through the reporter.
    protected Integer doInBackground (Integer... args)
    {
        // Only the third argument, the seek bar position, is used; the first two are always 0.
        engine.playOriginal(reporter,track,args[2],effect);
        playbackLatch.countDown();		// Latch is restored when button is hit or seek bar moved
        return 0;
    }

    protected void onPostExecute (Integer returned)
    {
    }
    }
    
    private boolean playing;
    
    // Stops playback during thumb drag; begins playback if playing at end of drag
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
       // Called on every drag start, whether or not playback is running.
       public void onStartTrackingTouch(SeekBar seekBar)
       {
           PlaybackState.stop();
       }

       public void onStopTrackingTouch(SeekBar seekBar)
       {
           if (playing)
           {
                // Allow for playback to terminate
                try {
                    // Blocks the UI thread until the previous task counts down.
                    playbackLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                   // Reestablish latch for new playback
                   playbackLatch = new CountDownLatch(1);
            // Restart playback from the seek bar position
            PlaybackTask task = new PlaybackTask();
                task.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                    0, 0, seekBar.getProgress());
           }
       }
       
       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
       {
       }
    };

    public MiniPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflate(context, R.layout.mini_player, this);
        playing = false;

        // Open latch, so the first playback does not wait
        playbackLatch = new CountDownLatch(0);
    }

    private int yLocation;
    
    public int getYLocation()
    {
        return yLocation;
    }
    
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        track = Effects.trackIndex;
        effect = Effects.effectType;

        seekBar = findViewById(R.id.mini_player_seekbar);
        // The seek bar range is scaled from the duration of the track, so its positions
        // share units with the reported progress.
        seekBar.setMax((int)((float)TrackState.getDuration(track) * BrilarixActivity.sampleRate / 1000.0f));
        seekBar.setOnSeekBarChangeListener(seekListener);
        
        playPauseButton = findViewById(R.id.mini_player_button_play_pause);
        playPauseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                // The button icon shows the action the next click will take.
                if (playing)
                {
                    playPauseButton.setImageResource(R.drawable.ic_play_white);
                    PlaybackState.stop();
                }
                else
                {
                    playPauseButton.setImageResource(R.drawable.ic_pause_white);
                    // Allow for playback to terminate
                    try {
                        // Blocks the UI thread until the previous task counts down.
                        playbackLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Reestablish latch for new playback
                    playbackLatch = new CountDownLatch(1);
                // Begin playback from the seek bar position
                PlaybackTask task = new PlaybackTask();
                    task.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                    0, 0, seekBar.getProgress());
                }
                // Toggled after either branch, so it always matches the icon just set.
                playing = !playing;
            }});
  }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] xy = new int[2];
        getLocationOnScreen(xy);
        // Screen y is recorded on each size change; it stays 0 until the first layout.
        yLocation = xy[1];
    }

}
