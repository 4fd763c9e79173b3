/*
 * Draws a scrollable, zoomable piano-roll grid for one track's note events and edits those events
 * by touch. A two-octave keyboard bitmap and a row-shading bitmap are tiled behind the bar and
 * beat lines. Note rectangles are placed by converting pulse times against a viewport, which is
 * held as a whole-step base plus a pixel offset. Raw touches drive the resize handles and
 * note-body drags, while all other input goes to a gesture detector (scroll, tap, long press) and
 * a scale detector (pinch zoom). Each committed edit goes through the EventUndoManager and is
 * followed by ComposerHost.onEventsChanged, and view settings are written to a per-track tagged
 * text file. The constructor calls initialize, which builds the bitmaps and rectangles that
 * onSizeChanged and updateRowRange later read.
 */
package com.brilarix;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brilarix.lite.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Time uses three units here: pulses for event times and durations (EVT_TIME_UNIT pulses per
 * sixty-fourth note), sixty-fourth notes for scrolling and zoom (scrollBase, zoomUnits), and
 * pixels for drawing. Most helpers convert between these by multiplying or dividing by
 * EVT_TIME_UNIT, zoomUnits and pixelsPerStep.
 */
public class InstrumentsComposerView extends View
{
   // Spacing configuration.
   private static final float DPI_ROWHEIGHT = 30;
   /**
    * Gap in dp between the keyboard bitmap and the note grid; it becomes leftInsetPx and is added
    * into contentRect.left.
    */
   private static final float DPI_LEFTKEYS = 2;
   /**
    * Distance in dp from the division readout's baseline down to the horizontal line of the
    * one-step scale bar drawn under it.
    */
   private static final float DPI_RULERHEIGHT = 7;
   /**
    * Default width in dp of one grid step. Pinch zoom switches zoom level when a step grows past
    * twice this width or shrinks below half of it.
    */
   private static final float DPI_DEFAULTTIMEDIV = 30;
   /**
    * Text size in dp of the division readout, such as "1/4" or "2 bars", drawn in the lower left
    * corner.
    */
   private static final float DPI_DIVLABELSIZE = 20;
   
   // Event timing and codes.
   private static final int EVT_TIME_UNIT = 30; // Pulses per sixty-fourth note.
   /**
    * Longest duration a resize may commit, in pulses: 5760 is 192 sixty-fourths, which is 12 beats
    * of 480 pulses when the beat divisor is 4.
    */
   private static final int MAX_NOTE_DURATION = 5760;
   /**
    * Highest note row that can be shown; updateRowRange clamps topNote to it.
    */
   private static final int MAX_NOTE = 119;
   /**
    * Grouping codes passed to removeNote and addNote. Moves, resizes and velocity changes are each
    * a remove tagged BUNDLED_WITH_NEXT followed by an add tagged BUNDLED_WITH_PREVIOUS, while a
    * plain add or delete uses NOT_BUNDLED.
    */
   private static final int NOT_BUNDLED = 0;
   private static final int BUNDLED_WITH_NEXT = 1;
   private static final int BUNDLED_WITH_PREVIOUS = 2;
   
   // Cached geometry and paints.
   private final int rowHeight;
   /**
    * Field initialisers run after the View constructor, so getContext is already set when dpToPx
    * is called here.
    */
   private final int leftInsetPx = dpToPx(DPI_LEFTKEYS);
   /**
    * Space above the digit height inside one row. The C labels subtract it from a row's bottom
    * edge to reach their text baseline.
    */
   private int labelOffsetY;
   /**
    * Width of the digit "7" in labelPaint. It scales the bar-number spacing, offsets the bar
    * numbers and places labelX.
    */
   private int labelWidth;
   private Bitmap keyboardBitmap;
   /**
    * Touches left of this x are ignored by the keyboard preview; it is set to half a default step
    * in buildGridBitmaps.
    */
   private int keyboardTouchLimit;
   /**
    * Velocity badge image, rebuilt on every draw while a note is selected so that it shows the
    * current velocity.
    */
   private Bitmap velocityBitmap;
   
   /**
    * Hit area of the velocity badge; onDraw moves it each frame and onSingleTapConfirmed tests
    * taps against it.
    */
   private Rect velocityRect;
   private int buttonWidth;
   private int buttonHeight;
   
   /**
    * Scratch rectangle reused for each visible note inside onDraw.
    */
   private Rect noteRect;
   
   private Paint ivoryPaint;
   private Paint ebonyPaint;
   private Paint blackPaint;
   private Paint whitePaint;
   private Paint lightGrayPaint;
   private Paint gridLightPaint;
   private Paint gridDarkPaint;
   private Paint selectionFillPaint;
   private Paint noteStrokePaint;
   private Paint goodStrokePaint;
   private Paint badStrokePaint;
   private Paint validFillPaint;
   private Paint invalidFillPaint;
   private Paint buttonBackgroundPaint;
   private Paint buttonTextPaint;

   private Bitmap deleteBitmap;
   
   /**
    * Two-pixel-wide, two-octave image of row shading. It is stretched across the grid width
    * through rowStripDestRect.
    */
   private Bitmap rowStripBitmap;
   /**
    * Height of twelve rows in pixels. The keyboard and row strip are both tiled down the view in
    * steps of this size.
    */
   private int octaveHeight;
   /**
    * One-octave window into the two-octave keyboard bitmap. updateRowRange slides it down so that
    * the top row lines up with topNote.
    */
   private Rect keyboardSrcRect;
   /**
    * One-octave window into rowStripBitmap, slid by the same offset as keyboardSrcRect so that the
    * shading matches the keys.
    */
   private Rect rowStripRect;
   
   private Bitmap swapBitmap;
   /**
    * Hit areas of the two resize handles beside the selected note; onDraw places them and
    * ACTION_DOWN tests them.
    */
   private Rect leftHandleRect;
   private Rect rightHandleRect;
   /**
    * Baseline y for bar numbers, centring the digit height inside the top row.
    */
   private int labelBaselineY;

   /**
    * Right edge of the C octave labels inside the keyboard; each label is drawn ending at this x.
    */
   private int labelX;
   private final int noteInsetPx = dpToPx(2);
   private final int handleGapPx = dpToPx(2);
   /**
    * Grid area right of the keyboard, created in onSizeChanged. It stays null until the first
    * layout, which resetSession checks.
    */
   private Rect contentRect;
   /**
    * Destination for one octave of the row strip, as wide as the grid; onDraw moves it down in
    * octaveHeight steps.
    */
   private Rect rowStripDestRect;
   private Rect keyboardDestRect;
   
   /**
    * Hit area of the delete badge, placed above the selected note to the right of its centre.
    */
   private Rect deleteRect;

   /**
    * Left edge of the viewport in sixty-fourth notes. Scrolling and zooming move it in whole
    * zoomUnits steps and keep it at zero or above.
    */
   private int scrollBase;
   /**
    * Pixel part of the horizontal scroll inside the current step. onScroll keeps it from 0 up to
    * pixelsPerStep - 1 by carrying whole steps into scrollBase.
    */
   private int scrollOffsetX;
   /**
    * Current on-screen width of one grid step; pinch zoom changes it and loadState may restore it.
    */
   private int pixelsPerStep;
   /**
    * Default step width in pixels. It sizes the keyboard and the zoom thresholds and is restored
    * by resetSession.
    */
   private int defaultStepPx;
   
   private Paint rulerPaint;
   private Paint labelPaint;
   private Paint timeLabelPaint;
   
   // Musical definitions.
   private int topNote;
   /**
    * Pixels by which the top row is scrolled up out of view, kept from 0 up to rowHeight - 1 by
    * onScroll.
    */
   private int noteOffsetY;
   /**
    * Lowest row that is at least partly visible; updateRowRange derives it and onDraw skips notes
    * outside topNote to bottomNote.
    */
   private int bottomNote;

   /**
    * Sixty-fourth notes covered by one grid step. It halves or doubles as pinch zoom crosses
    * thresholds, and jumps between one beat and one bar.
    */
   private int zoomUnits;
   /**
    * Sixty-fourth notes in one beat: 16 when the beat divisor is 4, otherwise 8. A bar is this
    * times beatsPerBar.
    */
   private int baseZoomUnits;
   /**
    * Snap code from 1 to 6; getPulsesPerSnap and getSixtyFourthPerSnap turn it into a length.
    */
   private int snapCode;
   
   // Touch interaction state.
   private float touchStartX;
   private float touchStartY;
   
   /**
    * Index of the note being moved after a long press, or -1. onDraw hides it from the normal note
    * pass.
    */
   private int dragIndex;
   /**
    * Index of the note selected by a tap, or -1. A selected note gets resize handles, a velocity
    * badge and a delete badge.
    */
   private int editIndex;
   private boolean draggingLeft;
   private boolean draggingRight;
   /**
    * True while dragRect does not overlap another note on its row. It picks green or red feedback
    * and gates committing on ACTION_UP.
    */
   private boolean previewActive;
   
   /**
    * selectionRect follows the finger in raw pixels, and dragRect is the grid-snapped placement
    * that would be committed.
    */
   private Rect selectionRect;
   private Rect dragRect;
   private int rulerInsetPx = dpToPx(DPI_RULERHEIGHT);
   private int rulerTickStartPx = dpToPx(5);
   private int rulerTickEndPx = dpToPx(9);
   
   private GestureDetector gestureDetector;
   private ScaleGestureDetector scaleDetector;
   
   // Persistent models.
   public EventUndoManager events;
   
