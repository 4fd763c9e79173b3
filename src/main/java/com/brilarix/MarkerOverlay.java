/*
 * Overlays two draggable start and end markers on a scrolling waveform. Each marker is drawn as a
 * vertical line, a handle and a bar.beat label flag, and the area outside the two markers is
 * shaded. Marker times in seconds come from BrilarixActivity and map to pixels at zoomFactor * 50
 * per second plus the scroll offset from a MarkerOffsetSource, which must be set before drawing.
 * onDraw records which handles are on screen and where they are. onTouchEvent uses this to pick a
 * drag target, and dragMarker rounds the pointer to the nearest metronome beat before storing the
 * new time. snapMarkers rounds both markers to beats and keeps them in order.
 */
package com.brilarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.brilarix.lite.R;

import java.util.Locale;

public class MarkerOverlay extends AppCompatImageView {

    private MarkerOffsetSource offsetSource;
    private int viewWidth, viewHeight;
    /**
     * Left x of each handle as last drawn: the left handle ends at its line, and the right handle
     * starts one pixel after its line.
     */
    private int[] markerX = new int[2];
    private int lastTouchX;
    private int touchX;
    private final int handleWidth, handleHeight; // Width and height of draggable flag handle
    /**
     * Set by onDraw on each pass; onTouchEvent ignores touches when neither handle is showing.
     */
    private boolean[] markerVisible = new boolean[2];
    private final Bitmap handleBitmap;
    private Bitmap flagBitmaps[] = new Bitmap[2];
    private final Bitmap chevronLeftBitmap, chevronRightBitmap;
    private int[] flagWidths = new int[2];
    private int flagY; // Vertical position of marker label flag
    private int handleTop; // Vertical position of marker handle
    private final int flagPadding, flagTextInset;
    private final int flagHeight;
    private final Paint flagPaint;
    private Rect textBounds = new Rect();
    private int dragOffset; // Offset from pointer to edge of handle
    private int dragTarget; // The marker currently being dragged (0,1 or -1 for none)
    private boolean positionsInitialized = false;
    private float[] markerPositions = new float[2]; // Marker positions in seconds
    private int chevronLeftX; // Left position of left chevron
    private int chevronRightX; // Left position of right chevron
    private int chevronY; // Vertical position of chevron (same for left and right)
    private int chevronRightY;
    private final Paint linePaint = new Paint();
    private final Paint maskPaint;

    public MarkerOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(ContextCompat.getColor(context, R.color.wave_marker));
        linePaint.setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
        maskPaint = new Paint();
        maskPaint.setColor(ContextCompat.getColor(context, R.color.wave_marker_mask));
        // Create handle that can be dragged to change marker position
        Bitmap icon = AppUtils.drawableToBitmap(getContext(), R.drawable.ic_swap_horiz_white);
        // The handle is at least 40 by 70 dp, grown to fit the icon with 4 dp and 20 dp margins,
        // and the icon is centred on it.
        handleWidth = Math.max(dpToPx(40), icon.getWidth() + dpToPx(4));
        handleHeight = Math.max(dpToPx(70), icon.getHeight() + dpToPx(20));
        handleBitmap = Bitmap.createBitmap(handleWidth, handleHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(handleBitmap);
        canvas.drawColor(ContextCompat.getColor(context, R.color.wave_marker_handle));
        canvas.drawBitmap(icon, (handleWidth - icon.getWidth()) / 2,
                (handleHeight - icon.getHeight()) / 2, null);
        chevronLeftBitmap = AppUtils.drawableToBitmap(context, R.drawable.ic_chevron_left_white);
        chevronRightBitmap = AppUtils.drawableToBitmap(context, R.drawable.ic_chevron_right_white);
        markerVisible[0] = markerVisible[1] = false;
        // Marker flag text paint; the flag height is measured from a template ("1").
        // The text bounds obj is reused to measure the width of each flag text.
        flagPaint = new Paint();
        flagPaint.setTextSize(dpToPx(20));
        flagPaint.setAntiAlias(true);
        flagPaint.setColor(ContextCompat.getColor(context, R.color.wave_flag_text));
        flagPadding = dpToPx(4);
        flagTextInset = dpToPx(4);
        flagPaint.getTextBounds("1", 0, 1, textBounds);
        flagHeight = textBounds.height() + 2 * flagPadding;
    }

