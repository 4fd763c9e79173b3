/*
 * Shows the detected note as large centred text on a coloured background, with an arrow for which
 * way to tune. Tuner's analysis task passes slot/3 as the note index and slot%3 as the quality; -1
 * means no note. setNote only changes state, so the caller must invalidate the view afterwards, as
 * Tuner does with postInvalidate.
 */
package com.brilarix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brilarix.lite.R;

public class TunerView extends View
{
	private int viewWidth;
	private int viewHeight;
	private int colorOk;
	private int colorNok;
	private int colorNeutral;
	private int bgColor;
	private Bitmap arrowUp;
	private Bitmap arrowDown;
	/**
	 * 1x1 placeholder that stands for "no arrow", so onDraw can always draw a bitmap.
	 */
	private Bitmap blankBitmap;
	private Bitmap indicator;
	private int indicatorY;
	private int indicatorX;
	private Paint textPaint;
	private String noteText;
	private String[] noteNames;

	public TunerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Resources resources = getResources();
		textPaint = new Paint();
		textPaint.setTextSize(dpToPx(200));
		textPaint.setAntiAlias(true);
		textPaint.setColor(ContextCompat.getColor(context, R.color.tuner_text));

		colorOk = ContextCompat.getColor(context, R.color.tuner_bgnd_ok);
		colorNok = ContextCompat.getColor(context, R.color.tuner_bgnd_nok);
		colorNeutral = ContextCompat.getColor(context, R.color.tuner_bgnd_neutral);
		bgColor = colorNeutral;
		noteText = "_";
		noteNames = resources.getStringArray(R.array.tuner_notes_array);

		arrowUp = AppUtils.drawableToBitmap(context, R.drawable.ic_arrow_upward_black_100dp);
		arrowDown = AppUtils.drawableToBitmap(context, R.drawable.ic_arrow_downward_black_100dp);
		blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		indicator = blankBitmap;
	    indicatorX = dpToPx(20);
	    indicatorY = dpToPx(20);
	}

	/**
	 * Quality 1 is in tune (ok colour, no arrow); 0 is below the band and shows the up arrow; any
	 * other value shows the down arrow. n must be a valid index into noteNames.
	 */
	public void setNote(int n, int quality)
	{
		if (n == -1)
		{
			bgColor = colorNeutral;
			indicator = blankBitmap;
			noteText = "_";
		}
		else
		{
			if (quality == 1)
			{
				bgColor = colorOk;
				indicator = blankBitmap;
			}
			else
			{
				bgColor = colorNok;
				indicator = (quality == 0) ? arrowUp : arrowDown;
			}
			noteText = noteNames[n];
		}
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Rect bounds = new Rect();
		textPaint.getTextBounds(noteText, 0, noteText.length(), bounds);
		// Centres the glyph box from its measured bounds, which change with the note text.
		int x = (viewWidth - (bounds.left+bounds.width()))/2;
		int y = (viewHeight + (bounds.bottom+bounds.height()))/2;

		canvas.drawColor(bgColor);
		canvas.drawText(noteText, x, y, textPaint);
		canvas.drawBitmap(indicator, indicatorX, indicatorY, null);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	    super.onSizeChanged(w, h, oldw, oldh);
	    viewWidth = w;
	    viewHeight = h;
	}

    private int dpToPx(float dp)
    {
       return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
