/*
 * Holds one full-screen gallery page: its zoomable image view and a loaded flag that the adapter
 * resets on bind and on recycle.
 */
package net.lormelix.notiarch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.util.view.TouchImageView;

public final class FullScreenViewHolder extends RecyclerView.ViewHolder {

    public final TouchImageView imageView;
    public boolean loaded = false;

    public FullScreenViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.tivFullScreen);
    }
}
