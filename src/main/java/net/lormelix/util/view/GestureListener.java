/*
 * Turns gestures detected on a TouchImageView into actions. Single taps and double-tap events go
 * to the view's doubleTapListener when one is set. A fling replaces any running FlingRunner, and a
 * double tap while idle animates the zoom between its minimum and maximum.
 */
package net.lormelix.util.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    final TouchImageView view;

    GestureListener(TouchImageView view) {
        this.view = view;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Without a doubleTapListener, the tap falls back to performClick, so ordinary click
        // listeners still fire.
        return view.doubleTapListener!=null ? view.doubleTapListener.onSingleTapConfirmed(e) : view.performClick();
    }

    @Override
    public void onLongPress(MotionEvent e) {
        view.performLongClick();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A previous fling whose holder is still set is stopped before the new one starts.
        // Otherwise the old runner would keep moving the matrix alongside the new one.
        if (view.fling != null) {
            FlingRunner previous = view.fling;
            if (previous.scrollerHolder != null) {
                previous.view.setState(TouchState.NONE);
                ((OverScroller) previous.scrollerHolder.value).forceFinished(true);
            }
        }
        view.fling = new FlingRunner(view, (int) velocityX, (int) velocityY);
        view.compatPostOnAnimation(view.fling);
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        boolean consumed = false;

        if (view.doubleTapListener != null)
            consumed = view.doubleTapListener.onDoubleTap(e );

        // The zoom toggles only when the state is NONE. Exactly at minScale it goes to maxScale,
        // and any other scale goes back to minScale.
        if (view.state == TouchState.NONE) {
            float targetZoom = view.normalizedScale == view.minScale ? view.maxScale : view.minScale;
            view.compatPostOnAnimation(new ZoomAnimator(view, targetZoom, e.getX(), e.getY(), false));
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return view.doubleTapListener !=null && view.doubleTapListener.onDoubleTapEvent(e);
    }
}
