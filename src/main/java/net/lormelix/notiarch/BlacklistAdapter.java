/*
 * Shows one row per package with an icon, a label, the package name and a checkbox. The checkbox
 * mirrors whether the package is in the comma list stored under listKey. A click adds or removes
 * the package in storage and then rereads the whole list into checkedPackages, which getView uses
 * to set the check state. Icons come from a static LRU cache shared by every adapter instance.
 * checkedPackages starts as null and must be assigned before rows bind.
 */
package net.lormelix.notiarch;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lormelix.util.SystemUtils;

/**
 * Lists packages with a checkbox that adds them to or removes them from a stored list.
 */
public final class BlacklistAdapter extends ArrayAdapter implements View.OnClickListener {
    /**
     * A 1x1 alpha-only bitmap backs the last-resort icon, used when neither the app icon nor the
     * placeholder drawable can be obtained.
     */
    public static final Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    /**
     * The cache is static, so it outlives single adapters; with the default size of one per entry
     * it keeps at most 150 icons, keyed by package name.
     */
    public static final androidx.collection.LruCache iconCache = new androidx.collection.LruCache(150);
    /**
     * Built once by the first constructor call and reused afterwards, even by adapters for other
     * activities.
     */
    public static BitmapDrawable defaultIcon;
    public final ABlacklist activity;
    public final String listKey;

    public final int primaryTextColor;
    public final int tertiaryTextColor;
    public final LayoutInflater inflater;
    /**
     * getView calls contains on this list without a null check, so it must be set before the first
     * row is bound.
     */
    public List<String> checkedPackages;

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        BlacklistViewHolder holder;

        // Rows are inflated only when none is recycled; the holder stored in the tag saves
        // repeated findViewById calls on reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_blacklist, parent, false);
            holder = new BlacklistViewHolder();
            holder.icon = convertView.findViewById(R.id.ivIcon);
            holder.title = convertView.findViewById(R.id.tvName);
            holder.packageName = convertView.findViewById(R.id.tvPackage);
            holder.checkBox = convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (BlacklistViewHolder) convertView.getTag();
        }

        BlacklistItem item = (BlacklistItem) getItem(position);
        if (item != null) {
            holder.title.setText(item.label);
            // Apps that are no longer installed use the tertiary text colour.
            holder.title.setTextColor(!item.uninstalled ? primaryTextColor : tertiaryTextColor);

            holder.packageName.setText(item.packageName);
            holder.icon.setImageDrawable(loadIcon(item.packageName));

            holder.checkBox.setChecked(checkedPackages.contains(item.packageName));
            // The package name rides on the checkbox tag because one listener, this adapter,
            // serves every row.
            holder.checkBox.setTag(item.packageName);
            holder.checkBox.setOnClickListener(this);
        }

        //row background depends on the position in the list
        int count = getCount();
        int last = count - 1;
        // Example: with count 1, last is 0, so the single row gets the both-ends background. With
        // count 3, row 0 is first, row 2 is last and row 1 is center.
        if (position == 0) {//first
            if (last == 0) {//only one
                convertView.setBackground(getContext().getDrawable(R.drawable.bg_row_noti_both));
            } else {//first of more
                convertView.setBackground(getContext().getDrawable(R.drawable.bg_row_noti_first));
            }
        } else if (position == last) {//last
            convertView.setBackground(getContext().getDrawable(R.drawable.bg_row_noti_last));
        } else {//center
            convertView.setBackground(getContext().getDrawable(R.drawable.bg_row_noti));
        }
        return convertView;
    }

    //Constructor
    public BlacklistAdapter(ABlacklist activity, String listKey) {
        super(activity, R.layout.row_blacklist);
        this.activity = activity;
        this.listKey = listKey;

        this.inflater = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        primaryTextColor = BaseActivity.resolveThemeAttr(activity, R.attr.primaryTextColor);
        tertiaryTextColor = BaseActivity.resolveThemeAttr(activity, R.attr.thirdTextColor);

        // The default icon is static but built from the first activity's resources.
        if (defaultIcon == null)
            defaultIcon = new BitmapDrawable(activity.getResources(), blankBitmap);
    }

    //get icon using the shared cache, falling back to a tinted placeholder
    public final Drawable loadIcon(String packageName) {
        Drawable drawable;
        final androidx.collection.LruCache c = iconCache;
        // A cache hit returns at once, skipping the package lookup.
        drawable = (Drawable) c.get(packageName);
        if (drawable != null)
            return drawable;

        drawable = SystemUtils.getAppIcon(packageName);
        // An app whose icon cannot be found, for instance one no longer installed, gets a
        // placeholder drawable tinted with the tertiary colour.
        if (drawable == null) {
            drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_event_busy);
            if (drawable != null)
                drawable.setTint(tertiaryTextColor);
        }

        if (drawable == null)
            drawable = defaultIcon;

        // Fallbacks are cached too, so the same icon keeps being returned for that package until
        // it is evicted.
        c.put(packageName, drawable);

        return drawable;
    }

    @Override
    public final void onClick(View v) {
        if (v instanceof AppCompatCheckBox) {
            String packageName = (String) v.getTag();
            if (packageName == null)
                return;

            // By the time onClick runs, isChecked already reflects the new state after the click.
            if (((AppCompatCheckBox) v).isChecked()) {
                NotificationStorage.addPackageTo(listKey, packageName);
            } else {
                NotificationStorage.removePackageFrom(listKey, packageName);
            }

            // Rereading storage keeps checkedPackages in step with what was saved. A null result
            // becomes an empty list; Arrays.asList gives a fixed-size list.
            String[] packages = NotificationStorage.getCommaList(listKey);
            checkedPackages = packages != null ? Arrays.asList(packages) : new ArrayList<>();
        }
    }
}
