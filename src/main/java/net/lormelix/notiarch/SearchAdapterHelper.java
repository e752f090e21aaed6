/*
 * Supplies the notification search list. It pages noti rows from AMain.db whose title, ticker,
 * text, textBig, textSub or sender contains the query, newest first. Clicks, removals and swipe
 * refresh are passed back to AMain. loadItemsPage counts the matches once, when startPos is 0, and
 * keeps the count in totalCount. onDataLoaded later shows that count, but only while main.viewMode
 * is 3.
 */
package net.lormelix.notiarch;

import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.lormelix.db.DBDataItem;

public final class SearchAdapterHelper extends AdapterHelper {
    /**
     * Set by the count query when startPos is 0. Later pages keep the value, and onDataLoaded
     * passes it on as an int.
     */
    public long totalCount;
    public final AMain main;

    public SearchAdapterHelper(AMain main) {
        super();
        totalCount = 0;
        this.main = main;
    }

    @Override
    public final void onDataLoaded(int loadedCount, int startPos, int pageSize) {
        if(main.viewMode != 3)
            return;

        main.updateEmptyView(startPos, "AdpHelperForSearch->afterHandleResult");

        if(pageSize <= 1) {
            if(loadedCount > 0)
                main.list.scrollToPosition(0);

            main.setResultsCount((int) totalCount);
        }

        // Clears the searching flag and hides loading on every call while viewMode is 3, including
        // calls for later pages.
        main.isSearching = false;
        main.loadingHide();
    }

    @Override
    public final boolean isGrid() {
        return true;
    }

    @Override
    public final List loadItemsPage(int pageSize, int startPos) {
        String searchQuery = main.query; //text to search for

        if(searchQuery != null) { //secure string from characters that might break or unexpectedly change query
            searchQuery = searchQuery.replace("\\", "\\\\"); //escape the escape character itself
            searchQuery = searchQuery.replace("%", "\\%"); //escape LIKE wildcard
            searchQuery = searchQuery.replace("_", "\\_");
        } else
            searchQuery = "";

        // Wraps the escaped text in % so that it matches anywhere in a column. For example,
        // 50%_off becomes %50\%\_off%, in which % and _ match literally.
        final String param = "%" + searchQuery + "%"; //LIKE pattern
        // One copy per ? placeholder. The count query and the page query both list the six columns
        // in the same order.
        final String[] params = {param, param, param, param, param, param};

        if(startPos == 0)
            totalCount = AMain.db.count("title LIKE ? ESCAPE '\\' " +
                "OR ticker LIKE ? ESCAPE '\\' " +
                "OR text LIKE ? ESCAPE '\\' " +
                "OR textBig LIKE ? ESCAPE '\\' " +
                "OR textSub LIKE ? ESCAPE '\\' " +
                "OR sender LIKE ? ESCAPE '\\'", params);

        // With no matches, the page query is skipped and an empty list is returned.
        if(startPos == 0 && totalCount == 0)
            return new ArrayList<DBDataItem>();

        // Adding _id DESC gives rows with equal time a fixed order. LIMIT/OFFSET paging needs that
        // order so rows are not repeated or skipped between pages.
        List<DBDataItem> items = AMain.db.queryItems("SELECT " + TextUtils.join(", ",
                net.lormelix.notiarch.db.NotiTable.getSelectColumns()) +
                " FROM noti" +
                " WHERE (title LIKE ? ESCAPE '\\'" +
                " OR ticker LIKE ? ESCAPE '\\'" +
                " OR text LIKE ? ESCAPE '\\'" +
                " OR textBig LIKE ? ESCAPE '\\'" +
                " OR textSub LIKE ? ESCAPE '\\'" +
                " OR sender LIKE ? ESCAPE '\\')" +
                " ORDER BY time DESC, _id DESC" +
                " LIMIT " + pageSize + " OFFSET " + startPos,
                params);

        // Pictures are preloaded for roughly one screen: the visible count plus 3, or 10 when that
        // count is 0 or less. With 6 visible rows, for example, the first 9 items are preloaded.
        int preloadPictures = getVisibleCount();
        preloadPictures = preloadPictures <= 0 ? 10 : preloadPictures + 3;
        net.lormelix.util.Log.v(SearchAdapterHelper.class.getSimpleName(), "loadItemsPage: preload: " + preloadPictures + ", items: " + items.size());

        for(int i = 0; i < items.size() && i < preloadPictures; i ++)
            AdapterNotifications.preloadPictures(items.get(i));

        return items;
    }

    @Override
    public final void onItemClick(View view, DBDataItem item, int position) {
        super.onItemClick(view, item, position);

        main.openItem(item, true);
    }

    @Override
    public final void onItemLongClick(View view, DBDataItem item, int position) {
        super.onItemLongClick(view, item, position);

        // A long click opens the item exactly as a normal click does.
        main.openItem(item, true);
    }

    @Override
    public final void onItemRemoved(int repositionPosition, DBDataItem item) {
        super.onItemRemoved(repositionPosition, item);

        main.updateEmptyView(repositionPosition, "AdpHelperForSearch->onItemRemoved");
    }

    @Override
    public final void onSwipeRefresh() {
        super.onSwipeRefresh();

        // Reloads the main data and then the adapter through this helper. The logged event carries
        // the view mode, for example swipe_refresh_3.
        main.reloadMain(true);
        main.adapter.reload(this);

        com.google.firebase.concurrent.Analytics.logEvent("swipe_refresh", "swipe_refresh_".concat(String.valueOf(main.viewMode)));
    }
}
