/*
 * RecyclerView holder that looks up a disclosure section's header text and divider once, so
 * binding code can reuse them without repeated lookups.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.cmp.R;

import java.util.Objects;

public final class DisclosureSectionViewHolder extends RecyclerView.ViewHolder {
    public final TextView headerText;
    public final View divider;

    public DisclosureSectionViewHolder(View v) {
        super(v);
        View tvHeader = v.findViewById(R.id.tv_disclosure_section_header);
        // Fails fast here, before the cast, if the layout lacks this view.
        Objects.requireNonNull(tvHeader);
        headerText = (TextView)tvHeader;
        View headerDivider = v.findViewById(R.id.disclosure_section_header_divider);
        Objects.requireNonNull(headerDivider);
        divider = headerDivider;
    }
}
