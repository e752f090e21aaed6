/*
 * Pages through notification pictures in a ViewPager2, with the toolbar and a notification row
 * overlaid to describe the current page. onCreate reads the item and package ids from the intent,
 * prepares the row, wires NotificationImageLoader to GalleryListener and posts further setup onto
 * the pager. bindDetails fills the overlay for a page. It uses bitmaps from NotificationAdapter's
 * caches when all three are present and otherwise loads them on BackgroundQueue; applyBitmaps then
 * sets the toolbar, icon and picture. showOverlays and hideOverlays fade both overlays and toggle
 * the system UI, tracked by overlaysShown.
 */
package net.lormelix.notiarch;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.GallerySetupRunnable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.loadingindicator.LoadingIndicator;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.BitmapUtils;
import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.TaskRunner;

import unnamed.ClickDispatcher;

/**
 * Gallery activity showing notification pictures with their details, with share option.
 */
public class AGallery extends BaseActivity {
    /**
     * Used when the intent lacks item_id or package_id.
     */
    public static final int DEFAULT_ID = 0;

    public ViewPager2 pager;
    public GalleryAdapter adapter;

    public View notiLayout; //notification row layout

    public TextView tvTime;
    public ImageView ivIconApp;
    public ImageView ivIcon;
    public TextView tvTicker;
    public TextView tvTitle;
    public TextView tvText;
    public TextView tvTextBig;
    public TextView tvTextSub;

    public LoadingIndicator pbLoading;

    /**
     * bindDetails declares its own local pkgId taken from the item, so this field keeps the intent
     * value.
     */
    public int pkgId = 0; //package id from the intent

    /**
     * Read from the thirdTextColor attribute and passed to pickColor as its last argument.
     */
    public int colorLed; //fallback color for the picture
    public int itemId = 0; //notification item id from the intent
    /**
     * Starting at -1 means the first bind, at position 0, is not skipped.
     */
    public int currentPosition = -1; //dont reload details at same position

