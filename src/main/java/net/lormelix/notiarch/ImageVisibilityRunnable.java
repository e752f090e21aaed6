/*
 * Decides on the main thread whether a row's icon view shows a package icon, from the adapter's
 * list controller selection and a hidden flag captured when the runnable was built.
 */
package net.lormelix.notiarch;

import android.view.View;
import android.widget.ImageView;

/**
 * Hides the image while a package is selected or when hidden, otherwise lets BitmapCache show it.
 */
public final class ImageVisibilityRunnable implements Runnable {
    public final NotiViewHolder loader;
    public final AdapterNotifications holder;
    public final boolean hidden;
    public final int position;

    public ImageVisibilityRunnable(AdapterNotifications holder, boolean hidden, int position, NotiViewHolder loader) {
        this.holder = holder;
        this.hidden = hidden;
        this.position = position;
        this.loader = loader;
    }

    @Override
    public void run() {
        ImageView view = loader.icon;
        AdapterHelper scrollListener = holder.listController;
        // A nonzero selectedPackageId means a package filter is active; the drawable is cleared as
        // well, so no stale icon stays attached to the view.
        if ((scrollListener != null && scrollListener.selectedPackageId != 0) || hidden) {
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
        } else
            AdapterNotifications.setPackageIcon(position, view);
    }
}
