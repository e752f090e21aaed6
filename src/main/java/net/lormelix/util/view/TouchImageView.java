package net.lormelix.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that shows its image fitted to the view and lets the user pinch-zoom, double-tap zoom,
 * drag and fling it. The gesture work is done by TouchHandler, ScaleListener, GestureListener,
 * ZoomAnimator and FlingRunner; a ZoomStateListener hears of every change.
 */
public class TouchImageView extends AppCompatImageView {

    final Context context;
    /** The image matrix; the gesture parts change it and then set it on the view. */
    final Matrix matrix = new Matrix();
    /** Scratch values of matrix. */
    final float[] m = new float[9];
    final ScaleGestureDetector mScaleDetector;
    final GestureDetector mGestureDetector;

    TouchState state = TouchState.NONE;
    FlingRunner fling;
    GestureDetector.OnDoubleTapListener doubleTapListener;
    OnTouchListener userTouchListener;
    private ZoomStateListener zoomListener;

    /** Zoom relative to the fitted image: 1 is fitted, 3 three times as large. */
    float normalizedScale = 1f;
    float minScale = 1f;
    float maxScale = 3f;
    private float superMinScale = 0.75f;
    private float superMaxScale = 3.75f;
    /** The zoom last reported to the listener. */
    public float scale = 1f;
    /** The zoom updateMatrix() applies. */
    public float currentZoom = 1f;

    int viewWidth;
    int viewHeight;
    /** Size of the fitted image at zoom 1. */
    private float matchViewWidth;
    private float matchViewHeight;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        super.setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        mGestureDetector = new GestureDetector(context, new GestureListener(this));
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        super.setOnTouchListener(new TouchHandler(this));
    }

    /**
     * Tells the listener the zoom or position changed; the gesture parts call it after each step.
     */
    static void access$2100(TouchImageView view) {
        view.scale = view.normalizedScale;
        view.currentZoom = view.normalizedScale;
        if (view.zoomListener != null)
            view.zoomListener.updateZoomState();
    }

    public void setOnTouchImageViewListener(ZoomStateListener listener) {
        zoomListener = listener;
    }

    /**
     * The view's own touch handling stays in place; this listener hears the events after it.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    public boolean isZoomed() {
        return normalizedScale != 1f;
    }

    /**
     * Applies currentZoom around the view's center.
     */
    public void updateMatrix() {
        normalizedScale = currentZoom;
        fitImageToView();
        access$2100(this);
    }

    void setState(TouchState state) {
        this.state = state;
    }

    void compatPostOnAnimation(Runnable runnable) {
        postOnAnimation(runnable);
    }

    float getImageWidth() {
        return matchViewWidth * normalizedScale;
    }

    float getImageHeight() {
        return matchViewHeight * normalizedScale;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImageToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImageToView();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImageToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImageToView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While zoomed or pinching, a drag pans the image; the parent pager must not take it.
        ViewParent parent = getParent();
        if (parent != null && (normalizedScale > minScale || event.getPointerCount() > 1))
            parent.requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Fits the drawable into the view, keeping its aspect ratio, then applies normalizedScale
     * around the center.
     */
    private void fitImageToView() {
        Drawable drawable = getDrawable();
        // Runs from the super constructor too, before the fields are set.
        if (matrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0)
            return;
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float fit = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        matchViewWidth = fit * drawableWidth;
        matchViewHeight = fit * drawableHeight;
        matrix.setScale(fit * normalizedScale, fit * normalizedScale);
        matrix.postTranslate((viewWidth - getImageWidth()) / 2, (viewHeight - getImageHeight()) / 2);
        fixTrans();
        setImageMatrix(matrix);
    }

    /**
     * Scales by deltaScale around the focus point. Outside a pinch (stretch false) the zoom stays
     * within minScale..maxScale; a pinch may go a quarter beyond and ScaleListener animates back.
     */
    void scaleImage(double deltaScale, float focusX, float focusY, boolean stretch) {
        float lowerScale = stretch ? superMinScale : minScale;
        float upperScale = stretch ? superMaxScale : maxScale;
        float origScale = normalizedScale;
        normalizedScale *= deltaScale;
        if (normalizedScale > upperScale) {
            normalizedScale = upperScale;
        } else if (normalizedScale < lowerScale) {
            normalizedScale = lowerScale;
        } else if (Math.abs(normalizedScale - minScale) < 0.001f) {
            // rounding while animating back must not leave the image a hair off its fitted size
            normalizedScale = minScale;
        }
        deltaScale = normalizedScale / origScale;
        matrix.postScale((float) deltaScale, (float) deltaScale, focusX, focusY);
        fixScaleTrans();
    }

    /**
     * Moves the image back so no gap shows at an edge it covers.
     */
    void fixTrans() {
        matrix.getValues(m);
        float fixTransX = getFixTrans(m[Matrix.MTRANS_X], viewWidth, getImageWidth());
        float fixTransY = getFixTrans(m[Matrix.MTRANS_Y], viewHeight, getImageHeight());
        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * fixTrans, then centers the image on each axis where it is smaller than the view.
     */
    void fixScaleTrans() {
        fixTrans();
        matrix.getValues(m);
        if (getImageWidth() < viewWidth)
            m[Matrix.MTRANS_X] = (viewWidth - getImageWidth()) / 2;
        if (getImageHeight() < viewHeight)
            m[Matrix.MTRANS_Y] = (viewHeight - getImageHeight()) / 2;
        matrix.setValues(m);
    }

    private float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans;
        float maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans)
            return minTrans - trans;
        if (trans > maxTrans)
            return maxTrans - trans;
        return 0;
    }

    /**
     * A drag moves the image along an axis only where it is larger than the view.
     */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        return contentSize <= viewSize ? 0 : delta;
    }

    /**
     * View coordinates to drawable coordinates, optionally clipped to the drawable.
     */
    PointF transformCoordTouchToBitmap(float x, float y, boolean clipToBitmap) {
        matrix.getValues(m);
        Drawable drawable = getDrawable();
        float origW = drawable != null ? drawable.getIntrinsicWidth() : 0;
        float origH = drawable != null ? drawable.getIntrinsicHeight() : 0;
        float imageWidth = getImageWidth();
        float imageHeight = getImageHeight();
        float finalX = imageWidth > 0 ? (x - m[Matrix.MTRANS_X]) * origW / imageWidth : 0;
        float finalY = imageHeight > 0 ? (y - m[Matrix.MTRANS_Y]) * origH / imageHeight : 0;
        if (clipToBitmap) {
            finalX = Math.min(Math.max(finalX, 0), origW);
            finalY = Math.min(Math.max(finalY, 0), origH);
        }
        return new PointF(finalX, finalY);
    }

    /**
     * Drawable coordinates to view coordinates.
     */
    PointF transformCoordBitmapToTouch(float bx, float by) {
        matrix.getValues(m);
        Drawable drawable = getDrawable();
        float origW = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        float origH = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        float finalX = m[Matrix.MTRANS_X] + getImageWidth() * (bx / origW);
        float finalY = m[Matrix.MTRANS_Y] + getImageHeight() * (by / origH);
        return new PointF(finalX, finalY);
    }
}
