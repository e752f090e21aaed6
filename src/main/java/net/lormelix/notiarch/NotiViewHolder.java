/*
 * A RecyclerView holder that looks up a notification row's views by id once in the constructor. It
 * keeps them in final fields, so binding code reuses them without repeated lookups.
 */
package net.lormelix.notiarch;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.util.view.ImageViewTopCrop;

public final class NotiViewHolder extends RecyclerView.ViewHolder {
    public final ImageView appIcon;
    public final ImageView icon;
    public final TextView appNameView;
    public final TextView titleView;
    public final TextView textView;
    public final TextView bigTextView;
    public final TextView subTextView;
    public final TextView tickerView;
    public final TextView timeView;
    /**
     * The layout's ivPicture must be an ImageViewTopCrop, or the generic findViewById cast fails
     * at construction.
     */
    public final ImageViewTopCrop pictureView;
    public final ImageView hasPictureIcon;
    public final TextView moreView;
    public final ImageView systemIcon;
    /**
     * A FrameLayout slot into which callers can add child views.
     */
    public final FrameLayout customView;

    public NotiViewHolder(View view) {
        super(view);
        // Any id absent from the inflated layout leaves its field null, because findViewById
        // returns null instead of throwing.
        appIcon = view.findViewById(R.id.ivIconApp);
        icon = view.findViewById(R.id.ivIcon);
        appNameView = view.findViewById(R.id.tvAppName);
        titleView = view.findViewById(R.id.tvTitle);
        timeView = view.findViewById(R.id.tvTime);
        tickerView = view.findViewById(R.id.tvTicker);
        textView = view.findViewById(R.id.tvText);
        bigTextView = view.findViewById(R.id.tvTextBig);
        subTextView = view.findViewById(R.id.tvTextSub);
        pictureView = view.findViewById(R.id.ivPicture);
        hasPictureIcon = view.findViewById(R.id.ivHasPic);
        moreView = view.findViewById(R.id.tvMore);
        systemIcon = view.findViewById(R.id.ivSystem);
        customView = view.findViewById(R.id.flCustomView);
    }
}
