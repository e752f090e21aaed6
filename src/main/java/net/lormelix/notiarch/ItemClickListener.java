/*
 * Forwards a row click to the adapter's helper with the row's root view, the bound item and the
 * holder's current adapter position.
 */
package net.lormelix.notiarch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.db.DBDataItem;

/**
 * Simple click listener for handling a row click.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final GridAdapter refresher;
    public final NotiViewHolder2 holder;
    public final DBDataItem item;

    public ItemClickListener(GridAdapter refresher, NotiViewHolder2 holder, DBDataItem item) {
        this.refresher = refresher;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        // Nothing happens when no helper is set or when the holder is no longer bound and reports
        // NO_POSITION.
        if(null != refresher.helper && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION)
            refresher.helper.onItemClick(holder.itemView, item, holder.getBindingAdapterPosition());
    }
}
