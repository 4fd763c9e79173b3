/*
 * Draws a horizontal audio level meter that spans the top 30 dB, with a peak-hold box. Audio-side
 * code calls setLevelLinear with linear levels; each call stores a possibly delayed level in
 * levelLinear and raises pendingPeakDb, the loudest dB value since the last draw. onDraw folds
 * pendingPeakDb into the displayed peak and decays it. It then paints the dimmed band background
 * built by onSizeChanged, a colored bar and the hold box. configure sets the decay and hold rates
 * from the audio buffer period; the constructor runs it for the input device.
 */
package com.brilarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brilarix.lite.R;

import java.util.Arrays;

/**
 * Widget to display live audio input/output level and peak level
 * (with peak hold).
 */
public class LevelIndicator extends View {

    private Paint barPaint = new Paint();
    private Paint peakPaint = new Paint();
    private int width;
    private int height;
    private Bitmap levelBitmap = null;
    private float levelLinear;
    private float peakDb;
    /**
     * Loudest level in dB seen by setLevelLinear since onDraw last consumed it; -100 means nothing
     * is pending.
     */
    private float pendingPeakDb;
    private float callPeriod;
    private float peakDecayPerFrame;
    private int holdFrames;
    private int holdFramesLeft;
    private float pixelsPerDb;
    private int holdStartX, holdEndX;
    /**
     * Four-slot ring buffer that can delay the reported level by three calls, depending on where
     * readIndex starts relative to writeIndex.
     */
    private float[] levelBuffer = new float[4];
    private int writeIndex;
    private int readIndex;
    private Context context;

    // Standard constructor (required for view used in xml layout)
    public LevelIndicator(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        configure(0);
    }

    /**
     * Configure the level indicator for the given audio device.
     *
     * @param audioDevice       0 for the input (recorder) device, otherwise the output (player) device.
     */
    public void configure(int audioDevice) {
        pendingPeakDb = -100.0f;
        peakDb = -100.0f;
        int bufferSize;
        writeIndex = 0;
        if (audioDevice == 0) {
            bufferSize = NativeAudio.getRecorderBufferSize(BrilarixActivity.sampleRate);
            // For input the read slot is the one just written, so levelLinear is the newest value.
            readIndex = writeIndex;
        } else {
            bufferSize = NativeAudio.getPlayerBufferSize(BrilarixActivity.sampleRate, AudioFormat.CHANNEL_OUT_MONO);
            // With the read slot one ahead, the level lags three calls: the fourth call writes
            // slot 3 and reads slot 0, which the first call filled.
            readIndex = writeIndex + 1;
        }
        Arrays.fill(levelBuffer, 0);
        // Seconds per audio buffer. For example, 960 frames at 48000 Hz gives 0.02 s, so the peak
        // falls 0.4 dB per frame (20 dB per second of frames) and the hold lasts 50 frames.
        callPeriod = (float) bufferSize / BrilarixActivity.sampleRate;
        peakDecayPerFrame = 20.0f * callPeriod;
        holdFramesLeft = 0;
        holdFrames = (int) (1f / callPeriod);
        levelLinear = 0f;
    }

    public float getCallPeriod() {
        return callPeriod;
    }

