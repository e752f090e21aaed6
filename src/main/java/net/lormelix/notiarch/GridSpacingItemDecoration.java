/*
 * Gives each RecyclerView cell pixel margins based on its column, so outer edges get a full
 * spacing and inner sides a quarter of it. The first row also gets top spacing. The span count
 * comes from a GridLayoutManager when one is set; otherwise four columns are assumed.
 */
package net.lormelix.notiarch;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public final int spacing;

    public GridSpacingItemDecoration(RecyclerView recyclerView) {
        // Four density-independent pixels converted to pixels; at density 2.0 this is 8, so inner
        // sides get 2 and the bottom gets 4.
        spacing = (int)(4.0F * recyclerView.getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        int position = holder != null ? holder.getAbsoluteAdapterPosition() : RecyclerView.NO_POSITION;
        // Items with no adapter position keep the empty offsets.
        if (position == RecyclerView.NO_POSITION)
            return;

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int spanCount = layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 4;

        // With 4 spans, position 7 is column 3, the last one, so its right offset is the full
        // spacing and its left is a quarter.
        int column = position % spanCount;
        outRect.left = column == 0 ? spacing : spacing / 4;
        outRect.right = column == spanCount - 1 ? spacing : spacing / 4;
        outRect.top = position < spanCount ? spacing : 0;
        outRect.bottom = spacing / 2;
    }
}
