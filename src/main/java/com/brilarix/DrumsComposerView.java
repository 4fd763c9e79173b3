package com.brilarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brilarix.lite.R;

import java.util.ArrayList;

public class DrumsComposerView extends AppCompatImageView
{
    public interface DrumPattern
    {
        // API for setting an element in the pattern
        void setNote(int id, int col, int row, int velo);

        // API for obtaining element's velocity
        int getNote(int id, int col, int row);

        // API for storing the velocity of a note
        void storeVelocity(int col, int row, int velo);

        // API for obtaining the map of notes in a pattern
        ArrayList<Integer> getNotes(int id);

        // API for deleting the note
        void removeNote(int id, int col, int row);

        // API for deleting all notes in the pattern
        void clearAll(int id);
    }

    private int groupCount;			// number of note groups
    private int beatsPerGroup;      // number of beats per group
    private int stepsPerBeat;   	// number of time shifts per beat
    private int totalSteps; 		// total number of steps
    private int patternId;

    private GestureDetector gestureDetector;

    private Bitmap buffer;  	// off-screen storage for the grid view
    private DrumsComposerView.DrumPattern pattern;    // source of the pattern data

    private Paint bgPaint = new Paint();
    private Paint lightGridPaint;
    private Paint darkGridPaint;
    private Paint markerPaint;
    private Paint textPaint;

    private int titleHeight;
    private int colWidth;
    private int lineHeight;
    private int noteWidth;
    private int noteHeight;
    private int bitmapWidth;   // bitmap width, measured in pixels

    public DrumsComposerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.bgPaint.setColor( ContextCompat.getColor(context, R.color.drums_comp_bgnd));

        this.lightGridPaint = new Paint();
        this.lightGridPaint.setColor( ContextCompat.getColor(context, R.color.grid_light));
        this.lightGridPaint.setStrokeWidth(AppUtils.dpToPx(context, 1));

        this.darkGridPaint = new Paint();
        this.darkGridPaint.setColor( ContextCompat.getColor(context, R.color.grid_dark));
        this.darkGridPaint.setStrokeWidth(AppUtils.dpToPx(context, 1));

        this.markerPaint = new Paint();
        this.markerPaint.setColor( ContextCompat.getColor(context, R.color.drums_comp_mrkr));
        this.markerPaint.setStrokeWidth(1);

        this.textPaint = new Paint();
        this.textPaint.setTextSize( dpToPx(15));
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor( ContextCompat.getColor(context, R.color.drums_text));

        // dimensions of the grid display (in pixels)
        titleHeight = dpToPx(20);
        colWidth = dpToPx(30);
        lineHeight = dpToPx(35);
        noteWidth = colWidth - 4;
        noteHeight = lineHeight - 4;

        // default grid layout
        groupCount = 2;
        beatsPerGroup = 4;
        stepsPerBeat = 4;
        // The default layout gives 2 * 4 * 4 = 32 steps.
        totalSteps = groupCount * beatsPerGroup * stepsPerBeat;

        // arrange off-screen bitmap
        bitmapWidth = totalSteps * colWidth;
        // The extra pixel holds the closing vertical line drawn at width - 1.
        ++bitmapWidth;
        // Placeholder 1 pixel wide; the real width comes from rebuild(), which must run before any
        // note is drawn. The height holds the title strip, 10 rows and the closing line.
        buffer = Bitmap.createBitmap(1, titleHeight + 10 * lineHeight + 1, Bitmap.Config.RGB_565);
        setImageBitmap(buffer);

        // set up unified gesture detector for double tap, long press, and single tap
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            public boolean onDoubleTap(MotionEvent event)
            {
                setVelocity(event);
                return true;
            }

            public void onLongPress(MotionEvent event)
            {
                setVelocity(event);
            }