    public float getLevelLinear() {
        return levelLinear;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int fillW;
        // Decay applies only while the peak is at or above -30 dB, the meter's left edge; below
        // that the peak is left where it is.
        if (peakDb >= -30.0f) {
            // Decay the displayed peak
            peakDb -= peakDecayPerFrame;
        }

        if (pendingPeakDb >= peakDb) {
            peakDb = pendingPeakDb;
            pendingPeakDb = -100.0f;
            // Maps dB to pixels, with 0 dB at the right edge and -30 dB at x 0. For example, width
            // 300 gives 10 px/dB, and -6 dB gives (int)(-59.5) = -59, so fillW is 241.
            fillW = (int) (0.5f + pixelsPerDb * peakDb) + width;
            // The hold box restarts when the previous hold has run out or when the new peak
            // reaches past its right end. A lower peak during the hold leaves the box and its
            // color unchanged.
            if ((holdFramesLeft == 0) || ((holdFramesLeft > 0) && fillW > holdEndX)) {
                holdFramesLeft = holdFrames;
                if (peakDb > -2.0f) {
                    peakPaint.setColor(Color.RED);
                    barPaint.setColor(Color.RED);
                } else if (peakDb > -4.0f) {
                    peakPaint.setColor(Color.YELLOW);
                    barPaint.setColor(Color.YELLOW);
                } else {
                    peakPaint.setColor(Color.GREEN);
                    barPaint.setColor(Color.GREEN);
                }
                // The box is square, height pixels wide, and ends at the peak position.
                holdStartX = fillW - height;
                holdEndX = fillW;
            }
        } else {
            // No new peak: only the bar follows the decaying peak, and the hold box keeps its
            // color.
            fillW = (int) (0.5f + pixelsPerDb * peakDb) + width;
            if (peakDb > -2.0f) {
                barPaint.setColor(Color.RED);
            } else if (peakDb > -4.0f) {
                barPaint.setColor(Color.YELLOW);
            } else {
                barPaint.setColor(Color.GREEN);
            }
        }

        // Dimmed colored bands as background
        canvas.drawBitmap(levelBitmap, 0, 0, null);

        // Fill level to current peak level
        canvas.drawRect(0, 0, fillW, height, barPaint);

        // Draw the peak hold
        if (holdFramesLeft > 0) {
            // Each draw uses up one hold frame, so the hold time is counted in draws.
            holdFramesLeft--;
            canvas.drawRect(holdStartX, 0, holdEndX, height, peakPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // The full width of the view covers 30 dB
        pixelsPerDb = width / 30.0f;

        // Dimmed colored bands as background
        if (levelBitmap == null) {
            // The bitmap is created once at display width and reused when the size changes; only
            // the bands are repainted.
            levelBitmap = Bitmap.createBitmap(BrilarixActivity.displayWidth, h, Bitmap.Config.RGB_565);
        }
        // Band edges sit at -4 dB and -2 dB; for example, width 300 puts them at 260.5 and 280.5
        // pixels.
        float greenRight = 0.5f + pixelsPerDb * -4.0f + width;
        float yellowRight = 0.5f + pixelsPerDb * -2.0f + width;

        Canvas bitmapCanvas = new Canvas(levelBitmap);
        Paint bitmapPaint = new Paint();
        bitmapPaint.setColor(ContextCompat.getColor(context, R.color.green_dimmed));
        bitmapCanvas.drawRect(0, 0, greenRight, h, bitmapPaint);
        bitmapPaint.setColor(ContextCompat.getColor(context, R.color.yellow_dimmed));
        bitmapCanvas.drawRect(greenRight, 0, yellowRight, h, bitmapPaint);
        bitmapPaint.setColor(ContextCompat.getColor(context, R.color.red_dimmed));
        bitmapCanvas.drawRect(yellowRight, 0, w, h, bitmapPaint);
    }

    // Stores the new level in a circular buffer of length four and takes the
    // level at the read position as the current level.
    public void setLevelLinear(float newLevelLinear) {
        levelBuffer[writeIndex] = newLevelLinear;
        levelLinear = levelBuffer[readIndex];
        writeIndex++;
        if (writeIndex >= levelBuffer.length) {
            writeIndex = 0;
        }
        readIndex++;
        if (readIndex >= levelBuffer.length) {
            readIndex = 0;
        }
        // Ensure that input level between zero and one before converting to dB
        float levelDb = (float) (20.0 * Math.log10(Math.max(0.001f,
                Math.min(levelLinear, 1.0f))));
        // The clamp above bounds levelDb to -60..0 dB. Taking the maximum keeps the loudest value
        // until onDraw adopts it and resets it to -100.
        pendingPeakDb = Math.max(pendingPeakDb, levelDb);
    }
}
