/*
 * Applies pinch zoom to a TouchImageView. The state is ZOOM while the gesture lasts, and each
 * scale event scales the image around the gesture focus. When the gesture ends, a scale pushed
 * past the min or max is animated back to that limit around the view centre.
 */
package net.lormelix.util.view;

import android.view.ScaleGestureDetector;

final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    final TouchImageView view;

    ScaleListener(TouchImageView view) {
        this.view = view;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        view.setState(TouchState.ZOOM);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        double factor = detector.getScaleFactor();
        float focusX = detector.getFocusX();
        float focusY = detector.getFocusY();

        // The detector's factor is the change since the previous scale event, not a total, so each
        // event scales relative to the current size.
        view.scaleImage(factor, focusX, focusY, true);

        TouchImageView.access$2100(view);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
        view.setState(TouchState.NONE);
        boolean animateToZoomBoundary = false;
        float targetZoom = view.normalizedScale;

        // For example, with a max of 3, a pinch ending at 3.4 animates back to 3. A scale within
        // the limits starts no animation.
        if (view.normalizedScale > view.maxScale) {
            animateToZoomBoundary = true;
            targetZoom = view.maxScale;
        } else if (view.normalizedScale < view.minScale) {
            animateToZoomBoundary = true;
            targetZoom = view.minScale;
        }

        if (animateToZoomBoundary)
            view.compatPostOnAnimation(new ZoomAnimator(view, targetZoom, view.viewWidth / 2, view.viewHeight / 2, true));
    }
}
