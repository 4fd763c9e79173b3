/*
 * Renders one track as a scrollable waveform strip. Per-frame peak pairs from TrackState are
 * painted into an offscreen RGB_565 cache bitmap. onDraw copies that cache to the screen and
 * overlays a border, the track name, a time readout, either a record sign or the volume and mic
 * buttons, and a centre marker. startIndex holds the absolute pixel at the cache's left edge, and
 * scrollOffset holds a shift not yet folded into the cache. scrollBy moves the cached pixels and
 * paints only the newly uncovered strip, while redrawWaveCache repaints the whole cache.
 * onSizeChanged creates the cache, so both of those return early before the first layout.
 */
package com.brilarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brilarix.lite.R;

import java.util.Locale;

public class WaveformView extends View
{
	/**
	 * Filled by getLocalVisibleRect in scrollBy, whose result decides that method's return value.
	 */
	private Rect			visibleRect		= new Rect();
	/**
	 * Source and destination rectangles are reused by every incremental scroll copy instead of
	 * being allocated per call.
	 */
	private Rect			srcScratch		= new Rect();
	private Rect			dstScratch		= new Rect();
	private DrawListener	listener;
	private TrackState		track;
	private int				trackIndex;
	private String			labelText;
	private int				margin;
	private int				recTextY;
	private int				timeTextY;
	/**
	 * Cache holding the drawn waveform at its current scroll position; onDraw only blits it, and
	 * only scrollBy and redrawWaveCache paint into it.
	 */
	private Bitmap			waveBitmap;
	/**
	 * Second buffer of the same size; scrollBy draws the right-shifted copy here, because source
	 * and destination overlap inside waveBitmap.
	 */
	private Bitmap			waveBitmapBack;
	private Canvas			waveCanvas		= new Canvas();

	/**
	 * Draws into waveBitmapBack; it is attached in onSizeChanged whenever the buffers are created
	 * or grown.
	 */
	private Canvas			backCanvas		= new Canvas();
	private int				viewWidth, viewHeight;
	/**
	 * Peaks of the first frame of a pair, held while pendingFlag is non-zero and merged with the
	 * next frame before a single line is drawn.
	 */
	private short			peakMax, peakMin;
	private Rect			destRect;
	private Rect			srcRect;
	private Rect			volumeRect;
	private Rect			volumeHitRect;
	private Rect			micRect;
	private Rect			micHitRect;
	/**
	 * Composite button images, each an icon centred on a filled circle, built once in the
	 * constructor.
	 */
	private final Bitmap	volumeOnBitmap, volumeOffBitmap;
	private final Bitmap	micOnBitmap, micOffBitmap;

	// scrolling stuff
	private int				startIndex;	// index of waveform area's left edge
	private int				scrollOffset;	// waveform's scroll offset
	private int				centerX, centerY, quarterY;
	private Paint			recPaint;
	private Rect			recTextBounds;
	private int				labelBaseline;
	private boolean			recording;
	/**
	 * 0 or 1, marking whether peakMax/peakMin hold an unpaired frame; bind and redrawWaveCache
	 * reset it so a stale half pair is never merged.
	 */
	private int				pendingFlag;
	/**
	 * Index into every paint array: 0 selects the normal colours, 1 selects the dimmed colours
	 * used while the track is muted.
	 */
	private int				paletteIndex;
	private Paint[]			wavePaints, gridDarkPaints, gridLightPaints, backgroundPaints;
	private TextPaint[]		labelPaints;
	private Paint[]			timePaints, outsidePaints, markerActivePaints, markerInactivePaints;

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// second entry is filled in by derivePalette()
		int[] palette_label={ContextCompat.getColor(context, R.color.wave_label), 0};
		int[] palette_time={ContextCompat.getColor(context, R.color.wave_time), 0};
		int[] palette_wave={ContextCompat.getColor(context, R.color.wave_wave), 0};
		int[] palette_lgrid={ContextCompat.getColor(context, R.color.grid_dark), 0};
		int[] palette_dgrid={ContextCompat.getColor(context, R.color.grid_light), 0};
		int[] palette_back={ContextCompat.getColor(context, R.color.wave_bgnd), 0};
		int[] palette_out={ContextCompat.getColor(context, R.color.wave_outbgnd), 0};
		int[] palette_marker_active={ContextCompat.getColor(context, R.color.wave_mrkr_act), 0};
		int[] palette_marker_inact={ContextCompat.getColor(context, R.color.wave_mrkr_inact), 0};
		// Each call writes the dimmed variant into slot 1, so the loop below can take colour i
		// straight from slot i.
		derivePalette(palette_label);
		derivePalette(palette_time);
		derivePalette(palette_wave);
		derivePalette(palette_lgrid);
		derivePalette(palette_dgrid);
		derivePalette(palette_back);
		derivePalette(palette_out);
		derivePalette(palette_marker_active);
		derivePalette(palette_marker_inact);
		