   private int beatsPerBar;
   private int beatDivisor;
   /**
    * Pulses per beat: 1920 pulses (64 sixty-fourths of 30 pulses) divided by the beat divisor, so
    * 480 for a divisor of 4.
    */
   private int pulsesPerWhole;
   private int defaultVelocity;
   private boolean isDemo;
   private ComposerHost host;
   private Context context;
   private int trackId;
   
   /**
    * Row of chordTable used when chord mode is on; 0 places a single note.
    */
   private int chordIndex;   
   
   // Chord intervals in semitones; each row ends with -1 and row 0 is a single note.
   private int[][] chordTable = {
                {0, -1, -1, -1, -1, -1, -1},    {0, 4, 7, -1, -1, -1, -1}, {0, 3, 7, -1, -1, -1, -1}, {0, 2, 7, -1, -1, -1, -1}, {0, 5, 7, -1, -1, -1, -1},    {0, 4, 8, -1, -1, -1, -1},
                {0, 3, 6, 9, -1, -1, -1},       {0, 4, 7, 10, -1, -1, -1}, {0, 4, 7, 11, -1, -1, -1}, {0, 4, 7, 10, 14, -1, -1}, {0, 4, 7, 14, -1, -1, -1},  {0, 3, 7, 14, -1, -1, -1},
                {0, 3, 6, 10, 14, -1, -1},      {0, 4, 7, 10, 14, 17, -1}, {0, 3, 7, 10, 14, 17, -1}};

   /**
    * Paints and cached button bitmaps are created first, then row metrics, then the detectors. The
    * host lookup and initialize run last, because initialize reads the host, the paints, rowHeight
    * and defaultStepPx.
    */
   public InstrumentsComposerView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      this.context = context;
      // Demo mode forces single notes through getChordIndex and setChordIndex.
      isDemo = BrilarixActivity.isDemo;

      // Create ivory paint for key background.
      ivoryPaint = new Paint();
      ivoryPaint.setColor(ContextCompat.getColor(context, R.color.instruments_ivory));
      
      // Create ebony paint for key background.
      ebonyPaint = new Paint();
      ebonyPaint.setColor(ContextCompat.getColor(context, R.color.instruments_ebony));
      
      // Create black paint for key outlines.
      blackPaint = new Paint();
      blackPaint.setColor(ContextCompat.getColor(context, R.color.instruments_black));
      blackPaint.setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
      
      // Create white paint for grid background.
      whitePaint = new Paint();
      whitePaint.setColor(ContextCompat.getColor(context, R.color.instruments_white));
      
      // Create light gray paint for grid background.
      lightGrayPaint = new Paint();
      lightGrayPaint.setColor(ContextCompat.getColor(context, R.color.instruments_light_gray));
      
      // Create paint for light grid lines.
      gridLightPaint = new Paint();
      gridLightPaint.setColor(ContextCompat.getColor(context, R.color.instruments_grid_light));
      gridLightPaint.setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
      
      // Create paint for dark grid lines.
      gridDarkPaint = new Paint();
      gridDarkPaint.setColor(ContextCompat.getColor(context, R.color.instruments_grid_dark));
      gridDarkPaint.setStrokeWidth(AppUtils.dpToPx(context, 1.0f));
      
      selectionFillPaint = new Paint();
      selectionFillPaint.setColor(ContextCompat.getColor(context, R.color.instruments_light_blue_transparent));

      noteStrokePaint = new Paint();
      noteStrokePaint.setStyle(Paint.Style.STROKE);
      noteStrokePaint.setStrokeWidth(dpToPx(1));
      noteStrokePaint.setColor(ContextCompat.getColor(context, R.color.instruments_blue));

      goodStrokePaint = new Paint();
      goodStrokePaint.setStyle(Paint.Style.STROKE);
      goodStrokePaint.setStrokeWidth(dpToPx(3));
      goodStrokePaint.setColor(ContextCompat.getColor(context, R.color.instruments_green));

      badStrokePaint = new Paint();
      badStrokePaint.setStyle(Paint.Style.STROKE);
      badStrokePaint.setStrokeWidth(dpToPx(3));
      badStrokePaint.setColor(ContextCompat.getColor(context, R.color.instruments_red));

      validFillPaint = new Paint();
      validFillPaint.setColor(ContextCompat.getColor(context, R.color.instruments_green_transparent));

      invalidFillPaint = new Paint();
      invalidFillPaint.setColor(ContextCompat.getColor(context, R.color.instruments_red_transparent));
      
