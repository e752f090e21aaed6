package net.lormelix.notiarch;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;

/**
 * Base scroll listener for the lists: load more, swipe, scroll callbacks and position restore.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public boolean attached = false;
    public androidx.recyclerview.widget.u itemTouchHelper;
    public RecyclerView recyclerView;
    public NotiAdapter adapter;
    public LinearLayoutManager linearLayoutManager;
    public androidx.recyclerview.widget.n0 decoration;
    /**
     * -1 means no saved position. restorePosition resets it to -1 on every path that has one
     * saved, so a saved position is applied at most once.
     */
    public int savedPosition = -1;
    public int savedOffset = 0;
    /**
     * Package id captured by savePosition. A restore only applies while selectedPackageId still
     * equals it.
     */
    public int savedPackageId = 0;
    public int selectedPackageId = 0;
    /**
     * Static, so one handler on the main looper is shared by every listener instance. Clearing it
     * from one listener also drops tasks posted by the others.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * onScrolled
     * @param recyclerView  RV
     * @param dx    Horizontal scroll amount
     * @param dy    Vertical scroll amount
     */
    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Null until setupWith finds an adapter, so scroll events before that are ignored.
        if(null == linearLayoutManager)
            return;

        int visibleItemCount = linearLayoutManager.D();
        int totalItemCount = linearLayoutManager.M();
        int firstVisibleItemPosition = linearLayoutManager.m1();

        // More rows are requested only on downward scrolls while attached. With the default
        // threshold of 12, 8 visible rows from position 80 of 100 gives 88 >= 88 and triggers a
        // submit.
        if(attached && dy > 0) {
            if((visibleItemCount + firstVisibleItemPosition) >= (totalItemCount - getThreshold())) {
                // Skips the -1 first position reported while no row is laid out.
                if(firstVisibleItemPosition >= 0) {
                    adapter.submit(null, true, false);
                }
            }
        }

        // Debounce: each scroll event cancels the pending check, so only the last event before a
        // 100 ms pause runs ScrollCheckTask.
        mainHandler.removeCallbacksAndMessages(this);
        mainHandler.postAtTime(new ScrollCheckTask(this, firstVisibleItemPosition, visibleItemCount, totalItemCount, dx, dy), this, SystemClock.uptimeMillis() + 100);
    }

    /**
     * Loads items for the given position data.
     * @param firstVisibleItemPosition  The first item visible position
     * @param visibleItemCount          The visible item count
     * @param selectedPackageId         Package id
     */
    public abstract void loadMore(int firstVisibleItemPosition, int visibleItemCount, int selectedPackageId);

    /**
     * Number of items before the end at which more items are requested.
     * @return  The threshold
     */
    public int getThreshold() {
        // Subclasses may override this to request more rows earlier or later.
        return 12;
    }

    /**
     * Callback called for every item click.
     * @param v     Clicked view
     * @param item  Clicked item
     * @param position  Clicked position
     */
    public void onItemClick(View v, DBDataItem item, int position) {
        Log.v(getLogTag(), "onClick: " + SystemUtils.describeView(v) + ", pos: " + position);
    }

    /**
     * Called on attach to get the loader used for swipes.
     * When <code>null</code> is returned, swipe is not enabled.
     * @return  The DrawableKey loader
     */
    public DrawableKey getLoader() {
        return null;
    }

    /**
     * Callback called for every item long click.
     * @param v     Long clicked view
     * @param item  Long clicked item
     * @param position  Long clicked position
     */
    public void onItemLongClick(View v, DBDataItem item, int position) {
        Log.v(getLogTag(), "onLongClick: " + SystemUtils.describeView(v) + ", pos: " + position);
    }

    /**
     * Callback called after an item swipe.
     * @param viewHolder    The swiped viewHolder
     * @param direction     The swipe direction
     */
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        Log.v(getLogTag(), "onItemSwipedLeft: " + direction);
    }

    /**
     * Callback called after removing an item from adapter.
     * @param size  Current size
     * @param items The removed item
     */
    public void onItemRemoved(int size, DBDataItem items) {
        // The item itself is logged only in debuggable builds.
        Log.v(getLogTag(), "onItemRemoved, size: " + size + (AppBase.debuggable ? ", item: " + items : ""));
    }

    /**
     * Restores the position saved by {@link #savePosition} when the selected package id did not change.
     */
    public final void restorePosition() {
        if(savedPosition == -1) {
            Log.v(getLogTag(), "restorePosition: not present");
            return;
        }
        // A position saved for another package is discarded instead of applied.
        if(savedPackageId != selectedPackageId) {
            savedPosition = -1;
            return;
        }

        // The bounds check guards against a list that shrank since the save.
        if(null != linearLayoutManager && savedPosition > -1 && savedPosition < adapter.getItemCount()) {
            Log.v(getLogTag(), "restorePosition: " + savedPosition + ", " + savedOffset);
            linearLayoutManager.x = savedPosition;
            linearLayoutManager.y = savedOffset;
            androidx.recyclerview.widget.z pendingState = linearLayoutManager.z;
            if(pendingState != null)
                pendingState.b();
            linearLayoutManager.K0();
        }

        savedPosition = -1;
    }

    /**
     * Called when removed from the adapter: detaches the swipe support and saves
     * the current first item position and offset.
     */
    public void savePosition() {
        Log.v(getLogTag(), "onRemovedFromAdapter");
        // Swipe support is detached so a later onAttached can create a fresh helper for the same
        // view.
        if(itemTouchHelper != null) {
            itemTouchHelper.i(null);
            itemTouchHelper = null;
        }

        ArrayList listeners = ColorComputeTask.listeners;
        if(listeners != null)
            listeners.remove(this);
        // Stops pending scroll checks so none run for a listener that is being removed.
        mainHandler.removeCallbacksAndMessages(this);

        savedPackageId = selectedPackageId;
        // These defaults stay when there is no layout manager, so a later restore goes to the top.
        savedPosition = 0;
        savedOffset = 0;

        if(null != linearLayoutManager) {
            savedPosition = linearLayoutManager.m1();
            View view = linearLayoutManager.y(savedPosition);
            // The offset is relative to the top padding. A row top of 40 px with 16 px padding
            // stores 24.
            if(view != null)
                savedOffset = view.getTop() - recyclerView.getPaddingTop();
        }

        Log.v(getLogTag(), "savePosition: " + savedPosition + ", " + savedOffset);
        // Cleared last so onScrolled stops requesting more rows.
        attached = false;
    }

    /**
     * Callback called for any scrolled position change
     * @param dx            Horizontal scroll amount
     * @param dy            Vertical scroll amount
     * @param firstVisibleItem  First visible item position
     * @param visibleItemCount  Visible item count
     * @param firstCompletelyVisibleItemPosition    First completely visible item position
     * @param isAtTheEnd        Is at the end
     */
    public void onScroll(int dx, int dy, int firstVisibleItem, int visibleItemCount, int firstCompletelyVisibleItemPosition, boolean isAtTheEnd) {
        Log.v(getLogTag(), "onScroll, dx: " + dx + ", dy: " + dy + ", firstVisibleItem: " + firstVisibleItem +
                ", visibleItemCount: " + visibleItemCount + ", firstCompletelyVisible: " + firstCompletelyVisibleItemPosition +
                ", isAtTheEnd: " + isAtTheEnd);
    }

    /**
     * Called when set in the adapter: registers on the RV and enables swipe when a loader is present.
     */
    public final void onAttached() {
        Log.v(getLogTag(), "onSetInAdapter");
        attached = true;
        // setupWith must run first, since recyclerView is read here.
        recyclerView.h(this);
        DrawableKey L = getLoader();
        // Swipe is enabled only when a subclass returns a loader.
        if(null != L) {
            SwipeCallback cb = new SwipeCallback(this, L);
            itemTouchHelper = new androidx.recyclerview.widget.u(cb);
            itemTouchHelper.i(recyclerView);
        }
    }

    /**
     * The user pulls down on the swipe to refresh layout
     */
    public void onRefresh() {
        Log.v(getLogTag(), "onSwipeRefresh");
    }

    /**
     * @return  The selected PackageId
     */
    public final int getSelectedPackageId() {
        return selectedPackageId;
    }

    /**
     * Set the current selected PackageId.
     * @param selectedPackageId     The selected package id
     */
    public final void setSelectedPackageId(int selectedPackageId) {
        Log.v(getLogTag(), "setSelectedPackageId: " + selectedPackageId);
        this.selectedPackageId = selectedPackageId;
    }

    /**
     * Returns adapter items.
     * @param from  First argument
     * @param count Second argument
     * @return  The item list
     */
    public abstract List getItems(int from, int count);

    /**
     * Get the number of items currently visible on the RV
     * @return  The number of items being displayed on the RV, or 0 when unknown
     */
    public final int getVisibleCount() {
        if(null != linearLayoutManager)
            try {
                int start = linearLayoutManager.m1();
                View lastView = linearLayoutManager.o1(linearLayoutManager.D() - 1, -1, false, true);
                int end = lastView == null ? RecyclerView.NO_POSITION : androidx.recyclerview.widget.r0.U(lastView);
                // The count includes both ends, so positions 10 to 17 give 8. It is 0 when either
                // end is unknown or the lookup throws.
                if(start != RecyclerView.NO_POSITION && end != RecyclerView.NO_POSITION)
                    return end - start + 1;
            } catch(Throwable ignored) {}
        return 0;
    }

    /**
     * @return  Whether this listener is scoped to a package
     */
    public boolean isPackageScoped() {
        // True for PackageScrollListener and any of its subclasses.
        return this instanceof PackageScrollListener;
    }

    /**
     * Call this after the adapter and layout manager are set in the recycler view
     * @param recyclerView  The recycler view
     */
    public final void setupWith(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The adapter must implement NotiAdapter and the layout manager must be a
        // LinearLayoutManager, otherwise the casts throw.
        adapter = (NotiAdapter)recyclerView.getAdapter();
        // Without an adapter the layout manager is never read, so onScrolled keeps returning
        // early.
        if(adapter == null) {
            Log.w(getLogTag(), "setupWith: " + SystemUtils.describeView(recyclerView) + ", adapter not set in RV!");
            return;
        }
        Log.v(getLogTag(), "setupWith: ".concat(SystemUtils.describeView(recyclerView)));
        linearLayoutManager = (LinearLayoutManager)this.recyclerView.getLayoutManager();
    }

    /**
     * @return  The class tag for logging
     */
    public final String getLogTag() {
        return getClass().getSimpleName();
    }
}
