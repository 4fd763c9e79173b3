/*
 * Image view that turns its drawable with the finger and reports whole 30-degree steps to a
 * KnobListener. Touches outside the circle centred in the view are rejected. A down event records
 * the start angle, and each move adds the change in angle to rotation, which onDraw applies around
 * the view centre. Whenever rotation / 30 changes, one +1 or -1 step is sent.
 */
package com.brilarix;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.brilarix.lite.R;

/**
 * View that represents a rotary knob
 */
public class RotaryKnobView extends AppCompatImageView {
    /**
     * rotation accumulates degrees without bound; lastAngle is in [0, 360); lastStep is rotation /
     * 30 truncated toward zero, so step 0 spans -30 to 30 degrees.
     */
    private float rotation = 0, lastAngle = 0;
    private int lastStep = 0;
    private KnobListener listener;

    /**
     * This constructor does not set the knob image; callers can call applyKnobImage themselves.
     */
    public RotaryKnobView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public RotaryKnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyKnobImage();
    }

    @SuppressWarnings("unused")
    public RotaryKnobView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyKnobImage();
    }

    /**
     * Degrees from the view centre, growing clockwise because screen y grows downward. The atan2
     * range of -180..180 is shifted to 0..360: a point right of the centre gives 0, one below it
     * gives 90.
     */
    private float angleAt(float x, float y) {
        x -= getWidth() / 2f;
        y -= getHeight() / 2f;
        float angle = (float)Math.atan2(y, x) * (180/(float)Math.PI);
        if (angle < 0)
            angle += 360;
        return angle;
    }

    public void applyKnobImage() {
        setImageResource(R.drawable.ic_rotaryknob);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int loc[] = new int[2];
        getLocationOnScreen(loc);
        // Raw screen coordinates minus the view's screen position give coordinates local to the
        // view.
        float x = event.getRawX() - loc[0];
        float y = event.getRawY() - loc[1];
        double dist = Math.pow(x - (float)(getWidth()/2), 2) +
                Math.pow(y - (float)(getWidth()/2), 2);
        if (dist > Math.pow(getWidth()/2, 2))
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parent views from taking over the gesture while the knob turns.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastAngle = angleAt(x, y);
                lastStep = (int)(rotation / 30);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Crossing the 0/360 seam makes delta jump, for example 350 to 10 gives -340, so
                // rotation jumps by almost a full turn.
                float a = angleAt(x, y), delta = a - lastAngle;
                lastAngle = a;
                rotation += delta;
                // one step every 30 degrees
                int step = (int)(rotation / 30);
                int deltaStep = step - lastStep;
                // A step change of more than half a turn (6 steps) is taken as a seam crossing and
                // shifted by 12. For example, -11 becomes +1.
                if (deltaStep < -6)
                    deltaStep += 12;
                if (deltaStep > 6)
                    deltaStep -= 12;
                // Only the sign is reported, so an event that passes several steps still sends a
                // single notification.
                int direction = (deltaStep > 0 ? 1 : (deltaStep < 0 ? -1 : 0));
                if (direction != 0)
                    notifyStep(direction);
                lastStep = step;
                invalidate();
                return true;
         }

        // Any other action, such as up or cancel, is not consumed.
        return false;
    }

    private void notifyStep(int direction) {
        if (listener != null)
            listener.onKnobStep(direction);
    }

    /**
     * Rotation style listener interface
     */
    public interface KnobListener {
        /**
         * Called when the knob rotates further +1 or -1 steps
         * @param direction either +1 or -1
         */
        void onKnobStep(int direction);
    }

    /**
     * Sets a {@link KnobListener} whose methods will be called when this knob is rotated
     * by touch events.
     * @param listener to set
     */
    public void setKnobListener(KnobListener listener) {
        this.listener = listener;
    }
}
