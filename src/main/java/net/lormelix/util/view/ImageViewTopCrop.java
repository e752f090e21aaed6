package net.lormelix.util.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Top-crop.
 * Draw the top part of the Drawable stretched to the View width.
 * If crop disabled or available only part of the image, will be shown maximum possible part of the Drawable.
 * Works only programmatically.
 */
public class ImageViewTopCrop extends ShapeableImageView {

    public int maxCropHeightPx = 0;
    public float cropRatio = 0f;      //crop ratio, height = width / ratio, crop height then <= width / ratio

    public ImageViewTopCrop(Context context) {
        super(context);
        // Calls super directly. The override below ignores its argument anyway, so MATRIX is
        // always the scale type.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX); //always use MATRIX
    }

    public int getMaxCropHeightPx() {
        return maxCropHeightPx;
    }
    /**
     * Set the maximum height for the crop.
     * No limit when {@code <= 0}.
     */
    public void setMaxCropHeightPx(int maxCropHeightPx) {
        // An unchanged value returns early and avoids a relayout.
        if(this.maxCropHeightPx == maxCropHeightPx)
            return;
        this.maxCropHeightPx = maxCropHeightPx;
        requestLayout();
        invalidate();
    }

    public float getCropRatio() {
        return cropRatio;
    }
    /**
     * Set the ratio for the crop height limit: view width / ratio = maximum image crop height.
     * @param ratio {@code <= 0f}   no ratio limit<br>
     *              {@code = 1f}    square crop<br>
     *              {@code > 0f}    limit image crop height
     */
    public void setCropRatio(float ratio) {
        // Negative ratios are stored as 0, which means no limit.
        ratio = Math.max(0f, ratio);    //ratio <= 0 -> Will be 0f
        if(this.cropRatio == ratio)
            return;
        this.cropRatio = ratio;
        requestLayout();
        invalidate();
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable d = getDrawable();
        if(d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        int w = getMeasuredWidth();
        if(w <= 0)
            return;
        int srcW = d.getIntrinsicWidth();
        int srcH = d.getIntrinsicHeight();
        // The height set by super is ignored; the result depends only on the measured width and
        // the drawable.
        int targetH = Math.round(srcH * (w / (float) srcW));   //image height at view width

        int maxH = maxCropHeightPx;       //px
        if(cropRatio > 0f) {
            // Applies only when the ratio is positive; 0 means no ratio limit. The smaller of the
            // two limits wins.
            int byRatio = Math.round(w / cropRatio);
            maxH = maxH > 0 ? Math.min(maxH, byRatio) : byRatio;
        }
        // Example: a 1000x500 drawable at w=400 gives targetH=200. With cropRatio 4, byRatio is
        // 100; with maxCropHeightPx 150, maxH=min(150,100)=100. So finalH=100.
        int finalH = (maxH > 0 && targetH > maxH) ? maxH : targetH;
        setMeasuredDimension(w, finalH);
    }

    @Override
    public final boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        Drawable d = getDrawable();
        if(d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return changed;
        int w = getWidth();
        int h = getHeight();
        if(w <= 0 || h <= 0)
            return changed;
        int srcW = d.getIntrinsicWidth();
        // Scales by width alone with no offset, so the top edge stays anchored and any extra
        // height is cut off at the bottom.
        float scale = w / (float) srcW;
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(0, 0);
        setImageMatrix(m);
        return changed;
    }
}
