/*
 * Holds the main screen's state. It covers the side areas, bottom navigation, refresh and loading
 * views, the notification and search lists with their adapter, presenter and listeners, and the
 * search and drawer flags.
 */
package net.lormelix.notiarch;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.loadingindicator.LoadingIndicator;

import net.lormelix.ads.HAdsHelper;
import net.lormelix.ads.HAdsParent;
import net.lormelix.billing.BillingParent;
import net.lormelix.db.DBDataItem;
import net.lormelix.notiarch.db.NotiTable;
import net.lormelix.notiarch.view.SearchBar;
import net.lormelix.util.Log;
import net.lormelix.util.TimeUtil;

import java.util.ArrayList;

/**
 * Main activity that displays packages and notifications for them.
 */
public class AMain extends BaseActivity implements View.OnClickListener {
    /**
     * One Handler on the main looper, shared by every instance, so work posted to it runs on the
     * UI thread.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Looked up once at class initialization and shared by all instances.
     */
    public static final NotiTable db = (NotiTable) net.lormelix.db.DbDataSource.getInstance(NotiTable.class);

    /**
     * Static, so it survives activity recreation within the same process.
     */
    public static boolean initialized = false;

    public RelativeLayout rlContainer;
    public BottomNavigationView bnvMenu;
    public SwipeRefreshLayout srlRefresh;
    public LoadingIndicator pbLoading;
    public int pendingPosition;
    public FloatingActionButton fabAction;
    public LinearLayoutCompat llLeft;
    public LinearLayoutCompat llRight;
    public View overlay;
    public Drawable background;
    public AppCompatEditText etSearch;
    public SearchBar searchBar;
    public boolean drawerOpen;
    public String query; //filter query for search
    public boolean isSearching;

    public AdapterNotifications adapter;
    public GridAdapter presenter;
    public RecyclerView list;
    public RecyclerView searchList;

    public int selectedPosition = 0;
    public long lastPressTime = 0L;
    public boolean refreshing = false;
    /**
     * Built with this during construction, so it is bound to this instance.
     */
    public final MainRefreshListener refreshListener = new MainRefreshListener(this);
    public int viewMode = 1; //active view mode
    public boolean searchActive = false;
    /**
     * refreshAction and startAction belong to the same runnable class and differ only in the byte
     * passed.
     */
    public final MainActionRunnable refreshAction = new MainActionRunnable(this, (byte) 5);
    public final MainActionRunnable startAction = new MainActionRunnable(this, (byte) 0);
    /**
     * Bumped on every list (re)load, so a page load posted for an older list is dropped.
     */
    public int searchCookie = 0;
    public long lastSearchTime = 0L;
    public NotiListAdapter mainHelper;
    public AdpHelperForPackage packageHelper;
    public SearchAdapterHelper searchCallback;
    public GridHelper gridHelper;
    public TextView tvEmpty;
    public final MainStorageObserver storageObserver = new MainStorageObserver(this);

    /**
     * final keeps subclasses from overriding the lifecycle methods.
     */
    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("AMain", "onCreate");
        setContentView(R.layout.a_main);
        setupToolbar(false);

        rlContainer = findViewById(R.id.rlContainer);
        bnvMenu = findViewById(R.id.bnvMenu);
        srlRefresh = findViewById(R.id.srlRefresh);
        pbLoading = findViewById(R.id.pbLoading);
        fabAction = findViewById(R.id.fabAction);
        llLeft = findViewById(R.id.llLeft);
        llRight = findViewById(R.id.llRight);
        overlay = findViewById(R.id.overlay);
        searchBar = findViewById(R.id.searchBar);
        etSearch = findViewById(R.id.etSearch);
        list = findViewById(R.id.list);
        searchList = findViewById(R.id.searchList);
        tvEmpty = findViewById(R.id.tvEmpty);
        background = getWindow().getDecorView().getBackground();

        // One adapter serves the app list, one app's notifications and the search results; the
        // list controller set in it decides which.
        adapter = new AdapterNotifications(this, srlRefresh);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        mainHelper = new NotiListAdapter(this);
        mainHelper.setupWith(list);
        packageHelper = new AdpHelperForPackage(this);
        packageHelper.setupWith(list);
        searchCallback = new SearchAdapterHelper(this);
        searchCallback.setupWith(list);

        presenter = new GridAdapter(this);
        searchList.setLayoutManager(new GridLayoutManager(this, 4));
        searchList.addItemDecoration(new GridSpacingItemDecoration(searchList));
        searchList.setAdapter(presenter);
        gridHelper = new GridHelper(this);
        gridHelper.setupWith(searchList);

