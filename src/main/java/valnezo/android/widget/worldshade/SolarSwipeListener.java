package valnezo.android.widget.worldshade;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Touch handling on the app's globe: a tap sets the mark, a one-finger drag turns and tilts the
 * globe, and a two-finger horizontal drag steps the time (premium only).
 */
public class SolarSwipeListener implements View.OnTouchListener {
    private static final String LOG_TAG = Defines.LOG_TAG;
    /**
     * Pixels of drag for one step, as in the configure screen.
     */
    private static final float DRAG_STEP = 40.0f;
    private static final int ROTATE_DEGREES = 10;
    /**
     * Steps of 10 from 40 land on both of flipGlobe's limits, 40 and -20.
     */
    private static final int FLIP_DEGREES = 10;
    private static final long TIME_STEP = 15 * Defines.MINUTES;

    private final SolarDataApp app;
    private final ImageView view;
    private boolean isPremium = false;

    private float dragBaseX, dragBaseY;
    /**
     * Set once a step has been taken (or a second finger came down), so the gesture is no tap.
     */
    private boolean stepTaken;
    /**
     * Set by ACTION_POINTER_DOWN with two pointers; the rest of the gesture then only steps time.
     */
    private boolean twoFingers;
    /**
     * The premium toast is shown at most once a gesture.
     */
    private boolean toastShown;

    public SolarSwipeListener(SolarDataApp app, ImageView view) {
        this.app = app;
        this.view = view;
    }

    public void setPremium() {
        isPremium = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true here is what makes the view receive the following events.
                dragBaseX = event.getX();
                dragBaseY = event.getY();
                stepTaken = false;
                twoFingers = false;
                toastShown = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    twoFingers = true;
                    stepTaken = true;
                    dragBaseX = meanX(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (twoFingers) {
                    // After one finger is lifted the rest of the gesture is ignored.
                    if (event.getPointerCount() == 2)
                        stepTime(event);
                } else {
                    dragGlobe(event);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                return true;
            case MotionEvent.ACTION_UP:
                if (!stepTaken) {
                    view.performClick();
                    app.setMark(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Dragging right lowers the longitude and dragging down raises the latitude. The base is
     * reset after each step, so a long drag takes repeated steps.
     */
    private void dragGlobe(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (x - dragBaseX > DRAG_STEP) {
            app.rotateGlobe(-ROTATE_DEGREES);
            dragBaseX = x;
            stepTaken = true;
        } else if (x - dragBaseX < -DRAG_STEP) {
            app.rotateGlobe(ROTATE_DEGREES);
            dragBaseX = x;
            stepTaken = true;
        }
        // flipGlobe itself stops at 40 and -20.
        if (y - dragBaseY > DRAG_STEP) {
            app.flipGlobe(FLIP_DEGREES);
            dragBaseY = y;
            stepTaken = true;
        } else if (y - dragBaseY < -DRAG_STEP) {
            app.flipGlobe(-FLIP_DEGREES);
            dragBaseY = y;
            stepTaken = true;
        }
    }

    /**
     * Dragging right steps forward in time, left steps back, 15 minutes a step.
     */
    private void stepTime(MotionEvent event) {
        float x = meanX(event);
        float dx = x - dragBaseX;
        if (Math.abs(dx) <= DRAG_STEP)
            return;
        dragBaseX = x;
        if (!isPremium) {
            if (!toastShown) {
                toastShown = true;
                Toast.makeText(app, app.getText(R.string.only_in_premium), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        Log.v(LOG_TAG, "Stepping time " + (dx > 0 ? "forward" : "back"));
        app.advanceTime(dx > 0 ? TIME_STEP : -TIME_STEP);
    }

    private static float meanX(MotionEvent event) {
        return (event.getX(0) + event.getX(1)) * 0.5f;
    }
}
