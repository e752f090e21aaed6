/*
 * Holds a snapshot of scroll values and, when run, derives an adapter position from a child view
 * looked up through the listener's LinearLayoutManager. It passes that position, the snapshot and
 * a computed flag to EndlessScrollListener.checkLoadMore.
 */
package net.lormelix.notiarch;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollCheckTask implements Runnable
{
    public final EndlessScrollListener adapter;
    public final int scrollX, scrollY, itemCount, startPosition, endPosition;
    public ScrollCheckTask(EndlessScrollListener adapter, int scrollX, int scrollY, int itemCount, int startPosition, int endPosition)
    {
        this.adapter = adapter;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.itemCount = itemCount;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }
    @Override
    public final void run()
    {
        LinearLayoutManager layoutManager = adapter.linearLayoutManager;
        View firstVisibleView =
                layoutManager.o1(0, layoutManager.D(), true, false);
        int firstVisiblePos =
                firstVisibleView == null ? RecyclerView.NO_POSITION : androidx.recyclerview.widget.r0.U(firstVisibleView);
        // The flag compares the sum of the two scroll values with itemCount: 3 + 5 against 8 gives
        // true, while 3 + 4 against 8 gives false.
        boolean nearBottom = scrollX+scrollY >= itemCount;
        adapter.checkLoadMore(startPosition, endPosition, scrollX, scrollY,
                firstVisiblePos, nearBottom);
    }
}
