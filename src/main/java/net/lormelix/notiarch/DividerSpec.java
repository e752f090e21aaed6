package net.lormelix.notiarch;

import android.graphics.drawable.Drawable;

import net.lormelix.util.AppBase;
import net.lormelix.util.SystemUtils;

/**
 * Background specification of a swiped item in {@link SwipeCallback}.
 */
public record DividerSpec(int width, Drawable icon, int padding) {
    /**
     * Shorter form with a fixed 16 dp padding, converted to pixels when the record is built. Note
     * that its arguments come in a different order from the canonical constructor.
     */
    public DividerSpec(Drawable icon, int width) {
        this(width, icon, SystemUtils.dpToPx(AppBase.instance, 16));
    }
}
