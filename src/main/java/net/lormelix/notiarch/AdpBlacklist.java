/*
 * Shows every ignored package plus every installed app as checkable rows, so the user can choose
 * which packages are ignored. reload builds the row list on a background thread, fills an icon
 * cache shared with getView, sorts the rows by name, and then swaps them in on the main thread.
 * The ignored list is held in a field that reload and onClick refresh from NotificationStorage,
 * and getView uses it to set each checkbox. Ticking or unticking a checkbox writes straight to
 * NotificationStorage through onClick.
 */
package net.lormelix.notiarch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.WeakHashMap;

import net.lormelix.util.AppBase;
import net.lormelix.util.HApps;
import net.lormelix.util.Log;

/** Adapter for blacklist view */
public class AdpBlacklist extends ArrayAdapter<AdpBlacklist.BlackListApp> implements View.OnClickListener {

    private static final String TAG = "AdpBlacklist";
    /**
     * Theme colors resolved once in the constructor: colorTextDefault is used for installed app
     * names, and colorUninstalled both greys out the names of missing apps and tints their
     * fallback icon.
     */
    private final int colorTextDefault, colorUninstalled;
    /**
     * Icon cache keyed by package name, shared by the background reload and the UI-thread
     * getPackageIcon, so every access is synchronized on the adapter. It is created lazily, and an
     * entry may hold null, which getPackageIcon treats as a miss.
     */
    private WeakHashMap<String, Drawable> packagesIcons;
    private final LayoutInflater mInflater;
    /**
     * Snapshot of the ignored package names that getView checks. It is assigned in the same
     * main-thread post that first adds rows, so getView never runs while it is still null.
     */
    private List<String> ignored;
    private Context ctx;