            public boolean onSingleTapConfirmed(MotionEvent event)
            {
                float x = event.getX();
                float y = event.getY();
                int col = columnFromX(x);
                // Clamp taps past the last column or below row 9 onto the grid edge.
                if (col >= totalSteps)
                    col = totalSteps - 1;
                int row = rowFromY(y);
                if (row >= 10)
                    row = 9;

                int level = pattern.getNote(patternId, col, row);
                // getNote returns 1000 for an empty cell, so a tap toggles: an empty cell gets a
                // note at the default velocity, and a filled one is erased.
                if (level == Drums.SIXTEENTH_REST) // mark the beat
                {
                    drawNote(col, row, Drums.getDefaultVelocity(), false);
                    postInvalidate();
                }
                else // erase the beat
                {
                    eraseNote(col, row);
                    postInvalidate();
                }

                return true;
            }
        }
        );
    }

    // API for attaching a pattern and setting grid dimensions
    public void configure(DrumsComposerView.DrumPattern pattern, int patternId, int groupCount, int beatsPerGroup, int stepsPerBeat)
    {
        // Only fields are updated here; the bitmap is not reallocated until rebuild() runs, and
        // pattern must be set before that because redrawGrid reads it.
        this.pattern = pattern;
        this.patternId = patternId;
        this.groupCount = groupCount;
        this.beatsPerGroup = beatsPerGroup;
        this.stepsPerBeat = stepsPerBeat;

        this.totalSteps = this.groupCount * this.beatsPerGroup * this.stepsPerBeat;
        this.bitmapWidth = this.totalSteps * colWidth;
        ++this.bitmapWidth;
    }

    // remove all notes of the pattern and redraw the grid
    public void clearPattern()
    {
        this.pattern.clearAll(this.patternId);
        redrawGrid();
        postInvalidate();  // request a new call to onDraw
    }


    // draw a note; unless called internally, the note is also stored in the pattern
    public void drawNote(int col, int row, int velo, boolean internal_call)
    {
        if (!internal_call)
            this.pattern.setNote(patternId, col, row, velo);

        int xFrom = col * this.colWidth + 2;
        int yFrom = row * this.lineHeight + this.titleHeight + 2;
        int xTo = xFrom + this.noteWidth;
        int yTo = yFrom + this.noteHeight;

        Canvas bufferCanvas = new Canvas(buffer);
        bufferCanvas.drawRect(xFrom, yFrom, xTo, yTo, this.bgPaint);

        this.markerPaint.setStyle(Paint.Style.STROKE);
        bufferCanvas.drawRect(xFrom, yFrom, xTo, yTo, this.markerPaint);

        // draw filled rectangle with a height proportional to this note velocity
        float heightPerDb = (float) (this.noteHeight - 1) / Drums.indexToVelocity(12);
        double noteVeloHeight = heightPerDb * velo;
        this.markerPaint.setStyle(Paint.Style.FILL);
        // The top edge of the fill moves down by velo * scale; at velo equal to
        // indexToVelocity(12) it sits noteHeight - 1 below yFrom, leaving a 1-pixel strip.
        bufferCanvas.drawRect(xFrom, yFrom + (int)((noteVeloHeight + 0.5)), xTo, yTo, 	this.markerPaint);
    }

    private void eraseNote(int col, int row)
    {
        this.pattern.removeNote(this.patternId, col, row);

        Canvas bufca = new Canvas(buffer);
        int leftAt = col * this.colWidth + 2;
        int topAt = row * this.lineHeight + this.titleHeight + 2;
        // The erased area is one pixel wider and taller than the note rectangle (colWidth - 4), so
        // the outline stroke is covered too.
        int rightAt = leftAt  + this.colWidth - 3;
        int bottomAt = topAt + this.lineHeight - 3;
        bufca.drawRect(leftAt, topAt, rightAt, bottomAt, this.bgPaint);
    }

    public int getBitmapHeight()
    {
        return buffer.getHeight();
    }

    private void redrawGrid()
    {
        Canvas bufca = new Canvas(buffer);
        bufca.drawPaint(this.bgPaint);

        // draw grid lines
        for (int yLine = this.titleHeight; yLine < buffer.getHeight(); yLine += this.lineHeight)
            bufca.drawLine(0,  yLine,  buffer.getWidth(),  yLine, this.lightGridPaint);

        // draw text labels and vertical grid lines
        for (int group = 0; group < this.groupCount; group++)
        {
            for (int beat = 0; beat < this.beatsPerGroup; beat++)
            {
                int xLeft = (this.beatsPerGroup * group + beat) * this.stepsPerBeat;
                // Labels are 1-based group.beat, e.g. the third beat of the second group reads
                // 2.3.
                String beatLabel = String.format("%d.%d", group + 1, beat + 1);
                double textY = 0.8 * this.titleHeight; // label baseline sits inside the title strip
                bufca.drawText(beatLabel, dpToPx(2) + xLeft * this.colWidth,  (float)(textY),  this.textPaint);

                for (int dx = 0; dx < this.stepsPerBeat; dx++)
                {
                    int xCoord = (xLeft + dx) * this.colWidth;
                    // The first two step lines of each beat use the light paint and the rest use
                    // the dark one.
                    Paint whichPaint = ((dx == 0) || (dx == 1)) ? this.lightGridPaint : this.darkGridPaint;
                    bufca.drawLine(xCoord, this.titleHeight + 1, xCoord, buffer.getHeight() - 1, whichPaint);
                }
            }
        }

        bufca.drawLine(buffer.getWidth() - 1, this.titleHeight, buffer.getWidth() - 1, buffer.getHeight(), this.lightGridPaint);

        ArrayList<Integer> notes = this.pattern.getNotes(patternId);

        // getNotes returns flat triplets of col, row and velocity, so its size must be a multiple
        // of 3. Passing true redraws without writing back to the pattern.
        for (int ic = 0; ic < notes.size(); ic += 3)
            drawNote(notes.get(ic), notes.get(ic + 1), notes.get(ic + 2), true);
    }

    private void setVelocity(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        int col = columnFromX(x);
        if (col >= totalSteps)
            col = totalSteps - 1;
        int row = rowFromY(y);
        if (row >= 10)
            row = 9;

        int velo = this.pattern.getNote(patternId, col, row);
        // Only an existing note's velocity is stored; an empty cell (1000) is skipped.
        if (velo != Drums.SIXTEENTH_REST)
            this.pattern.storeVelocity(col, row, velo);
    }


    // convert density-independent pixels to pixels
    private int dpToPx(float dp)
    {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 30 dp at density 2.625 gives 79 px.
        return (int)(dp * density + 0.5f);
    }

    private int rowFromY(float yCrd)
    {
        // The cast truncates toward zero, so a tap up to one line height inside the title strip
        // maps to row 0, not to a negative row.
        return (int)((yCrd - this.titleHeight) / this.lineHeight);
    }

    private int columnFromX(float xCrd)
    {
        return (int)(xCrd / this.colWidth);
    }

    public int getLineHeight()
    {
        return this.lineHeight;
    }

    public int getTitlelineHeight()
    {
        return this.titleHeight;
    }

    public Paint getPaintGridDark()
    {
        return this.darkGridPaint;
    }

    //
    ///////////////////////
    // Setters
    //////////////////////


    // update the number of steps per beat and rebuild the grid
    public void setStepsPerBeat(int newValue)
    {
        // Each setter rebuilds immediately, so changing all three values reallocates the bitmap
        // three times.
        this.stepsPerBeat = newValue;

        rebuild();
    }

    // update the group count and rebuild the grid
    public void setGroupCount(int newValue)
    {
        this.groupCount = newValue;

        rebuild();
    }

    // update the number of beats per group and rebuild the grid
    public void setBeatsPerGroup(int newValue)
    {
        this.beatsPerGroup = newValue;

        rebuild();
    }

    // rebuild and redraw the grid
    public void rebuild()
    {
        this.totalSteps = this.groupCount * this.beatsPerGroup * this.stepsPerBeat;
        this.bitmapWidth = this.totalSteps * this.colWidth + 1;

        // Any size change reallocates the bitmap, and the old one is recycled first.
        buffer.recycle();
        buffer = Bitmap.createBitmap(this.bitmapWidth, this.titleHeight + 10 * this.lineHeight + 1, Bitmap.Config.RGB_565);

        redrawGrid();
        setImageBitmap(buffer);
        postInvalidate();  // request a new call to onDraw
    }


    //////////////////
    // User interface section
    /////////////////

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        this.gestureDetector.onTouchEvent(event);
        // The event, ACTION_DOWN included, is always consumed so that the detector receives the
        // rest of each gesture.
        return true;
    }
}