    /**
     * Starts false to match the hidden row, so the first showOverlays runs and the first
     * hideOverlays returns at once.
     */
    public boolean overlaysShown = false; //is toolbar and notiLayout shown or not, alpha 1 <-> 0

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_gallery);

        setupToolbar(true);

        //views with their inset values
        SystemUtils.applyInsets(this, new Object[][]{
                {findViewById(R.id.toolbar), 13, 33, 43},
                {findViewById(R.id.noti_layout), 21, 33, 43}
        });

        itemId = getIntent().getIntExtra("item_id", DEFAULT_ID);
        pkgId = getIntent().getIntExtra("package_id", DEFAULT_ID);
        colorLed = resolveThemeAttrOf(R.attr.thirdTextColor);

        pbLoading = findViewById(R.id.pbLoading);

        // Must run before bindDetails, which writes into the views looked up here.
        initNotiViews();

        adapter = new GalleryAdapter();
        // Two separate GalleryListener instances, one for item events and one for load events.
        adapter.setClickListener(new GalleryRef(this));
        adapter.setLoadListener(new GalleryRef(this));

        pager = findViewById(R.id.vpGallery);
        // Keeps one page on each side of the current one laid out.
        pager.setOffscreenPageLimit(1);

        // Relies on the pager's internal RecyclerView, so it runs after the pager is found above.
        setRecyclerViewCacheSize();

        // View.post queues the Runnable on the UI thread, so it runs after onCreate returns.
        pager.post(new GallerySetupRunnable(this, (byte) 11));
    }

    @Override
    public final boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.agallery, menu);

        // Items without an icon are skipped.
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if(icon != null) {
                icon.setTint(resolveThemeAttrOf(R.attr.secondaryTextColor));
                menu.getItem(i).setIcon(icon);
            }
        }

        return true;
    }

    @Override
    public final void onDestroy() {
        // adapter is null if onCreate stopped before creating it.
        if(adapter != null)
            adapter.destroy();
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if(item.getItemId() == R.id.action_share) {
            // Shares the page the pager currently shows; if the adapter has no item there, nothing
            // is shared, but the event call below still runs.
            int pos = pager.getCurrentItem();
            DBDataItem item2 = adapter.getItem(pos);
            if(item2 != null) {
                // The package may be null and is passed on as it is.
                DBDataItem app = NotificationStorage.getPackageById(item2.getInt("id_package"));
                App.shareNotificationItem(this, item2, app);
            }

            com.google.common.util.concurrent.AnalyticsEvents.logEvent("gallery", "gallery_share");
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Initializes notification row layout views, hiding the parts not used in the gallery.
     */
    private void initNotiViews() {
        Log.v("AGallery", "initNotiViews");

        notiLayout = findViewById(R.id.noti_layout);

        // Hidden at start, consistent with overlaysShown being false.
        notiLayout.setVisibility(View.GONE);

        View tvAppName = notiLayout.findViewById(R.id.tvAppName); //name not displayed here
        View tvMore = notiLayout.findViewById(R.id.tvMore);
        View ivSystem = notiLayout.findViewById(R.id.ivSystem);
        View ivPicture = notiLayout.findViewById(R.id.ivPicture);
        View flCustomView = notiLayout.findViewById(R.id.flCustomView);

        tvAppName.setVisibility(View.GONE);
        tvMore.setVisibility(View.GONE);
        ivSystem.setVisibility(View.GONE);

        ivPicture.setVisibility(View.GONE);
        flCustomView.setVisibility(View.GONE);

        notiLayout.setBackgroundResource(R.drawable.bg_row_noti_both); //both corners rounded rect
        if(notiLayout.getBackground() != null)
            notiLayout.getBackground().mutate().setAlpha(160); //semi transparent
        notiLayout.setClipToOutline(true);

        ivIconApp = notiLayout.findViewById(R.id.ivIconApp);
        tvTime = notiLayout.findViewById(R.id.tvTime);
        ivIcon = notiLayout.findViewById(R.id.ivIcon);
        tvTicker = notiLayout.findViewById(R.id.tvTicker);
        tvTitle = notiLayout.findViewById(R.id.tvTitle);
        tvText = notiLayout.findViewById(R.id.tvText);
        tvTextBig = notiLayout.findViewById(R.id.tvTextBig);
        tvTextSub = notiLayout.findViewById(R.id.tvTextSub);

        // applyBitmaps shows the picture in ivIconApp, not in ivPicture, which stays hidden.
        ivIconApp.setVisibility(View.VISIBLE);
        tvTicker.setVisibility(View.GONE);

        notiLayout.setOnClickListener(new ClickDispatcher(this, (byte) 13));
    }

    /**
     * Fills the overlay for one page; repeated calls for the same position are ignored.
     */
    public final void bindDetails(int position) {
        if(position == currentPosition)
            return; //don't reload same position

        if(isFinishing())
            return;

        DBDataItem noti = adapter.getItem(position);
        if(noti == null)
            return;

        // Recorded only once an item exists, so a position whose item was null is tried again on
        // the next call.
        currentPosition = position;
        final int id = noti.getId();
        notiLayout.setTag(id);

        // Shadows the pkgId field with the item's own package.
        final int pkgId = noti.getInt("id_package");
        final int colorImg = BitmapUtils.getContrastColor(noti.getInt("color"), notiItemBgColor, colorLed);

        // App icons are keyed by package id, while icons and pictures are keyed by notification
        // id.
        final Bitmap bmApp = (Bitmap) AdapterNotifications.packageIconCache.get(pkgId);
        final Bitmap bmIcon = (Bitmap) AdapterNotifications.largeIconCache.get(id);
        final Bitmap bmPicture = (Bitmap) AdapterNotifications.smallIconCache.get(id);

        final DBDataItem app = NotificationStorage.getPackageById(pkgId);

        // Text details are posted whether or not the bitmaps are cached.
        notiLayout.post(new BindDetailsRunnable(this, id, position, noti));

        // If any one bitmap is missing, for example the app icon is cached but the picture is not,
        // all are loaded in the background.
        if (bmApp != null && bmIcon != null && bmPicture != null) { //all loaded, no background thread
            applyBitmaps(bmApp, bmIcon, bmPicture, pkgId, colorImg);
            // The background path hands app to GalleryBitmapCallback instead of calling this here.
            if(app != null)
                showAppInToolbar(app, bmApp);
        } else {
            TaskRunner.executeThenAccept(
                    "AGallery, bindDetails",
                    new DataLoader(pkgId, noti),
                    new BitmapConsumer2(this, id, pkgId, colorImg, app)
            );
        }
    }

    /**
     * Sets the item view cache size of the RecyclerView inside ViewPager2 to 3.
     */
    @SuppressLint("RestrictedApi")
    private void setRecyclerViewCacheSize() {
        // ViewPager2 holds its RecyclerView as child 0; the instanceof check leaves the pager
        // untouched if that ever differs.
        View child = pager.getChildAt(0);
        if(child instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) child;
            // Keeps the views of up to 3 off-screen pages for reuse without rebinding.
            recyclerView.setItemViewCacheSize(3);

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if(layoutManager != null)
                layoutManager.requestLayout();
        }
    }

    /**
     * Shows the overlay views (toolbar and notification layout) with alpha animation.
     */
    public final void showOverlays() {
        // Repeated calls do nothing.
        if(overlaysShown)
            return;
        Log.v("AGallery", "showOverlays");
        overlaysShown = true;
        // Made visible before fading to alpha 1, so the fade-in can be seen.
        toolbar.setVisibility(View.VISIBLE);
        toolbar.animate().alpha(1).start();
        notiLayout.setVisibility(View.VISIBLE);
        notiLayout.animate().alpha(1).start();

        SystemUtils.applyLightStatusBarQuick(this);
    }

    /**
     * Hides the overlay views (toolbar and notification layout) with alpha animation.
     */
    public final void hideOverlays() {
        if(!overlaysShown)
            return;
        Log.v("AGallery", "hideOverlays");
        overlaysShown = false;
        // Visibility is left to the end actions, so both views stay visible while fading out.
        toolbar.animate().alpha(0).withEndAction(new GalleryActionRunnable(this, (byte) 1)).start();
        notiLayout.animate().alpha(0).withEndAction(new GalleryActionRunnable(this, (byte) 2)).start();

        SystemUtils.applyLightStatusBar(this);
    }

    /**
     * Does nothing once the activity is finishing.
     */
    public final void applyBitmaps(@Nullable Bitmap bmApp, @Nullable Bitmap bmIcon, @Nullable Bitmap bmPicture, final int pkgId, final int colorImg) {
        if(isFinishing())
            return;

        DBDataItem app = NotificationStorage.getPackageById(pkgId);

        if(app != null) {
            toolbar.setTitle(app.getString("title"));
            toolbar.setSubtitle(app.getString("package"));
        } else {
            // An unknown package clears the title and subtitle left by a previous page.
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
        }

        // emptyBitmap is compared by reference and treated like null, meaning no image.
        if (bmApp == null || bmApp == AdapterNotifications.emptyBitmap)
            toolbar.setLogo(null);
        else
            toolbar.setLogo(new BitmapDrawable(getResources(), bmApp));

        if (bmIcon == null || bmIcon == AdapterNotifications.emptyBitmap)
            ivIcon.setVisibility(View.GONE);
        else {
            ivIcon.setImageBitmap(bmIcon);
            ivIcon.setVisibility(View.VISIBLE);
        }

        if (bmPicture == null || bmPicture == AdapterNotifications.emptyBitmap) {
            ivIconApp.setImageDrawable(null);
            ivIconApp.setColorFilter(null);
            ivIconApp.setVisibility(View.GONE);
        } else {
            ivIconApp.setImageBitmap(bmPicture);
            // SRC_ATOP draws colorImg over the picture's opaque pixels, so the picture shows as a
            // one-color shape.
            ivIconApp.setColorFilter(colorImg, PorterDuff.Mode.SRC_ATOP);
            ivIconApp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the app's name, package and icon in the toolbar.
     */
    public final void showAppInToolbar(@NonNull DBDataItem app, @Nullable Bitmap bmApp) {
        if(isFinishing())
            return;
        toolbar.setTitle(app.getString("title"));
        toolbar.setSubtitle(app.getString("package"));
        if (bmApp != null && bmApp != AdapterNotifications.emptyBitmap)
            toolbar.setLogo(new BitmapDrawable(getResources(), bmApp));
    }
}
