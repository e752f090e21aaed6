/*
 * Measures the image view to the largest size that fits the given width and height while keeping
 * the drawable's width-to-height ratio. With no drawable, the size is zero.
 */
package net.lormelix.util.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView which fits the drawable into the measured bounds keeping its aspect ratio.
 */
@SuppressWarnings({"unused", "JavadocDeclaration"})
public class ImageViewAspectRatio extends AppCompatImageView {
    public ImageViewAspectRatio(Context context) {
        super(context);
    }
    public ImageViewAspectRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ImageViewAspectRatio(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();
            if(d == null) {
                setMeasuredDimension(0, 0);
                return;
            }
            // Intrinsic width over height, e.g. 400 by 200 gives 2.
            float ratio = (float)d.getIntrinsicWidth() / (float)d.getIntrinsicHeight();

            float viewRatio = (float)MeasureSpec.getSize(widthMeasureSpec) / (float)MeasureSpec.getSize(heightMeasureSpec);
            // An image relatively wider than the box fills the width: ratio 2 in a 300 by 300 spec
            // (viewRatio 1) gives 300 by 150, while ratio 0.5 takes the else branch and gives 150
            // by 300.
            if(ratio >= viewRatio) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = (int)(width / ratio);
                setMeasuredDimension(width, height);
            } else {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int width = (int)(height * ratio);
                setMeasuredDimension(width, height);
            }
        } catch (Exception e) {
            // Any exception falls back to standard ImageView measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
