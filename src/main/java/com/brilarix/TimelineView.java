/*
 * Draws a scrolling time ruler (grid ticks with m:ss labels) into an offscreen bitmap and reports
 * touch drags and horizontal flings to a listener. Timeline pixels run at 50 times
 * BrilarixActivity.zoomLevel per second; playPosition is the timeline pixel at the view's left
 * edge, so the view centre marks the play point. redraw rebuilds the whole ruler. scrollBy either
 * only accumulates scrollOffset, which onDraw applies as a shift, or moves the bitmap contents and
 * draws just the newly exposed strip. Bitmaps exist only after the first onSizeChanged, and redraw
 * and scrollBy do nothing before then.
 */
package com.brilarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brilarix.lite.R;

import java.util.Locale;

public class TimelineView extends View
{
	/**
	 * Size from the last onSizeChanged; most position arithmetic uses viewWidth/2 as the centre.
	 */
	private int viewWidth;
	private int viewHeight;
	private int textBaseline;
	/**
	 * Pixels of pending shift that are not yet drawn into the bitmap; positive moves content
	 * right, toward earlier times.
	 */
	private int scrollOffset;
	/**
	 * Timeline pixel at the left edge; it can be negative, since resetPosition puts timeline 0 at
	 * the centre with -viewWidth/2.
	 */
	private int playPosition;
	/**
	 * X of the previous touch event, used to turn absolute MOVE positions into deltas.
	 */
	private float lastTouchX;

	private Bitmap bitmap;
	/**
	 * Scratch buffer for the rightward shift, which copies the ruler here and then back.
	 */
	private Bitmap backBitmap;
	private Rect dstRect;
	private Rect srcRect;
	private Canvas canvas = new Canvas();
	private Canvas backCanvas = new Canvas();
	/**
	 * Reusable clip rectangles for scrollBy, so no objects are allocated per scroll step.
	 */
	private Rect srcClip = new Rect();
	private Rect dstClip = new Rect();

	/**
	 * 15 dp rounded to pixels; textBaseline also uses it to centre labels vertically.
	 */
	private final int textSize = dpToPx(15);
	private Paint textPaint = new Paint();
	private Paint waveBgPaint;
	private Paint waveOutBgPaint;
	private Paint gridPaint;
	private TimelineScrollListener listener;
	private GestureDetector gestureDetector;

	/**
	 * scrollBy reuses onScrollBy deltas with the same sign: a drag to the right gives a positive
	 * delta, which moves content right.
	 */
	public interface TimelineScrollListener
	{
		public void onScrollStart();
		public void onScrollBy(int deltaX);
		public void onTouchUp(MotionEvent event);
		public void onTouchDown(MotionEvent event);
		public void onFling(float velocity);
	}

	public TimelineView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		textPaint.setColor(ContextCompat.getColor(context, R.color.time_text));
		textPaint.setTextAlign(Paint.Align.CENTER);

