/*
 * Captures scroll offsets, an item count and load identifiers at construction. When run, it reads
 * the first completely visible position from the layout manager and passes everything to the
 * adapter's onScrollInfo.
 */
package net.lormelix.notiarch;

/**
 * Scroll position report runnable.
 */
public final class ScrollPositionRunnable implements Runnable {
    public final AdapterHelper adapter;
    public final int scrollX;
    public final int scrollY;
    public final int itemCount;
    public final int loadTag;
    public final int loadGeneration;

    public ScrollPositionRunnable(AdapterHelper adapter, int scrollX, int scrollY, int itemCount,
                                  int loadTag, int loadGeneration) {
        this.adapter = adapter;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.itemCount = itemCount;
        this.loadTag = loadTag;
        this.loadGeneration = loadGeneration;
    }

    @Override
    public void run() {
        int firstVisiblePosition = adapter.layoutManager.findFirstCompletelyVisibleItemPosition();
        // The summed offsets are compared to the item count: scrollX 0, scrollY 40 and itemCount
        // 40 give 40 >= 40, so this counts as reached.
        boolean reachedBottom = (scrollX + scrollY >= itemCount);
        adapter.onScrollInfo(loadTag, loadGeneration, scrollX, scrollY, firstVisiblePosition, reachedBottom);
    }
}
