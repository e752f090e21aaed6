/*
 * Forwards a tap on a notification row to the adapter's listController, passing the row view, item
 * and position captured when the listener was built.
 */
package net.lormelix.notiarch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.db.DBDataItem;

public final class ItemClickListener2 implements View.OnClickListener {

    public final AdapterNotifications adapter;
    public final int position;
    public final NotiViewHolder holder;
    public final DBDataItem item;

    public ItemClickListener2(AdapterNotifications adapter, int position, NotiViewHolder holder, DBDataItem item) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        AdapterHelper listController = adapter.listController;
        // The controller is read at click time, so one set or cleared after binding takes effect;
        // a captured NO_POSITION drops the click.
        if (listController != null && position != RecyclerView.NO_POSITION) {
            listController.onItemClick(holder.itemView, item, position);
        }
    }
}
