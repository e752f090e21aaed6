/*
 * RecyclerView holder for a row with a name, a toggle and a divider. It keeps the row's handler,
 * its optional color overrides and a style source, and it looks up the three views once in the
 * item view. The constructor fails fast if the handler or any of the views is missing.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.cmp.R;

import java.util.Objects;

public final class SwitchItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameText;
    public final SwitchItemHandler handler;
    public final ItemStyle colorSource;
    public final SwitchCompat switchView;
    public final View dividerView;
    /**
     * Each color override is a nullable Integer, so binding code must handle the case where none
     * was given.
     */
    public final Integer checkedColor;
    public final Integer uncheckedColor;
    public final Integer thumbColor;
    public final Integer trackColor;

    public SwitchItemViewHolder(View v, SwitchItemHandler handler, Integer checkedColor, Integer uncheckedColor, Integer thumbColor, Integer trackColor, ItemStyle colorSource) {
        super(v);
        Objects.requireNonNull(handler);
        this.handler = handler;
        this.checkedColor = checkedColor;
        this.uncheckedColor = uncheckedColor;
        this.thumbColor = thumbColor;
        this.trackColor = trackColor;
        this.colorSource = colorSource;

        View tvName = v.findViewById(R.id.tv_switch_name);
        // Fails fast if the layout lacks this view, before the cast.
        Objects.requireNonNull(tvName);
        nameText = (TextView) tvName;

        View switchItem = v.findViewById(R.id.switch_item);
        Objects.requireNonNull(switchItem);
        switchView = (SwitchCompat) switchItem;

        View lineItem = v.findViewById(R.id.line_item);
        Objects.requireNonNull(lineItem);
        dividerView = lineItem;
    }
}
