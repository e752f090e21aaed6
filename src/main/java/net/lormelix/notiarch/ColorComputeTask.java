/*
 * Computes a background tint from a bitmap: get() extracts a color from the bitmap, passes it to
 * harmonizeColor with the activity's default background color and a weight, stores the result on
 * the item under the given key and also returns it.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.ImageUtils;
import net.lormelix.util.async.ResultProvider;

public final class ColorComputeTask implements ResultProvider {
    public final BaseActivity activity;
    public final boolean strongTint;
    public final Bitmap bitmap;
    public final DBDataItem item;
    public final String key;

    public ColorComputeTask(BaseActivity activity, boolean strongTint, Bitmap bitmap, DBDataItem item, String key) {
        this.activity = activity;
        this.strongTint = strongTint;
        this.bitmap = bitmap;
        this.item = item;
        this.key = key;
    }

    @Override
    public final Object get() {
        // A strong tint passes a weight of 0.14 to harmonizeColor instead of 0.05.
        float f = this.strongTint ? 0.14f : 0.05f;
        int brandColor = ImageUtils.extractBrandColor(this.bitmap);
        int color = ImageUtils.harmonizeColor(this.activity.defaultBgColor, f, brandColor);
        this.item.putObject(color, this.key);
        return color;
    }
}
