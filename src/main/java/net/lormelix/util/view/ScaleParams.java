package net.lormelix.util.view;

import android.widget.ImageView;

/**
 * Container for scale and scale type values.
 */
@SuppressWarnings("unused")
public final class ScaleParams {
    /**
     * Public mutable fields. Nothing here checks that minScale <= maxScale.
     */
    public float scale;
    /**
     * Image scale type.
     * @see ImageView.ScaleType
     */
    public ImageView.ScaleType scaleType;
    public float minScale;
    public float maxScale;
}
