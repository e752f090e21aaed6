/*
 * Shows stored notifications as list rows, with app name, time, texts, icons, an attached picture
 * and a grouped-count badge. reload and search run their NotificationStorage queries on a
 * background thread and then replace the adapter contents on the main thread. reload also
 * refreshes packagesMap, the per-package records that getView uses to find an app's title, its
 * system flag and its fallback icon. Package icons are decoded from the stored bytes on demand and
 * cached by package id.
 */
package net.lormelix.notiarch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import net.lormelix.util.AppBase;
import net.lormelix.util.HTime;
import net.lormelix.util.Log;
import net.lormelix.util.db.DBDataItem;

/** Adapter for notifications list */
public class AdpNoti extends ArrayAdapter<DBDataItem> {

    private static final String TAG = "AdpNoti";
    /**
     * Decoded package icons keyed by package id, created on first use in getPackageIcon.
     */
    private WeakHashMap<Integer, Bitmap> packagesIcons;
    /**
     * Package records keyed by id, replaced on each reload. getView looks up the app title, the
     * "system" flag and the "icon" bytes here.
     */
    private HashMap<Integer, DBDataItem> packagesMap;
    private final LayoutInflater mInflater;
    private final int colorAppDefault;

    public AdpNoti(Context context) {
        super(context, R.layout.row_noti);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.thirdTextColor, tv, true);
        // The theme's third text color is used for the app name and the small-icon tint whenever a
        // notification's stored color is Color.TRANSPARENT.
        colorAppDefault = tv.data;
    }

    public synchronized void reload(final int packageId, final Runnable onComplete) {
        Log.v(TAG, "reload, packageId:" + packageId);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The package map is loaded on the background thread before the notification list,
                // so it is already assigned when the posted runnable adds rows and getView runs.
                packagesMap = NotificationStorage.getPackages();
                // The packageId filter is passed straight to NotificationStorage.getList, and that
                // method decides how the rows are selected.
                final List<DBDataItem> data = NotificationStorage.getList(packageId);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                                public void run() {
                        // Clearing and adding the new rows happen on the main thread, because
                        // ArrayAdapter changes must be made where the ListView reads them.
                        // onComplete runs only after notifyDataSetChanged.
                        clear();
                        addAll(data);
                        notifyDataSetChanged();
                        if(onComplete != null)
                            onComplete.run();
                    }
                });
            }
        });
    }

    public synchronized void search(final String query, final Runnable onComplete) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "search, query: " + query);
                // Search replaces only the rows. App names and fallback icons still come from the
                // packagesMap that the last reload stored.
                final List<DBDataItem> data = NotificationStorage.search(query);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                                public void run() {
                        clear();
                        addAll(data);
                        notifyDataSetChanged();
                        if(onComplete != null)
                            onComplete.run();
                    }
                });
            }
        });
    }

    /**
     * Returns null both before the first reload has filled packagesMap and for an id it does not
     * contain.
     */
    public DBDataItem getPackageItem(int idPackage) {
        if(packagesMap == null)
            return null;
        if(!packagesMap.containsKey(idPackage))
            return null;
        return packagesMap.get(idPackage);
    }

    /**
     * Returns a cached bitmap when one exists. Otherwise it decodes the package's stored "icon"
     * bytes and caches the result only when decoding succeeds. It returns null when the package is
     * unknown, when the bytes are missing or 10 bytes or shorter, or when decoding fails.
     */
    public Bitmap getPackageIcon(int idPackage) {
        if(packagesIcons == null)
            packagesIcons = new WeakHashMap<>();
        if(packagesIcons.containsKey(idPackage)) {
            Bitmap bmp = packagesIcons.get(idPackage);
            if(bmp != null)
                return bmp;
        }
        DBDataItem packagePars = getPackageItem(idPackage);
        if(packagePars == null)
            return null;
        Bitmap bmp = null;
        byte[] data = (byte[]) packagePars.get("icon");
        if(data != null && data.length > 10) {
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if(bmp != null) {
                packagesIcons.put(idPackage, bmp);
            }
        }
        Log.v(TAG, "getPackageIcon, added to cache, id: " + idPackage + ", cache size: " + packagesIcons.size());
        return bmp;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Holder holder;
        if(row == null) {
            row = mInflater.inflate(R.layout.row_noti, parent, false);
            holder = new Holder();
            holder.ivIconApp = row.findViewById(R.id.ivIconApp);
            holder.ivIcon = row.findViewById(R.id.ivIcon);
            holder.tvAppName = row.findViewById(R.id.tvAppName);
            holder.tvTime = row.findViewById(R.id.tvTime);
            holder.tvTicker = row.findViewById(R.id.tvTicker);
            holder.tvTitle = row.findViewById(R.id.tvTitle);
            holder.tvText = row.findViewById(R.id.tvText);
            holder.tvTextBig = row.findViewById(R.id.tvTextBig);
            holder.ivPicture = row.findViewById(R.id.ivPicture);
            holder.ivMore = row.findViewById(R.id.ivMore);
            holder.tvMore = row.findViewById(R.id.tvMore);
            holder.ivSystem = row.findViewById(R.id.ivSystem);
            holder.ivOngoing = row.findViewById(R.id.ivOngoing);
            row.setTag(holder);
        } else
            holder = (Holder) row.getTag();

        DBDataItem h = getItem(position);
        if(h != null) {
            // These casts unbox directly, so every row must hold non-null "id_package", "color"
            // and "time" values.
            int idPackage = (int) h.get("id_package");
            DBDataItem appItem = packagesMap.get(idPackage);

            String strTitle = (String) h.get("title");
            String strTicker = (String) h.get("ticker");
            String strText = (String) h.get("text");
            String strTextBig = (String) h.get("textBig");

            if(appItem != null)
                holder.tvAppName.setText((String) appItem.get("title"));

            int color = (int) h.get("color");
            // A transparent stored color means none was set, so the theme color is used instead.
            holder.tvAppName.setTextColor(color == Color.TRANSPARENT ? colorAppDefault : color);

            holder.tvTime.setText(HTime.ms2when((long) h.get("time"), Locale.getDefault(),
                    AppBase.getAppContext().getString(R.string.today),
                    AppBase.getAppContext().getString(R.string.tomorrow),
                    AppBase.getAppContext().getString(R.string.yesterday),
                    AppBase.getAppContext().getString(R.string.inXdays),
                    AppBase.getAppContext().getString(R.string.at_hour)));

            // The ticker is shown only when it is non-empty and differs from the title, the text
            // and the big text. For example, a title "Alice" with ticker "Alice" hides the ticker.
            // The ""+ concatenation lets a null field take part in equals.
            if(strTicker != null && !"".equals(strTicker) && !(""+strTitle).equals(strTicker) && !(""+strText).equals(strTicker) && !(""+strTextBig).equals(strTicker)) {
                holder.tvTicker.setVisibility(View.VISIBLE);
                holder.tvTicker.setText(strTicker);
            } else
                holder.tvTicker.setVisibility(View.GONE);

            if(strTitle != null && !"".equals(strTitle)) {
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(strTitle);
            } else
                holder.tvTitle.setVisibility(View.GONE);

            if(strText != null && !"".equals(strText)) {
                holder.tvText.setVisibility(View.VISIBLE);
                holder.tvText.setText(strText);
            } else
                holder.tvText.setVisibility(View.GONE);

            // The big text is hidden when it repeats the short text, so the same string is never
            // shown twice.
            if(strTextBig != null && !"".equals(strTextBig) && !(""+strText).equals(strTextBig)) {
                holder.tvTextBig.setVisibility(View.VISIBLE);
                holder.tvTextBig.setText(strTextBig);
            } else
                holder.tvTextBig.setVisibility(View.GONE);

            // Each byte field is decoded only when it is longer than 10 bytes. Anything shorter
            // counts as no image.
            byte[] data = (byte[]) h.get("iconSmall");
            Bitmap bmp = data != null && data.length > 10 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            if(bmp != null) {
                holder.ivIconApp.setImageBitmap(bmp);
                // The notification's own small icon is tinted with its color, or the default color
                // when none is set.
                holder.ivIconApp.setColorFilter(color == Color.TRANSPARENT ? colorAppDefault : color, PorterDuff.Mode.SRC_ATOP);
            } else {
                // The color filter is cleared before the untinted package icon is shown, because a
                // recycled row may still carry the tint from the row it showed before.
                holder.ivIconApp.setColorFilter(null);
                holder.ivIconApp.setImageBitmap(getPackageIcon(idPackage));
            }

            data = (byte[]) h.get("iconLarge");
            bmp = data != null && data.length > 10 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            // The large icon falls back to the package icon when it is absent or fails to decode.
            holder.ivIcon.setImageBitmap(bmp != null ? bmp : getPackageIcon(idPackage));

            data = (byte[]) h.get("picture");
            if(data != null && data.length > 10) {
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                holder.ivPicture.setImageBitmap(bmp);
                holder.ivPicture.setVisibility(View.VISIBLE);
            } else {
                // The bitmap is cleared as well as hidden, so a recycled row does not keep a
                // picture from an earlier notification.
                holder.ivPicture.setImageBitmap(null);
                holder.ivPicture.setVisibility(View.GONE);
            }

            Integer integer = (Integer) h.get("count");
            // The badge appears only for a count of 2 or more. For example, a count of 3 shows
            // "3", while a null or 1 hides both views.
            if(integer == null || integer < 2) {
                holder.ivMore.setVisibility(View.GONE);
                holder.tvMore.setVisibility(View.GONE);
            } else {
                holder.ivMore.setVisibility(View.VISIBLE);
                holder.tvMore.setText("" + integer);
                holder.tvMore.setVisibility(View.VISIBLE);
            }

            // The system marker needs a known package record. Its "system" value is unboxed, so it
            // must be present for every record in the map.
            holder.ivSystem.setVisibility(appItem != null && (boolean) appItem.get("system") ? View.VISIBLE : View.GONE);
        }

        return row;
    }


    /**
     * View references cached at inflation and stored in the row's tag for reuse.
     */
    static class Holder {
        android.support.v7.widget.AppCompatImageView ivIconApp;
        android.support.v7.widget.AppCompatImageView ivIcon;
        android.support.v7.widget.AppCompatImageView ivPicture;
        android.support.v7.widget.AppCompatImageView ivOngoing;
        android.support.v7.widget.AppCompatImageView ivMore;
        android.support.v7.widget.AppCompatImageView ivSystem;
        android.widget.TextView tvAppName;
        android.widget.TextView tvTime;
        android.widget.TextView tvTicker;
        android.widget.TextView tvTitle;
        android.widget.TextView tvText;
        android.widget.TextView tvTextBig;
        android.widget.TextView tvMore;
    }
}