    // Create a (shrink-to-fit) flag bitmap to contain a label positioned
    // at the corresponding marker location.
    private void createFlagBitmap(int index, int leftBeat, int beatsPerBar) {
        // Labels are 1-based bar.beat. For example, beat 9 with 4 beats per bar gives bar 2 and
        // bar start 8, so the text is "3.2".
        int bar = leftBeat / beatsPerBar;
        int beat = bar * beatsPerBar;
        String flagText = String.format(Locale.US, "%d.%d",
                bar + 1, leftBeat - beat + 1);
        flagPaint.getTextBounds(flagText, 0, flagText.length(), textBounds);
        // The width fits the measured text plus an inset on each side and 3 dp of slack, so the
        // flag shrinks to its label.
        flagWidths[index] = textBounds.width() + flagTextInset * 2 + dpToPx(3);
        flagBitmaps[index] = Bitmap.createBitmap(flagWidths[index], flagHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flagBitmaps[index]);
        canvas.drawColor(ContextCompat.getColor(BrilarixActivity.getInstance(), R.color.wave_flag_bgnd));
        canvas.drawText(flagText, flagTextInset, flagHeight - flagPadding, flagPaint);
    }

    // Replace the default onDraw method to draw draggable marker flags.
    // The flag drags with the pointer but locks to beats.
    // The handle and flag remain visible while the marker line
    // is just offscreen.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int markerPointingX;
        markerVisible[0] = markerVisible[1] = false;
        // With no marker positions nothing is drawn, and both markers stay invisible to touch.
        if (!BrilarixActivity.getMarkerPositions(markerPositions)) {
            return;
        }

        // Generate the flag bitmaps on the first drawing with marker positions.
        if (!positionsInitialized) {
            positionsInitialized = true;
            Metronome.initSettings();
            int tempo = Metronome.getTempo();
            int startDelay = Metronome.getStartDelay();
            int beatsPerBar = Metronome.getBeatsPerBar();
            float beatDuration = 60f / (float) tempo;
            // The beat index is (time - startDelay) / beatDuration, rounded half up. For example,
            // tempo 120 gives 0.5 s beats, so 4.6 s with no start delay gives floor(9.2 + 0.5) =
            // 9.
            int leftBeat = (int) Math.floor((markerPositions[0] - (float) startDelay) / beatDuration + 0.5f);
            int rightBeat = (int) Math.floor((markerPositions[1] - (float) startDelay) / beatDuration + 0.5f);
            createFlagBitmap(0, leftBeat, beatsPerBar);
            createFlagBitmap(1, rightBeat, beatsPerBar);
        }

