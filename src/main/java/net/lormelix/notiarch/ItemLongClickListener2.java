/*
 * Long-press counterpart of the row tap listener: it sends the captured row view, item and
 * position to the adapter's listController, read at press time.
 */
package net.lormelix.notiarch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.db.DBDataItem;

public final class ItemLongClickListener2 implements View.OnLongClickListener {

    public final AdapterNotifications adapter;
    public final int position;
    public final NotiViewHolder holder;
    public final DBDataItem item;

    public ItemLongClickListener2(AdapterNotifications adapter, int position, NotiViewHolder holder, DBDataItem item) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View v) {
        AdapterHelper listController = adapter.listController;
        if (listController != null && position != RecyclerView.NO_POSITION) {
            listController.onItemLongClick(holder.itemView, item, position);
            // Returning true marks the long press as handled, so no ordinary click follows it;
            // with no controller or a NO_POSITION index, false leaves the view to its default
            // handling.
            return true;
        }
        return false;
    }
}
