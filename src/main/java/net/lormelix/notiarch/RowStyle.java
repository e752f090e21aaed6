/*
 * Immutable value holding how a swiped row is painted: background colour, delete icon and icon
 * margin. RowSwipeCallback copies these three fields. equals, hashCode and toString all cover the
 * same three fields.
 */
package net.lormelix.notiarch;

import android.graphics.drawable.Drawable;

import java.util.Objects;

import net.lormelix.util.AppBase;
import net.lormelix.util.DataConverter;

import unnamed.RecordBase;

public final class RowStyle extends RecordBase {
    public final int backgroundColor;
    public final Drawable icon;
    public final int iconMargin;

    /**
     * Default init of row style
     *
     * @param icon            icon drawable
     * @param backgroundColor background color
     */
    public RowStyle(Drawable icon, int backgroundColor) {
        // The margin is always 16 dp converted to pixels for the current display, so callers only
        // choose the icon and colour.
        this.iconMargin = DataConverter.dpToPx(AppBase.instance, 16);
        this.backgroundColor = backgroundColor;
        this.icon = icon;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof RowStyle) {
            RowStyle style = (RowStyle) other;
            // Icons are compared with Objects.equals, so two null icons count as equal.
            if (backgroundColor == style.backgroundColor && iconMargin == style.iconMargin && Objects.equals(icon, style.icon)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // For example, backgroundColor 0 and iconMargin 48 give ((124 + 0) * 31 + 48) * 31 =
        // 120652, and the icon's hash is added to that. A null icon adds 0.
        int i = ((124 + backgroundColor) * 31 + iconMargin) * 31;
        return Objects.hashCode(icon) + i;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[3];
        values[0] = backgroundColor;
        values[1] = icon;
        values[2] = iconMargin;
        String[] names;
        if ("b;c;d".length() == 0) {
            names = new String[0];
        } else {
            // The labels are matched by index to backgroundColor, icon and iconMargin in that
            // order. The output has the form RowStyle[label=value, label=value, label=value].
            names = "b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder(RowStyle.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
