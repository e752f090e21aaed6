/*
 * Base for helpers that pair a RecyclerView with an ItemSource adapter. It loads pages on demand,
 * receives click, swipe and removal callbacks, and keeps the scroll position across detach and
 * reattach. setupWith must run first to fill recyclerView, adapter and layoutManager.
 * onSetInAdapter then starts scroll listening and optional swipe handling, and
 * onRemovedFromAdapter undoes both and saves the position and package id for restorePosition.
 */
package net.lormelix.notiarch;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;

/**
 * Helps an adapter with common things.
 */
public abstract class AdapterHelper extends RecyclerView.OnScrollListener {
    /**
     * Every helper shares this main-thread handler, but each posts with itself as the token, so
     * removeCallbacksAndMessages(this) cancels only that helper's pending work.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ItemSource adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager; //works for both list & grid
    /**
     * True between onSetInAdapter and onRemovedFromAdapter; scroll-driven page loads are requested
     * only while it is set.
     */
    public boolean inAdapter = false;
    /**
     * NO_POSITION means there is nothing to restore. restorePosition resets it to -1, the same
     * value, after each attempt, so a saved position is applied at most once.
     */
    public int savedPosition = RecyclerView.NO_POSITION;
    public int savedOffset = 0;
    public int savedPackageId = 0;
    /**
     * Zero means no package filter, since the grid query adds its package condition only for a
     * non-zero id.
     */
    public int selectedPackageId = 0;

    /**
     * Implementations return one page, at most itemCount items starting offset items in, as
     * GridHelper does with LIMIT and OFFSET.
     */
    @Nullable public abstract List<DBDataItem> loadItemsPage(int itemCount, int offset);

    public abstract void onDataLoaded(int itemCount, int totalCount, int offset);

    /**
     * A non-null spec makes onSetInAdapter attach an ItemTouchHelper; the default null leaves the
     * list without swipe handling.
     */
    @Nullable public DividerSpec createSwipeHandler() {
        return null;
    }

    public boolean isGrid() {
        return this instanceof GridHelper;
    }

    /**
     * How many items before the end scrolling down starts loading more.<br>
     * Default is 12.
     */
    public int getPreloadThreshold() {
        return 12;
    }

    public final String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * How many items can be shown in the current view.
     */
    public final int getVisibleCount() {
        if (layoutManager != null) {
            try {
                // Counts adapter positions from the first to the last visible item inclusive, so
                // first 3 and last 10 give 8; in a grid that is items, not rows. A missing view,
                // an unknown position or any thrown error gives 0.
                int first = layoutManager.findFirstVisibleItemPosition();
                View lastView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
                int last = lastView == null ? RecyclerView.NO_POSITION : layoutManager.getPosition(lastView);
                if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
                    return (last - first) + 1;
                }
            } catch (Throwable ignored) {
            }
        }

