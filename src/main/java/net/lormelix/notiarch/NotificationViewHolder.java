/*
 * Looks up each view of a notification row once, in the constructor, so binding code reads fields
 * instead of searching the layout on every bind. An id missing from the inflated layout leaves its
 * field null, so binders must check fields that a layout variant may not contain.
 */
package net.lormelix.notiarch;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.lormelix.util.view.ImageViewTopCrop;

/**
 * ViewHolder
 */
public final class NotificationViewHolder extends androidx.recyclerview.widget.i1 {
    public final ImageView icon;
    public final ImageView appIcon, systemIcon;
    public final TextView appName, time, ticker, title, text, textBig, textSub, more;
    public final ImageViewTopCrop picture;
    public final ImageView hasPicture;
    public final FrameLayout customView;

    /**
     * v is the inflated row; it is passed to the superclass before any lookup.
     */
    public NotificationViewHolder(View v) {
        super(v);
        appIcon = v.findViewById(R.id.ivIconApp);
        icon = v.findViewById(R.id.ivIcon);
        appName = v.findViewById(R.id.tvAppName);
        time = v.findViewById(R.id.tvTime);
        ticker = v.findViewById(R.id.tvTicker);
        title = v.findViewById(R.id.tvTitle);
        text = v.findViewById(R.id.tvText);
        textBig = v.findViewById(R.id.tvTextBig);
        textSub = v.findViewById(R.id.tvTextSub);
        picture = v.findViewById(R.id.ivPicture);
        hasPicture = v.findViewById(R.id.ivHasPic);
        more = v.findViewById(R.id.tvMore);
        systemIcon = v.findViewById(R.id.ivSystem);
        customView = v.findViewById(R.id.flCustomView);
    }
}
