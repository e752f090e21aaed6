package androidx.appcompat.widget;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import net.lormelix.notiarch.AGallery;
import net.lormelix.notiarch.GalleryActionRunnable;
import net.lormelix.notiarch.GalleryAdapter;
import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;

/**
 * AGallery's setup, posted on its pager from onCreate (kind 11): reads the ids of the archived
 * pictures, of one app when the intent names a package, newest first as the grid shows them; gives
 * them to the pager's adapter and opens the pager on the tapped item. Each selected page is
 * preloaded with its neighbours, then its details are bound.
 */
public final class GallerySetupRunnable implements Runnable {
    public final AGallery gallery;
    public final byte kind;

    public GallerySetupRunnable(AGallery gallery, byte kind) {
        this.gallery = gallery;
        this.kind = kind;
    }

    @Override
    public final void run() {
        final AGallery gallery = this.gallery;
        final int pkgId = gallery.pkgId;
        TaskRunner.executeThenAccept("AGallery, loadIds", () -> {
            long[] ids = GalleryAdapter.database.queryColumnAsLongArray("SELECT _id FROM noti WHERE picture IS NOT NULL"
                    + (pkgId != 0 ? " AND id_package=?" : "") + " ORDER BY time DESC, _id DESC",
                    pkgId != 0 ? new String[]{String.valueOf(pkgId)} : null);
            int[] positions = new int[ids.length];
            for (int i = 0; i < ids.length; i++)
                positions[i] = (int) ids[i];
            return positions;
        }, result -> {
            gallery.pbLoading.setVisibility(View.GONE);
            if (gallery.isFinishing() || gallery.adapter.destroyed || !(result instanceof int[]))
                return;
            int[] positions = (int[]) result;
            GalleryAdapter adapter = gallery.adapter;
            adapter.positions = positions;
            adapter.gallery = gallery;

            // the tapped picture, or the newest one when it is gone meanwhile
            int start = 0;
            for (int i = 0; i < positions.length; i++)
                if (positions[i] == gallery.itemId) {
                    start = i;
                    break;
                }
            Log.v("AGallery", "setup, items: " + positions.length + ", start: " + start);

            ViewPager2 pager = gallery.pager;
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    selectPage(position, false);
                }
            });
            pager.setAdapter(adapter);
            pager.setCurrentItem(start, false);
            selectPage(start, true);
        });
    }

    /**
     * Loads the page's item and its neighbours, then shows the page's details; the first page also
     * brings in the overlays.
     */
    void selectPage(final int position, final boolean first) {
        final AGallery gallery = this.gallery;
        gallery.adapter.setSelectedPosition(position);
        gallery.adapter.prefetchAround(position, () -> {
            gallery.bindDetails(position);
            if (first)
                new GalleryActionRunnable(gallery, (byte) 0).run();
        });
    }
}
