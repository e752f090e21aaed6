/*
 * Loads and handles the notification list of AMain for the package in selectedPackageId, through
 * the EndlessScrollListener callbacks. getItems() pages notifications from the database, newest
 * first. On the first page it also tints the adapter from the package icon's brand color and
 * builds a toolbar title with a count badge. loadMore() applies that title, restores the scroll
 * position and reports the count when mode is 2. Clicks open a notification, and swipes delete a
 * single notification after confirmation. Scrolling shows or hides the floating button.
 * savePosition() drops the stored title.
 */
package net.lormelix.notiarch;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import net.lormelix.ads.HAdsParent;
import net.lormelix.db.DBDataItem;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.ImageUtils;
import net.lormelix.util.RoundedBadgeSpan;
import net.lormelix.util.SettingsUtils;

public final class PackageAdapterHelper extends EndlessScrollListener { //helper class for adapter for AMain listPackage

    public final AMain activity;
    public CharSequence title;

    public PackageAdapterHelper(AMain activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void loadMore(int itemsCount, int limit, int offset) {
        // The title applied here is the one getItems built for offset 0.
        if(activity.mode == 2 && offset <= 1) {//package list
            setTitleWithBadgeIfNeeded();
            restorePosition();
            activity.onListCountChanged(limit, "AdpHelperForPackage->afterHandleResult");
            activity.afterListLoaded();
        }
    }

    @Override
    public final DrawableKey getLoader() {
        Drawable icon = AppBase.appContext.getDrawable(R.drawable.ic_close);
        if (icon != null) icon.setTint(BaseActivity.resolveThemeAttr(activity, R.attr.colorOnError));
        return new DrawableKey(icon, BaseActivity.resolveThemeAttr(activity, R.attr.colorError));
    }

    @Override
    public final boolean isPackageScoped() {
        return true;
    }

    @Override
    public final List getItems(int limit, int offset) {
        // Ties on time are ordered by _id, so LIMIT/OFFSET pages stay consistent. For example,
        // limit 20 with offset 40 returns rows 41 to 60.
        List<DBDataItem> listActual = AMain.database.query("SELECT " + TextUtils.join(", ", NotiTable.getProjectionColumns())
                + " FROM noti WHERE id_package=" + selectedPackageId
                + " ORDER BY time DESC, _id DESC LIMIT " + limit + " OFFSET " + offset, null);

        if(offset == 0) {
            // The title stays null if the package lookup below fails. setTitleWithBadgeIfNeeded
            // then leaves the toolbar unchanged.
            title = null;
            // selectedPackageId is used as the package id for the lookup, the icon and the
            // count below.
            DBDataItem itemPackage = NotificationStorage.getPackageById(selectedPackageId);
            // The brand color comes from the cached package icon and is combined with the accent
            // color, using 0.07 in the dark theme and 0.08 otherwise. The result tints both the
            // adapter and the selection helper.
            int tintContainer = ImageUtils.extractBrandColor(BitmapCache.get(selectedPackageId));
            int tintHarmonized = ImageUtils.harmonizeColor(activity.accentColor,
                SettingsUtils.getBoolean("theme_dark", false) ? 0.07f : 0.08f,
                tintContainer);
            adapter.setAccentColor(tintHarmonized);
            activity.selectionHelper.setAccentColor(tintHarmonized);
            if(itemPackage != null) {
                // The count covers every notification of the package, not only the loaded page. A
                // count of 0 or 1 gives the plain title without a badge.
                long count = AMain.database.count("id_package=" + selectedPackageId, null);
                CharSequence finalTitle;
                if(count <= 1) {
                    finalTitle = itemPackage.getString("title");
                } else {
                    String baseTitle = itemPackage.getString("title");
                    String separator = "  ";
                    String badgeText = String.valueOf(count);

                    int backgroundColor = activity.accentColor;
                    // The text color is whichever of white or black contrasts more with the accent
                    // made opaque by OR-ing 0xFF000000. A tie picks white.
                    int textColor = ColorUtils.calculateContrast(Color.WHITE, backgroundColor | 0xFF000000)
                            >= ColorUtils.calculateContrast(Color.BLACK, backgroundColor | 0xFF000000)
                            ? Color.WHITE : Color.BLACK;

                    if (badgeText == null) {
                        finalTitle = baseTitle;
                    } else {
                        String finalBaseTitle = baseTitle;
                        finalTitle = finalBaseTitle;
                        int index = 0;
                        int length = badgeText.length();
                        // The loop stops at the first non-whitespace code point. For a digit
                        // string such as "12" that is at index 0, so the span is built on the
                        // first pass and the loop breaks.
                        while (index < length) {
                            int codePoint = Character.codePointAt(badgeText, index);
                            if (!Character.isWhitespace(codePoint)) {
                                // An empty package title also drops the separator, so the text is
                                // just the badge, for example "12".
                                if (TextUtils.isEmpty(finalBaseTitle)) {
                                    finalBaseTitle = "";
                                    separator = "";
                                }

                                String fullText = finalBaseTitle + separator + badgeText;

                                SpannableString span = new SpannableString(fullText);

                                // For example, title "Mail", a two-space separator and badge "12"
                                // give "Mail  12", with badgeStart 6 and badgeEnd 8.
                                int badgeStart = finalBaseTitle.length() + separator.length();
                                int badgeEnd = badgeStart + badgeText.length();

                                // Both badge sizes, 6 and 1.5, are scaled by the system display
                                // density, so they grow with screen density.
                                float density = Resources.getSystem().getDisplayMetrics().density;
                                span.setSpan(
                                    new RoundedBadgeSpan(6 * density, 1.5f * density, backgroundColor, textColor),
                                    badgeStart,
                                    badgeEnd,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                );

                                // The badge digits are drawn at 65% of the title size.
                                span.setSpan(new RelativeSizeSpan(0.65f), badgeStart, badgeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                finalTitle = span;
                                break;
                            }
                            index += Character.charCount(codePoint);
                        }
                    }
                }

                title = finalTitle;
            }
        }

        // The rule matches the main list: 10 rows with nothing measured, otherwise the visible
        // count plus 3. Only the notification bitmaps are preloaded here.
        int preloadCount = getVisibleCount();
        if(preloadCount <= 0) preloadCount = 10;
        else preloadCount += 3;
        Log.v(PackageAdapterHelper.class.getSimpleName(), "loadItemsPage: preload: " + preloadCount
                + ", items: " + listActual.size());
        for (int i = 0; i < listActual.size() && i < preloadCount; i++) {
            DBDataItem item = listActual.get(i);
            BitmapCache.preload(item);
        }
        return listActual;
    }

    @Override
    public final void onItemClick(View v, DBDataItem item, int position) {
        super.onItemClick(v, item, position);

        HAdsParent.showInterstitialIfNeeded(activity);

        // With the search bar expanded, the item opens as a search result. Otherwise the
        // notification is opened together with its package item.
        if(activity.searchBar.expanded) {
            activity.openItem(item, true); //from search result
        } else {
            App.openNotificationFromItem(activity, item, NotificationStorage.getPackageById(item.getInt("id_package")));

            com.google.common.util.concurrent.AnalyticsEvents.logEvent("list_package", "list_package_open_noti");
        }
    }

    @Override
    public final void onItemSwiped(RecyclerView.ViewHolder holder, int position) {
        super.onItemSwiped(holder, position);
        final DBDataItem item = adapter.getItem(position);
        // If the row has no item, it is only rebound and no dialog is shown.
        if(item == null) {
            ((RecyclerView.Adapter) adapter).notifyItemChanged(position);
            return;
        }

        final boolean[] confirmed = {false};
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(AppBase.getLocalizedString(R.string.notification))
            .setMessage(AppBase.getLocalizedString(R.string.remove_question))
            .setPositiveButton(AppBase.getLocalizedString(R.string.yes), new DeleteConfirmListener(this, confirmed, item))
            .setNegativeButton(AppBase.getLocalizedString(R.string.no), null)
            .setOnDismissListener(new DismissListener(this, confirmed, position, (byte) 1));
        builder.show();

        // The analytics event needs the package row; the dialog above has been shown either way.
        DBDataItem appItem = NotificationStorage.getPackageById(item.getInt("id_package"));
        if(appItem != null) {
            com.google.common.util.concurrent.AnalyticsEvents.logEventParams("swipe_left", new androidx.core.util.b[]{
                new androidx.core.util.b("scope", "noti"),
                new androidx.core.util.b("app", appItem.getStringOrEmpty("package"))});
        }
    }

    @Override
    public final void onItemRemoved(int itemsCount, DBDataItem item) {
        super.onItemRemoved(itemsCount, item);
        // The count passed on is the one after removal, so the activity shows the reduced total.
        activity.onListCountChanged(itemsCount, "AdpHelperForPackage->onItemRemoved");
    }

    @Override
    public final void onItemLongClick(View v, DBDataItem item, int position) {
        super.onItemLongClick(v, item, position);
        activity.openItem(item, false);
    }

    @Override
    public final void savePosition() {
        super.savePosition();
        // Clearing the title stops the next loadMore from reapplying an old badge until getItems
        // rebuilds it at offset 0.
        title = null;
    }

    @Override
    public final void onScroll(int firstVisibleItemPosition, int dy, int firstCompletelyVisibleItemPosition, int visibleItemCount, int totalItemCount, boolean dragging) {
        super.onScroll(firstVisibleItemPosition, dy, firstCompletelyVisibleItemPosition, visibleItemCount, totalItemCount, dragging);
        // Scrolling up (dy < 0) shows the button and scrolling down hides it. The isShown checks
        // avoid repeated calls, and dy of 0 changes nothing.
        if(dy < 0 && !activity.fab.isShown()) activity.fab.show(null, true);
        else if(dy > 0 && activity.fab.isShown()) activity.fab.hide(null, true);
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        activity.setRefreshing(true);
        if(activity.mainAdapter != null) activity.mainAdapter.refresh();
        // Unlike the main list, this refresh does not clear BitmapCache. Instead it submits an
        // AMainTask2 to pagerAdapter.
        activity.pagerAdapter.submit(new AMainTask2(activity, (byte) 6));
        com.google.common.util.concurrent.AnalyticsEvents.logEvent("swipe_refresh", "swipe_refresh_" + com.google.protobuf.x.i(activity.mode));
    }

    public final void setTitleWithBadgeIfNeeded() {
        Log.v("AMain", "setTitleWithBadgeIfNeeded: " + title);
        // A null or empty title leaves the current toolbar title in place.
        if(!TextUtils.isEmpty(title))
            activity.toolbar.setTitle(title);
    }
}
