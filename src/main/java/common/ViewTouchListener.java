/*
 * Moves a view by one-finger drags and scales it by two-finger pinches. A drag adds the change in
 * raw screen position to the translation; a pinch multiplies the scale by the ratio of the new
 * finger span to the old one. The fields carry the previous event between calls. restart makes the
 * first move after a finger is added or lifted only record the new position, so the view does not
 * jump.
 */
package common;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user move a view with one finger and scale it with two.
 */
public class ViewTouchListener implements View.OnTouchListener {
    private float lastX;
    private float lastY;
    private float lastSpan;
    /** Set when the number of fingers changes, so the next move starts from where they are. */
    private boolean restart;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                restart = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                restart = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // With more than one finger, only the first two pointers are measured.
                if (event.getPointerCount() > 1) {
                    // The view's own coordinates shrink as it grows: times its scale, the span is
                    // the fingers' distance on screen.
                    float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) * view.getScaleX();
                    // lastSpan starts at 0, so the first pinch only records its span.
                    if (!restart && lastSpan > 0) {
                        // Example: a span of 200 followed by 250 multiplies both scales by 1.25.
                        view.setScaleX(view.getScaleX() * span / lastSpan);
                        view.setScaleY(view.getScaleY() * span / lastSpan);
                    }
                    lastSpan = span;
                } else {
                    // Raw coordinates: the view's own ones move with it.
                    if (!restart) {
                        view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                        view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    }
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                restart = false;
                break;
            default:
                break;
        }
        // Every event is consumed, so the view keeps receiving the whole gesture.
        return true;
    }
}
