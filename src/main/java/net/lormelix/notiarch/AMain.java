/*
 * Holds the main screen's state. It covers the side areas, bottom navigation, refresh and loading
 * views, the notification and search lists with their adapter, presenter and listeners, and the
 * search and drawer flags. Every lifecycle, menu, click and helper method is declared native, so
 * its body is implemented outside Java through JNI. The Java side supplies the fields and listener
 * objects those methods work with.
 */
package net.lormelix.notiarch;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.stub.Loader;

import net.lormelix.db.DBDataItem;
import net.lormelix.notiarch.db.NotiDao;
import net.lormelix.notiarch.view.SearchBar;
import net.lormelix.util.view.ViewHelper;

/**
 * Main activity that displays packages and notifications for them.
 */
public class AMain extends BaseActivity implements View.OnClickListener {
    static {
        // Static initializers run in textual order, so this call runs before MAIN_HANDLER and db
        // are created and before any native method can be called.
        Loader.classesInit0(0);
    }

    /**
     * One Handler on the main looper, shared by every instance, so work posted to it runs on the
     * UI thread.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Looked up once at class initialization and shared by all instances; the cast requires
     * DBFactory to return a NotiDao for that class.
     */
    public static final NotiDao db = (NotiDao) net.lormelix.db.DBFactory.get(NotiDao.class);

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

    public NotificationAdapter adapter;
    public MainPresenter presenter;
    public RecyclerView list;
    public RecyclerView searchList;
    public ViewHelper viewHelper;

    public int selectedPosition = 0;
    public long lastPressTime = 0L;
    public boolean refreshing = false;
    /**
     * Each listener is built with this during construction, so it is bound to this instance.
     */
    public final MainScrollListener scrollListener = new MainScrollListener(this);
    public final MainTouchListener touchListener = new MainTouchListener(this);
    public final MainLayoutListener layoutListener = new MainLayoutListener(this);
    public final MainRefreshListener refreshListener = new MainRefreshListener(this);
    public int viewMode = 1; //active view mode
    public boolean searchActive = false;
    /**
     * itemListener and searchItemListener are separate instances of the same class, one for each
     * list.
     */
    public final MainItemListener itemListener = new MainItemListener(this);
    /**
     * refreshAction and startAction belong to the same runnable class and differ only in the byte
     * passed.
     */
    public final MainActionRunnable refreshAction = new MainActionRunnable(this, (byte) 5);
    public final MainActionRunnable startAction = new MainActionRunnable(this, (byte) 0);
    public final MainItemListener searchItemListener = new MainItemListener(this);

    /**
     * final keeps subclasses from overriding the native lifecycle methods.
     */
    @Override
    public final native void onCreate(@Nullable Bundle savedInstanceState);

    @Override
    public final native void onStart();

    @Override
    public final native void onPause();

    @Override
    public final native void onResume();

    @Override
    public final native void onStop();

    @Override
    public final native void onDestroy();

    @Override
    public final native void onConfigurationChanged(@NonNull Configuration newConfig);

    @Override
    public final native boolean onCreateOptionsMenu(Menu menu);

    @Override
    public final native boolean onOptionsItemSelected(@NonNull MenuItem item);

    @Override
    public final native void m();

    public final native void r();

    public final native void u(int position, String text);

    public final native void E(DBDataItem item, boolean flag);

    public final native void I(View view);

    public final native void M(int position);

    public final native void C(boolean enabled);

    public final native boolean s();

    public final native void z(DBDataItem app);

    public final native boolean x(int position);

    public final native void L(int position);

    public final native void F(int position);

    public final native void G(int position);

    public final native String v();

    public final native void K();

    public final native void J();

    public final native boolean w();

    public final native void D(DBDataItem item);

    public final native void H();

    public final native void B();

    public final native void y(boolean visible, boolean animate);

    public final native void t();

    /**
     * Unlike the other native methods, onClick is not final, so a subclass may override it.
     */
    @Override
    public native void onClick(View view);

    public final native void A();
}