		waveBgPaint = new Paint();
		waveBgPaint.setColor(ContextCompat.getColor(context, R.color.wave_bgnd));
		waveOutBgPaint = new Paint();
		waveOutBgPaint.setColor(ContextCompat.getColor(context, R.color.wave_outbgnd));
		gridPaint = new Paint();
		gridPaint.setColor(ContextCompat.getColor(context, R.color.grid_dark));
		gridPaint.setStrokeWidth(AppUtils.dpToPx(context, 1.0F));

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			// Returning true from onDown makes the detector keep following the gesture, so it can
			// report flings.
			public boolean onDown(MotionEvent event){ return true; }
			public boolean onSingleTapConfirmed(MotionEvent event) { return true; }
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
			{
				boolean handled = false;
				// Only flings that are mainly horizontal go to the listener; the rest return
				// false.
				if (Math.abs(velocityX) > Math.abs(velocityY))
				{
					if (listener != null)
						listener.onFling(velocityX);
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Seconds between labels: 5 below zoom 3, 2 below zoom 5, otherwise 1; spacing in pixels is
	 * this times 50 times zoom.
	 */
	private int getNumSecsDistance()
	{
		if (BrilarixActivity.zoomLevel < 3)
			return 5;
		else if (BrilarixActivity.zoomLevel < 5)
			return 2;
		else
			return 1;
	}

	/**
	 * Puts timeline 0 at the view centre, so getPlayPositionIndex returns 0.
	 */
	public void resetPosition()
	{
		playPosition = -viewWidth/2;
		scrollOffset = 0;
		redraw();
	}

	/**
	 * Timeline pixel under the view centre, counting the pending shift: playPosition 500, width
	 * 1000 and offset 0 give 1000.
	 */
	public int getPlayPositionIndex()
	{
		return playPosition + viewWidth/2 - scrollOffset;
	}

	public int getRemainingWidth()
	{
		return  viewWidth - Math.abs(scrollOffset);
	}

	protected void onDraw(Canvas canvas)
	{
		dstRect.offsetTo(viewWidth*0 - scrollOffset, 0);
		canvas.drawBitmap(bitmap, dstRect, srcRect, null);
		// The listener is told on every draw, not only when scrolling starts.
		if (listener != null)
			listener.onScrollStart();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	    super.onSizeChanged(w, h, oldw, oldh);
	    viewWidth = w;
	    viewHeight = h;
	    srcRect = new Rect(0, 0, viewWidth, viewHeight);
	    dstRect = new Rect(0, 0, viewWidth, viewHeight);

	    if (bitmap == null)
	    {
	    	playPosition = -viewWidth/2;
	    	scrollOffset = 0;
		    bitmap = Bitmap.createBitmap(BrilarixActivity.waveformWidth*1, viewHeight, Bitmap.Config.RGB_565);
		    backBitmap = Bitmap.createBitmap(bitmap.getWidth(), viewHeight, Bitmap.Config.RGB_565);
	    	canvas.setBitmap(bitmap);
	    	backCanvas.setBitmap(backBitmap);
	    }
	    else
	    {
	    	// Keeps the centre on the same timeline pixel: shrinking from 1000 to 800 wide adds
	    	// 100 to playPosition.
	    	playPosition += oldw/2 - w/2;
	    	scrollOffset = 0;
	    }

	    // The bitmaps only grow; they are replaced whenever the view is wider or taller than they
	    // are.
	    int bitmapWidth = Math.max(viewWidth*1, bitmap.getWidth());
	    int bitmapHeight = Math.max(viewHeight, bitmap.getHeight());
	    if (bitmapWidth > bitmap.getWidth() || bitmapHeight > bitmap.getHeight())
	    {
		    bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
		    backBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
	    	canvas.setBitmap(bitmap);
	    	backCanvas.setBitmap(backBitmap);
	    }

	    textBaseline = (viewHeight+textSize)/2;
		redraw();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
	    switch (event.getAction())
	    {
        	case MotionEvent.ACTION_DOWN:
        	{
        		lastTouchX = event.getX();
    			if (listener != null)
        			listener.onTouchDown(event);
        		break;
        	}
        	case MotionEvent.ACTION_UP:
        	{
    			if (listener != null)
        			listener.onTouchUp(event);
        		break;
        	}
            case MotionEvent.ACTION_MOVE:
            {
            	float x = event.getX();
            	float delta = x - lastTouchX;
            	lastTouchX = x;
    			if (listener != null)
        			listener.onScrollBy((int) delta);
	            break;
            }
	    }

		gestureDetector.onTouchEvent(event);
	    return true;
	}

	public void setListener(TimelineScrollListener listener)
	{
		this.listener = listener;
	}

	public synchronized void redraw()
	{
		if (bitmap == null)
			return;

		// Rescale the play position to the current zoom level
		playPosition = (int)((float)(playPosition+viewWidth/2) * BrilarixActivity.zoomLevel / BrilarixActivity.prevZoomLevel) - viewWidth/2;
		// View x where timeline 0 lies, or 0 if it is off to the left; the area left of it gets
		// the out-of-range colour.
		int startX = Math.max(viewWidth*0 - playPosition, 0);
		// Time zero may not pass the centre; if it would, the view snaps back to the reset
		// position.
		if (startX > viewWidth*1/2)
		{
			startX = viewWidth*1/2;
			playPosition = -viewWidth/2;
			scrollOffset = 0;
		}
		canvas.drawRect(0, 0, startX, viewHeight, waveOutBgPaint);
		canvas.drawRect(startX, 0, viewWidth*1, viewHeight, waveBgPaint);

		// Timeline pixel at startX, never negative, because startX is at least -playPosition, so
		// the modulo below is non-negative.
		int pos = playPosition - viewWidth*0 + startX;
		int increment = getNumSecsDistance()*50*BrilarixActivity.zoomLevel;
		// Moves to the next multiple of increment so ticks fall on whole label steps: pos 1700
		// with increment 500 moves 300 to 2000.
		if ((pos % increment) != 0)
		{
			startX += increment - (pos % increment);
			pos += increment - (pos % increment);
		}

        // Pixels to milliseconds at 50*zoom pixels per second: pos 1500 at zoom 2 gives 15000,
        // drawn as 0:15.
        int time = (int)(1000f*pos/(50*BrilarixActivity.zoomLevel));
        for (int x = startX; x < viewWidth*1; x += increment)
        {
        	canvas.drawLine(x, 0, x, viewHeight/4, gridPaint);
        	canvas.drawText((String)formatTime(time), x, textBaseline, textPaint);
            time += 1000*getNumSecsDistance();
        }
	}

	public void scrollBy(int delta, boolean onTouch)
	{
		int increment;

		if (bitmap == null)
			return;

		// Stops the centre from passing timeline 0: with playPosition -300 and width 1000,
		// scrollOffset is capped at 200.
		scrollOffset += delta;
		if (playPosition - scrollOffset < -viewWidth/2)
			scrollOffset = viewWidth/2 + playPosition;

		// Calls with onTouch false, or a zero offset, only store the shift; onDraw draws it until
		// a later call writes it into the bitmap.
		if (!onTouch || scrollOffset == 0)
			return;

		int bitmapWidth = viewWidth*1;
		int bitmapHeight = viewHeight;
		boolean reversed = scrollOffset > 0;

		if (reversed)
		{
			// The content shifts right by scrollOffset through backBitmap, and the exposed left
			// strip is first filled with the out-of-range colour.
			srcClip.set(0, 0, bitmapWidth - scrollOffset, bitmapHeight);
			dstClip.set(scrollOffset, 0, bitmapWidth, bitmapHeight);
			backCanvas.drawBitmap(bitmap, srcClip, dstClip, null);
			backCanvas.drawRect(0, 0, scrollOffset, bitmapHeight, waveOutBgPaint);

			int pos = playPosition - viewWidth*0/2;
			// Ticks are redrawn only when the old left edge is at most 50 pixels before timeline
			// 0.
			if (pos > -50)
			{
				int x = 0;
				if (pos >= scrollOffset)
				{
					pos -= scrollOffset;
				}
				else
				{
					// When timeline 0 falls inside the exposed strip, the in-range fill and the
					// ticks start at its x, scrollOffset - pos.
					x += scrollOffset - pos;
					pos = 0;
				}

				backCanvas.drawRect(x, 0, scrollOffset, bitmapHeight, waveBgPaint);
				increment = getNumSecsDistance() * 50 * BrilarixActivity.zoomLevel;
				if ((pos % increment) != 0)
				{
					x += increment - (pos % increment);
					pos += increment - (pos % increment);
				}

		        int time = (int)(1000f*pos/(50*BrilarixActivity.zoomLevel));
		        // Going 50 pixels past the strip redraws labels that straddle the seam, since text
		        // is centred on each tick.
		        for (; x < scrollOffset + 50; x += increment)
		        {
		        	backCanvas.drawLine(x, 0, x, bitmapHeight/4, gridPaint);
		        	backCanvas.drawText((String)formatTime(time), x, textBaseline, textPaint);
		            time += 1000*getNumSecsDistance();
		        }
			}

			canvas.drawBitmap(backBitmap, 0, 0, null);
		}
		else
		{
			// A negative offset shifts content left within the same bitmap, and the exposed right
			// strip is filled.
			srcClip.set(-scrollOffset, 0, bitmapWidth, bitmapHeight);
			dstClip.set(0, 0, scrollOffset + bitmapWidth, bitmapHeight);
			canvas.drawBitmap(bitmap, srcClip, dstClip, null);
			canvas.drawRect(scrollOffset + bitmapWidth, 0, bitmapWidth, bitmapHeight, waveBgPaint);

			// Timeline pixel at the old right edge (viewWidth*2/2 is viewWidth), which lands at x
			// = scrollOffset + bitmapWidth.
			int pos = playPosition + viewWidth*2/2;
			increment = getNumSecsDistance() * 50 * BrilarixActivity.zoomLevel;
			int x = scrollOffset + bitmapWidth;
			if ((pos % increment) != 0)
			{
				x += increment - (pos % increment);
				pos += increment - (pos % increment);
			}

	        int time = (int)(1000f*(pos-increment)/(50*BrilarixActivity.zoomLevel));
	        // Starts one step before the first aligned tick so a label cut off at the old edge is
	        // drawn again whole.
	        for (x -= increment; x < bitmapWidth; x += increment)
	        {
	        	canvas.drawLine(x, 0, x, viewHeight/4, gridPaint);
	        	canvas.drawText((String)formatTime(time), x, textBaseline, textPaint);
	            time += 1000*getNumSecsDistance();
	        }
		}

		// The shift is now in the bitmap, so it moves into playPosition and the offset is cleared.
		playPosition -= scrollOffset;
    	scrollOffset = 0;
	}

	private CharSequence formatTime(int milliSeconds)
	{
		// Adding half a second makes the result round to the nearest second: 14600 ms shows as
		// 0:15.
		milliSeconds += 500;
		
		// convert to minutes
		int mins  = milliSeconds / (60 * 1000);
		
		// seconds
		milliSeconds %= (60 * 1000);
		int secs = milliSeconds / 1000;
		
		return String.format(Locale.US, "%d:%02d", mins, secs);
	}

    private int dpToPx(float dp)
    {
       // Adding 0.5 before the cast rounds to the nearest pixel.
       return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