    AdpBlacklist(Context context) {
        super(context, R.layout.row_blacklist);

        ctx = context;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One TypedValue is reused for both lookups, and tv.data is read right after each resolve,
        // so the first color is copied out before the second call overwrites it.
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.primaryTextColor, tv, true);
        colorTextDefault = tv.data;
        context.getTheme().resolveAttribute(R.attr.thirdTextColor, tv, true);
        colorUninstalled = tv.data;
    }

    synchronized void reload(final Runnable onComplete) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "reload");
                // The lazy creation is guarded by the adapter's lock because getPackageIcon may
                // create the same map from the UI thread.
                synchronized(AdpBlacklist.this) {
                    if(packagesIcons == null)
                        packagesIcons = new WeakHashMap<>();
                }

                final List<BlackListApp> list = new ArrayList<>();

                String[] ign = NotificationStorage.getPackagesIgnored();
                // A null result from storage becomes an empty list, so the contains checks below
                // never have to test for null.
                final List<String> ignored = ign != null ? Arrays.asList(ign) : new ArrayList<String>();

                if(ignored.size() > 0) {
                    for(String packageName : ignored) {
                        BlackListApp app = new BlackListApp();
                        // A null app name means the package can no longer be resolved: the row
                        // then shows the localized uninstalled label and is flagged so getView
                        // uses colorUninstalled.
                        String appName = HApps.getAppName(packageName);
                        app.appName = appName != null ? appName.trim() : ctx.getString(R.string.uninstalled);
                        app.packageName = packageName;
                        app.uninstalled = appName == null;
                        list.add(app);
                        synchronized(AdpBlacklist.this) {
                            // Only icons not already cached are fetched, so a repeated reload
                            // reuses icons from earlier passes.
                            if(!packagesIcons.containsKey(packageName))
                                packagesIcons.put(packageName, HApps.getAppIcon(packageName));
                        }
                    }
                }

                PackageManager pm = AppBase.getAppContext().getPackageManager();
                List<ResolveInfo> packages = HApps.listOfInstalledApps();

                if(packages.size() > 0) {
                    for(ResolveInfo ri : packages) {
                        // Packages that were already added from the ignored list are skipped, so
                        // an ignored app that is still installed does not get a second row.
                        if(ignored.contains(ri.activityInfo.packageName))
                            continue;

                        BlackListApp app = new BlackListApp();
                        app.appName = ri.loadLabel(pm).toString().trim();
                        app.packageName = ri.activityInfo.packageName;
                        list.add(app);
                        synchronized(AdpBlacklist.this) {
                            if(!packagesIcons.containsKey(app.packageName))
                                packagesIcons.put(app.packageName, HApps.getAppIcon(app.packageName));
                        }
                    }
                }

                // Case-insensitive order by display name, for example "apple" sorts before "Zoom".
                // Rows with a null name compare as equal, and because Collections.sort is stable
                // they keep their insertion order.
                Collections.sort(list, new Comparator<BlackListApp>() {
                    @Override
                    public int compare(BlackListApp bl0, BlackListApp bl1) {
                        if(bl0 != null && bl1 != null && bl0.appName != null && bl1.appName != null)
                            return bl0.appName.toLowerCase().compareTo(bl1.appName.toLowerCase());
                        return 0;
                    }
                });

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The ignored list is read again on the main thread rather than reusing
                        // the background copy, so checkboxes show any toggles made while the list
                        // was being built.
                        String[] current = NotificationStorage.getPackagesIgnored();
                        AdpBlacklist.this.ignored = current != null ? Arrays.asList(current) : new ArrayList<String>();
                        clear();
                        addAll(list);
                        notifyDataSetChanged();
                        if(onComplete != null)
                            onComplete.run();
                    }
                });
            }
        });
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Holder holder;
        if(row == null) {
            row = mInflater.inflate(R.layout.row_blacklist, parent, false);
            holder = new Holder();
            holder.ivIcon = row.findViewById(R.id.ivIcon);
            holder.tvName = row.findViewById(R.id.tvName);
            holder.tvPackage = row.findViewById(R.id.tvPackage);
            holder.checkBox = row.findViewById(R.id.checkBox);
            row.setTag(holder);
        } else
            holder = (Holder) row.getTag();

        BlackListApp item = getItem(position);
        if(item != null) {
            holder.tvName.setText(item.appName);
            holder.tvName.setTextColor(!item.uninstalled ? colorTextDefault : colorUninstalled);
            holder.tvPackage.setText(item.packageName);
            holder.ivIcon.setImageDrawable(getPackageIcon(item.packageName));
            // The checkbox state comes from the ignored field, not from the row object, so a row
            // shows a toggle made through onClick once it is bound again.
            holder.checkBox.setChecked(ignored.contains(item.packageName));
            // The package name is stored on the checkbox as its tag, which is how onClick knows
            // which package was toggled, even in a recycled row.
            holder.checkBox.setTag(item.packageName);
            holder.checkBox.setOnClickListener(this);
        }

        return row;
    }

    /**
     * Returns the cached icon when a non-null one exists. Otherwise it fetches the icon again, and
     * when the app has no icon it caches and returns the ic_event_busy drawable tinted with
     * colorUninstalled. It is synchronized because the background reload writes to the same map.
     */
    private synchronized Drawable getPackageIcon(String packageName) {
        if(packagesIcons == null)
            packagesIcons = new WeakHashMap<>();
        if(packagesIcons.containsKey(packageName)) {
            Drawable d = packagesIcons.get(packageName);
            if(d != null)
                return d;
        }
        Drawable icon = HApps.getAppIcon(packageName);
        if(icon != null) {
            packagesIcons.put(packageName, icon);
            return icon;
        } else {
            Drawable drawable = AppCompatResources.getDrawable(ctx, R.drawable.ic_event_busy);
            DrawableCompat.setTint(drawable, colorUninstalled);
            packagesIcons.put(packageName, drawable);
            return drawable;
        }
    }

    @Override
    public void onClick(View v) {
        // When the click listener runs, the checkbox has already toggled, so isChecked gives the
        // new state: checked adds the package to the ignored set and unchecked removes it.
        if(v instanceof android.support.v7.widget.AppCompatCheckBox) {
            String packageName = (String) v.getTag();
            if(packageName != null) {
                if(((android.support.v7.widget.AppCompatCheckBox) v).isChecked())
                    NotificationStorage.addPackageToIgnored(packageName);
                else
                    NotificationStorage.removePackageFromIgnored(packageName);

                // The ignored field is refreshed so that rows bound later agree with storage. No
                // data-set change is posted because the clicked checkbox already shows its new
                // state.
                String[] ign = NotificationStorage.getPackagesIgnored();
                ignored = ign != null ? Arrays.asList(ign) : new ArrayList<String>();
            }
        }
    }


    /**
     * Row views looked up once at inflation and kept in the row's tag, so recycled rows skip
     * findViewById.
     */
    static class Holder {
        android.support.v7.widget.AppCompatImageView ivIcon;
        android.support.v7.widget.AppCompatTextView tvName;
        android.support.v7.widget.AppCompatTextView tvPackage;
        android.support.v7.widget.AppCompatCheckBox checkBox;
    }

    /**
     * One row of the list: a display name, the package name, and whether the package could not be
     * resolved.
     */
    class BlackListApp {
        String appName;
        String packageName;
        boolean uninstalled;
    }
}
