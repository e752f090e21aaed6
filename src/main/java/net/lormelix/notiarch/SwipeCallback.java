/*
 * Lets the rows of a RecyclerView be swiped left but not dragged, and hands each completed swipe
 * to AdapterHelper.onItemSwipedLeft with the row's adapter position. While a row is swiped, it
 * paints a rounded background and a delete icon in the space the row uncovers. The colour, icon
 * and margin come from the DividerSpec given at construction, and the corner radius from the row
 * border dimension. onChildDraw also lifts the active row above its siblings and moves it by the
 * swipe offsets.
 */
package net.lormelix.notiarch;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lormelix.util.AppBase;

public final class SwipeCallback extends androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback
{
    public final AdapterHelper adapter;
    public final Drawable deleteIcon;
    public final int backgroundColor, iconMargin;
    public final float cornerRadius;

    public SwipeCallback(AdapterHelper adapter, DividerSpec drawableKey)
    {
        // No drag directions and only LEFT as the swipe direction, so right swipes are not
        // recognised.
        super(0, androidx.recyclerview.widget.ItemTouchHelper.LEFT);
        this.adapter = adapter;
        // The value returned by width() is used as the background colour.
        backgroundColor = drawableKey.width();
        deleteIcon = drawableKey.icon();
        iconMargin = drawableKey.padding();
        cornerRadius = AppBase.instance.getResources().getDimension(R.dimen.row_noti_border_radius);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        // Reordering is never accepted.
        return false;
    }

    /**
     * A row swiped off to the left goes to the list controller, which asks before deleting.
     */
    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        adapter.onItemSwipedLeft(viewHolder, viewHolder.getBindingAdapterPosition());
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder swipeViewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        final View itemView = swipeViewHolder.itemView;
        // Only a leftward offset draws anything; a zero or positive dX goes straight to elevation
        // and translation.
        if(dX < 0)
        {
            if(deleteIcon != null)
            {
                // The background spans from the point the swipe has uncovered to the row's right
                // edge, clamped to the row's left edge; a right edge of 1000 and dX of -300 give
                // left 700.
                int left = Math.max(itemView.getLeft(), itemView.getRight() + (int) dX);
                int right = itemView.getRight();

                GradientDrawable deleteBackground = new GradientDrawable();
                deleteBackground.setColor(backgroundColor);
                deleteBackground.setCornerRadius(cornerRadius);
                deleteBackground.setBounds(left, itemView.getTop(), right, itemView.getBottom());
                deleteBackground.draw(c);

                int itemHeight = itemView.getHeight();
                int intrinsicHeight = deleteIcon.getIntrinsicHeight();
                int intrinsicWidth = deleteIcon.getIntrinsicWidth();
                // Centres the icon vertically: a 96 px row with a 24 px icon leaves 36 px above
                // and below.
                int iconPadding = (itemHeight - intrinsicHeight) / 2;
                int iconTop = itemView.getTop() + iconPadding;
                int iconBottom = iconTop + intrinsicHeight;
                int spacer = iconMargin;
                int iconRight = itemView.getRight() - spacer;
                int iconLeft = iconRight - intrinsicWidth;

                //draw the icon only once the swipe has revealed enough room for it
                if(spacer + iconLeft + intrinsicWidth + (int) dX < iconLeft)
                {
                    // The test reduces to margin + icon width + dX < 0, so with a margin of 16 and
                    // a width of 24 the icon is drawn at dX -50 but not at -30.
                    deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                    deleteIcon.draw(c);
                }
            }
        }
        if(isCurrentlyActive)
        {
            // The tag both stores the row's earlier elevation and marks the row as raised, so
            // later frames skip the raise while the tag is set.
            Object originalElevation = itemView.getTag(R.id.item_touch_helper_previous_elevation);
            if(originalElevation == null)
            {
                originalElevation = itemView.getElevation();
                final int childCount = recyclerView.getChildCount();
                float max = 0f;
                for(int i = 0; i < childCount; i++)
                {
                    View child = recyclerView.getChildAt(i);
                    if(child != itemView)
                    {
                        final float elevation = child.getElevation();
                        if(elevation > max) max = elevation;
                    }
                }
                // Setting the elevation one above the highest sibling keeps the swiped row drawn
                // over the others.
                itemView.setElevation(max + 1);
                itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
            }
        }
        // The row moves by the full offsets, uncovering the background drawn beneath it.
        itemView.setTranslationX(dX);
        itemView.setTranslationY(dY);
    }
}