      Bitmap deleteBitmapSrc = AppUtils.drawableToBitmap(context, R.drawable.ic_delete_white);
      // Button bitmaps are twice the icon size. The icon is drawn offset by half its own size,
      // which centres it on the dark circle.
      buttonWidth = deleteBitmapSrc.getWidth() * 2;
      buttonHeight = deleteBitmapSrc.getHeight() * 2;
      deleteBitmap = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888);
      deleteRect = new Rect(0, 0, buttonWidth, buttonHeight);

      buttonBackgroundPaint = new Paint();
      buttonBackgroundPaint.setColor(ContextCompat.getColor(context, R.color.instruments_black_transparent));
      buttonBackgroundPaint.setAntiAlias(true);
      Canvas deleteCanvas = new Canvas(deleteBitmap);
      deleteCanvas.drawCircle(buttonWidth / 2, buttonHeight / 2, buttonHeight / 2, buttonBackgroundPaint);
      deleteCanvas.drawBitmap(deleteBitmapSrc, deleteBitmapSrc.getWidth() / 2, deleteBitmapSrc.getHeight() / 2, null);

      buttonTextPaint = new Paint();
      buttonTextPaint.setColor(ContextCompat.getColor(context, R.color.instruments_white));
      buttonTextPaint.setAntiAlias(true);
      buttonTextPaint.setTextSize(dpToPx(16));

      velocityRect = new Rect(0, 0, buttonWidth, buttonHeight);
      
      // Cache swap icon.
      Bitmap swapBitmapSrc = AppUtils.drawableToBitmap(context, R.drawable.ic_swap_horiz_white);
      swapBitmap = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888);
      leftHandleRect = new Rect(0, 0, buttonWidth, buttonHeight);
      rightHandleRect = new Rect(0, 0, buttonWidth, buttonHeight);

      Canvas swapCanvas = new Canvas(swapBitmap);
      swapCanvas.drawCircle(buttonWidth / 2, buttonHeight / 2, buttonHeight / 2, buttonBackgroundPaint);
      swapCanvas.drawBitmap(swapBitmapSrc, swapBitmapSrc.getWidth() / 2, swapBitmapSrc.getHeight() / 2, null);
      
      labelPaint = new Paint();
      labelPaint.setTextSize(dpToPx(16));
      labelPaint.setAntiAlias(true);
      labelPaint.setColor(ContextCompat.getColor(context, R.color.instruments_grid_dark));
      
      timeLabelPaint = new Paint();
      timeLabelPaint.setTextSize(dpToPx(DPI_DIVLABELSIZE));
      timeLabelPaint.setAntiAlias(true);
      timeLabelPaint.setColor(ContextCompat.getColor(context, R.color.accent));
      
      rulerPaint = new Paint();
      rulerPaint.setStyle(Paint.Style.STROKE);
      rulerPaint.setStrokeWidth(dpToPx(2));
      rulerPaint.setColor(ContextCompat.getColor(context, R.color.accent));
      
      // Define grid definitions and event tracking defaults.
      rowHeight = dpToPx(DPI_ROWHEIGHT);
      
      defaultStepPx = dpToPx(DPI_DEFAULTTIMEDIV);
      
      Rect bounds = new Rect();
      
      // The height of a single digit sets the vertical centring of all row labels.
      labelPaint.getTextBounds("7", 0, 1, bounds);
      
      // With rowHeight 60 and a digit 20 pixels tall, labelOffsetY is 20 and labelBaselineY is 40.
      labelOffsetY = (rowHeight - bounds.height()) / 2;
      labelBaselineY = (rowHeight + bounds.height()) / 2;
      labelWidth = bounds.width();
      
      noteRect = new Rect();
      selectionRect = new Rect();
      dragRect = new Rect();
      dragIndex = -1;
      editIndex = -1;
      draggingLeft = false;
      draggingRight = false;
         
      // Handle gestures and scaling consistently.
      gestureDetector = new GestureDetector(context, new GestureListener());
      // Both detectors are fed only the touches that onTouchEvent does not handle itself.
      scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
      
      // The hosting activity has to implement ComposerHost, because every edit and setting goes
      // through this reference.
      host = (ComposerHost)getActivity();
      trackId = host.getTrackId();
      // initialize sets the time signature and default velocity, then resetSession loads events
      // and view state and builds the grid bitmaps.
      initialize(host.getBeatsPerBar(), host.getBeatDivisor(), host.getDefaultNoteValue(), host.getDefaultVelocity());
   }
   
   /**
    * Unwraps ContextWrapper layers until it reaches an Activity; returns null if none is found.
    */
   private Activity getActivity()
   {
      Context context = getContext();
      
      while (context instanceof ContextWrapper)
      {
         // Walk up containers until the hosting activity is found.
         if (context instanceof Activity)
         {
            return (Activity)context;
         }
         
         context = ((ContextWrapper)context).getBaseContext();
      }
      
      return null;
   }
   
   
   /**
    * Snap length in pulses. With a divisor of 4 (480 pulses per beat), codes 1 to 6 give 480, 240,
    * 160, 120, 60 and 30, and any other code gives 480.
    */
   private int getPulsesPerSnap()
   {
      switch (snapCode)
      {
      case 1:
         return pulsesPerWhole;
         
      case 2:
         return pulsesPerWhole / 2;
         
      case 3:
         return pulsesPerWhole / 3;
         
      case 4:
         return pulsesPerWhole / 4;
         
      case 5:
         return pulsesPerWhole / 8;
         
      case 6:
         return pulsesPerWhole / 16;
         
      default:
         return pulsesPerWhole;
      }
   }
   
   /**
    * Snap length in sixty-fourth notes, used only to find the half-snap pixel bias when dragging.
    * Codes 1 to 5 give 16, 8, 5, 4 and 2, and any other code gives 1.
    */
   private float getSixtyFourthPerSnap()
   {
      int per64snap = 1;
      
      switch (snapCode)
      {
      case 1:
         per64snap = 16;
         break;
         
      case 2:
         per64snap = 8;
         break;
         
      case 3:
         per64snap = 5;
         break;
         
      case 4:
         per64snap = 4;
         break;
         
      case 5:
         per64snap = 2;
         break;
         
      default:
         break;
      }
      
      // For a divisor other than 4, the count is halved with integer division, so 5 becomes 2 and
      // 1 becomes 0.
      return beatDivisor == 4 ? per64snap : per64snap / 2;
   }
   
   /**
    * Text for the readout that shows how much time one grid step covers.
    */
   private String getStringPerDiv()
   {
      String stringPerDiv = "";
      
      if (zoomUnits > baseZoomUnits)
      {
         // With beats of 16 sixty-fourths and 4 beats per bar, zoomUnits 128 gives 128 / 16 / 4 =
         // 2 bars.
         int barsPerDiv = zoomUnits / baseZoomUnits / beatsPerBar;
         
         if (barsPerDiv == 1)
         {
            stringPerDiv = "1 " + getResources().getString(R.string.instruments_bar_singular);
         }
         else
         {
            stringPerDiv = barsPerDiv + " " + getResources().getString(R.string.instruments_bar_plural);
         }
      }
      else
      {
         // At or below one beat, the step is shown as a note fraction: zoomUnits 16 gives "1/4",
         // and 8 gives "1/8".
         stringPerDiv = "1/" + (64 / zoomUnits);
      }
      
      return stringPerDiv;
   }
   
   /**
    * Pulse time at the grid's left edge. With scrollBase 32, scrollOffsetX 15, pixelsPerStep 30
    * and zoomUnits 16: (32 + 15 / 30 × 16) × 30 = 1200.
    */
   private int getViewportLeftTime()
   {
      return (int)((scrollBase + scrollOffsetX / (float)pixelsPerStep * zoomUnits) * EVT_TIME_UNIT);
   }
   
   private int getViewportRightTime()
   {
      // One extra step covers the partly visible step at the right edge.
      int visibleDivs = contentRect.width() / pixelsPerStep + 1;
      
      return getViewportLeftTime() + visibleDivs * zoomUnits * EVT_TIME_UNIT;
   }
   
   /**
    * @return Active chord preset index.
    */
   public int getChordIndex()
   {
      // Chord placement is off in demo mode and when the host's chord mode is off, whatever
      // chordIndex holds.
      if (isDemo)
      {
         return 0;
      }
      
      return host.isChordMode() ? chordIndex : 0;
   }
   
   /**
    * @return Coded snap value.
    */
   public int getSnapCoded()
   {
      return snapCode;
   }
   
   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);

      // Repeat the pre-rendered row strip across the content area.
      for (int y = 0; y < viewHeight; y += octaveHeight)
      {
         rowStripDestRect.offsetTo(contentRect.left, y);
         canvas.drawBitmap(rowStripBitmap, rowStripRect, rowStripDestRect, null);
      }
      
      // Draw grid and ruler marks aligned to divisions.
      int units = zoomUnits;
      // divUnits is one bar in sixty-fourths. When a step is shorter than a bar, dark lines mark
      // bar starts and light lines mark the steps in between.
      int divUnits = baseZoomUnits * beatsPerBar;
      int stepsPerBar = 1;
      int stepsPerDiv = 0;
      int unitsPerStep = units;
      
      if (units < divUnits)
      {
         // Split each bar into several draw steps.
         stepsPerBar = divUnits / units;
         // stepsPerDiv is the step within the bar at the left edge; with 64 per bar and 16 per
         // step, a scrollBase of 80 is step 1 of bar 2.
         stepsPerDiv = scrollBase % divUnits / units;
         unitsPerStep = 1;
      }
      else
      {
         // Each draw step spans one or more whole bars.
         unitsPerStep = units / divUnits;
      }
      
      // barNum is 1-based. When a step spans whole bars, unitsPerStep is the bars per step and
      // barNum advances by that at each line.
      int barNum = scrollBase / divUnits + 1;
      int x = contentRect.left - scrollOffsetX;
      
      // Label only every n-th bar so the numbers do not overlap.
      int labelInterval = (int)((5.f + Math.log10(barNum)) * labelWidth) / (pixelsPerStep * stepsPerBar) + 1;
      
      // labelInterval grows with the digit count of barNum and shrinks as bars get wider. With
      // labelWidth 10, pixelsPerStep 10 and one step per bar, bar 1 gives 50 / 10 + 1 = 6, so
      // every sixth bar is numbered.
      if (stepsPerDiv == 0)
      {
         canvas.drawLine(x, contentRect.top, x, contentRect.bottom, gridDarkPaint);

         if ((barNum - 1) % labelInterval == 0)
         {
            int divWidth = labelWidth / 4;
            
            canvas.drawText(Integer.toString(barNum), x + divWidth, labelBaselineY, labelPaint);
         }
      }
      else
      {
         canvas.drawLine(x, contentRect.top, x, contentRect.bottom, gridLightPaint);
      }
      
      for (x += pixelsPerStep; x < contentRect.right; x += pixelsPerStep)
      {
         stepsPerDiv++;
         
         // stepsPerDiv rises by one per step, so this loop wraps at most once per step, to the
         // start of the next bar.
         while (stepsPerDiv >= stepsPerBar)
         {
            barNum += unitsPerStep;
            stepsPerDiv = 0;
         }
         
         if (stepsPerDiv == 0)
         {
            canvas.drawLine(x, contentRect.top, x, contentRect.bottom, gridDarkPaint);

            if ((barNum - 1) % labelInterval == 0)
            {
               int divWidth = labelWidth / 4;
               
               canvas.drawText(Integer.toString(barNum), x + divWidth, labelBaselineY, labelPaint);
            }
         }
         else
         {
            canvas.drawLine(x, contentRect.top, x, contentRect.bottom, gridLightPaint);
         }
      }
      
      // Render visible note events, skipping the active drag target.
      int leftTime = getViewportLeftTime();
      // Only events from the first index up to the first one starting after the right edge are
      // drawn. The early break below relies on events being ordered by start time.
      int rightTime = getViewportRightTime();
      int index = -1;
      
      while (true)
      {
         EventItem evt = events.getEvent(++index);
         
         if (evt == null)
         {
            break;
         }
         
         if (index == dragIndex)
         {
            continue;
         }
         
         int time = evt.getAbsoluteTime();
         
         if (time > rightTime)
         {
            break;
         }
         
         int note = evt.getNote();
         
         if (note >= bottomNote && note <= topNote && evt.getType() == EventItem.NOTE_ON)
         {
            // Pulses become pixels via the step length in pulses: with leftTime 1200, zoomUnits 16
            // (480 pulses) and 30 pixels per step, a note at 1920 starts 720 / 480 × 30 = 45
            // pixels into the grid.
            int left = (int)((time - leftTime) / (float)(zoomUnits * EVT_TIME_UNIT) * pixelsPerStep) + contentRect.left;
            int right = (int)(evt.getDuration() / (float)(zoomUnits * EVT_TIME_UNIT) * pixelsPerStep) + left;
            
            // Notes ending left of the grid are skipped, but notes that only start left of it are
            // drawn and reach under the keyboard, which is painted over them later.
            if (right < contentRect.left)
            {
               continue;
            }
            
            int top = (topNote - note) * rowHeight - noteOffsetY + 0 + noteInsetPx;
            
            noteRect.set(left, top, right, top + rowHeight - 2 * noteInsetPx);
            
            // The selected note is left out here because the overlay below draws it at its preview
            // position.
            if (index != editIndex)
            {
               canvas.drawRect(noteRect, selectionFillPaint);
               canvas.drawRect(noteRect, noteStrokePaint);
            }
         }
      }
      
      // selectionRect shows where the finger has moved the note and dragRect shows where it would
      // snap. Green means no overlap and red means it would collide.
      if (dragIndex >= 0 || editIndex >= 0)
      {
         // Show placement feedback for drag and resize operations.
         if (previewActive)
         {
            canvas.drawRect(selectionRect, validFillPaint);
            canvas.drawRect(dragRect, goodStrokePaint);
         }
         else
         {
            canvas.drawRect(selectionRect, invalidFillPaint);
            canvas.drawRect(dragRect, badStrokePaint);
         }
      }
      
      if (editIndex >= 0)
      {
         // Swap-icon handles sit beside the selection, vertically centred, separated by
         // handleGapPx.
         leftHandleRect.offsetTo(selectionRect.left - leftHandleRect.width() - handleGapPx, selectionRect.centerY() - leftHandleRect.height() / 2);
         rightHandleRect.offsetTo(selectionRect.right + handleGapPx, selectionRect.centerY() - rightHandleRect.height() / 2);

         canvas.drawBitmap(swapBitmap, leftHandleRect.left, leftHandleRect.top, null);
         canvas.drawBitmap(swapBitmap, rightHandleRect.left, rightHandleRect.top, null);

         // Build and place the velocity badge above the selected note.
         buildVelocityButton();
         
         // The velocity badge sits above the selection to the left of its centre, and the delete
         // badge sits to the right.
         velocityRect.offsetTo(selectionRect.centerX() - velocityRect.width() - handleGapPx, selectionRect.top - velocityRect.height() - handleGapPx);

         canvas.drawBitmap(velocityBitmap, velocityRect.left, velocityRect.top, null);
         
         deleteRect.offsetTo(selectionRect.centerX() + handleGapPx, selectionRect.top - deleteRect.height() - handleGapPx);
         
         canvas.drawBitmap(deleteBitmap, deleteRect.left, deleteRect.top, null);

      }
      
      // Draw the prepared keyboard artwork down the left edge.
      for (int y = 0; y < viewHeight; y += octaveHeight)
      {
         // The keyboard is drawn after the notes so that it covers any note bodies scrolled left
         // of the grid.
         keyboardDestRect.offsetTo(0, y);
         canvas.drawBitmap(keyboardBitmap, keyboardSrcRect, keyboardDestRect, null);
      }
      
      // Label visible C keys inside the keyboard gutter.
      int arrayPos = topNote % 12 + 1;
      // Puts the first C label on its row. With topNote 72 (72 % 12 is 0) the top row is C,
      // arrayPos is 1, y is labelBaselineY, and the label reads "C4" because 72 / 12 - 2 is 4.
      int y = arrayPos * rowHeight - noteOffsetY + 0 - labelOffsetY;
      int octave = topNote / 12 - 2;
      
      // Drawing continues one row past the bottom so that a partly visible C row still gets its
      // label.
      while (y < viewHeight + rowHeight)
      {
         String note = "C" + Integer.toString(octave);
         int noteWidth = (int)labelPaint.measureText(note);
         
         canvas.drawText(note, labelX - noteWidth, y, labelPaint);
         
         y += octaveHeight;
         octave--;
      }
      
      // Show the current division readout and a one-step scale bar under it.
      int left = contentRect.left + rowHeight;
      // The readout sits one row above the bottom, indented by one row height from the grid's left
      // edge.
      int top = contentRect.bottom - rowHeight;
      String stringPerDiv = getStringPerDiv();
      
      canvas.drawText(stringPerDiv, left, top, timeLabelPaint);
      
      // The scale bar is exactly one step wide, so it shows on screen the length named by the
      // readout.
      int right = left + pixelsPerStep;
      int beginY = top + rulerInsetPx;
      int tickTop = top + rulerTickStartPx;
      int tickBottom = top + rulerTickEndPx;
      
      canvas.drawLine(left, beginY, right, beginY, rulerPaint);
      canvas.drawLine(left, tickTop, left, tickBottom, rulerPaint);
      canvas.drawLine(right, tickTop, right, tickBottom, rulerPaint);      
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      super.onSizeChanged(w, h, oldw, oldh);
      
      // The bitmaps must already exist here, since the grid's left edge and the source window
      // depend on the keyboard bitmap's size.
      viewWidth = w;
      viewHeight = h;
      
      contentRect = new Rect(keyboardBitmap.getWidth() + leftInsetPx, 0, viewWidth, viewHeight);
      // The bitmaps are two octaves tall, so half their height is one octave, which matches the
      // tiling step in onDraw.
      rowStripDestRect = new Rect(0, 0, contentRect.width(), keyboardBitmap.getHeight() / 2);
      keyboardSrcRect = new Rect(0, 0, keyboardBitmap.getWidth(), keyboardBitmap.getHeight() / 2);
      
      // Must follow the contentRect assignment, because updateRowRange derives bottomNote from the
      // grid height.
      updateRowRange();
   }

   private int viewWidth;
   private int viewHeight;
   
   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      float x = event.getX();
      float y = event.getY();
      
      switch (event.getAction())
      {
      case MotionEvent.ACTION_DOWN:
         touchStartX = x;
         touchStartY = y;
         
         // Coordinates relative to the grid; a negative screenX means the touch is over the
         // keyboard.
         int screenX = (int)x - contentRect.left, screenY = (int)y - contentRect.top;
      
         // Keyboard taps only preview notes; gesture handling ignores them.
         if (x > keyboardTouchLimit && screenX < 0)
         {
            // Returning false for the keyboard down event means the rest of that gesture is not
            // delivered to this view, so keyboard touches never reach the detectors.
            host.previewNote(noteAtY(screenY));
            return false;
         }
         
         // A down event on either handle of the selected note starts a resize. It is consumed here
         // so that the detectors do not also treat it as a scroll.
         if (editIndex >= 0)
         {
            draggingLeft = leftHandleRect.contains((int)x, (int)y);
            draggingRight = rightHandleRect.contains((int)x, (int)y);
            
            if (draggingLeft || draggingRight)
            {
               return true;
            }
         }
         break;
         
      case MotionEvent.ACTION_MOVE:
         // Dragging a resize handle previews the new bounds of the edited event.
         if (draggingLeft)
         {
            // The left edge follows the finger by the delta since the last move; a move that would
            // leave less than one pixel of width is ignored.
            int newLeft = selectionRect.left + (int)(x - touchStartX);
            
            if (newLeft + 1 >= selectionRect.right)
            {
               return true;
            }
            
            selectionRect.set(newLeft, selectionRect.top, selectionRect.right, selectionRect.bottom);
            
            // Adds half a snap in pixels so that the floor division below rounds to the nearest
            // snap. With snap code 1, pixelsPerStep 30 and zoomUnits 16, that is 16 × 30 / 16 / 2
            // = 15 pixels.
            int left = selectionRect.left - contentRect.left + (int)(getSixtyFourthPerSnap() * pixelsPerStep / (float)zoomUnits / 2);
            int note = noteAtY(selectionRect.centerY());
            int snap = getPulsesPerSnap();
            
            // Snaps the pulse time down to a multiple of the snap; the next line converts it back
            // to grid pixels.
            left = (pixelToTime(left) / snap) * snap;
            left = (int)((left - getViewportLeftTime()) / (float)(zoomUnits * EVT_TIME_UNIT) * pixelsPerStep) + contentRect.left;
            
            int right = selectionRect.right;
            int top = (topNote - note) * rowHeight - noteOffsetY + 0 + noteInsetPx;
            
            dragRect.set(left, top, right, top + rowHeight - 2 * noteInsetPx);
            
            // Reject previews that would overlap another event on the row.
            final Rect otherRect = new Rect();
            
            // Scans the same note row for a collision. The edited note itself is skipped, and so
            // are events that are not NOTE_ON.
            previewActive = true;
            
            int i = -1;
            
            while (true)
            {
               EventItem evt = events.getEvent(++i);
               
               if (evt == null)
               {
                  break;
               }
               
               if (i == editIndex)
               {
                  continue;
               }
               
               if (evt.getNote() == note && evt.getType() == EventItem.NOTE_ON)
               {
                  otherRect.set(getEventRect(evt));
                  
                  // Pulling the other note in by one pixel on each side lets notes that only touch
                  // count as not overlapping.
                  otherRect.set(otherRect.left + 1, otherRect.top, otherRect.right - 1, otherRect.bottom);
                  
                  // Once a note starts at or after the preview's right edge, no later note can
                  // overlap, given time-ordered events.
                  if (dragRect.right <= otherRect.left)
                  {
                     break;
                  }
                  
                  if (Rect.intersects(dragRect, otherRect))
                  {
                     previewActive = false;
                     break;
                  }
               }
            }
            
            // Resetting the start point makes the next move apply only the new delta.
            touchStartX = x;
            touchStartY = y;
            
            invalidate();            
            return true;
         }
         else if (draggingRight)
         {
            // Mirrors the left-handle case: the right edge follows the finger, is biased by half a
            // snap and is then snapped down.
            int newRight = selectionRect.right + (int)(x - touchStartX);
            
            if (newRight - 1 <= selectionRect.left)
            {
               return true;
            }
            
            selectionRect.set(selectionRect.left, selectionRect.top, newRight, selectionRect.bottom);
            
            int right = selectionRect.right - contentRect.left + (int)(getSixtyFourthPerSnap() * pixelsPerStep / (float)zoomUnits / 2);
            int note = noteAtY(selectionRect.centerY());
            int snap = getPulsesPerSnap();
            
            right = (pixelToTime(right) / snap) * snap;
            
            // The left edge stays where the last snapped preview put it, which is the note's own
            // start when the resize began.
            int left = dragRect.left;
            
            right = (int)((right - getViewportLeftTime()) / (float)(zoomUnits * EVT_TIME_UNIT) * pixelsPerStep) + contentRect.left;
            
            int top = (topNote - note) * rowHeight - noteOffsetY + 0 + noteInsetPx;
            
            dragRect.set(left, top, right, top + rowHeight - 2 * noteInsetPx);
            
            // Reject previews that would overlap another event on the row.
            Rect otherRect = new Rect();
            
            previewActive = true;
            
            int i = -1;
            
            while (true)
            {
               EventItem evt = events.getEvent(++i);
               
               if (evt == null)
               {
                  break;
               }
               
               if (i == editIndex)
               {
                  continue;
               }
               
               if (evt.getNote() == note && evt.getType() == EventItem.NOTE_ON)
               {
                  otherRect.set(getEventRect(evt));
                  
                  otherRect.set(otherRect.left + 1, otherRect.top, otherRect.right - 1, otherRect.bottom);
                  
                  if (dragRect.right <= otherRect.left)
                  {
                     break;
                  }
                  
                  if (Rect.intersects(dragRect, otherRect))
                  {
                     previewActive = false;
                     break;
                  }
               }
            }
            
            touchStartX = x;
            touchStartY = y;
            
            invalidate();            
            return true;
         }
         // Drag a note body, snapped to the active grid.
         else if (dragIndex >= 0)
         {
            // The raw rectangle follows the finger in both axes, and the snapped copy keeps its
            // width while taking the nearest snap time and the row under its centre.
            selectionRect.offset((int)(x - touchStartX), (int)(y - touchStartY));
            
            int left = selectionRect.left - contentRect.left + (int)(getSixtyFourthPerSnap() * pixelsPerStep / (float)zoomUnits / 2);
            int note = noteAtY(selectionRect.centerY());
            int snap = getPulsesPerSnap();
            
            left = (pixelToTime(left) / snap) * snap;
            left = (int)((left - getViewportLeftTime()) / (float)(zoomUnits * EVT_TIME_UNIT) * pixelsPerStep) + contentRect.left;
            
            // A move keeps the note's on-screen width, so its duration is unchanged.
            int right = left + dragRect.width();
            int top = (topNote - note) * rowHeight - noteOffsetY + 0 + noteInsetPx;
            
            dragRect.set(left, top, right, top + rowHeight - 2 * noteInsetPx);
            
            final Rect otherRect = new Rect();
            
            previewActive = true;

            int i = -1;
            
            while (true)
            {
               EventItem evt = events.getEvent(++i);
               
               if (evt == null)
               {
                  break;
               }
               
               if (i == dragIndex)
               {
                  continue;
               }
               
               if (evt.getNote() == note && evt.getType() == EventItem.NOTE_ON)
               {
                  otherRect.set(getEventRect(evt));
                  
                  otherRect.set(otherRect.left + 1, otherRect.top, otherRect.right - 1, otherRect.bottom);
                  
                  if (dragRect.right <= otherRect.left)
                  {
                     break;
                  }
                  
                  if (Rect.intersects(dragRect, otherRect))
                  {
                     previewActive = false;
                     break;
                  }
               }
            }
            
            touchStartX = x;
            touchStartY = y;
            
            invalidate();            
            return true;
         }
         break;
         
      case MotionEvent.ACTION_UP:
         // Commit a valid resize by replacing the edited event.
         if (editIndex >= 0 && (draggingLeft || draggingRight))
         {
            // An invalid preview is dropped, but the selection and handle state are still cleared
            // below.
            if (previewActive)
            {
               // Duration comes from the snapped preview edges converted back to pulses.
               int time = pixelToTime(dragRect.left - contentRect.left);
               int width = pixelToTime(dragRect.right - contentRect.left) - time;
               
               // A resize shorter than one snap is widened to one snap. When dragging the left
               // handle, the start moves so that the right edge stays put.
               if (width < getPulsesPerSnap())
               {
                  width = getPulsesPerSnap();
                  
                  if (draggingLeft)
                  {
                     time = pixelToTime(dragRect.right - contentRect.left) - width;
                  }
               }
               
               // Longer notes are cut to MAX_NOTE_DURATION, anchored the same way, and a message
               // shows the limit.
               if (width > MAX_NOTE_DURATION)
               {
                  width = MAX_NOTE_DURATION;
                  
                  if (draggingLeft)
                  {
                     time = pixelToTime(dragRect.right - contentRect.left) - width;
                  }
                  
                  String limitString = getResources().getString(R.string.instruments_max_note_value_1) + " 12";
                  
                  limitString += " " + getResources().getString(R.string.instruments_max_note_value_2);
                  
                  Snackbar snackbar = Snackbar.make(getRootView().findViewById(R.id.instruments_piano_roll_layout), limitString, Snackbar.LENGTH_LONG);
                  
                  TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                  
                  snackBarTextView.setSingleLine(false);
                  snackbar.show();
               }
               
               EventItem evt = events.getEvent(editIndex);
               
               int note = evt.getNote();
               int velocity = evt.getVelocity();
               
               // The edit replaces the note: the old one is removed and a new one is added with
               // the new time and width, keeping its note number and velocity.
               events.removeNote(editIndex, BUNDLED_WITH_NEXT);
               
               editIndex = events.addNote(time, note, width, velocity, 480, BUNDLED_WITH_PREVIOUS, false);
               
               host.onEventsChanged();
            }
            
            draggingLeft = false;
            draggingRight = false;
            // The selection is cleared after a resize, so the user taps again to edit further.
            editIndex = -1;
            
            invalidate();
            return true;
         }
         else if (dragIndex >= 0)
         {
            if (previewActive)
            {
               int time = pixelToTime(dragRect.left - contentRect.left);
               int note = noteAtY(dragRect.centerY());
               EventItem evt = events.getEvent(dragIndex);
               int evtTime = evt.getAbsoluteTime();
               int evtNote = evt.getNote();
               int width = evt.getDuration();
               int velocity = evt.getVelocity();
               
               // Only a move that changes the time or the row is committed; dropping in place
               // leaves the events untouched.
               if (time != evtTime || note != evtNote)
               {
                  events.removeNote(dragIndex, BUNDLED_WITH_NEXT);
                  
                  dragIndex = events.addNote(time, note, width, velocity, 480, BUNDLED_WITH_PREVIOUS, false);
                  host.onEventsChanged();
               }
            }
            
            dragIndex = -1;
            
            invalidate();
            return true;
         }
         break;
      }
      
      // Everything not consumed above, including the starts of taps, scrolls and pinches, goes to
      // both detectors.
      scaleDetector.onTouchEvent(event);
      gestureDetector.onTouchEvent(event);
      return true;
   }

   private class GestureListener extends GestureDetector.SimpleOnGestureListener
   {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
      {
         // Scroll distances are rounded to whole pixels; a positive distance means the content
         // moves left or up.
         int scrollY = (int)(distanceY + 0.5f);
         
         // Dropping the selection while scrolling stops its overlay from staying at screen
         // positions the notes have scrolled away from.
         editIndex = -1;
         scrollOffsetX += (int)(distanceX + 0.5f);
         
         // Carries whole steps from the pixel offset into scrollBase. With 30-pixel steps, an
         // offset of 25 scrolled by 10 becomes 5 with scrollBase raised by zoomUnits.
         while (scrollOffsetX >= pixelsPerStep)
         {
            scrollOffsetX -= pixelsPerStep;
            scrollBase += zoomUnits;
         }
         
         // At scrollBase 0 the offset is clamped to 0, which stops the view at time zero;
         // otherwise a step is borrowed from scrollBase.
         while (scrollOffsetX < 0)
         {
            if (scrollBase == 0)
            {
               scrollOffsetX = 0;
            }
            else
            {
               scrollOffsetX += pixelsPerStep;
               scrollBase = Math.max(0, scrollBase - zoomUnits);
            }
         }
         
         // Vertical scroll works like horizontal: whole rows carry into topNote, so scrolling up
         // lowers topNote.
         noteOffsetY += scrollY;
         
         while (noteOffsetY >= rowHeight)
         {
            noteOffsetY -= rowHeight;
            topNote--;
         }
         
         while (noteOffsetY < 0)
         {
            noteOffsetY += rowHeight;
            topNote++;
         }
         
         // Clamps topNote to the note range and repositions the keyboard and row-strip source
         // windows.
         updateRowRange();
         invalidate();
         return true;
      }
      
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e)
      {
         int screenX = (int)e.getX() - contentRect.left, screenY = (int)e.getY() - contentRect.top;

         // Taps on the keyboard gutter do nothing.
         if (screenX < 0)
         {
            return true;
         }
         
         // With a note selected, a tap either hits one of its badges or clears the selection; it
         // never places a new note.
         if (editIndex >= 0)
         {
            if (velocityRect.contains((int)e.getX(), (int)e.getY()))
            {
               // Pick velocity with a number picker dialog.
               View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.default_velocity_dialog, null);
               // The dialog lists 20 choices shown as 5 to 100 in steps of 5. On OK the chosen
               // percentage goes through AppUtils.scaleLevel, and the note is replaced with the
               // new velocity.
               NumberPicker picker = dialogLayout.findViewById(R.id.numberPicker);
               EventItem evt = events.getEvent(editIndex);
               AlertDialog.Builder alert = new AlertDialog.Builder(context);
               
               alert.setTitle(R.string.instruments_velocity);
               alert.setView(dialogLayout);
               alert.setCancelable(true);
               alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // Picker index 9 gives (9 + 1) × 5 = 50 before scaling.
                     int velocity = AppUtils.scaleLevel((picker.getValue() + 1) * 5);
                     int time = evt.getAbsoluteTime();
                     int note = evt.getNote();
                     int width = evt.getDuration();
                     
                     events.removeNote(editIndex, BUNDLED_WITH_NEXT);
                     
                     editIndex = events.addNote(time, note, width, velocity, 480, BUNDLED_WITH_PREVIOUS, false);
                     
                     invalidate();
                     host.onEventsChanged();
                  }
               });
               alert.setNegativeButton(R.string.cancel, null);
               alert.show();
               
               // The picker's range and start value are set after show, which works because the
               // dialog reads them when the user interacts.
               picker.setMaxValue(19);
               picker.setMinValue(0);
               // Converts the stored velocity back to a picker index: a rounded value of 50
               // selects index 9.
               picker.setValue(AppUtils.roundToStep(evt.getVelocity()) / 5 - 1);
               
               String[] pickerValues = new String[20];
               
               for (int i = 0; i < 20; i++)
               {
                  pickerValues[i] = Integer.toString((i + 1) * 5);
               }
               
               picker.setDisplayedValues(pickerValues);
               picker.setWrapSelectorWheel(true);
               picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
               return true;
            }
            else if (deleteRect.contains((int)e.getX(), (int)e.getY()))
            {
               // Delete is a single NOT_BUNDLED removal.
               events.removeNote(editIndex, NOT_BUNDLED);
               editIndex = -1;
               
               host.onEventsChanged();
               invalidate();
               return true;
            }
            
            editIndex = -1;
            
            invalidate();
            return true;
         }
         
         // A tap on an existing note selects it and seeds both preview rectangles with its current
         // bounds.
         editIndex = findEventAt(screenX, screenY);
         
         if (editIndex >= 0)
         {
            selectionRect.set(getEventRect(events.getEvent(editIndex)));
            dragRect.set(selectionRect);
            previewActive = true;
         }
         else
         {
            // Snap new note starts to the active subdivision.
            int snap = getPulsesPerSnap();
            int note = 0;
            // The new note starts at the tap time rounded down to a snap and lasts one snap; with
            // snap 480, a tap at pulse 1300 starts the note at 960.
            int time = (pixelToTime(screenX) / snap) * snap;
            
            note = noteAtY(screenY);
            
            // In chord mode, each interval in the chosen chordTable row is offset from the tapped
            // note, and the row stops at its first -1.
            if (getChordIndex() != 0)
            {
               boolean chordFits = true;
               
               // Test every chord note before adding any of them.
               for (int i = 0; chordTable[chordIndex][i] >= 0; i++)
               {
                  // This pass calls addNote with its final argument true for every chord note; any
                  // negative result cancels the whole chord and shows an error.
                  if (events.addNote(time, note + chordTable[chordIndex][i], snap, defaultVelocity, 480, NOT_BUNDLED, true) < 0)
                  {
                     Vibrator v = (Vibrator)BrilarixActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                     
                     v.vibrate(100);
                     
                     String errStr = getResources().getString(R.string.instruments_snap_no_chord);
                     Snackbar snackbar = Snackbar.make(getRootView().findViewById(R.id.instruments_piano_roll_layout), errStr, Snackbar.LENGTH_LONG);
                     
                     TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                     
                     snackBarTextView.setSingleLine(false);
                     snackbar.show();
                     chordFits = false;
                     break;
                  }
               }
               
               // Only when every chord note passed is the chord added, this time with its final
               // argument false.
               if (chordFits)
               {
                  // Grouping codes link the chord: with row {0, 4, 7} on note 60, note 60 gets
                  // BUNDLED_WITH_NEXT, 64 gets BUNDLED_WITH_BOTH and 67 gets
                  // BUNDLED_WITH_PREVIOUS. Rows hold at most six intervals, so index i + 1 stays
                  // inside the seven-entry row.
                  for (int i = 0; chordTable[chordIndex][i] >= 0; i++)
                  {
                     // First chord note, inner chord notes and last chord note are added with different codes.
                     int part = i == 0 ? InstrumentsUndoRedoItem.BUNDLED_WITH_NEXT : chordTable[chordIndex][i + 1] >= 0 ? InstrumentsUndoRedoItem.BUNDLED_WITH_BOTH : InstrumentsUndoRedoItem.BUNDLED_WITH_PREVIOUS;
                     
                     events.addNote(time, note + chordTable[chordIndex][i], snap, defaultVelocity, 480, part, false);
                  }
               }
            }
            else if (events.addNote(time, note, snap, defaultVelocity, 480, NOT_BUNDLED, false) < 0)
            {
                  // A negative index from the single-note add shows an error with a short
                  // vibration.
                  Vibrator v = (Vibrator)BrilarixActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                  
                  v.vibrate(100);
                  
                  String errStr = getResources().getString(R.string.instruments_snap_no_note);
                  Snackbar snackbar = Snackbar.make(getRootView().findViewById(R.id.instruments_piano_roll_layout), errStr, Snackbar.LENGTH_LONG);
                  
                  TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                  
                  snackBarTextView.setSingleLine(false);
                  snackbar.show();
            }
            
            // The host is notified after every add attempt, including one that failed.
            host.onEventsChanged();
         }
         
         invalidate();
         return true;
      }
      
      @Override
      public void onLongPress(MotionEvent e)
      {
         Vibrator v = (Vibrator)BrilarixActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
         int screenX = (int)e.getX() - contentRect.left, screenY = (int)e.getY() - contentRect.top;
         
         if (screenX < 0)
         {
            return;
         }
         
         // A long press on a note makes it the drag target and gives a short vibration; later
         // moves are handled by onTouchEvent.
         dragIndex = findEventAt(screenX, screenY);
         
         if (dragIndex >= 0)
         {
            v.vibrate(100);
            selectionRect.set(getEventRect(events.getEvent(dragIndex)));
            dragRect.set(selectionRect);
            previewActive = true;
         }
         else
         {
            dragIndex = -1;
         }
         
         invalidate();
      }
   }
   
   private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener
   {
      /**
       * Scale state: onScaleBegin sets all four fields, and onScale updates the span and pixel
       * baseline after each step.
       */
      private float startSpan;
      private int startPixels;
      private float focusX;
      private int startDivUnits;
      
      @Override
      public boolean onScale(ScaleGestureDetector detector)
      {
         float span = detector.getCurrentSpan();
         // New step width in proportion to the change in finger span since the last step.
         int pixels = (int)(span / startSpan * startPixels);
         
         if (pixels == pixelsPerStep)
         {
            return true;
         }
         
         // Zooming in past twice the default width halves the time per step and the pixel width.
         // From a one-bar step it jumps straight to one beat. At one sixty-fourth per step, the
         // width is held at twice the default.
         if (pixels > defaultStepPx * 2)
         {
            if (zoomUnits > 1)
            {
               if (zoomUnits == baseZoomUnits * beatsPerBar)
               {
                  zoomUnits = baseZoomUnits;
               }
               else
               {
                  zoomUnits /= 2;
               }

               pixels /= 2;
            }
            else
            {  
               pixels = defaultStepPx;
               
               pixels *= 2; 
            }
         }
         else if (pixels < defaultStepPx / 2)
         {
            // Zooming out below half the default width doubles both, jumping from one beat to one
            // bar. It stops at 64 bars per step, where the width is held at half the default.
            if (zoomUnits >= 64 * baseZoomUnits * beatsPerBar)
            {
               pixels = defaultStepPx / 2;
            }
            else
            { 
               pixels *= 2; 

               if (zoomUnits == baseZoomUnits)
               {
                  zoomUnits = baseZoomUnits * beatsPerBar;
               }
               else
               {
                  zoomUnits *= 2;
               }
            }
         }

         // Resetting the baseline makes each scale event relative to the last one, so threshold
         // changes do not compound.
         startSpan = span;

         pixelsPerStep = startPixels = pixels;
         
         // Preserve the starting division under the gesture focus point.
         int newStartDivUnits = startDivUnits % zoomUnits;
         // Keeps the time under the fingers fixed. With startDivUnits 100, zoomUnits 16 and
         // focusUnits 40: the phase is 4, the next aligned point is 52, the offset is 12 units and
         // scrollBase is 48, so the left edge is 60 and the focus stays at 100.
         int focusUnits = (int)(focusX / pixelsPerStep * zoomUnits);
         
         pixels = (int)Math.ceil((focusUnits - newStartDivUnits) / (float)zoomUnits) * zoomUnits + newStartDivUnits;
         
         int newScrollOffsetX = pixels - focusUnits;
         
         scrollOffsetX = (int)(newScrollOffsetX / (float)zoomUnits * pixelsPerStep);
         // This keeps scrollBase a multiple of zoomUnits, with the remainder in the pixel offset.
         scrollBase = startDivUnits - focusUnits - newScrollOffsetX;
         
         // Rounding can push the pixel offset out of its 0 to pixelsPerStep range; it is pulled
         // back here.
         if (scrollOffsetX < 0)
         {
            scrollOffsetX = 0;
         }
         else if (scrollOffsetX >= pixelsPerStep)
         {
            scrollOffsetX = 0;
            scrollBase -= zoomUnits;
         }
         
         // Zooming out near the start cannot place the view before time zero.
         if (scrollBase < 0)
         {
            scrollBase = 0;
            scrollOffsetX = 0;
         }
         
         invalidate();
         return true;
      }
      
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector)
      {
         startSpan = detector.getCurrentSpan();
         startPixels = pixelsPerStep;
         focusX = detector.getFocusX() - contentRect.left;
         // Time under the focus in sixty-fourths, from the grid-relative focus x plus the current
         // scroll position.
         startDivUnits = (int)((focusX + scrollOffsetX) / pixelsPerStep * zoomUnits + scrollBase);
         return true;
      }
      
      @Override
      public void onScaleEnd(ScaleGestureDetector detector)
      {
      }
   }
   
   /**
    * Host activity of the composer view.
    */
   public interface ComposerHost
   {
      /**
       * Called after the snap has been reset.
       */
      void onSnapChanged();
      
      /**
       * @return Selected default velocity.
       */
      int getDefaultVelocity();
      
      /**
       * @return Beats per measure.
       */
      int getBeatsPerBar();
      
      /**
       * @return Beat subdivision unit.
       */
      int getBeatDivisor();
      
      /**
       * @return Selected default note value.
       */
      int getDefaultNoteValue();
      
      /**
       * @return Selected track index.
       */
      int getTrackId();
      
      /**
       * @return True when chord mode is active.
       */
      boolean isChordMode();
      
      /**
       * Previews a touched key.
       * @param note Selected note.
       */
      void previewNote( int note );
      
      /**
       * Called after an edit has changed the events.
       */
      void onEventsChanged();
      
      /**
       * @return Project storage path prefix.
       */
      String getStoragePath();
   }
   
   /**
    * Converts a grid x to pulses and rounds to the nearest 10. With scrollBase 0, no offset,
    * pixelsPerStep 30 and zoomUnits 16, x = 45 gives 24 sixty-fourths, which is 720 pulses.
    */
   private int pixelToTime(int pixel)
   {
      float exactTime = (scrollBase + (pixel + scrollOffsetX) / (float)pixelsPerStep * zoomUnits) * EVT_TIME_UNIT;
      
      // Round to the nearest multiple of ten pulses.
      return (int)(exactTime / 10 + 0.5) * 10;
   }
   
   /**
    * Row arithmetic counts down from topNote: y from 0 up to rowHeight - noteOffsetY - 1 is
    * topNote, and the next row is topNote - 1.
    */
   private int noteAtY(int y)
   {
      return topNote - ((y + noteOffsetY) / rowHeight);
   }
   
   /**
    * Loads saved state and prepares rendering resources.
    * @param beats Beats per measure.
    * @param divisor Beat subdivision unit.
    * @param note Selected default note value.
    * @param velo Selected default velocity.
    */
   public void initialize(int beats, int divisor, int note, int velo)
   {
      // Order matters: the time signature sets zoomUnits and the beat length before resetSession
      // restores saved view state over them.
      setTimeSignature(beats, divisor);
      setDefaultNoteValue(note);
      setDefaultVelocity(velo);
      resetSession(false);
   }
   
   /**
    * Sets the time signature.
    * @param beats Beats per measure.
    * @param divisor Beat subdivision unit.
    */
   public void setTimeSignature(int beats, int divisor)
   {
      beatsPerBar = beats;
      beatDivisor = divisor;
      // A divisor of 4 gives 480 pulses per beat and 16 sixty-fourths per step; a divisor of 8
      // gives 240 and 8.
      pulsesPerWhole = 1920 / divisor;
      zoomUnits = divisor == 4 ? 16 : 8;
      baseZoomUnits = zoomUnits;
   }
   
   /**
    * Restores the default snap.
    */
   public void resetSnap()
   {
      // Persists the reset before telling the host, so the saved file already matches when the
      // host reacts.
      snapCode = 1;
      saveState();
      host.onSnapChanged();
   }
   
   private int findEventAt( int screenX, int screenY )
   {
      // Looks up a note by row, pulse time and the visible time window.
      return events.findNoteAt(noteAtY(screenY), pixelToTime(screenX), getViewportLeftTime(), getViewportRightTime());
   }
   
   /**
    * Sets the default note value.
    * @param note 4 for quarter notes, 8 for eighth notes, 16 for sixteenth notes, etc.
    */
   public void setDefaultNoteValue(int note)
   {
      int noteDuration = 1920 / note;
   }
   
   /**
    * Sets the default velocity.
    * @param velo Scaled velocity.
    */
   public void setDefaultVelocity(int velo)
   {
      defaultVelocity = velo;
   }
   
   /**
    * Resets editor state and optionally deletes persisted events.
    * @param eraseAll True to erase project data.
    */
   public void resetSession(boolean eraseAll)
   {
      // Erasing removes this track's "v" file and "e" file and resets its bar mapping before the
      // events are reloaded.
      if (eraseAll)
      {
         File file = new File(host.getStoragePath() + "v" + (trackId));
         
         if (file.exists())
         {
            file.delete();
         }
         
         file = new File(host.getStoragePath() + "e" + (trackId));
         
         if (file.exists())
         {
            file.delete();
         }
         
         EventUndoManager.updateBarMapping(host.getStoragePath(), trackId, 0);
      }
      
      // A fresh EventUndoManager replaces the current one; it is built from the same storage path
      // and track id.
      events = new EventUndoManager(host.getStoragePath(), trackId);
      pixelsPerStep = defaultStepPx;
      // Default view: top row at note 72 (labelled C4), scrolled to time zero, one beat per step,
      // snap code 1.
      topNote = 72;
      noteOffsetY = 0;
      scrollBase = 0;
      scrollOffsetX = 0;
      zoomUnits = beatDivisor == 4 ? 16 : 8;
      baseZoomUnits = zoomUnits;
      snapCode = 1;
      
      // Saved settings override the defaults just set, as far as the state file provides them.
      loadState();
      // The bitmaps are rebuilt here, and keyboardSrcRect and rowStripRect are recreated with
      // them, so updateRowRange must run afterwards to reposition them.
      buildGridBitmaps();
      
      // Once laid out, onSizeChanged does not run again to place the new strips and bottomNote.
      if (contentRect != null)
      {
         updateRowRange();
      }
   }
   
   /**
    * Clears edit selection overlays.
    */
   public void clearSelection()
   {
      // Ends any resize in progress and hides the selection overlay.
      draggingLeft = false;
      draggingRight = false;
      editIndex = -1;
      invalidate();
   }
   
   /**
    * Works out bottomNote from the grid height and scroll offset, keeps the note range within 0 to
    * MAX_NOTE, and aligns the bitmap windows with topNote.
    */
   private void updateRowRange()
   {
      // Clamp the top row to the highest note.
      if (topNote > MAX_NOTE)
      {
         // Clamping resets the offset, so note MAX_NOTE sits flush with the top edge.
         topNote = MAX_NOTE;
         noteOffsetY = 0;
         
      }
      
      // Derive the lowest visible note from the view height.
      int range = (contentRect.height() + noteOffsetY) / rowHeight;
      
      // With a 600-pixel grid, 30-pixel rows and no offset, 20 rows fit exactly and bottomNote is
      // topNote - 19; with an offset of 10, the bottom row is only partly visible and bottomNote
      // is topNote - 20.
      if (contentRect.height() + noteOffsetY - range * rowHeight == 0)
      {
         bottomNote = topNote - (range - 1);
         
         if (bottomNote < 0)
         {
            // When rows fit exactly but would go below note 0, the view is raised so that note 0
            // is the bottom row.
            topNote += Math.abs(bottomNote);
            bottomNote = 0;
         }
      }
      else
      {
         bottomNote = topNote - range;
         
         if (bottomNote < 0)
         {
            bottomNote = 0;
            // Otherwise note 0 is placed at the bottom edge and the view is rebuilt upward, with
            // any leftover pixels becoming the offset of a partly hidden top row.
            range = contentRect.height() / rowHeight;
            
            int yExcess = contentRect.height() - range * rowHeight;
            
            if (yExcess == 0)
            {
               topNote = bottomNote + (range - 1);
               noteOffsetY = 0;
            }
            else
            {  
               topNote = bottomNote + range;
               noteOffsetY = rowHeight - yExcess;
            }
         }
      }
      
      // Position cached keyboard and row strips for the current note offset.
      int yBottomOcatveOffset = (12 - topNote % 12 - 1) * rowHeight + noteOffsetY;
      
      // The bitmaps list rows from B at the top down to C, so the window starts 11 - topNote % 12
      // rows down, plus the scroll offset. For topNote 72 that is 11 rows, putting the C key at
      // the top.
      keyboardSrcRect.offsetTo(0, yBottomOcatveOffset);
      rowStripRect.offsetTo(0, yBottomOcatveOffset);
   }
   
   private void buildVelocityButton()
   {
      // The badge shows the velocity rounded by AppUtils.roundToStep with a percent sign, centred
      // on the dark circle.
      String text = Integer.toString(AppUtils.roundToStep(events.getEvent(editIndex).getVelocity())) + "%";
      Rect bounds = new Rect();
      
      buttonTextPaint.getTextBounds(text, 0, text.length(), bounds);
      velocityBitmap = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888);
      
      Canvas velocityCanvas = new Canvas(velocityBitmap);
      
      velocityCanvas.drawCircle(buttonWidth / 2, buttonHeight / 2, buttonHeight / 2, buttonBackgroundPaint);
      velocityCanvas.drawText(text, (buttonWidth - bounds.width()) / 2, (buttonHeight + bounds.height()) / 2, buttonTextPaint);
   }
   
   private void buildGridBitmaps()
   {
      // The keyboard is three default steps wide, and black keys take the left two steps.
      int keyboardWidth = defaultStepPx * 3;
      
      octaveHeight = rowHeight * 12;
      
      int blackKeyWidth = defaultStepPx * 2;
      // Seven white keys share each octave's height, and black keys are half a white key tall.
      float whiteKeyHeight = octaveHeight / 7.0f;
      float blackKeyHalfMeasure = whiteKeyHeight / 2;
      int blackKeyHeight = (int)(blackKeyHalfMeasure + 0.5f);
      
      keyboardTouchLimit = defaultStepPx / 2;
      // Two octaves are drawn so that any one-octave window, starting anywhere in the first
      // octave, stays inside the bitmap.
      keyboardBitmap = Bitmap.createBitmap(keyboardWidth, octaveHeight * 2, Bitmap.Config.RGB_565);
      
      Canvas canvas = new Canvas(keyboardBitmap);
      
      // First paint whole piano with ivory paint
      canvas.drawPaint(ivoryPaint);
      
      int octaveYOffset = 0;
      
      // For each octave: the right outline and top line, then the six white-key dividers. Only the
      // one between the third and fourth white keys spans the full width; the others start right
      // of the black keys.
      for (int k = 0; k < octaveHeight * 2; k += octaveHeight)
      {
         float xl = 0;
         float xr = keyboardWidth - 1;
         float yt = octaveYOffset;
         
         canvas.drawLine(xr, yt, xr, yt + octaveHeight - 1, blackPaint);
         canvas.drawLine(xl, yt, xr, yt, blackPaint);
         xl = blackKeyWidth;
         yt = octaveYOffset + (int)(whiteKeyHeight + 0.5f);
         canvas.drawLine(xl, yt, xr, yt, blackPaint);
         yt = octaveYOffset + (int)(2 * whiteKeyHeight + 0.5f);
         canvas.drawLine(xl, yt, xr, yt, blackPaint);
         yt = octaveYOffset + (int)(3 * whiteKeyHeight + 0.5f);
         canvas.drawLine(xl, yt, xr, yt, blackPaint);
         yt = octaveYOffset + (int)(4 * whiteKeyHeight + 0.5f);
         xl = 0;
         canvas.drawLine(xl, yt, xr, yt, blackPaint);
         xl = blackKeyWidth;
         yt = octaveYOffset + (int)(5 * whiteKeyHeight + 0.5f);
         canvas.drawLine(xl, yt, xr, yt, blackPaint);
         yt = octaveYOffset + (int)(6 * whiteKeyHeight + 0.5f);
         canvas.drawLine(xl, yt, xr, yt, blackPaint);
         
         Rect blackRect = new Rect(0, 0, blackKeyWidth - 1, blackKeyHeight - 1);
         int xOffset = 0;
         // The five black keys are offset against the white-key borders in thirds and halves of
         // their own height.
         int yOffset = octaveYOffset + (int)(whiteKeyHeight * 1 - blackKeyHeight * 2 / 3 + 0.5f);
         
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, ebonyPaint);
         yOffset = octaveYOffset + (int)(whiteKeyHeight * 2 - blackKeyHeight / 2 + 0.5f);
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, ebonyPaint);
         yOffset = octaveYOffset + (int)(whiteKeyHeight * 3 - blackKeyHeight / 3 + 0.5f);
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, ebonyPaint);
         yOffset = octaveYOffset + (int)(whiteKeyHeight * 5 - blackKeyHeight * 2 / 3 + 0.5f);
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, ebonyPaint);
         yOffset = octaveYOffset + (int)(whiteKeyHeight * 6 - blackKeyHeight / 3 + 0.5f);
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, ebonyPaint);
         
         octaveYOffset += octaveHeight;
      }
      
      // Source and destination windows are one octave tall; updateRowRange later moves the source
      // window.
      keyboardSrcRect = new Rect(0, 0, keyboardWidth, octaveHeight);
      keyboardDestRect = new Rect(0, 0, keyboardWidth, octaveHeight);
      
      // Pre-render two octaves of row shading for the grid background.
      int rows = 2;
      int rowStripHeight = octaveHeight * rows;
      
      // The shading bitmap is two pixels wide because it is stretched across the grid.
      rowStripBitmap = Bitmap.createBitmap(2, rowStripHeight, Bitmap.Config.RGB_565);
      canvas = new Canvas(rowStripBitmap);
      
      canvas.drawPaint(whitePaint);
      
      // Gray rows 1, 3, 5, 8 and 10 of each octave match the black-key rows, counting down from B
      // at row 0.
      for (int k = 0; k < octaveHeight * rows; k += octaveHeight)
      {
         int xOffset = 0;
         Rect blackRect = new Rect(0, 0, 2, rowHeight);
         int yOffset = k + rowHeight;
         
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, lightGrayPaint);
         yOffset = k + 3 * rowHeight;
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, lightGrayPaint);
         yOffset = k + 5 * rowHeight;
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, lightGrayPaint);
         yOffset = k + 8 * rowHeight;
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, lightGrayPaint);
         yOffset = k + 10 * rowHeight;
         blackRect.offsetTo(xOffset, yOffset);
         canvas.drawRect(blackRect, lightGrayPaint);
      }
      
      // A light line at the top of every row separates the note rows.
      for (int yl = 0; yl < octaveHeight * rows; yl += rowHeight)
      {
         canvas.drawLine(0, yl, 2, yl, gridLightPaint);
      }
      
      rowStripRect = new Rect(0, 0, 2, octaveHeight);
      
      // C labels end half a digit width inside the keyboard's right edge.
      labelX = keyboardWidth - labelWidth / 2;
      
   }
   
   /**
    * Returns the on-screen bounds of an event.
    * @param evt Source event.
    * @return Event bounds.
    */
   private Rect getEventRect(EventItem evt)
   {
      // Same placement as in onDraw, returned as a new rectangle so that callers can keep or
      // change it.
      int left = (int)((evt.getAbsoluteTime() - getViewportLeftTime()) / (float)(zoomUnits * EVT_TIME_UNIT) * pixelsPerStep) + contentRect.left;
      int right = (int)(evt.getDuration() / (float)(zoomUnits * EVT_TIME_UNIT) * pixelsPerStep) + left;
      int top = (topNote - evt.getNote()) * rowHeight - noteOffsetY + 0 + noteInsetPx;
      
      return new Rect(left, top, right, top + rowHeight - 2 * noteInsetPx);
   }
   
   /**
    * @return True while one event is selected.
    */
   public boolean isEditing()
   {
      // True while a tapped note is selected; ending a resize, scrolling, tapping elsewhere or
      // clearSelection turns it off.
      return editIndex >= 0;
   }
   
   /**
    * Sets and persists the active snap.
    * @param code Coded snap.
    */
   public void setSnapCoded(int code)
   {
      // Each snap change is saved at once, together with all other view settings.
      snapCode = code;
      saveState();
   }
   
   /**
    * Persists the active chord preset.
    * @param selectedChord Selected chord preset.
    */
   public void setChordIndex(int selectedChord)
   {
      // A chord choice is stored only when chord mode is on and the app is not in demo mode;
      // otherwise 0 is saved.
      if (isDemo)
      {
         chordIndex = 0;
      }
      else if (host.isChordMode())
      {
         chordIndex = selectedChord;
      }
      else
      {
         chordIndex = 0;
      }
      
      saveState();
   }
   
   /*
    * Restore configuration values
    */
   private void loadState()
   {
      // With no state file, the values set by resetSession stay.
      File file = new File(host.getStoragePath() + "v" + (trackId));
      
      if (!file.exists())
      {
         return;
      }
      
      // The buffer holds twice as many chars as the file has bytes; positions not filled by read
      // stay at zero.
      int len = (int)(file.length() * 2);
      String string = null;
      char[] chars = new char[len];
      FileInputStream fis = null;
      InputStreamReader isr = null;
      
      try
      {
         fis = new FileInputStream(file);
         isr = new InputStreamReader(fis);
         isr.read(chars);
         string = new String(chars);
      }
      catch (Exception e1)
      {
         e1.printStackTrace();
      }
      finally
      {
         try
         {
            isr.close();
            fis.close();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      
      // The file alternates tag lines and value lines. The zero-filled tail ends up as a last
      // piece after the final newline, which the pair loop below never reaches.
      String[] tags = string.split("\n");
          
      // Reads tag and value pairs; unknown tags are skipped, and a tag with no value line is not
      // read.
      for (int i = 0; i < tags.length - 1; i += 2)
      {  
         if (tags[i].equals("[oo]"))
         {
            topNote = Integer.parseInt(tags[i + 1]);
         }

         if (tags[i].equals("[oi]"))
         {
            pixelsPerStep = Integer.parseInt(tags[i + 1]);
         }

         if (tags[i].equals("[eonio]"))
         {
             scrollBase = Integer.parseInt(tags[i + 1]);
         }

         if (tags[i].equals("[nieo]"))
         {
            scrollOffsetX = Integer.parseInt(tags[i + 1]);
         }
         
         if (tags[i].equals("[ioeo]"))
         {
            zoomUnits = Integer.parseInt(tags[i + 1]);
         }

          if (tags[i].equals("[s]"))
          {
            snapCode = Integer.parseInt(tags[i + 1]);
          }

          if (tags[i].equals("[c]"))
          {
            chordIndex = Integer.parseInt(tags[i + 1]);
         }
      }
   }
   
    /*
     * Saves important configuration values to storage
     */
    private void saveState()
    {
      // Rewrites the whole per-track file with seven tag and value pairs, in the order loadState
      // reads them.
      File file = new File(host.getStoragePath() + "v" + (trackId));
      
      FileOutputStream fos = null;
      OutputStreamWriter osw = null;

      try
      {
         fos = new FileOutputStream(file);
         osw = new OutputStreamWriter(fos);
         osw.write("[oo]\n");
         osw.write(Integer.toString(topNote) + "\n");
         osw.write("[oi]" + "\n");
         osw.write(Integer.toString(pixelsPerStep) + "\n");
         osw.write("[eonio]" + "\n");
         osw.write(Integer.toString(scrollBase) + "\n");
         osw.write("[nieo]" + "\n");
         osw.write(Integer.toString(scrollOffsetX) + "\n");
         osw.write("[ioeo]" + "\n");
         osw.write(Integer.toString(zoomUnits) + "\n");
         osw.write("[s]" + "\n");
         osw.write(Integer.toString(snapCode) + "\n");
         osw.write("[c]" + "\n");
         osw.write(Integer.toString(chordIndex) + "\n");
         osw.flush();
      }
      catch (Exception e1)
      {
         e1.printStackTrace();
      }
      finally
      {
         try
         {
            osw.close();
            fos.close();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
    }
    
    /**
     * Updates the event store and persists the view state.
     */
    public void setEventState(int beats, int beatUnit)
    {
       // Saves the events with the given time signature, then writes the view settings.
       events.saveEvents(beats, beatUnit);
       saveState();
    }
    
   private int dpToPx(float dp)
   {
      // Rounds to the nearest pixel: 30 dp at a density of 2.625 is 78.75 + 0.5, which truncates
      // to 79.
      return (int)(dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
   }
}
