/*
 * A SeekBar drawn and measured with its axes swapped, then rotated a quarter turn so the track
 * runs vertically. It handles touch itself and keeps the change listener in its own field, so only
 * touch moves report progress changes; setProgress calls from code do not notify it.
 */
package com.brilarix;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar in vertical orientation, filled from the bottom up.
 */
public class VerticalSeekBar extends SeekBar
{
	private OnSeekBarChangeListener changeListener;

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		// Rotating -90 degrees and then shifting by the height maps the base class's horizontal
		// track onto the view from bottom to top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The specs are passed swapped and the result is swapped back, so the base class measures
		// a horizontal bar of the view's length.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
	{
		// The base class never receives the listener, which leaves onTouchEvent as the only place
		// that calls it.
		changeListener = l;
	}

	@Override
	public void setMax(int max)
	{
		super.setMax(max);
	}

	@Override
	public void setProgress(int progress)
	{
		super.setProgress(progress);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if (changeListener != null) changeListener.onStartTrackingTouch(this);
			break;

		case MotionEvent.ACTION_MOVE:
			// The top of the view maps to max and the bottom to 0: max 100, height 400 and y 100
			// give 100 - 25 = 75.
			setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			if (changeListener != null) changeListener.onProgressChanged(this, getProgress(), true);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (changeListener != null) changeListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}
}