		// waveforms
		labelPaints=new TextPaint[2];
		timePaints=new Paint[2];
		wavePaints=new Paint[2];
		gridDarkPaints=new Paint[2];
		gridLightPaints=new Paint[2];
		backgroundPaints=new Paint[2];
		outsidePaints=new Paint[2];
		markerActivePaints=new Paint[2];
		markerInactivePaints=new Paint[2];
		
		// Builds one paint per palette slot, so drawing code switches palettes only by changing
		// paletteIndex.
		for(int i=0; i<2; i++) {
			labelPaints[i]=new TextPaint();
			labelPaints[i].setTextSize(dpToPx(18));
			labelPaints[i].setAntiAlias(true);
			labelPaints[i].setColor(palette_label[i]);
			timePaints[i]=new Paint();
			timePaints[i].setTextSize(dpToPx(18));
			timePaints[i].setAntiAlias(true);
			timePaints[i].setColor(palette_time[i]);
			wavePaints[i]=new Paint();
			wavePaints[i].setColor(palette_wave[i]);
			wavePaints[i].setStrokeWidth(AppUtils.dpToPx(context, 1f));
			gridDarkPaints[i]=new Paint();
			gridDarkPaints[i].setColor(palette_lgrid[i]);
			gridDarkPaints[i].setStrokeWidth(AppUtils.dpToPx(context, 1f));
			gridLightPaints[i]=new Paint();
			gridLightPaints[i].setColor(palette_dgrid[i]);
			gridLightPaints[i].setStrokeWidth(AppUtils.dpToPx(context, 1f));
			backgroundPaints[i]=new Paint();
			backgroundPaints[i].setColor(palette_back[i]);
			outsidePaints[i]=new Paint();
			outsidePaints[i].setColor(palette_out[i]);
			markerActivePaints[i]=new Paint();
			markerActivePaints[i].setColor(palette_marker_active[i]);
			markerActivePaints[i].setStrokeWidth(AppUtils.dpToPx(context, 1f));
			markerInactivePaints[i]=new Paint();
			markerInactivePaints[i].setColor(palette_marker_inact[i]);
			markerInactivePaints[i].setStrokeWidth(AppUtils.dpToPx(context, 1f));
		}
		paletteIndex=0;

		// buttons
		recPaint=new Paint();
		recPaint.setTextSize(dpToPx(25));
		recPaint.setAntiAlias(true);
		recPaint.setColor(ContextCompat.getColor(context, R.color.wave_rec));
		recTextBounds=new Rect();
		// The measured "R" glyph sizes the flashing record circle, the x offset of the "Rec" text
		// and its vertical centring in onSizeChanged.
		recPaint.getTextBounds("R", 0, 1, recTextBounds);

		// Ascent is negative, so this baseline puts the top of the label text at y=0.
		labelBaseline=-(labelPaints[0].getFontMetricsInt().ascent);

		Bitmap volume_off=AppUtils.drawableToBitmap(context, R.drawable.ic_volume_off_white_30dp);
		Bitmap volume_on=AppUtils.drawableToBitmap(context, R.drawable.ic_volume_up_white_30dp);

		Bitmap mic_off=AppUtils.drawableToBitmap(context, R.drawable.ic_mic_off_white_30dp);
		Bitmap mic_on=AppUtils.drawableToBitmap(context, R.drawable.ic_mic_green_30dp);

		// Each button is 1.5 times the icon size; drawing the icon at a quarter of its size
		// centres it. For example, a 90-pixel icon gives a 135-pixel button with the icon at x=22.
		int size=volume_on.getWidth()+volume_on.getWidth()/2;
		int buttSize=volume_on.getHeight()+volume_on.getHeight()/2;
		volumeOffBitmap=Bitmap.createBitmap(size, buttSize, Bitmap.Config.ARGB_8888);
		volumeOnBitmap=Bitmap.createBitmap(size, buttSize, Bitmap.Config.ARGB_8888);
		micOffBitmap=Bitmap.createBitmap(size, buttSize, Bitmap.Config.ARGB_8888);
		micOnBitmap=Bitmap.createBitmap(size, buttSize, Bitmap.Config.ARGB_8888);