        if(fabAction != null)
            fabAction.setOnClickListener(this);
        if(overlay != null)
            overlay.setOnClickListener(this);
        if(etSearch != null)
            etSearch.addTextChangedListener(new SearchTextWatcher(this));
        if(bnvMenu != null)
            bnvMenu.setOnItemSelectedListener(storageObserver);
        lifecycleHelper.setOnActivityResult(new MainActivityResultListener(this));

        // Storage changes reach the screen while it is at least started.
        SharedState.notifications.observe(this, storageObserver);

        MAIN_HANDLER.post(startAction);
        MAIN_HANDLER.post(new MainActionRunnable(this, (byte) 1));
        MAIN_HANDLER.post(new MainActionRunnable(this, (byte) 2));
        MAIN_HANDLER.post(new MainActionRunnable(this, (byte) 3));
        MAIN_HANDLER.post(new MainActionRunnable(this, (byte) 4));
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        HAdsHelper.resumeAds(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        MAIN_HANDLER.removeCallbacks(refreshAction);
        MAIN_HANDLER.removeCallbacks(startAction);
        HAdsParent.killAds(this);
        BillingParent.onDestroyActivity(this);
        super.onDestroy();
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(presenter != null)
            presenter.updateDimensions(this);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.amain, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == R.id.action_settings) {
            // Started for a result: settings ask for a restart after a theme or language change.
            lifecycleHelper.launch(new Intent(this, ASettings.class));
            return true;
        }
        if(item.getItemId() == android.R.id.home) {
            onBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onBack() {
        // Back closes the search first, then an app's list, and only then the screen.
        if(searchActive) {
            clearSearch();
            return;
        }
        if(viewMode == 2) {
            clearPackages();
            loadPackages(true, false);
            return;
        }
        if(viewMode == 4) {
            showList();
            return;
        }
        super.onBack();
    }

    public final void onReady() {
        Log.v("AMain", "onReady");
        // Without notification access nothing gets archived, so the user is asked to grant it.
        if(!TimeUtil.hasNotificationAccess() && !isFinishing()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.permission_request)
                    .setPositiveButton(android.R.string.ok, new PermissionDialogListener(this, (byte) 1))
                    .setNegativeButton(android.R.string.cancel, new PermissionDialogListener(this, (byte) 0))
                    .show();
        }
    }

    public final void updateEmptyView(int position, String text) {
        Log.v("AMain", "updateEmptyView: " + position + ", " + text);
        if(tvEmpty != null)
            tvEmpty.setVisibility(position <= 0 ? View.VISIBLE : View.GONE);
    }

    public final void openItem(DBDataItem item, boolean flag) {
        DBDataItem app = NotificationStorage.getPackageById(item.getInt("id_package"));
        // Each entry pairs a label with the action id ItemMenuClickListener runs.
        ArrayList<Pair<Integer, String>> actions = new ArrayList<>();
        actions.add(new Pair<>(101, getString(R.string.menu_open)));
        actions.add(new Pair<>(102, getString(R.string.menu_share)));
        actions.add(new Pair<>(103, getString(R.string.menu_copy)));
        actions.add(new Pair<>(104, getString(R.string.menu_delete)));
        if(item.getBoolean("is_picture") || item.getBytes("picture") != null)
            actions.add(new Pair<>(105, getString(R.string.menu_delete_picture)));
        if(app != null)
            actions.add(new Pair<>(106, getString(R.string.menu_open_app)));
        // Only where several apps are listed does the menu offer this app's own list.
        if(flag && app != null)
            actions.add(new Pair<>(107, getString(R.string.menu_app_notifications)));
        CharSequence[] labels = new CharSequence[actions.size()];
        for(int i = 0; i < labels.length; i++)
            labels[i] = actions.get(i).second;
        new MaterialAlertDialogBuilder(this)
                .setTitle(app != null ? app.getStringOrEmpty("title") : item.getStringOrEmpty("title"))
                .setItems(labels, new ItemMenuClickListener(this, actions, item, app, (byte) 0))
                .show();
    }

    public final void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public final void setListPosition(int position) {
        pendingPosition = position;
        if(list != null)
            list.scrollToPosition(position);
    }

    public final void reloadMain(boolean enabled) {
        refreshing = enabled;
        if(srlRefresh != null)
            srlRefresh.setRefreshing(enabled);
    }

    public final boolean isSearchActive() {
        return searchActive;
    }

