/*
 * Value key made of a drawable, an index and a padding of 16 dp converted to pixels when the key
 * is built. equals, hashCode and toString all work over exactly these three fields.
 */
package net.lormelix.notiarch;

import android.graphics.drawable.Drawable;

import java.util.Objects;

import net.lormelix.util.AppBase;
import net.lormelix.util.SystemUtils;

public final class DrawableKey extends androidx.work.a0 {

    public final Drawable drawable;
    public final int index, paddingPx;

    public DrawableKey(Drawable drawable, int index) {
        // The padding comes from SystemUtils.dpToPx against AppBase.instance, so keys built under
        // different display metrics can differ in paddingPx and then are not equal.
        final int padding = SystemUtils.dpToPx(AppBase.instance, 16);
        this.index = index;
        this.drawable = drawable;
        this.paddingPx = padding;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof DrawableKey))
            return false;
        DrawableKey other = (DrawableKey) o;
        return this.index == other.index
                && this.paddingPx == other.paddingPx && Objects.equals(this.drawable, other.drawable);
    }

    @Override
    public int hashCode() {
        // The hash starts at 4 and folds index, paddingPx and then the drawable with multiplier
        // 31; Objects.hashCode gives 0 for a null drawable. Example: index 2, padding 48, null
        // drawable gives 126, then 3954, then 122574.
        int h = 4;
        h = 31 * h + index;
        h = 31 * h + paddingPx;
        h = 31 * h + Objects.hashCode(drawable);
        return h;
    }

    @Override
    public String toString() {
        Object[] components = new Object[]{index, drawable, paddingPx};
        // Splitting gives the three labels a, b and c, paired by position with index, drawable and
        // paddingPx, for output such as DrawableKey[a=2, b=..., c=48].
        String[] labels = "a;b;c".length() == 0 ?
                new String[0] :
                "a;b;c".split(";");
        StringBuilder sb = new StringBuilder(DrawableKey.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < labels.length; i++) {
            sb.append(labels[i]).
                    append("=").append(components[i]);
            if (i != labels.length - 1)
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