		// The hit rectangles are stretched to the full view height in onSizeChanged; only their
		// widths come from here.
		volumeHitRect=new Rect(0, 0, size, buttSize);
		micHitRect=new Rect(0, 0, size, buttSize);

		volumeRect=new Rect(0, 0, size, buttSize);
		micRect=new Rect(0, 0, size, buttSize);

		Paint pnt=new Paint();
		pnt.setColor(ContextCompat.getColor(context, R.color.wave_button_bgnd));
		Canvas canv=new Canvas(volumeOffBitmap);
		canv.drawCircle(size/2, buttSize/2, buttSize/2, pnt);
		canv.drawBitmap(volume_off, volume_off.getWidth()/4, volume_off.getHeight()/4, null);
		canv=new Canvas(volumeOnBitmap);
		canv.drawCircle(size/2, buttSize/2, buttSize/2, pnt);
		canv.drawBitmap(volume_on, volume_on.getWidth()/4, volume_on.getHeight()/4, null);
		canv=new Canvas(micOffBitmap);
		canv.drawCircle(size/2, buttSize/2, buttSize/2, pnt);
		canv.drawBitmap(mic_off, mic_off.getWidth()/4, mic_off.getHeight()/4, null);
		canv=new Canvas(micOnBitmap);
		canv.drawCircle(size/2, buttSize/2, buttSize/2, pnt);
		canv.drawBitmap(mic_on, mic_on.getWidth()/4, mic_on.getHeight()/4, null);
	}

	/**
	 * Each colour channel c becomes c/4 + c/8 + 32, which is at most 126. The masks stop bits from
	 * spilling between channels, so no carry crosses a channel. For example, white 0xFFFFFFFF
	 * gives 0x3f3f3f + 0x1f1f1f + 0x202020 = 0x7e7e7e, then 0xff7e7e7e.
	 */
	private void derivePalette(int[] clr) {	// create a dimmed variant of clr[0] in clr[1]
		clr[1]=clr[0]>>2&0x3f3f3f;
		clr[1]=clr[1]+(clr[0]>>3&0x1f1f1f);
		clr[1]=clr[1]+0x202020;
		// Forces full opacity, since the masks above cleared the alpha byte.
		clr[1]|=0xff000000;
	}
	
	/**
	 * Reports whether (x,y) lies in the volume button's full-height column, returning false in the
	 * three playback states that also switch the centre marker colour.
	 */
	public boolean isVolumeTouch(int x, int y) {
		// buttons are disabled while playing, speaking or playing while recording
		if(PlaybackState.getState()==PlaybackState.STATE_PLAYING || PlaybackState.getState()==PlaybackState.STATE_SPEAKING
				|| PlaybackState.getState()==PlaybackState.STATE_RECORD_PLAY)
			return false;
		return volumeHitRect.contains(x, y);
	}
	
	/**
	 * Same state rule as isVolumeTouch, tested against the mic button's column.
	 */
	public boolean isMicTouch(int x, int y) {
		if(PlaybackState.getState()==PlaybackState.STATE_PLAYING || PlaybackState.getState()==PlaybackState.STATE_SPEAKING
				|| PlaybackState.getState()==PlaybackState.STATE_RECORD_PLAY)
			return false;
		return micHitRect.contains(x, y);
	}

	/**
	 * Notified at the end of every onDraw pass.
	 */
	public interface DrawListener {

		void onDrawn();
	}

	/**
	 * Places absolute pixel 0 at centerX. The full cache redraw is needed because the old pixels
	 * belong to the previous position.
	 */
	public void resetPosition() { // scroll instantly to zero position
		startIndex=-centerX; // allow for first separator to be in center
		scrollOffset=0;
		redrawWaveCache();
	}

	/**
	 * Absolute pixel under the centre marker, counting any pending scrollOffset. After
	 * resetPosition it is -centerX + 0 + centerX = 0.
	 */
	public int getCenterIndex() {
		return startIndex-scrollOffset+centerX;
	}

	public int getDrawOffset() {
		return scrollOffset;
	}

	/**
	 * Distance from the absolute origin to the cache's left edge, including the pending shift,
	 * with the sign reversed.
	 */
	public int getDrawShift() {
		return scrollOffset-startIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	/**
	 * The cache is shown shifted by any pending scrollOffset; all overlays are painted fresh on
	 * every pass.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		String time="";
		int sec=0;
		int min=0;
		int msec=0;
		int dur=0;

		// Moving the source window left by scrollOffset makes the cached picture appear shifted
		// right without repainting the cache.
		srcRect.offsetTo(0*viewWidth-scrollOffset, 0);
		canvas.drawBitmap(waveBitmap, srcRect, destRect, null);

		// separators
		canvas.drawLine(0, 0, viewWidth-1, 0, gridLightPaints[paletteIndex]);
		canvas.drawLine(0, viewHeight-1, viewWidth-1, viewHeight-1, gridLightPaints[paletteIndex]);
		canvas.drawLine(0, 0, 0, viewHeight-1, gridLightPaints[paletteIndex]);
		canvas.drawLine(viewWidth-1, 0, viewWidth-1, viewHeight-1, gridLightPaints[paletteIndex]);

		// time
		if(TrackState.isMissing(trackIndex) && !recording)
			time=getResources().getString(R.string.empty);
		else {
			if(recording) {
				// While recording, the time is the centre position in pixels divided by pixels per
				// second (50 frames per second). For example, 1000 pixels at 2 pixels per frame
				// gives 1000*1000/100 = 10000 ms.
				dur=(int) ((startIndex+centerX)*1000f/(BrilarixActivity.pixelsPerFrame*50f));
			} else {
				dur=TrackState.getDuration(trackIndex);
			}
			dur+=50; // round to the nearest tenth, e.g. 9:59.95-9:59.99 shows as 10:00.0
			// Splits milliseconds into minutes, seconds and tenths; msec holds tenths. For
			// example, 83470 plus 50 gives 83520, so min=1, sec=23, tenths=5, shown as "1:23.5".
			min=dur/60000;
			sec=(dur-min*60000)/1000;
			msec=(dur-min*60000-sec*1000)/100;
			time=String.format(Locale.US, "%d:%02d.%d", min, sec, msec);
		}

		// label
		canvas.drawText((String) TextUtils.ellipsize(labelText, labelPaints[paletteIndex], viewWidth-margin,
				TextUtils.TruncateAt.END), margin, labelBaseline, labelPaints[paletteIndex]);

		// sec comes from the recording position above, so the circle shows on even seconds and
		// hides on odd ones.
		if(recording) {
			if((sec&1)==0) // rec sign(flashing)
				canvas.drawCircle(margin+(recTextBounds.width()/2), centerY, recTextBounds.width()/2, recPaint);
			canvas.drawText("Rec", margin+(recTextBounds.width()), recTextY, recPaint);
		} else {
			// Muted draws volumeOffBitmap, which holds the volume-off icon.
			if(TrackState.isMuted(trackIndex)) // mute sign
				canvas.drawBitmap(volumeOffBitmap, volumeRect.left, volumeRect.top, null);
			else
				canvas.drawBitmap(volumeOnBitmap, volumeRect.left, volumeRect.top, null);
			if(TrackState.isAvailable(trackIndex)) // mic sign
				canvas.drawBitmap(micOffBitmap, micRect.left, micRect.top, null);
			else
				canvas.drawBitmap(micOnBitmap, micRect.left, micRect.top, null);
		}

		// timeTextY keeps the font's bottom extent inside the view.
		canvas.drawText(time, margin, timeTextY, timePaints[paletteIndex]);

		// While playing, speaking or playing while recording, the marker uses the active colour, matching the disabled buttons.
		if(PlaybackState.getState()!=PlaybackState.STATE_PLAYING && PlaybackState.getState()!=PlaybackState.STATE_SPEAKING
				&& PlaybackState.getState()!=PlaybackState.STATE_RECORD_PLAY) // center marker
			canvas.drawLine(centerX, 0, centerX, viewHeight, markerInactivePaints[paletteIndex]);
		else
			canvas.drawLine(centerX, 0, centerX, viewHeight, markerActivePaints[paletteIndex]);

		// Called after every draw, including the first one after bind.
		if(listener!=null) {
			listener.onDrawn();
		}
	}

	/**
	 * Recomputes all geometry from the new size, keeps the centred sample in place, and grows the
	 * cache if needed before repainting it.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth=w;
		viewHeight=h;
		destRect=new Rect(0, 0, viewWidth, viewHeight);
		srcRect=new Rect(0, 0, viewWidth, viewHeight);
		centerX=viewWidth/2;
		centerY=viewHeight/2;
		quarterY=viewHeight/4;

		// Left inset for the label, time, buttons and record sign.
		margin=viewWidth/64;
		// Centres the "Rec" glyph height on the view's vertical middle.
		recTextY=(viewHeight+recTextBounds.height())/2;
		timeTextY=viewHeight-timePaints[0].getFontMetricsInt().bottom;

		// waveform buffers initialization
		if(waveBitmap==null) {	// double buffers are initialized only once
			startIndex=-centerX; // init wave position so first separator is in center
			scrollOffset=0;
		
			// Cache height is the larger of one eighth of the display width and the minimum
			// waveform height resource.
			int size=Math.max(BrilarixActivity.displayWidth/8, (int) getResources().getDimension(R.dimen.waveform_min_height));
			waveBitmap=Bitmap.createBitmap(BrilarixActivity.displayWidth*1, size, Bitmap.Config.RGB_565);
			waveBitmapBack=Bitmap.createBitmap(waveBitmap.getWidth(), size, Bitmap.Config.RGB_565);
			waveCanvas.setBitmap(waveBitmap);	// attach canvas
			backCanvas.setBitmap(waveBitmapBack);
		} else {
			// Keeps the centre sample fixed. For example, going from width 800 to 600 gives
			// offs=100, and startIndex+100+300 equals the old startIndex+400.
			int offs=oldw/2-w/2;	// size changed so shift wave to keep its center
			startIndex+=offs;
			scrollOffset=0;
		}

		// recreate waveform buffers if too small for the view
		int wWidth=Math.max(viewWidth*1, waveBitmap.getWidth());
		// The buffers only ever grow, so a later, smaller size reuses the larger bitmaps.
		int wHeight=Math.max(viewHeight, waveBitmap.getHeight());
		if(wWidth>waveBitmap.getWidth() || wHeight>waveBitmap.getHeight()) {
			waveBitmap=Bitmap.createBitmap(wWidth, wHeight, Bitmap.Config.RGB_565);
			waveBitmapBack=Bitmap.createBitmap(wWidth, wHeight, Bitmap.Config.RGB_565);
			waveCanvas.setBitmap(waveBitmap); // attach canvas
			backCanvas.setBitmap(waveBitmapBack);
		}

		// Sets the palette before redrawWaveCache below paints with it.
		updatePalette();

		// Both buttons are centred vertically; the mic button sits one button width plus a second
		// margin to the right of the volume button.
		volumeRect.offsetTo(margin, (viewHeight-volumeRect.height())/2);
		micRect.offsetTo(margin*2+((micRect.width())), (viewHeight-micRect.height())/2);

		// Hit areas span the full view height, so a touch above or below a button still counts.
		// The mic area runs from 2*margin+width to 2*(margin+width).
		volumeHitRect.set(margin, 0, margin+volumeHitRect.width(), viewHeight);
		micHitRect.set(margin*2+micHitRect.width(), 0, (margin+micHitRect.width())*2, viewHeight);
		redrawWaveCache();
	}

	public void refresh() { // repaint after a change of the track's state; safe off the UI thread
		updatePalette();
		redrawWaveCache();
		postInvalidate();
	}

	public void redraw() {
		invalidate();
	}

	public void setLabelText(String txt) {
		labelText=txt;
	}

	/**
	 * Dimmed palette while muted, normal palette otherwise; callers must repaint afterwards for
	 * the change to appear.
	 */
	public void updatePalette() {
		if(TrackState.isMuted(trackIndex)) {
			paletteIndex=1;
		} else {
			paletteIndex=0;
		}
	}

	/**
	 * Synchronized so a full repaint cannot interleave with another caller of this method on the
	 * same view.
	 */
	public synchronized void redrawWaveCache() { // redraw the cached waveform for the current position
		int beginX=0;
		int endX=0;
		int headX;

		if(waveBitmap==null)
			return;
		// Rescales the position around the centre by the ratio of new to old pixels per frame, so
		// a zoom keeps the centre sample fixed. For example, a centre at 400 with the ratio going
		// from 2 to 4 becomes 800.
		startIndex=(int) ((float) (startIndex+centerX)*BrilarixActivity.pixelsPerFrame
				/BrilarixActivity.oldPixelsPerFrame)-centerX; // update rescaled buffer
		endX=1*viewWidth;
		// headX is the width of the area left of sample 0, painted in the outside colour.
		headX=Math.max(0*viewWidth-startIndex, 0);
		// The start of the data can never sit right of the centre; beyond that the view snaps back
		// to the reset position.
		if(headX>centerX*1) {
			headX=centerX*1;
			startIndex=-centerX;
			scrollOffset=0;
		}

		// outside
		waveCanvas.drawRect(0, 0, headX, viewHeight, outsidePaints[paletteIndex]);
		// viewarea
		waveCanvas.drawRect(headX, 0, endX, viewHeight, backgroundPaints[paletteIndex]);

		// 	grid
		waveCanvas.drawLine(headX, quarterY, endX, quarterY, gridDarkPaints[paletteIndex]);
		waveCanvas.drawLine(headX, centerY, endX, centerY, gridDarkPaints[paletteIndex]);
		waveCanvas.drawLine(headX, quarterY*3, endX, quarterY*3, gridDarkPaints[paletteIndex]);

		// Absolute pixel of the first in-track column, rounded down to a frame boundary and
		// clamped at 0.
		int xAbsolute=(startIndex-0*viewWidth+headX);
		int xLast=Math.max((xAbsolute-xAbsolute%BrilarixActivity.pixelsPerFrame), 0);
		// Vertical grid lines mark whole seconds.
		int gridStep=50*BrilarixActivity.pixelsPerFrame; // 50 frames = 1 second
		int gridX=headX;
		// Moves to the next second boundary. For example, with gridStep=100 and xLast=250, gridX =
		// 100-50+headX, which is absolute pixel 300.
		if(xLast%gridStep!=0) {
			gridX=gridStep-xLast%gridStep+headX;
		}
		while(gridX<endX) {
			waveCanvas.drawLine(gridX, 0, gridX, viewHeight, gridDarkPaints[paletteIndex]);
			gridX+=gridStep;
		}

		int drawPos=xLast/BrilarixActivity.pixelsPerFrame;

		beginX=headX;
		if(!TrackState.isMissing(trackIndex)) { // don't draw waveform for empty track
			int count=track.getFrameCount(trackIndex);
			while(beginX<endX && drawPos<count) {
				// Maps a 16-bit peak onto the height: 0 lands on centerY and 32767 on 2*centerY.
				// With centerY=50, a peak of 16384 gives y=75.
				int topY=(int) ((((float) TrackState.maxima[trackIndex][drawPos])/32767f)*centerY)+centerY;
				int bottomY=(int) ((((float) TrackState.minima[trackIndex][drawPos])/32767f)*centerY)+centerY;
				// A silent frame would give a zero-length line, so one pixel is added to keep it
				// visible.
				if(topY==bottomY)
					topY++;
				waveCanvas.drawLine(beginX, bottomY, beginX, topY, wavePaints[paletteIndex]);
				drawPos++;
				beginX+=BrilarixActivity.pixelsPerFrame;
			}
		}
		// The full repaint discards any half-merged frame pair left by scrollBy.
		pendingFlag=0;
	}

	/**
	 * Resets the palette, label and pair state for the new track; the caller must still trigger a
	 * redraw for the new track to appear.
	 */
	public void bind(DrawListener listener, TrackState track, int trackIndex) {
		this.listener=listener;
		this.track=track;
		this.trackIndex=trackIndex;
		updatePalette();
		labelText=BrilarixActivity.getTrackName(this.trackIndex);
		pendingFlag=0;
	}

	/**
	 * Adds offset to the pending shift. When withWaveform is true, it applies the shift to the
	 * cache and paints only the uncovered strip, then folds the shift into startIndex.
	 */
	public int scrollBy(int offset, boolean withWaveform, boolean recording, boolean outside, int inputFrames) { // returns
																										// 1 if
																										// visible
		if(waveBitmap==null)
			return 0;

		// Shifts accumulate across calls made with withWaveform false, and onDraw shows them
		// through srcRect.
		scrollOffset+=offset;

		// Clamp: the left edge may not pass -centerX. For example, with startIndex=-centerX+30 and
		// an offset of 50, scrollOffset is cut to 30.
		if(startIndex-scrollOffset<-centerX)
			scrollOffset=startIndex+centerX;
		this.recording=recording;

		// Visibility is read after the clamp but before any repaint, and decides the return value.
		boolean retval=getLocalVisibleRect(visibleRect);

		// redraw offscreen buffer
		if(withWaveform && scrollOffset!=0) {
			// negative offset means pan right (wave moving left)
			// positive offset means pan left (wave moving right)
			int beginWidth=1*viewWidth;
			// Positive means the picture moves right and uncovers strip [0, scrollOffset) on the
			// left; negative uncovers a strip on the right.
			if(scrollOffset>0) {
				// outside draws waveform directly to waveCanvas, else bitmap to backCanvas
				if(outside) { // draw directly
					startIndex-=scrollOffset;
					scrollOffset=0;
					redrawWaveCache();
				} else { // bitmap part and newly uncovered part to backCanvas

					// The kept part of the cache, shifted right by scrollOffset, is copied into
					// the back buffer, which is copied whole into the cache at the end.
					srcScratch.set(0, 0, beginWidth-scrollOffset, viewHeight);
					dstScratch.set(scrollOffset, 0, beginWidth, viewHeight);
					backCanvas.drawBitmap(waveBitmap, srcScratch, dstScratch, null);

					// outside of sample area
					backCanvas.drawRect(0, 0, scrollOffset, viewHeight, outsidePaints[paletteIndex]);

					// draw until sample area reached
					int xStart=startIndex-beginWidth*0/2;
					// Track data lies left of the current edge only when startIndex is positive;
					// otherwise the whole strip stays in the outside colour.
					if(xStart > 0) {	// we are scrolling into sample area
						int sampleX;
						int headX;
						// If the strip's absolute start, startIndex-scrollOffset, is negative,
						// headX skips the part before sample 0; both values are rounded down to
						// frame boundaries.
						if(xStart>=scrollOffset) {
							sampleX=xStart-scrollOffset;
							headX=0;
						} else {
							headX=scrollOffset-xStart;
							sampleX=0;
						}
						sampleX=sampleX-(sampleX%BrilarixActivity.pixelsPerFrame);
						headX=headX-(headX%BrilarixActivity.pixelsPerFrame);
						backCanvas.drawRect(headX, 0, scrollOffset, viewHeight, backgroundPaints[paletteIndex]);
						backCanvas.drawLine(headX, quarterY, scrollOffset, quarterY, gridDarkPaints[paletteIndex]);
						backCanvas.drawLine(headX, centerY, scrollOffset, centerY, gridDarkPaints[paletteIndex]);
						backCanvas.drawLine(headX, quarterY*3, scrollOffset, quarterY*3, gridDarkPaints[paletteIndex]);
						int	gridStep=50*BrilarixActivity.pixelsPerFrame;
						int gridX=headX;
						// Same second alignment as in redrawWaveCache, measured from the strip's
						// first in-track pixel.
						if(sampleX%gridStep!=0) {
							gridX=gridStep-sampleX%gridStep+headX;
						}
						while(gridX<scrollOffset) {
							backCanvas.drawLine(gridX, 0, gridX, viewHeight, gridDarkPaints[paletteIndex]);
							gridX+=gridStep;
						}
						
						if(!TrackState.isMissing(trackIndex)){
							sampleX=sampleX/BrilarixActivity.pixelsPerFrame;
							int count=track.getFrameCount(trackIndex);
							if(xStart>count)
								xStart=count;
							// Frames are merged in pairs, so one line is drawn for every second
							// frame, at the column of that second frame.
							while(headX<scrollOffset && sampleX<xStart) {
						
								if(pendingFlag!=0) { // merge with pending sample and draw the pair
									peakMax=(short) Math.max(peakMax, TrackState.maxima[trackIndex][sampleX]);
									peakMin=(short) Math.min(peakMin, TrackState.minima[trackIndex][sampleX]);
									int topY=(int) ((((float) peakMax)/32767f)*centerY)+centerY;
									int bottomY=(int) ((((float) peakMin)/32767f)*centerY)+centerY;
									if(topY==bottomY)
										topY++;
									backCanvas.drawLine(headX, bottomY, headX, topY, wavePaints[paletteIndex]);
									pendingFlag=0;
								} else {
									peakMax=TrackState.maxima[trackIndex][sampleX];
									peakMin=TrackState.minima[trackIndex][sampleX];
									pendingFlag++;
								}
								sampleX++;
								headX+=BrilarixActivity.pixelsPerFrame;
							}
						}
					}

					//inject backCanvas to waveCanvas
					waveCanvas.drawBitmap(waveBitmapBack, 0, 0, null);
				}
			} else { // negative offset

				int leftX;
				int rightX=beginWidth;
				if(outside) {
					leftX=viewWidth*0;
					rightX-=leftX;
				} else {
					leftX=0;
				}
				// Overlapping copy moves the kept pixels left by -scrollOffset. For example, width
				// 600 and scrollOffset -40 copy [40,600) to [0,560).
				srcScratch.set(leftX-scrollOffset, 0, rightX, viewHeight);
				dstScratch.set(leftX, 0, rightX+scrollOffset, viewHeight);
				waveCanvas.drawBitmap(waveBitmap, srcScratch, dstScratch, null);
				// In the example above, fillX=560 and the uncovered strip is [560,600).
				int fillX=rightX+scrollOffset;	// start of newly uncovered area
				waveCanvas.drawRect(fillX, 0, rightX, viewHeight, 
						backgroundPaints[paletteIndex]);
				waveCanvas.drawLine(fillX, quarterY, rightX, quarterY, 
						gridDarkPaints[paletteIndex]);
				waveCanvas.drawLine(fillX, centerY, rightX, centerY, 
						gridDarkPaints[paletteIndex]);
				waveCanvas.drawLine(fillX, quarterY*3, rightX, quarterY*3, 
						gridDarkPaints[paletteIndex]);

				int xEnd;
				if(outside) { // write hidden area directly
					// xEnd is the absolute pixel that will sit at fillX once startIndex absorbs
					// the shift, and sampleEnd is the absolute pixel at the new right edge.
					xEnd=startIndex+viewWidth;
				} else { // write hidden area delayed
					xEnd=startIndex+viewWidth*1;
				}
				int sampleEnd=xEnd-scrollOffset;
				// Both positions are rounded down to frame boundaries so grid lines and samples
				// stay on the frame lattice.
				int sampleX=xEnd-(xEnd%BrilarixActivity.pixelsPerFrame);
				int headX=fillX-(fillX%BrilarixActivity.pixelsPerFrame);
				int gridStep=50*BrilarixActivity.pixelsPerFrame;
				int gridX=headX;
				if(sampleX%gridStep!=0) {
					gridX=gridStep-sampleX%gridStep+headX;
				}
				while(gridX<rightX) {
					waveCanvas.drawLine(gridX, 0, gridX, viewHeight, gridDarkPaints[paletteIndex]);
					gridX+=gridStep;
				}

				// The loop stops at the strip's right edge or once drawPos reaches sampleEnd,
				// which is capped at the track's frame count.
				int drawPos=sampleX/BrilarixActivity.pixelsPerFrame;
				if(!TrackState.isMissing(trackIndex)) {
					int count=track.getFrameCount(trackIndex);
					if(sampleEnd>count)
						sampleEnd=count;
					// Uses the same pairwise merge as the right-scroll branch and keeps
					// pendingFlag across calls, so a pair may span two scrolls.
					while(headX<rightX && drawPos<sampleEnd) {

						if(pendingFlag!=0) {	// merge with pending sample and draw the pair
							peakMax=(short) Math.max(peakMax, TrackState.maxima[trackIndex][drawPos]);
							peakMin=(short) Math.min(peakMin, TrackState.minima[trackIndex][drawPos]);

							int topY=(int) ((((float) peakMax)/32767f)*centerY)+centerY;
							int bottomY=(int) ((((float) peakMin)/32767f)*centerY)+centerY;
							if(topY==bottomY)
								topY++;
							waveCanvas.drawLine(headX, bottomY, headX, topY, wavePaints[paletteIndex]);
							pendingFlag=0;
						} else {
							peakMax=TrackState.maxima[trackIndex][drawPos];
							peakMin=TrackState.minima[trackIndex][drawPos];
							pendingFlag++;
						}

						drawPos++;
						headX+=BrilarixActivity.pixelsPerFrame;
					}
				} else if(recording && inputFrames>0) { // draw the incoming record stream
					// Draws the live input mirrored around centerY, stopping after inputFrames samples
					// have been drawn.
					int last=rightX-centerX+offset;
					int limitX=viewWidth*0-startIndex;
					// recX runs over the strip moved left by centerX minus offset, placing the
					// newest input at the left of the centre marker. One sample is read per frame
					// column.
					for(int recX=headX-centerX+offset; recX<last; recX+=BrilarixActivity.pixelsPerFrame) {
						float val=(float) NativeAudio.readSample();
						val=val/32767f;
						val=val*centerY;
						int topY=centerY+(int)val;
						int bottomY=centerY-(int)val;
						if(topY==bottomY)
							topY++;
						// Samples skipped here are still read, but they do not count toward inputFrames.
						if(limitX<0 || recX>=limitX) {	// don't draw over restored waveform in first view
							waveCanvas.drawLine(recX, bottomY, recX, topY, wavePaints[paletteIndex]);
							inputFrames--;
							if(inputFrames<=0)
								break;
						}
					}
				}

			}
			// Folds the applied shift into the absolute position, so the cache and startIndex
			// agree again with no pending offset.
			startIndex-=scrollOffset;
			scrollOffset=0;
		}
		// 1 if any part of the view was on screen when getLocalVisibleRect was called, otherwise
		// 0.
		if(retval) // 1 if the view is visible, else 0
			return 1;
		else
			return 0;
	}

	/**
	 * Rounds to the nearest pixel. For example, 18dp at density 2.625 gives 47.25+0.5, which
	 * truncates to 47.
	 */
	private int dpToPx(float dp) {
	    float density = this.getContext().getResources()
	            .getDisplayMetrics().density;
	    return (int) (dp * density + 0.5f);
	}
}
