/*
 * Plain holder for one row's image, two text views and a checkbox; callers assign and read its
 * public fields directly, as it has no constructor or behaviour.
 */
package net.lormelix.notiarch;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

public final class BlacklistRowHolder {
    public AppCompatImageView iconView;
    public AppCompatTextView titleView;
    public AppCompatTextView packageView;
    public AppCompatCheckBox checkBox;
}
