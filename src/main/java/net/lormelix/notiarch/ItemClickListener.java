package net.lormelix.notiarch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.db.DBDataItem;

/**
 * Simple click listener for handling a row click.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final ListRefresher refresher;
    public final ItemViewHolder holder;
    public final DBDataItem item;

    public ItemClickListener(ListRefresher refresher, ItemViewHolder holder, DBDataItem item) {
        this.refresher = refresher;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        // Ignores clicks on a row no longer bound to an adapter position, such as during removal.
        // The row view is reported rather than v.
        if(null != refresher.listener && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION)
            refresher.listener.onItemClick(holder.itemView, item, holder.getBindingAdapterPosition());
    }
}
