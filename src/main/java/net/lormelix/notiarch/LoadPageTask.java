/*
 * Loads one page of 30 notification items from the database in the background and hands the list
 * back to the UI thread. call runs first, off the main thread. It fills the shared
 * hiddenPictureIds once and then queries the page at offset. onResult posts to the host's main
 * handler. There, refresh clears the current items before handleDbResult adds the new ones.
 */
package net.lormelix.notiarch;

import android.text.TextUtils;

import java.util.List;

import net.lormelix.notiarch.db.PackageTable;
import net.lormelix.util.Log;
import net.lormelix.util.async.AbstractTask;

/**
 * Load items page from DB on background thread, return it to UI thread.
 */

public final class LoadPageTask extends AbstractTask {
    public final int offset;
    public final boolean refresh;
    public final boolean append;
    public final Runnable onDone;
    public final AdapterNotifications host;

    public LoadPageTask(AdapterNotifications host, int offset, boolean refresh, boolean append, Runnable onDone) {
        super(null);
        this.offset = offset;
        this.refresh = refresh;
        this.append = append;
        this.onDone = onDone;
        this.host = host;
    }

    @Override
    public final void onResult(Object data) {
        List items = (List) data;
        // Clearing and adding run in the same posted block, so the adapter never displays the
        // emptied state between them.
        host.mainHandler.post(() -> {
            if (refresh)
                host.clearItems();
            // A null result is passed on as an empty list, so handleDbResult and onDone always
            // run.
            host.handleDbResult(items == null ? new java.util.ArrayList<>() : items, append, onDone);
        });
    }

    @Override
    public final Object call() {
        AdapterNotifications host1 = host;
        int q = host1.currentPage;
        int offset = this.offset;

        Log.v("AdpNotifications", "loadItemsPage, page size: " + 30 + ", currentPage: " + q + ", offset: " + offset);

        // The package-id lookup runs only while the static is null. Once set, even to an empty
        // array, it is reused on later loads.
        if (AdapterNotifications.hiddenPictureIds == null) {
            //ids of the packages whose images are hidden
            String[] institutions = NotificationStorage.getCommaList("NotificationStorage_hide_img_packages");
            int[] preIDs = null;
            if (institutions != null && institutions.length != 0) {
                PackageTable packageDao = NotificationStorage.packageDao;
                // Package names from the stored comma list are joined into an IN clause. Example:
                // ["p","q"] gives IN('p','q').
                preIDs = packageDao.queryColumnAsIntArray("SELECT _id FROM notiPackage WHERE package IN('" + TextUtils.join("','", institutions) + "')");
                // No matching rows is treated like no list at all. Both cases end in an empty
                // array, so the field is non-null after this block.
                if (preIDs.length <= 0)
                    preIDs = null;
            }
            AdapterNotifications.hiddenPictureIds = preIDs;
            if (preIDs == null)
                AdapterNotifications.hiddenPictureIds = new int[0];
        }

        //load items page from DB
        return host1.listController.loadItemsPage(30, offset);
    }
}
