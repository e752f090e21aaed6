/*
 * A RecyclerView adapter that shows stored notifications as rows, loaded page by page from a
 * database. requestLoad waits 300 ms and then runs LoadNextPageRunnable. handleDbResult appends
 * each page and updates the shared paging fields currentPage, lastPage and loading. reload and
 * refreshList reset those fields before asking for the first page again. onBindViewHolder fills a
 * row from the static caches, which are keyed by data id, and starts background TaskRunner jobs
 * when a cache misses. The emptyBitmap and emptyRemoteViews markers are cached to record "nothing
 * to show", so later binds skip decoding that item again.
 */
package net.lormelix.notiarch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import net.lormelix.db.DBDataItem;
import net.lormelix.db.DbDataSource;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.util.AppBase;
import net.lormelix.util.BitmapUtils;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.cache.BitmapCache;
import net.lormelix.util.view.ImageViewTopCrop;


public final class AdapterNotifications extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSource {
    /**
     * Log tag, also used as the prefix of TaskRunner job names.
     */
    private static final String CFG = "AdpNotifications";

    public final AMain activity;
    public final Handler mainHandler;
    public final SwipeRefreshLayout swipeRefresh;
    /**
     * Rows in display order; every notify* call and every position given to click listeners
     * indexes into this list.
     */
    public final ArrayList<DBDataItem> items;
    /**
     * Null until reload sets it; most uses below check for null before touching it or its
     * recyclerView.
     */
    public AdapterHelper listController;
    /**
     * Pages appended since the last reset; handleDbResult increments it and clearItems,
     * refreshList and reload reset it to 0.
     */
    public int currentPage;
    /**
     * While true, requestLoad does nothing; handleDbResult, clearItems, refreshList and reload set
     * it back to false.
     */
    public boolean loading;
    /**
     * Set once a page comes back with fewer than 30 rows, or with none; it then blocks requestLoad
     * until a reset.
     */
    public boolean lastPage;

    /**
     * Used by decodeAndCache to read an image column straight from the noti table when the row
     * object no longer holds the bytes.
     */
    public static final NotiTable notiDao;

    /**
     * Resolved from the activity theme once, in the constructor, and reused by every bind.
     */
    public final int thirdTextColor, itemBgColor, primaryTextColor, borderRadiusPx;

    /**
     * Package ids whose notification pictures are not shown; null or empty hides none. It is
     * searched linearly with indexOf.
     */
    public static int[] hiddenPictureIds = null;
    public static final FrameLayout.LayoutParams customViewParams;

    /**
     * Marker for a custom view that failed or has no content. It is compared by identity and is
     * never applied to a row: bind only calls setCustomView for other cached values.
     */
    public static final RemoteViews emptyRemoteViews;
    /**
     * Package icon edge and action bar height in pixels, computed once; -1 until then.
     */
    public static int packageIconSize = -1, actionBarSize = -1;
    /**
     * A 1x1 marker cached under a data or package id to mean "no image", compared by identity so a
     * failed decode isn't retried while the entry stays cached.
     */
    public static final Bitmap emptyBitmap;

    /**
     * Edge length of the small app icon, 18 dp converted to pixels.
     */
    public static final int iconSizePx;
    public static final BitmapCache packageIconCache;
    public static final BitmapCache smallIconCache;
    public static final BitmapCache largeIconCache;
    public static final BitmapCache pictureCache;
    /**
     * At most 50 RemoteViews, since LruCache counts each entry as 1 unless sizeOf is overridden.
     */
    public static final LruCache<Integer, RemoteViews> remoteViewsCache;

    static {
        //repository
        notiDao = (NotiTable) DbDataSource.getInstance(NotiTable.class);

        //layout params
        customViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        //empty markers
        emptyRemoteViews = new RemoteViews(AppBase.instance.getPackageName(), 0);
        // ALPHA_8 keeps the marker at one byte of pixel data.
        emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

        //shared icon size
        iconSizePx = SystemUtils.dpToPx(AppBase.instance, 18);

        //cache sizes
        packageIconCache = new BitmapCache(Math.max(1024, SystemUtils.getMaxMemoryKb() / 24), "packagesIcons");
        smallIconCache = new BitmapCache(Math.max(2048, SystemUtils.getMaxMemoryKb() / 16), "smallIcons");
        largeIconCache = new BitmapCache(Math.max(2048, SystemUtils.getMaxMemoryKb() / 16), "largeIcons");
        pictureCache = new BitmapCache(Math.max(4096, SystemUtils.getMaxMemoryKb() / 8), "pictures");
        remoteViewsCache = new LruCache<>(50);
    }

