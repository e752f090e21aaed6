/*
 * RecyclerView holder for a publisher link row that keeps the name text view and the style used to
 * color it.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.cmp.R;

import java.util.Objects;

public final class PublisherLinkViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameText;
    public final ItemStyle colors;

    public PublisherLinkViewHolder(View v, ItemStyle colorSource) {
        super(v);
        this.colors = colorSource;
        View linkName = v.findViewById(R.id.tv_publisher_link_name);
        // Fails fast if the layout lacks this view.
        Objects.requireNonNull(linkName);
        nameText = (TextView)linkName;
    }
}
