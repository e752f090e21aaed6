/*
 * Holds one blacklist row's views, found once at inflation and kept in the row tag for reuse.
 */
package net.lormelix.notiarch;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

public final class BlacklistViewHolder {
    public AppCompatCheckBox checkBox;
    public AppCompatImageView icon;
    public AppCompatTextView title;
    public AppCompatTextView packageName;
}