        // Left marker: its handle and flag end at the line, so they sit to its left, and
        // everything before the line is shaded.
        markerPointingX = (int) (BrilarixActivity.zoomFactor * 50f *
                markerPositions[0]) + offsetSource.getScrollOffset();
        markerX[0] = markerPointingX - handleWidth;
        int flagX = markerPointingX - flagWidths[0];
        if (markerPointingX < (viewWidth - 1)) {
            // A line at or left of x 0 is not drawn at all, since its handle would also be off
            // screen.
            if (markerPointingX > 0) {
                canvas.drawRect(0, 0, markerPointingX, viewHeight, maskPaint);
                canvas.drawLine(markerPointingX, 0, markerPointingX, viewHeight, linePaint);
                canvas.drawBitmap(handleBitmap, markerX[0], handleTop, null);
                canvas.drawBitmap(flagBitmaps[0], flagX, flagY, null);
                markerVisible[0] = true;
            }
        } else {
            // The line is at or past the right edge, so the whole view is before it and shaded.
            // The handle is drawn while its left edge is still on screen; otherwise a right
            // chevron points toward the marker.
            canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);
            if (markerPointingX - handleWidth < viewWidth) {
                canvas.drawBitmap(handleBitmap, markerX[0], handleTop, null);
                canvas.drawBitmap(flagBitmaps[0], flagX, flagY, null);
                markerVisible[0] = true;
            } else {
                canvas.drawBitmap(chevronRightBitmap, chevronRightX, chevronRightY, null);
            }
        }

        markerPointingX = (int) (BrilarixActivity.zoomFactor * 50f *
                markerPositions[1]) + offsetSource.getScrollOffset();
        // Right marker: handle and flag start one pixel right of the line, and the area after the
        // line is shaded.
        flagX = markerPointingX + 1;
        markerX[1] = flagX;
        if (markerPointingX > 0) {
            if (markerPointingX < (viewWidth - 1)) {
                canvas.drawRect(markerPointingX, 0, viewWidth, viewHeight, maskPaint);
                canvas.drawLine(markerPointingX, 0, markerPointingX, viewHeight, linePaint);
                canvas.drawBitmap(handleBitmap, markerX[1], handleTop, null);
                canvas.drawBitmap(flagBitmaps[1], flagX, flagY, null);
                markerVisible[1] = true;
            }
        } else {
            // The line is at or left of x 0, so the whole view lies after it. The handle is drawn
            // while its right edge still reaches x 0; otherwise a left chevron points toward the
            // marker.
            canvas.drawRect(0, 0, viewWidth, viewHeight, maskPaint);
            if (markerPointingX + handleWidth >= 0) {
                canvas.drawBitmap(handleBitmap, markerX[1], handleTop, null);
                canvas.drawBitmap(flagBitmaps[1], flagX, flagY, null);
                markerVisible[1] = true;
            } else {
                canvas.drawBitmap(chevronLeftBitmap, chevronLeftX, chevronY, null);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The handle is centred vertically, flags sit an eighth of the way down, and the chevrons
        // are inset an eighth of the width from each side and centred vertically.
        handleTop = (h - handleHeight) / 2;
        flagY = h / 8;
        chevronLeftX = w / 8;
        chevronY = (h - chevronLeftBitmap.getHeight()) / 2;
        chevronRightX = viewWidth - chevronLeftX - chevronRightBitmap.getWidth();
        chevronRightY = chevronY;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // No dragging while playing, speaking or playing while recording.
        if (PlaybackState.getState() == PlaybackState.STATE_PLAYING ||
                PlaybackState.getState() == PlaybackState.STATE_SPEAKING ||
                PlaybackState.getState() == PlaybackState.STATE_RECORD_PLAY ||
                (!markerVisible[0] && !markerVisible[1])) {
            // Returning false leaves the event unconsumed, so no drag starts.
            return false;
        }

        // The previous x is kept on every event so that MOVE can pass the distance since the last
        // event.
        lastTouchX = touchX;
        touchX = (int) motionEvent.getX();
        int touchY = (int) motionEvent.getY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragTarget = -1;
                dragOffset = 0;
                // A hit needs y inside the handle band and x between the left handle's left edge
                // and the right handle's right edge. The left handle wins up to its right edge.
                if (touchY >= handleTop && touchY < handleTop + handleHeight) {
                    if (touchX >= markerX[0] && touchX < markerX[1] + handleWidth) {
                        if (touchX < markerX[0] + handleWidth) {
                            dragTarget = 0;
                            // markerX[0] + handleWidth is the left line's x, so the offset is
                            // pointer minus line. For the right handle it is pointer minus the
                            // handle's left edge (line + 1).
                            dragOffset = touchX - (markerX[0] + handleWidth);
                            // Consuming ACTION_DOWN is what makes Android deliver the following
                            // MOVE and UP events to this view.
                            return true;
                        } else if (touchX > markerX[1]) {
                            dragTarget = 1;
                            dragOffset = touchX - markerX[1];
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragTarget >= 0) {
                    int xStart = touchX;
                    int xOffset = xStart - lastTouchX;
                    // Subtracting dragOffset turns the pointer x back into the marker's reference
                    // x, so the marker does not jump by the grab offset.
                    dragMarker(xStart - dragOffset, xOffset, false);
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragTarget >= 0) {
                    // On release the stored positions are published; dragTarget stays set until
                    // the next ACTION_DOWN resets it.
                    BrilarixActivity.updateMarkers(false);
                    return true;
                }
                break;
        }
        return false;
    }

    public void setOffsetSource(MarkerOffsetSource offsetSource) {
        this.offsetSource = offsetSource;
    }

    /**
     * Converts a pixel x to seconds and then to the nearest beat. For example, zoom 1 gives 50
     * px/s, so x 250 with scroll offset 0 is 5 s, which is beat 10 at tempo 120 with no start
     * delay. The left marker accepts beats 0 to rightBeat - 1, and the right marker any beat after
     * leftBeat. Beats outside these bounds leave the marker and its flag unchanged, and the method
     * returns early when no positions exist.
     */
    public synchronized void dragMarker(int x, int offset, boolean isFlingInProgress) {
        float[] positions = new float[2];
        if (!BrilarixActivity.getMarkerPositions(positions)) {
            return; // no marker positions available
        }
        int tempo = Metronome.getTempo();
        int startDelay = Metronome.getStartDelay();
        int beatsPerBar = Metronome.getBeatsPerBar();
        float beatDuration = 60f / (float) tempo;
        float pixelsPerSecond = BrilarixActivity.zoomFactor * 50f;
        float position = (float) (x - offsetSource.getScrollOffset()) / pixelsPerSecond;
        int dragLocation = (int) Math.floor((position - (float) startDelay) / beatDuration + 0.5f);
        int leftBeat = (int) Math.floor((positions[0] - (float) startDelay) / beatDuration + 0.5f);
        int rightBeat = (int) Math.floor((positions[1] - (float) startDelay) / beatDuration + 0.5f);

        if (dragTarget == 0) {
            if (dragLocation >= 0 && dragLocation < rightBeat) {
                // Replace flag with updated one displaying the new position
                createFlagBitmap(dragTarget, dragLocation, beatsPerBar);
                positions[0] = (float) (dragLocation) * beatDuration + (float) startDelay;
                BrilarixActivity.setMarkerPosition(0, positions[0]);
            }
        } else if (dragTarget == 1) {
            if (dragLocation > leftBeat) {
                // Replace flag with updated one displaying the new position
                createFlagBitmap(dragTarget, dragLocation, beatsPerBar);
                positions[1] = (float) dragLocation * beatDuration + (float) startDelay;
                BrilarixActivity.setMarkerPosition(1, positions[1]);
            }
        }
    }

    /**
     * Rounds both markers to beats and restores leftBeat >= 0 and rightBeat > leftBeat. The marker
     * named by markerToSnap keeps its beat and the other gives way. For example, snapping 1 with
     * left beat 5 and right beat 3 moves left to beat 2.
     */
    public void snapMarkers(int markerToSnap) {
        float[] positions = new float[2];
        // Get current marker positions
        BrilarixActivity.getMarkerPositions(positions);
        int tempo = Metronome.getTempo();
        int startDelay = Metronome.getStartDelay();
        int beatsPerBar = Metronome.getBeatsPerBar();
        float beatDuration = 60f / (float) tempo;
        int leftBeat = (int) Math.floor((positions[0] - (float) startDelay) / beatDuration + 0.5f);
        int rightBeat = (int) Math.floor((positions[1] - (float) startDelay) / beatDuration + 0.5f);

        if (markerToSnap == 0) {
            leftBeat = Math.max(leftBeat, 0);
            if (rightBeat <= leftBeat) {
                rightBeat = leftBeat + 1;
            }
        } else {
            // Right is kept at 1 or more so that a left beat of at least 0 still fits before it.
            rightBeat = Math.max(rightBeat, 1);
            if (leftBeat >= rightBeat) {
                leftBeat = rightBeat - 1;
            }
            leftBeat = Math.max(leftBeat, 0);
        }

        // Both times are written back and both flags rebuilt, even if only one beat changed.
        positions[0] = leftBeat * beatDuration + (float) startDelay;
        positions[1] = rightBeat * beatDuration + (float) startDelay;
        BrilarixActivity.setMarkerPosition(0, positions[0]);
        BrilarixActivity.setMarkerPosition(1, positions[1]);
        createFlagBitmap(0, leftBeat, beatsPerBar);
        createFlagBitmap(1, rightBeat, beatsPerBar);
    }

    private int dpToPx(float dp) {
        // Scales by screen density and rounds half up; for example, 3 dp at density 2.5 is 7.5,
        // which becomes 8.
        float px = dp * getContext().getResources().getDisplayMetrics().density;
        return (int) (px + 0.5f);
    }

    /**
     * Supplies the pixel scroll offset added to each marker's time-based x; onDraw and dragMarker
     * call it without a null check.
     */
    public interface MarkerOffsetSource {
        int getScrollOffset();
    }
}
