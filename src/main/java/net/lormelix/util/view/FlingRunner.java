/*
 * Drives a fling of the image. The constructor sets the view to FLING and starts an OverScroller
 * from the matrix's current translation. The scroller is bounded so the image can only travel in
 * the range where it still covers the view, on each axis where it is larger. Each run steps the
 * scroller once, applies the change since the last step to the matrix, and reposts itself while
 * the scroller is still moving.
 */
package net.lormelix.util.view;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.OverScroller;

import util.ObjectHolder;

final class FlingRunner implements Runnable {

    final TouchImageView view;

    /**
     * Holds the OverScroller. It is set to null once run sees the fling finished, and
     * GestureListener and TouchHandler check that before forcing a live fling to stop.
     */
    ObjectHolder scrollerHolder;
    private int lastX;
    private int lastY;

    FlingRunner(TouchImageView view, int velocityX, int velocityY) {
        this.view = view;
        view.setState(TouchState.FLING);
        Context context = view.context;
        ObjectHolder holder = new ObjectHolder(12, false);
        holder.value = new OverScroller(context);
        scrollerHolder = holder;

        view.matrix.getValues(view.m);

        int startX = (int) view.m[Matrix.MTRANS_X];
        int startY = (int) view.m[Matrix.MTRANS_Y];
        int minX, maxX, minY, maxY;

        // If the image is wider than the view, the translation may range from viewWidth minus
        // imageWidth up to 0; for example, 1000 wide in a 400 view gives -600..0. Otherwise min
        // and max both equal the start, so there is no horizontal travel.
        if (view.getImageWidth() > view.viewWidth) {
            minX = view.viewWidth - (int) view.getImageWidth();
            maxX = 0;
        } else
            minX = maxX = startX;

        if (view.getImageHeight() > view.viewHeight) {
            minY = view.viewHeight - (int) view.getImageHeight();
            maxY = 0;
        } else
            minY = maxY = startY;

        ((OverScroller) scrollerHolder.value).fling(startX, startY, velocityX, velocityY, minX,
                maxX, minY, maxY);
        lastX = startX;
        lastY = startY;
    }

    @Override
    public void run() {
        TouchImageView imageView = view;
        TouchImageView.access$2100(imageView);

        if (((OverScroller) scrollerHolder.value).isFinished()) {
            scrollerHolder = null;
            return;
        }

        OverScroller scroller = (OverScroller) scrollerHolder.value;
        boolean moving = scroller.computeScrollOffset();
        if (moving) {
            int newX = ((OverScroller) scrollerHolder.value).getCurrX();
            int newY = ((OverScroller) scrollerHolder.value).getCurrY();
            // The scroller reports absolute positions, so only the difference from the previous
            // step is posted onto the matrix. lastX and lastY must be updated here, or the next
            // delta would be counted twice.
            int transX = newX - lastX;
            int transY = newY - lastY;
            lastX = newX;
            lastY = newY;
            imageView.matrix.postTranslate(transX, transY);
            imageView.fixTrans();
            imageView.setImageMatrix(imageView.matrix);
            imageView.compatPostOnAnimation(this);
        }
    }
}