        return 0;
    }

    public void onSwipeRefresh() {
        Log.v(getLogTag(), "onSwipeRefresh");
    }

    /**
     * Called when the item at specified position have been clicked.
     *
     * @param view  View
     * @param item  the item that was clicked
     * @param index index of the item that was clicked
     **/
    public void onItemClick(@NonNull View view, @NonNull DBDataItem item, int index) {
        Log.v(getLogTag(), "onClick: " + SystemUtils.describeView(view) + ", pos: " + index);
    }

    /**
     * Called when the item at specified position have been long-clicked.
     *
     * @param view  View
     * @param item  the item that was clicked
     * @param index index of the item that was clicked
     **/
    public void onItemLongClick(@NonNull View view, @NonNull DBDataItem item, int index) {
        Log.v(getLogTag(), "onLongClick: " + SystemUtils.describeView(view) + ", pos: " + index);
    }

    public void onItemSwipedLeft(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        Log.v(getLogTag(), "onItemSwipedLeft: " + position);
    }

    public void onItemRemoved(int position, @NonNull DBDataItem item) {
        Log.v(getLogTag(), "onItemRemoved, size: " + position + (AppBase.debuggable ? ", item: " + item : ""));
    }

    public void onScrollInfo(int dx, int dy, int firstVisibleItem, int visibleItemCount, int totalItemCount, boolean isAtTheEnd) {
        Log.v(getLogTag(), "onScroll, dx: " + dx + ", dy: " + dy + ", firstVisibleItem: " + firstVisibleItem + ", visibleItemCount: " + visibleItemCount + ", firstCompletelyVisible: " + totalItemCount + ", isAtTheEnd: " + isAtTheEnd);
    }

    @Override
    public final void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (layoutManager == null)
            return;

        int totalItemCount = layoutManager.getItemCount();
        int visibleItemCount = layoutManager.getChildCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // Requests the next page only while attached and scrolling down, once the visible range
        // nears the end. With 100 items, threshold 12, first visible 80 and 10 children, 90 >= 88
        // triggers an append load.
        if (inAdapter && dy > 0 && visibleItemCount + firstVisibleItem >= totalItemCount - getPreloadThreshold() && firstVisibleItem >= 0) //dy > 0 is scrolling down
            adapter.requestLoad(null, true, false);

        // Drops the pending scroll report before posting a new one 100 ms ahead, so a burst of
        // scroll events ends in a single report with the latest values.
        mainHandler.removeCallbacksAndMessages(this);
        mainHandler.postAtTime(new ScrollPositionRunnable(this, firstVisibleItem, visibleItemCount, totalItemCount, dx, dy), this, SystemClock.uptimeMillis() + 100L);
    }

    public final void onSetInAdapter() {
        Log.v(getLogTag(), "onSetInAdapter");

        inAdapter = true;

        recyclerView.addOnScrollListener(this); //handle scrolling

        DividerSpec divider = createSwipeHandler();
        if (divider != null) {
            SwipeCallback swipeCallback = new SwipeCallback(this, divider);
            itemTouchHelper = new ItemTouchHelper(swipeCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    public ItemTouchHelper itemTouchHelper;
    public RecyclerView.ItemAnimator savedItemAnimator;

    public final void onRemovedFromAdapter() {
        Log.v(getLogTag(), "onRemovedFromAdapter");

        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }

        // Stops scroll callbacks and cancels any queued scroll report, so nothing fires for a
        // detached helper.
        recyclerView.removeOnScrollListener(this);

        mainHandler.removeCallbacksAndMessages(this);

        // Records which package the position belongs to; restorePosition skips the restore if
        // another package is selected by then.
        savedPackageId = selectedPackageId;
        savedPosition = 0;
        savedOffset = 0;

        if (layoutManager != null) {
            savedPosition = layoutManager.findFirstVisibleItemPosition();
            View firstVisView = layoutManager.findViewByPosition(savedPosition);
            // If no item is visible, savedPosition holds NO_POSITION and the later restore does
            // nothing. The offset is measured from the padded top, which is what
            // scrollToPositionWithOffset takes, so a half-scrolled first row returns at the same
            // pixel offset.
            if (firstVisView != null)
                savedOffset = firstVisView.getTop() - recyclerView.getPaddingTop();
        }

        Log.v(getLogTag(), "savePosition: " + savedPosition + ", " + savedOffset);

        inAdapter = false;
    }

    public final void restorePosition() {
        if (savedPosition == RecyclerView.NO_POSITION) {
            Log.v(getLogTag(), "restorePosition: not present");
            return;
        }

        // Restores only when the package matches and the position is still inside the adapter's
        // current item count; otherwise the saved state is simply discarded.
        if (savedPackageId == selectedPackageId && layoutManager != null && savedPosition > -1 && savedPosition < adapter.getItemCount()) {
            Log.v(getLogTag(), "restorePosition: " + savedPosition + ", " + savedOffset);

            layoutManager.scrollToPositionWithOffset(savedPosition, savedOffset);
        }

        savedPosition = -1;
    }

    public final int getSelectedPackageId() {
        return selectedPackageId;
    }

    public final void setSelectedPackageId(int packageId) {
        Log.v(getLogTag(), "setSelectedPackageId: " + packageId);
        selectedPackageId = packageId;
    }

    public final void setupWith(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

        // Reads the adapter the RecyclerView already holds, so that adapter must be set beforehand
        // and implement ItemSource. Without an adapter the method logs and returns, leaving
        // layoutManager unset.
        adapter = (ItemSource) this.recyclerView.getAdapter();
        if (adapter == null) {
            Log.e(getLogTag(), "setupWith: " + SystemUtils.describeView(recyclerView) + ", adapter not set in RV!");
            return;
        }

        Log.v(getLogTag(), "setupWith: " + SystemUtils.describeView(recyclerView));

        layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
    }
}
