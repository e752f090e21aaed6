/*
 * Handles every touch on a TouchImageView. Each event first feeds the scale and gesture detectors.
 * Then, while the view is idle, dragging or flinging, a down stops any fling and starts a drag, a
 * move pans the matrix by the finger's travel, and an up returns to NONE. Afterwards the matrix is
 * applied, the event goes on to a user touch listener if one is set, and the event is reported as
 * consumed.
 */
package net.lormelix.util.view;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

final class TouchHandler implements View.OnTouchListener {

    final TouchImageView view;

    /**
     * Last finger position seen; each move measures its delta from here.
     */
    private final PointF lastTouch;

    TouchHandler(TouchImageView view) {
        this.view = view;
        lastTouch = new PointF();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TouchImageView imageView = view;
        // The detectors run first so they can change the state, for example to ZOOM, FLING or
        // ANIMATE_ZOOM, before the check below reads it.
        imageView.mScaleDetector.onTouchEvent(event);
        imageView.mGestureDetector.onTouchEvent(event);
        PointF curr = new PointF(event.getX(), event.getY());

        // In ZOOM or ANIMATE_ZOOM the switch is skipped, so a drag does not fight a pinch or a
        // zoom animation.
        if (imageView.state == TouchState.NONE ||
                imageView.state == TouchState.DRAG ||
                imageView.state == TouchState.FLING)
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(curr);
                    if (imageView.fling != null) {
                        FlingRunner previous = imageView.fling;
                        if (previous.scrollerHolder != null) {
                            previous.view.setState(TouchState.NONE);
                            ((OverScroller) previous.scrollerHolder.value).forceFinished(true);
                        }
                    }
                    imageView.setState(TouchState.DRAG);

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (imageView.state == TouchState.DRAG) {
                        float deltaX = curr.x - lastTouch.x;
                        float deltaY = curr.y - lastTouch.y;
                        // The raw finger delta on each axis is passed through getFixDragTrans,
                        // with that axis's view and image size, before the matrix moves; fixTrans
                        // then adjusts the translation.
                        float fixTransX =
                                imageView.getFixDragTrans(deltaX, imageView.viewWidth, imageView.getImageWidth());
                        float fixTransY =
                                imageView.getFixDragTrans(deltaY, imageView.viewHeight, imageView.getImageHeight());
                        imageView.matrix.postTranslate(fixTransX, fixTransY);
                        imageView.fixTrans();
                        // Updated only after panning, so each move pans by the travel since the
                        // previous move.
                        lastTouch.set(curr.x, curr.y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    imageView.setState(TouchState.NONE);
                    break;
            }

        imageView.setImageMatrix(imageView.matrix);
        if (imageView.userTouchListener != null) {
            imageView.userTouchListener.onTouch(v, event);
        }

        TouchImageView.access$2100(imageView);
        // Returning true keeps this listener receiving the rest of the gesture.
        return true;
    }
}
