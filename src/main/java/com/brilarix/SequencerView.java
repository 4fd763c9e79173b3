/*
 * A custom view that stores the drum sequence as two parallel lists, patterns and repeats, which
 * every edit changes together so they keep the same length. The constructor loads both lists from
 * the file. A touch edits them and sets modified, and save writes them back and clears it. The
 * host reads the live lists through getPattern and getRepeat and can check isModified to decide
 * when to save. The view's height grows with the number of entries, so each edit asks for a new
 * layout as well as a redraw.
 */
package com.brilarix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brilarix.lite.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The drum timeline: one row per entry, a pattern 0..7 played a number of times, and a last row
 * "+" that appends an entry. A tap on a row's pattern steps to the next pattern, one on its
 * repeats counts them up to 16 and back to 1, one on its "×" removes the row. The entries are
 * kept in DrumsSequence.ini, one "pattern repeats" line each.
 */
public class SequencerView extends View
{
    /**
     * Pattern numbers are stored from 0 and drawn from 1, so 0 shows as "Pattern 1".
     */
    private ArrayList<Integer> patterns = new ArrayList<>();
    private ArrayList<Integer> repeats = new ArrayList<>();
    /**
     * Set by any touch edit and cleared only by a save in which every line was written.
     */
    private boolean modified;
    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    /**
     * The height of every row, including the final "+" row.
     */
    private int rowHeight;

    public SequencerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        rowHeight = AppUtils.dpToPx(context, 40);
        textPaint.setTextSize(AppUtils.dpToPx(context, 16));
        textPaint.setAntiAlias(true);
        textPaint.setColor(ContextCompat.getColor(context, R.color.drums_seq_text));
        linePaint.setColor(ContextCompat.getColor(context, R.color.grid_light));
        File file = getFile();
        if (file.exists())
            for (String line : BrilarixActivity.readLines(file))
                if (line.length() > 0)
                {
                    // A line "3 4" gives pattern 3, drawn as "Pattern 4", played 4 times. A line
                    // with a single field throws from the constructor.
                    String[] fields = line.split(" ");
                    patterns.add(Integer.parseInt(fields[0]));
                    repeats.add(Integer.parseInt(fields[1]));
                }
    }

    private static File getFile()
    {
        return new File(BrilarixActivity.getStoragePath() + "DrumsSequence.ini");
    }

    /**
     * This returns the view's own list, so edits made by the caller show in the view and the
     * reverse.
     */
    public ArrayList<Integer> getPattern()
    {
        return patterns;
    }

    public ArrayList<Integer> getRepeat()
    {
        return repeats;
    }

    public boolean isModified()
    {
        return modified;
    }

    public void save()
    {
        // FileWriter overwrites the file. If a write fails, modified stays true.
        try (FileWriter writer = new FileWriter(getFile()))
        {
            for (int i = 0; i < patterns.size(); i++)
                writer.write(patterns.get(i) + " " + repeats.get(i) + "\n");
            modified = false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // A tab switch makes a new view; the entries come back to it from the one it replaces.
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Bundle state = new Bundle();
        // The superclass state is nested under "view" so that onRestoreInstanceState can unpack it
        // again.
        state.putParcelable("view", super.onSaveInstanceState());
        state.putIntegerArrayList("patterns", patterns);
        state.putIntegerArrayList("repeats", repeats);
        state.putBoolean("modified", modified);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("view"));
        // The lists are replaced, so references obtained earlier from getPattern or getRepeat no
        // longer point at this view's lists.
        patterns = bundle.getIntegerArrayList("patterns");
        repeats = bundle.getIntegerArrayList("repeats");
        modified = bundle.getBoolean("modified");
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height is one row per entry plus the "+" row: 3 entries give 4 rows of 40 dp, which
        // is 160 dp.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                             (patterns.size() + 1) * rowHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int width = getWidth();
        // The baseline sits half a text size below the row's middle: (40 + 16) / 2 puts it 28 dp
        // below the row's top.
        float baseline = (rowHeight + textPaint.getTextSize()) / 2;
        for (int i = 0; i <= patterns.size(); i++)
        {
            int top = i * rowHeight;
            if (i == patterns.size())
                canvas.drawText("+", width / 2f, top + baseline, textPaint);
            else
            {
                // Pattern text is drawn at 5% of the width, the count at 55% and the remove mark
                // at 90%. These fall inside the touch zones split at 0.5 and 0.85.
                canvas.drawText((i + 1) + ".   Pattern " + (patterns.get(i) + 1), width / 20f,
                                top + baseline, textPaint);
                canvas.drawText("× " + repeats.get(i), width * 0.55f, top + baseline, textPaint);
                canvas.drawText("×", width * 0.9f, top + baseline, textPaint);
            }
            canvas.drawLine(0, top + rowHeight - 1, width, top + rowHeight - 1, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true for the other actions, including DOWN, keeps the gesture coming to this
        // view until it reaches UP.
        if (event.getAction() != MotionEvent.ACTION_UP)
            return true;
        // With 40-pixel rows, a touch at y = 100 lands in row 2.
        int row = (int) (event.getY() / rowHeight);
        float column = event.getX() / getWidth();
        if (row == patterns.size())
        {
            patterns.add(0);
            repeats.add(1);
        }
        else if (row > patterns.size())
            return true;
        else if (column < 0.5f)
            patterns.set(row, (patterns.get(row) + 1) % 8);
        else if (column < 0.85f)
            repeats.set(row, repeats.get(row) % 16 + 1);
        else
        {
            // row is an int, so this removes by index rather than looking for a matching Integer
            // value.
            patterns.remove(row);
            repeats.remove(row);
        }
        modified = true;
        // The entry count may have changed the height, so a layout pass is needed before the
        // redraw.
        requestLayout();
        invalidate();
        return true;
    }
}