    public final void openPackage(DBDataItem app) {
        int packageId = app.getInt("id_package");
        Log.v("AMain", "openPackage: " + packageId);
        viewMode = 2;
        searchCookie++;
        packageHelper.setSelectedPackageId(packageId);
        DBDataItem pkg = NotificationStorage.getPackageById(packageId);
        long count = db.count("id_package=?", new String[]{String.valueOf(packageId)});
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle((pkg != null ? pkg.getStringOrEmpty("title") : "") + " (" + count + ")");
        }
        if(pkg != null)
            applyWindowBgColorOnPackage(pkg, AdapterNotifications.getPackageIcon(packageId), bnvMenu);
        showLoading();
        adapter.clearItems();
        adapter.reload(packageHelper);
    }

    public final boolean isShowingPackage(int position) {
        return viewMode == 2 && packageHelper != null && packageHelper.selectedPackageId == position;
    }

    public final void removeListItem(int position) {
        DBDataItem item = adapter.getItem(adapter.findPosition(position));
        if(item != null)
            adapter.removeItem(item);
    }

    public final void removePicture(int position) {
        int pos = adapter.findPosition(position);
        if(pos != -1)
            adapter.clearCacheFor(adapter.getItem(pos), true);
    }

    public final void setResultsCount(int position) {
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.search_results, position));
        updateEmptyView(position, "setResultsCount");
    }

    public final String getSearchQuery() {
        return etSearch == null || etSearch.getText() == null ? "" : etSearch.getText().toString().trim();
    }

    public final void loadingHide() {
        if(pbLoading != null)
            pbLoading.setVisibility(View.GONE);
        list.setAlpha(1F);
        searchList.setAlpha(1F);
        reloadMain(false);
    }

    public final void reloadList() {
        searchCookie++;
        adapter.refreshList(null);
    }

    public final boolean canSearch() {
        return searchActive && !isFinishing();
    }

    public final void showPackageOptions(DBDataItem item) {
        int packageId = item.getInt("id_package");
        DBDataItem app = NotificationStorage.getPackageById(packageId);
        if(app == null)
            return;
        // The order matches the cases of MenuAllClickListener.
        CharSequence[] labels = {
                getString(R.string.menu_open_app),
                getString(R.string.menu_app_notification_settings),
                getString(R.string.menu_app_info),
                getString(R.string.menu_app_store),
                getString(R.string.menu_hide_pictures),
                getString(R.string.menu_ignore_pictures),
                getString(R.string.menu_delete_pictures),
                getString(R.string.menu_ignore_app),
                getString(R.string.menu_delete_all),
                getString(R.string.menu_ignore_and_delete)
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(app.getStringOrEmpty("title"))
                .setItems(labels, new MenuAllClickListener(this, app, packageId, item))
                .show();
    }

    public final void clearSearch() {
        if(!searchActive)
            return;
        searchActive = false;
        isSearching = false;
        query = null;
        MAIN_HANDLER.removeCallbacks(refreshAction);
        if(etSearch != null) {
            etSearch.setText("");
            hideKeyboard(etSearch);
        }
        if(searchBar != null) {
            searchBar.expanded = false;
            searchBar.setVisibility(View.GONE);
        }
        loadPackages(true, false);
    }

    public final void reloadPictures() {
        if(presenter != null)
            presenter.reload(new MainDelayedAction(this, (byte) 3));
    }

    public final void loadPackages(boolean visible, boolean animate) {
        Log.v("AMain", "loadPackages: " + visible + ", " + animate);
        viewMode = searchActive ? 3 : 1;
        searchCookie++;
        srlRefresh.setVisibility(View.VISIBLE);
        list.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.GONE);
        if(viewMode == 3) {
            adapter.reload(searchCallback);
            return;
        }
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(R.string.app_name);
        }
        if(toolbar != null)
            toolbar.setLogo(null);
        applyWindowBgColor(defaultBgColor);
        if(visible)
            showLoading();
        adapter.reload(mainHelper);
    }

    public final void clearPackages() {
        packageHelper.setSelectedPackageId(0);
        adapter.clearItems();
        viewMode = 1;
    }

    /**
     * Unlike the other methods, onClick is not final, so a subclass may override it.
     */
    @Override
    public void onClick(View view) {
        if(view == overlay) {
            clearSearch();
        } else if(view == fabAction) {
            // The button opens the search; a second tap closes it.
            if(searchActive)
                clearSearch();
            else
                openSearch();
        }
    }

    public final void onDialogConfirm() {
        loadPackages(true, true);
    }

    /**
     * Dims the lists and shows the loading indicator.
     */
    public final void showLoading() {
        MAIN_HANDLER.post(startAction);
    }

    public final void openSearch() {
        searchActive = true;
        viewMode = 3;
        if(searchBar != null) {
            searchBar.expanded = true;
            searchBar.setVisibility(View.VISIBLE);
        }
        if(etSearch != null)
            etSearch.requestFocus();
    }

    public final void showAppNotifications(DBDataItem item) {
        openPackage(item);
    }

    public final void showList() {
        loadPackages(true, false);
    }

    public final void showGrid() {
        viewMode = 4;
        srlRefresh.setVisibility(View.GONE);
        searchList.setVisibility(View.VISIBLE);
        presenter.setHelper(gridHelper);
    }
}