    /**
     * Builds the adapter with empty paging state. PREVENT_WHEN_EMPTY makes RecyclerView hold a
     * saved scroll position until the first page has added items.
     */
    public AdapterNotifications(AMain activity, SwipeRefreshLayout swipeRefreshLayout) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.items = new ArrayList<>();
        this.currentPage = 0;
        this.loading = false;
        this.lastPage = false;
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);

        this.thirdTextColor = BaseActivity.resolveThemeAttr(activity, R.attr.thirdTextColor);
        this.itemBgColor = BaseActivity.resolveThemeAttr(activity, R.attr.notiItemBgColor);
        this.primaryTextColor = BaseActivity.resolveThemeAttr(activity, R.attr.primaryTextColor);
        this.borderRadiusPx = activity.getResources().getDimensionPixelSize(R.dimen.row_noti_border_radius_strong);

        this.swipeRefresh = swipeRefreshLayout;
        // The swipe layout is optional; handleDbResult also null-checks it before hiding the
        // spinner.
        if(swipeRefresh != null)
            swipeRefresh.setOnRefreshListener(activity.refreshListener);
    }

    /**
     * Returns the index of the first match, or -1. For example, indexOf({5, 9}, 9) is 1. A null
     * array throws a NullPointerException.
     */
    public static int indexOf(int[] values, int value) {
        for(int i = 0; i < values.length; i++)
            if(values[i] == value)
                return i;
        return -1;
    }

    /**
     * trimToSize(-1) is the LruCache way of evicting every entry; the same argument goes to all
     * five caches, so each row is decoded again on its next bind.
     */
    public static void clearCache() {
        Log.d(CFG, "clearCache");
        packageIconCache.trimToSize(-1);
        smallIconCache.trimToSize(-1);
        largeIconCache.trimToSize(-1);
        pictureCache.trimToSize(-1);
        remoteViewsCache.trimToSize(-1);
    }

    /**
     * Walks the subtree depth first, setting the color on the view itself and on every descendant
     * that is a TextView, including subclasses such as Button; a null view is ignored.
     */
    public static void tintTextViews(int color, @Nullable View view) {
        if(view != null) {
            if(view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTextColor(color);
            }

            if(view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for(int i = 0, len = vg.getChildCount(); i < len; i++)
                    tintTextViews(color, vg.getChildAt(i));
            }
        }
    }

    /**
     * Returns the cached bitmap, or null when the cache holds the marker. On a miss, it decodes
     * the bytes held by the row, resized to a square of targetSizePx. If those bytes are invalid
     * and addCancelListener is true, it first reads the column from the noti table. The result, or
     * the marker on failure, is cached under the data id. The bytes are then dropped from the row,
     * so later calls rely on the cache, the is_ flag or the database.
     */
    @Nullable
    public static Bitmap decodeAndCache(
            DBDataItem item,
            String key,
            BitmapCache cache,
            int targetSizePx,
            boolean addCancelListener
    ) {
        int id = item.getDataId();
        Bitmap cached = cache.get(id);
        if(cached != null)
            return cached == emptyBitmap ? null : cached;

        Log.d(CFG, "decodeAndCache: " + id + ", " + key + ", " + targetSizePx);
        byte[] bb = item.getBytes(key);
        // Only the flag decides whether the database fallback runs. The query text is the key
        // column name and the numeric data id joined into one SELECT.
        if(!BitmapUtils.isValidImageBytes(bb) && addCancelListener) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ").append(key).append(" FROM noti WHERE _id=").append(id);
            List<byte[]> blobs = notiDao.queryColumnAsBlobs(sb.toString());
            bb = blobs.isEmpty() ? null : blobs.get(0);
        }
        Bitmap bitmap = BitmapUtils.resizeBytesIfNeeded(bb, targetSizePx, targetSizePx);
        // A failed decode is cached as emptyBitmap, so this item isn't decoded again until its
        // entry is removed or evicted.
        cache.put(id, bitmap != null ? bitmap : emptyBitmap);
        if(item.hasKey(key))
            item.put(null, key);
        return bitmap;
    }

    /**
     * Unlike decodeAndCache, a failed decode returns emptyBitmap itself, and a cached marker is
     * returned as is, so callers must compare by identity. Null is returned only when the package
     * row is missing, and nothing is cached in that case.
     */
    @Nullable
    public static Bitmap getPackageIcon(int packageId) {
        BitmapCache cache = packageIconCache;
        Bitmap cached = cache.get(packageId);
        if(cached != null)
            return cached;

        DBDataItem item = NotificationStorage.getPackageById(packageId);
        if(item == null) return null;
        byte[] bb = item.getBytes("icon");

        // icon size is the action bar height reduced by 36%, both values cached
        Context context = AppBase.instance;
        // packageIconSize and actionBarSize are computed once and kept in static fields. For
        // example, an action bar of 168 px gives 168 - (int) 60.48 = 108 px.
        int res = packageIconSize;
        if(res == -1) {
            int actionBarSize = AdapterNotifications.actionBarSize;
            if(actionBarSize == -1) {
                int resolved = 0;
                if(context != null) {
                    TypedValue value = new TypedValue();
                    if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
                        resolved = TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
                }
                // If the theme attribute can't be resolved or is not positive, a 56 dp height is
                // used instead.
                actionBarSize = resolved <= 0
                        ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56.0F, AppBase.instance.getResources().getDisplayMetrics())
                        : resolved;
                AdapterNotifications.actionBarSize = actionBarSize;
            }
            res = actionBarSize - (int) (actionBarSize * 0.36);
            packageIconSize = res;
        }
        Bitmap bitmap = BitmapUtils.resizeBytesIfNeeded(bb, res, res);
        if(bitmap == null) {
            cache.put(packageId, emptyBitmap);
            return emptyBitmap;
        }
        cache.put(packageId, bitmap);
        return bitmap;
    }

    /**
     * On a cache hit the view is filled, or hidden for the marker, at once. On a miss the view is
     * tagged with the negated package id before the background job starts, and the view is left as
     * it is until the callback runs.
     */
    public static void setPackageIcon(int packageId, ImageView iv) {
        Bitmap bb = packageIconCache.get(packageId);
        if(bb != null) {
            if(bb != emptyBitmap) {
                iv.setImageBitmap(bb);
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setImageDrawable(null);
                iv.setVisibility(View.GONE);
            }
        } else {
            iv.setTag(-packageId);
            TaskRunner.executeThenAccept(CFG + ", getPackageIcon", new RemoveCustomViewTask((byte) 0, packageId), (java.util.function.Consumer) new ImageLoadCallback2(iv, packageId, (byte) 1));
        }
    }

    /**
     * Returns true if the view is VISIBLE and has, itself or through a VISIBLE descendant, any of
     * these: non-blank text, a drawable of positive intrinsic size, or a ProgressBar. A hidden
     * parent excludes its whole subtree. For example, a layout holding only a TextView with "  "
     * returns false.
     */
    public static boolean hasVisibleContent(View view) {
        if(view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        } else {
            // Has text?
            if(view instanceof TextView) {
                TextView tv = (TextView) view;
                CharSequence text = tv.getText();
                if(text != null && !TextUtils.isEmpty(text.toString().trim()))
                    return true;

                // Has image?
            } else if(view instanceof ImageView) {
                ImageView iv = (ImageView) view;
                Drawable d = iv.getDrawable();
                if(d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
                    return true;

                // Has visible progress bar?
            } else if(view instanceof ProgressBar) {
                ProgressBar pb = (ProgressBar) view;
                // The visibility test at the top already passed, so any ProgressBar that reaches
                // this point counts.
                if(pb.getVisibility() == View.VISIBLE)
                    return true;
            }

            // Scan children
            if(view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for(int i = 0; i < vg.getChildCount(); i++)
                    if(hasVisibleContent(vg.getChildAt(i)))
                        return true;
            }

            return false;
        }
    }

    /**
     * Hides the row's standard icon, text and picture views; setCustomView calls it when a custom
     * view takes their place.
     */
    public static void resetViews(NotiViewHolder holder) {
        holder.icon.setImageDrawable(null);
        holder.icon.setVisibility(View.GONE);
        holder.tickerView.setVisibility(View.GONE);
        holder.titleView.setVisibility(View.GONE);
        holder.textView.setVisibility(View.GONE);
        holder.bigTextView.setVisibility(View.GONE);
        holder.subTextView.setVisibility(View.GONE);
        holder.pictureView.setImageDrawable(null);
        holder.pictureView.setVisibility(View.GONE);
    }

    /**
     * Warms the three image caches for one row, using the same keys and target sizes that
     * onBindViewHolder passes to loadIcon, so that a later bind finds a cache hit.
     */
    public static void preloadPictures(@Nullable DBDataItem di) {
        if(di == null) return;

        // A row qualifies when it still holds the bytes or its is_ flag marks the blob as stored
        // in the database.
        if(di.getBytes("iconSmall") != null || di.getBoolean("is_iconSmall"))
            decodeAndCache(di, "iconSmall", smallIconCache, iconSizePx, true);

        if(di.getBytes("iconLarge") != null || di.getBoolean("is_iconLarge"))
            decodeAndCache(di, "iconLarge", largeIconCache, SystemUtils.getNotificationIconWidth(), true);

        if(di.getBytes("picture") != null || di.getBoolean("is_picture")) {
            int packageId = di.getInt("id_package");
            // For a hidden package, only the marker is recorded, and only if nothing is cached
            // yet; the picture bytes are dropped without decoding.
            if(hiddenPictureIds != null && hiddenPictureIds.length != 0) {
                boolean hidePicture = indexOf(hiddenPictureIds, packageId) != -1;
                if(hidePicture) {
                    int dataId = di.getDataId();
                    Bitmap cached = pictureCache.get(dataId);
                    if(cached == null) {
                        pictureCache.put(dataId, emptyBitmap);
                        if(di.hasKey("picture"))
                            di.put(null, "picture");
                    }
                    return;
                }
            }

            int res = SystemUtils.getScreenDimension(6);
            decodeAndCache(di, "picture", pictureCache, res, true);
        }
    }

    /**
     * Tags the view with the data id, then chooses one of four cases. A cached bitmap is shown at
     * once and onSuccess runs. The marker hides the view and onNotFound runs. If valid bytes or an
     * is_ flag exist, the view is hidden and LoadItemTask decodes in the background, with the
     * result handed to ImageLoadCallback. Otherwise the view is hidden and onNotFound runs.
     */
    public static void loadIcon(
            DBDataItem item,
            String key,
            ImageView imageView,
            RecyclerView.ViewHolder recyclerViewHolder,
            BitmapCache cache,
            int targetSizePx,
            @Nullable Runnable onSuccess,
            @Nullable Runnable onNotFound
    ) {
        int id = item.getDataId();
        imageView.setTag(id);
        Bitmap cached = cache.get(id);

        if(cached != null) {
            if(cached != emptyBitmap) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(cached);
                if(onSuccess != null)
                    onSuccess.run();
            } else {
                imageView.setVisibility(View.GONE);
                imageView.setImageDrawable(null);
                if(onNotFound != null)
                    onNotFound.run();
            }
        } else {
            byte[] bytes = item.getBytes(key);
            if(BitmapUtils.isValidImageBytes(bytes) || item.getBoolean("is_" + key)) {
                // The view is cleared before the job starts, so a recycled row doesn't show the
                // previous item's image while the decode runs.
                imageView.setVisibility(View.GONE);
                imageView.setImageDrawable(null);
                TaskRunner.executeThenAccept(CFG + ", decodeAndCache", new LoadItemTask(item, key, cache, targetSizePx), new ImageLoadCallback(recyclerViewHolder, imageView, id, onSuccess, onNotFound));
            } else {
                imageView.setVisibility(View.GONE);
                imageView.setImageDrawable(null);
                if(onNotFound != null)
                    onNotFound.run();
            }
        }
    }

    /**
     * Drops the row's cache entries, then removes the row if it is present. The following rows are
     * rebound because their click listeners captured their positions at bind time. For example,
     * removing position 3 of 10 leaves 9 rows and rebinds positions 3 to 8.
     */
    @Override
    public final void removeItem(DBDataItem di) {
        Log.d(CFG, "removeItem" + (AppBase.debuggable ? ": " + di : ""));
        clearCacheFor(di, false);
        final int location = findPosition(di.getDataId());
        if(location != -1) {
            items.remove(location);
            notifyItemRemoved(location);
            notifyItemRangeChanged(location, items.size() - location);
            if(listController != null) {
                listController.onItemRemoved(items.size(), di);
            }
        }
    }

    @Override
    public final void requestLoad(final Runnable doAfter, final boolean withAnimation, final boolean clearPreviousItems) {
        // removeCallbacksAndMessages(null) drops every pending callback on this handler, so calls
        // within 300 ms of each other collapse into the last one. The search cookie is captured
        // now for the delayed runnable.
        if(loading || lastPage) return;
        mainHandler.removeCallbacksAndMessages(null);
        final int searchCookie = activity.searchCookie;
        mainHandler.postDelayed(new LoadNextPageRunnable(this, searchCookie, withAnimation, clearPreviousItems, doAfter), 300);
    }

    /**
     * Empties the list and resets paging, so the next requestLoad starts again from page 0.
     */
    public final void clearItems() {
        Log.d(CFG, "clear");
        int itemCount = items.size();
        if(itemCount > 0) {
            items.clear();
            notifyItemRangeRemoved(0, itemCount);
        }
        currentPage = 0;
        lastPage = false;
        loading = false;
    }

    @Override
    public final DBDataItem getItem(int position) {
        // Returns null instead of throwing when the position is out of range.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Removes the entries keyed by this data id from all five caches. With updateUI, it also
     * clears the row's picture bytes and is_picture flag and rebinds the row; loadIcon then finds
     * no cache entry and no flag, so the picture stays hidden.
     */
    public final void clearCacheFor(DBDataItem item, boolean updateUI) {
        final int dataId = item.getDataId();
        Log.d(CFG, "clearCacheFor: " + dataId);
        packageIconCache.remove(dataId);
        smallIconCache.remove(dataId);
        largeIconCache.remove(dataId);
        pictureCache.remove(dataId);
        remoteViewsCache.remove(dataId);
        if(updateUI) {
            int pos = findPosition(dataId);
            if(pos != -1) {
                DBDataItem item1 = items.get(pos);
                item1.put(null, "picture");
                item1.put(0, "is_picture");
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Linear search that returns the first row with the data id, or -1.
     */
    public final int findPosition(int dataId) {
        if(items.size() >= 1)
            for(int i = 0; i < items.size(); i++)
                if(items.get(i).getDataId() == dataId)
                    return i;

        return -1;
    }

    /**
     * Any page shorter than 30 rows marks the last page. For example, 45 stored rows load as 30
     * and then 15. With exactly 60 rows, a third, empty result is needed before lastPage is set.
     */
    public final void handleDbResult(final List<DBDataItem> pageItems, final boolean withAnimation, final Runnable doAfter) {
        if(pageItems.isEmpty()) {
            lastPage = true;
            Log.d(CFG, "handleDbResult, pageItems empty, isLastPage: true");
        } else {
            if(pageItems.size() < 30)
                lastPage = true;

            // disable item animations while the page is inserted
            if(listController != null && !withAnimation && listController.recyclerView != null) {
                Log.d(listController.getLogTag(), "disableRecyclerViewAnimations");
                // The animator is saved only once. After setItemAnimator(null), getItemAnimator
                // returns null, so saving again before the restore runs would lose the real
                // animator.
                if(listController.savedItemAnimator == null)
                    listController.savedItemAnimator = listController.recyclerView.getItemAnimator();
                listController.recyclerView.setItemAnimator(null);
            }

            // This holds the page's row count; rows are inserted after the existing ones. For
            // example, 30 existing and 30 new gives an insert at 30 with a count of 30.
            int positionStart = pageItems.size();
            int len = items.size();
            items.addAll(pageItems);
            notifyItemRangeInserted(len, positionStart);

            currentPage++;
            Log.d(CFG, "handleDbResult, withAnimation: " + withAnimation + ", pageItems: " + pageItems.size() + ", all: " + items.size() + ", currentPage: " + currentPage + ", isLastPage: " + lastPage);

            if(listController != null && !withAnimation) {
                View recyclerView = listController.recyclerView;
                if(recyclerView != null && listController.savedItemAnimator != null)
                    recyclerView.post(() -> listController.recyclerView.setItemAnimator(listController.savedItemAnimator));
            }
        }

        // Cleared for empty and non-empty pages alike, so requestLoad can run again unless
        // lastPage is now set.
        loading = false;

        if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
            Log.d(CFG, "swipeRefreshHide");
            swipeRefresh.setRefreshing(false);
        }

        // When doAfter is given, it replaces the controller callback: onDataLoaded is not called
        // and the fill check below does not run.
        if(doAfter != null) {
            doAfter.run();
        } else if(listController != null) {
            listController.onDataLoaded(pageItems.size(), items.size(), currentPage);
            if(!lastPage && listController.recyclerView != null)
                listController.recyclerView.post(() -> {
                    // A page that doesn't fill the list can't be scrolled to its end, so the next one is asked for here.
                    if(listController != null && listController.getVisibleCount() >= items.size())
                        requestLoad(null, true, false);
                });
        }
    }

    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        // Only NotiViewHolder is ever created, so the cast holds.
        NotiViewHolder holder = (NotiViewHolder) viewHolder;
        DBDataItem item = items.get(position);

        int packageId = item.getInt("id_package");
        DBDataItem itemPackage = NotificationStorage.getPackageById(packageId);

        // Row accent color, derived from the notification's stored color against the row
        // background, with thirdTextColor as a fallback argument.
        final int color = BitmapUtils.getContrastColor(item.getInt("color"), itemBgColor, thirdTextColor);
        // With a nonzero selectedPackageId, the app name and system badge are hidden and the
        // picture uses a crop ratio of 0; otherwise the crop ratio is 16:9.
        if(listController != null && listController.selectedPackageId != 0) {
            holder.appNameView.setVisibility(View.GONE);
            holder.pictureView.setCropRatio(0f);
        } else {
            if(itemPackage != null) {
                TextView tvAppName = holder.appNameView;
                tvAppName.setText(itemPackage.getString("title"));
                tvAppName.setTextColor(color);
                tvAppName.setVisibility(View.VISIBLE);
            } else
                holder.appNameView.setVisibility(View.GONE);

            holder.pictureView.setCropRatio(16f / 9f);
        }

        TextView bigText = holder.bigTextView;
        TextView subText = holder.subTextView;
        TextView titleView = holder.titleView;
        TextView tickerView = holder.tickerView;
        TextView textView = holder.textView;
        ImageViewTopCrop pictureView = holder.pictureView;
        TextView moreView = holder.moreView;
        FrameLayout customView = holder.customView;
        TextView timeView = holder.timeView;
        ImageView appIcon = holder.appIcon;
        ImageView systemIcon = holder.systemIcon;
        ImageView hasPictureIcon = holder.hasPictureIcon;

        timeView.setText(App.formatRelativeDate(item.getLong("time")));

        // Small icon: on success ImageTagRunnable gets the view, the data id and the accent color;
        // if it's not found, AppIconRunnable gets the package id.
        loadIcon(item, "iconSmall", appIcon, holder, smallIconCache, iconSizePx, new ImageTagRunnable(holder.appIcon, item.getDataId(), color), new AppIconRunnable(holder.appIcon, item.getDataId(), packageId));

        Number count = item.getCount();
        // Shows the count followed by a triangle; U+FE0E asks for its text form rather than an
        // emoji. For example, 3 becomes "3  ▶︎".
        if(count.intValue() >= 2) {
            moreView.setText(String.format("%s  \u25b6\ufe0e", count));
            moreView.setVisibility(View.VISIBLE);
        } else
            moreView.setVisibility(View.GONE);

        if(listController != null && listController.selectedPackageId != 0) {
            systemIcon.setVisibility(View.GONE);
        } else {
            systemIcon.setVisibility(itemPackage != null && Boolean.TRUE.equals(itemPackage.getObject("system")) ? View.VISIBLE : View.GONE);
        }

        String title = item.getStringOrEmpty("title");
        String ticker = item.getStringOrEmpty("ticker");
        String text = item.getStringOrEmpty("text");
        String textBig = item.getStringOrEmpty("textBig");
        String textSub = item.getStringOrEmpty("textSub");
        String sender = item.getStringOrEmpty("sender");
        int pushPackageId = item.getInt("id_package");

        // The sender fills an empty ticker only when it differs from the title.
        if(TextUtils.isEmpty(ticker) && !TextUtils.isEmpty(sender) && !TextUtils.equals(title, sender))
            ticker = sender;

        final boolean hasCustomView = item.getBoolean("is_customView") || item.getBytes("customView") != null;
        ImageVisibilityRunnable onIconLoaded = new ImageVisibilityRunnable(this, hasCustomView, pushPackageId, holder);
        // onIconLoaded is given as the not-found callback, so it runs when the row has no large
        // icon.
        loadIcon(item, "iconLarge", holder.icon, holder, largeIconCache, SystemUtils.getNotificationIconWidth(), null, onIconLoaded);
        int packageId1 = item.getInt("id_package");
        // For a hidden package, the picture is never decoded; the badge shows only when is_picture
        // says a picture exists, and the marker is cached as in preloadPictures.
        if(hiddenPictureIds != null && hiddenPictureIds.length != 0 && indexOf(hiddenPictureIds, packageId1) != -1) {
            pictureView.setVisibility(View.GONE);
            pictureView.setImageDrawable(null);
            if(item.getBoolean("is_picture"))
                hasPictureIcon.setVisibility(View.VISIBLE);
            else
                hasPictureIcon.setVisibility(View.GONE);
            int dataId = item.getDataId();
            Bitmap cached = pictureCache.get(dataId);
            if(cached == null) {
                pictureCache.put(dataId, emptyBitmap);
                if(item.hasKey("picture"))
                    item.put(null, "picture");
            }
        } else {
            hasPictureIcon.setVisibility(View.GONE);
            loadIcon(item, "picture", holder.pictureView, holder, pictureCache, SystemUtils.getScreenDimension(6), null, null);
        }


        // The ticker is shown only when it adds something. For example, with title "Ann", text
        // "Hi" and ticker "Ann: Hi", it stays hidden.
        if(!TextUtils.isEmpty(ticker) && !title.equals(ticker) && !text.equals(ticker) && !textBig.equals(ticker) && !title.concat(":").concat(text).equals(ticker) && !title.concat(": ").concat(text).equals(ticker)) {
            tickerView.setVisibility(View.VISIBLE);
            tickerView.setText(ticker);
        } else
            tickerView.setVisibility(View.GONE);

        if(TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        if(TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            linkifyText(holder.itemView, textView);
        }

        // Big text is hidden when it repeats the normal text.
        if(TextUtils.isEmpty(textBig) || text.equals(textBig)) {
            bigText.setVisibility(View.GONE);
        } else {
            bigText.setVisibility(View.VISIBLE);
            bigText.setText(textBig);
            linkifyText(holder.itemView, bigText);
        }

        if(TextUtils.isEmpty(textSub)) {
            subText.setVisibility(View.GONE);
        } else {
            subText.setVisibility(View.VISIBLE);
            subText.setText(textSub);
        }

        // The custom view is emptied and hidden on every bind, and tagged with the data id, which
        // setCustomView reads to record a failure for this item.
        if(customView.getChildCount() > 0)
            customView.removeAllViews();

        customView.setVisibility(View.GONE);
        int dataId = item.getDataId();
        customView.setTag(dataId);

        // A cached RemoteViews is applied at once and the marker leaves the view hidden. On a
        // miss, a background job decodes the stored layout, and RemoteViewsConsumer receives the
        // result with the holder and data id.
        RemoteViews cachedRv = remoteViewsCache.get(dataId);
        if(cachedRv != null) {
            if(cachedRv != emptyRemoteViews) {
                setCustomView(cachedRv, holder);
            }
        } else if(item.getBoolean("is_customView") || item.getBytes("customView") != null) {
            TaskRunner.executeThenAccept(CFG + ", decodeAndCacheRemoteViews", new androidx.transition.CallbackDispatcher(item, remoteViewsCache, (byte) 12), new RemoteViewsConsumer(this, holder, dataId));
        }

        // The listeners capture this bind's position, which is why removeItem rebinds the rows
        // after a removal.
        holder.itemView.setOnClickListener(new ItemClickListener2(this, position, holder, item));

        holder.itemView.setOnLongClickListener(new ItemLongClickListener2(this, position, holder, item));
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.row_noti, parent, false);

        return new NotiViewHolder(view);
    }

    /**
     * Resets paging without emptying the list; clearPreviousItems true is passed to the page
     * runnable instead, and doAfter runs once the page arrives.
     */
    public final void refreshList(final Runnable doAfter) {
        Log.d(CFG, "refreshList, with runnable");

        mainHandler.removeCallbacksAndMessages(null);
        currentPage = 0;
        loading = false;
        lastPage = false;

        requestLoad(doAfter, false, true);
    }

    /**
     * Swaps in a new controller, resets paging and loads the first page without animation,
     * replacing the previous rows.
     */
    public final synchronized void reload(AdapterHelper controller) {
        Log.d(CFG, "reload: " + controller.getClass().getSimpleName());

        mainHandler.removeCallbacksAndMessages(null);

        // The old controller is detached first, even when set again, so its scroll and swipe
        // listeners are never attached twice.
        if(this.listController != null)
            this.listController.onRemovedFromAdapter();
        this.listController = controller;
        controller.onSetInAdapter();

        currentPage = 0;
        loading = false;
        lastPage = false;

        requestLoad(null, false, true);
    }

    /**
     * Applies the RemoteViews into the row's frame. It is kept only if it measures to a positive
     * height, with width at most getScreenDimension(6) and unlimited height, and hasVisibleContent
     * agrees. A kept view hides the standard row views. A rejected view, or any exception, caches
     * the marker and calls NotificationStorage.removeCustomView, so later binds skip this item.
     */
    public final void setCustomView(RemoteViews remoteViews, NotiViewHolder holder) {
        final RemoteViews EMPTY = emptyRemoteViews;
        FrameLayout rvParent = holder.customView;
        // The tag is read before removeAllViews and apply; if it isn't an Integer, a failure is
        // logged but nothing is recorded.
        Integer dataId = rvParent.getTag() instanceof Integer ? (Integer) rvParent.getTag() : null;

        try {
            rvParent.removeAllViews();
            View view = remoteViews.apply(activity, rvParent);

            boolean valid = false;
            if(view != null && view.getVisibility() == View.VISIBLE) {
                boolean measured;
                try {
                    view.measure(View.MeasureSpec.makeMeasureSpec(SystemUtils.getScreenDimension(6), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                    measured = true;
                } catch(Throwable ignored) {
                    measured = false;
                }
                if(measured && view.getMeasuredHeight() > 0)
                    valid = hasVisibleContent(view);
            }

            if(valid) {
                view.setPadding(0, 0, 0, 0);
                tintTextViews(this.primaryTextColor, view);
                resetViews(holder);
                rvParent.setVisibility(View.VISIBLE);
                rvParent.addView(view, customViewParams);
            } else {
                Log.d(CFG, "setCustomViewInternal: customView has no visible content or 0 height, ignoring");
                if(dataId != null) {
                    remoteViewsCache.put(dataId, EMPTY);
                    NotificationStorage.removeCustomView(dataId);
                }
            }
        } catch(Throwable th) {
            Log.e(CFG, "setCustomViewInternal", th);
            if(dataId != null) {
                remoteViewsCache.put(dataId, EMPTY);
                NotificationStorage.removeCustomView(dataId);
            }
        }
    }

    /**
     * Resets the view, then wires row click and long-click forwarding. It finds web addresses with
     * Patterns.WEB_URL and gives each match a red color span and a LinkSpan, each placed at
     * indexOf(url) and running for the url's length. For example, a match starting at 4 with
     * length 11 covers 4 to 15. LinkMovementMethod sends touches on those ranges to the spans.
     */
    public final void linkifyText(View itemView, TextView textView) {
        // Clears a link-handled marker that may remain on a recycled view.
        textView.setTag(null);
        if(TextUtils.isEmpty(textView.getText())) {
            textView.setOnClickListener(null);
            textView.setOnLongClickListener(null);
            return;
        }

        textView.setOnClickListener(v -> {
            // A tag of TRUE marks a click already handled as a link; any other click goes to the row.
            if(!(textView.getTag() instanceof Boolean && (Boolean) textView.getTag())) {
                itemView.setPressed(true);
                itemView.postDelayed(() -> itemView.setPressed(false), 150L);
                itemView.performClick();
            }
        });
        textView.setOnLongClickListener(new SupportLinkLongClickListener(itemView));

        String originalText = textView.getText().toString();
        List<String> urls = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(originalText);
        while(matcher.find()) {
            String url = matcher.group();
            if(!TextUtils.isEmpty(url)) urls.add(url);
        }

        // With no address found, the plain text and the forwarding listeners are left in place.
        if(urls.isEmpty()) return;

        SpannableString spannable = new SpannableString(originalText);
        for(String url : urls) {
            int start = originalText.indexOf(url);
            int end = start + url.length();

            spannable.setSpan(new ForegroundColorSpan(Color.RED), start, end, 0);
            spannable.setSpan(new LinkSpan(this, textView, url), start, end, 0);

        }

        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
