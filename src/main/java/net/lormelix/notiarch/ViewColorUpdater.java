/*
 * Applies each frame of a color animation to the activity's background drawable and to a set of
 * views. On every frame it sets the drawable's color, invalidates the target view so it redraws,
 * and then colors each non-null view with the method that suits its type.
 */
package net.lormelix.notiarch;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationBarView;

public final class ViewColorUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final BaseActivity activity;
    public final View target;
    public final View[] views;

    public ViewColorUpdater(BaseActivity activity, View target, View[] views) {
        this.activity = activity;
        this.target = target;
        this.views = views;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // The animator must yield Integer values; any other value type throws ClassCastException
        // here.
        int value = (Integer) animator.getAnimatedValue();
        activity.bgDrawable.setColor(value);
        target.invalidate();

        // tint each view in the way its type supports
        for (View view : views) {
            // Null entries are skipped, so the array may hold views that are absent.
            if (view == null) {
                continue;
            }
            // CardView and NavigationBarView are tested before the generic branch, because
            // setBackgroundColor would replace their background drawable.
            if (view instanceof CardView) {
                ((CardView) view).setCardBackgroundColor(value);
            } else if (view instanceof NavigationBarView) {
                view.setBackgroundTintList(ColorStateList.valueOf(value));
            } else if (!(view instanceof AppBarLayout) && !(view instanceof MaterialToolbar)) {
                Drawable background = view.getBackground();
                // A MaterialShapeDrawable keeps its shape and only changes fill; any other view
                // gets a plain color background.
                if (background instanceof com.google.android.material.shape.MaterialShapeDrawable) {
                    ((com.google.android.material.shape.MaterialShapeDrawable) background).setFillColor(ColorStateList.valueOf(value));
                } else {
                    view.setBackgroundColor(value);
                }
            } else {
                view.setBackgroundTintList(ColorStateList.valueOf(value));
            }
        }
    }
}
