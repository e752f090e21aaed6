/*
 * Paints a left-swipe delete affordance behind a notification row and moves the row with the
 * finger. The background colour, delete icon and icon margin come from a RowStyle, and the corner
 * radius comes from a dimension resource. Each frame draws the background from the row's right
 * edge to the swipe position. The icon is added only once the swipe is wide enough to show it
 * whole. The dragged row is then lifted above its siblings and translated by dX and dY.
 */
package net.lormelix.notiarch;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.util.AppBase;

public final class RowSwipeCallback extends androidx.recyclerview.widget.s {
    public final NotiRowAdapter adapter;
    public final int backgroundColor;
    public final Drawable deleteIcon;
    public final int iconMargin;
    public final float cornerRadius;

    public RowSwipeCallback(NotiRowAdapter adapter, RowStyle rowStyle) {
        this.adapter = adapter;
        a = -1;
        this.backgroundColor = rowStyle.backgroundColor;
        this.deleteIcon = rowStyle.icon;
        this.iconMargin = rowStyle.iconMargin;
        // The corner radius is read once per callback from R.dimen.row_noti_border_radius, so the
        // background corners can match the row's rounded border.
        this.cornerRadius = AppBase.instance.getResources().getDimension(R.dimen.row_noti_border_radius);
    }

    /**
     * Nothing is drawn for a rightward swipe (dX >= 0) or when deleteIcon is null, but the
     * elevation and translation below still apply.
     */
    public final void e(Canvas canvas, RecyclerView recyclerView, androidx.recyclerview.widget.i1 viewHolder, float dX, float dY, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        if (dX < 0) { // Swiping left. Draw background.
            if (deleteIcon != null) {
                // For example, with left 0, right 1000 and dX -300, iLeft is 700. A swipe past the
                // left edge is clamped to 0.
                int iLeft = Math.max(itemView.getLeft(), itemView.getRight() + (int) dX);
                int iRight = itemView.getRight();
                int iTop = itemView.getTop();
                int iBottom = itemView.getBottom();

                // paint background
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(backgroundColor);
                drawable.setCornerRadius(cornerRadius);
                drawable.setBounds(iLeft, iTop, iRight, iBottom);
                drawable.draw(canvas);

                // draw delete icon once the swipe has uncovered it
                int iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
                int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();
                int iconRight = itemView.getRight() - iconMargin;
                int iconLeft = iconRight - deleteIcon.getIntrinsicWidth();
                // This simplifies to -dX > iconWidth + iconMargin. With an icon 72 px wide and a
                // margin of 48, the icon appears only after a swipe of more than 120 px.
                if (iconLeft + deleteIcon.getIntrinsicWidth() + iconMargin + (int) dX < iconLeft) {
                    deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                    deleteIcon.draw(canvas);
                }
            }
        }

        View view = viewHolder.itemView;
        // The stored tag marks that this drag has already raised the row, so the raise and save
        // happen once and the original elevation is kept.
        if (isCurrentlyActive && view.getTag(R.id.item_touch_helper_previous_elevation) == null) {
            Float originalElevation = view.getElevation();
            float maxElevation = 0f;

            int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = recyclerView.getChildAt(i);
                if (child == view) continue;

                float elevation = child.getElevation();
                if (elevation > maxElevation) maxElevation = elevation;
            }

            // One unit above the tallest sibling keeps the dragged row drawn on top of its
            // neighbours.
            view.setElevation(maxElevation + 1f);
            view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
        }

        // The translation is applied on every frame, whether or not anything was drawn behind the
        // row.
        view.setTranslationX(dX);
        view.setTranslationY(dY);
    }
}
