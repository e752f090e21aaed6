/*
 * Holds a gallery item's zoomable image view, looked up once by id, and a bound flag that starts
 * as false.
 */
package net.lormelix.notiarch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.util.view.TouchImageView;

/**
 * Loaded notification gallery item.
 */
public final class ImageViewHolder extends RecyclerView.ViewHolder {
    public final TouchImageView image;
    public boolean bound = false;

    public ImageViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.tivFullScreen);
    }
}
