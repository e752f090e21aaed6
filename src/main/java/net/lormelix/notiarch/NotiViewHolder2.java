/*
 * Holds the picture and app-icon views of one list row, each looked up once by id when the holder
 * is built so binding code can reuse them.
 */
package net.lormelix.notiarch;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

public final class NotiViewHolder2 extends RecyclerView.ViewHolder {
    public final ShapeableImageView picture;
    public final ImageView appIcon;

    public NotiViewHolder2(View itemView) {
        super(itemView);
        picture = itemView.findViewById(R.id.ivPicture);
        appIcon = itemView.findViewById(R.id.ivIconApp);
    }
}
