/*
 * Animates a zoom over 500 ms. The constructor records the starting scale and maps the focus point
 * into bitmap coordinates. Each run sets the scale to the interpolated value between start and
 * target, then shifts the matrix so the focus point slides from its starting screen position
 * toward the view centre. It reposts itself every frame until the interpolation reaches 1, then
 * sets the state back to NONE.
 */
package net.lormelix.util.view;

import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;

final class ZoomAnimator implements Runnable{

    final TouchImageView target;

    private final long startTime;
    private final AccelerateDecelerateInterpolator interpolator;
    private final float startScale;
    private final float targetZoom;
    private final float focusX;
    private final float focusY;
    private final PointF startPoint;
    private final PointF endPoint;
    private final boolean stretchImage;

    private static final float ZOOM_TIME = 500;

    ZoomAnimator(TouchImageView target, float targetZoom, float focusX, float focusY, boolean stretchImage) {
        this.target = target;
        interpolator = new AccelerateDecelerateInterpolator();
        target.setState(TouchState.ANIMATE_ZOOM);
        startTime = System.currentTimeMillis();
        startScale = target.normalizedScale;
        this.targetZoom = targetZoom;
        this.stretchImage = stretchImage;

        // The focus is kept in bitmap coordinates so the same image point can be tracked while the
        // scale changes. startPoint is where that point sits on screen before the animation.
        PointF bitmapPoint = target.transformCoordTouchToBitmap(focusX, focusY, false);
        this.focusX = bitmapPoint.x;
        this.focusY = bitmapPoint.y;
        startPoint = target.transformCoordBitmapToTouch(this.focusX, this.focusY);
        endPoint = new PointF(target.viewWidth / 2, target.viewHeight / 2);
    }

    @Override
    public void run() {
        float t = interpolate();
        double targetZoom = startScale + t * (this.targetZoom - startScale);
        // scaleImage is given a ratio, so the wanted scale is divided by the current one. For
        // example, start 1, target 3 and t 0.5 want 2; from a current 1.5 that is a factor of
        // about 1.33.
        double deltaScale = targetZoom / target.normalizedScale;
        target.scaleImage(deltaScale, focusX, focusY, stretchImage);
        // move the focus point from its start position towards the view center
        PointF curr = new PointF(
                startPoint.x + t * (endPoint.x - startPoint.x),
                startPoint.y + t * (endPoint.y - startPoint.y));
        PointF delta = target.transformCoordBitmapToTouch(focusX, focusY);
        // After scaling, the matrix is translated by the gap between the focus point's new screen
        // position and the interpolated one.
        target.matrix.postTranslate(curr.x - delta.x, curr.y - delta.y);
        target.fixScaleTrans();
        target.setImageMatrix(target.matrix);
        TouchImageView.access$2100(target);

        if (t < 1f)
            target.compatPostOnAnimation(this);
        else
            target.setState(TouchState.NONE);
    }

    private float interpolate() {
        long currTime = System.currentTimeMillis();
        // Elapsed time as a fraction of ZOOM_TIME, capped at 1 so the last frame lands on the
        // target. For example, 250 ms gives 0.5.
        float elapsed = (currTime - startTime) / ZOOM_TIME;
        elapsed = Math.min(1f, elapsed);
        return interpolator.getInterpolation(elapsed);
    }
}
