package net.lormelix.notiarch;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull to refresh on the main list: the list controller set in the adapter reloads its list.
 */
public final class MainRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final AMain activity;

    public MainRefreshListener(AMain activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        AdapterNotifications adapter = activity.adapter;
        if (adapter != null && adapter.listController != null)
            adapter.listController.onSwipeRefresh();
        else
            activity.reloadMain(false);
    }
}
