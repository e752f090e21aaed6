/*
 * Forwards a long row click to the adapter's helper with the row's root view, the bound item and
 * the holder's current position.
 */
package net.lormelix.notiarch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.db.DBDataItem;

/**
 * Simple long click listener for handling a long row click.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final GridAdapter refresher;
    public final NotiViewHolder2 holder;
    public final DBDataItem item;

    public ItemLongClickListener(GridAdapter refresher, NotiViewHolder2 holder, DBDataItem item) {
        this.refresher = refresher;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View v) {
        if(null != refresher.helper && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
            refresher.helper.onItemLongClick(holder.itemView, item, holder.getBindingAdapterPosition());
            // Returning true marks the long click as consumed.
            return true;
        }
        // Returns false when there is no helper or the holder is unbound, so the click counts as
        // not handled.
        return false;
    }
}
