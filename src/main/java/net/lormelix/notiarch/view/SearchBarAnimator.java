/*
 * ValueAnimator listener that copies each animated value into the SearchBar's vertical
 * translation, so the bar slides while the animation runs.
 */
package net.lormelix.notiarch.view;

import android.animation.ValueAnimator;

/**
 * Moves the SearchBar vertically to the animated value
 */
public final class SearchBarAnimator implements ValueAnimator.AnimatorUpdateListener{
    public final byte mode;
    public final SearchBar searchBar;

    public SearchBarAnimator(SearchBar searchBar, byte mode){
        this.mode = mode;
        this.searchBar = searchBar;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Both branches set the same translation, so every mode value moves the bar in the same
        // way.
        switch (mode) {
            case 0:
                // The cast requires a float animator such as ValueAnimator.ofFloat; an int
                // animator would throw ClassCastException here.
                searchBar.setTranslationY((Float) animation.getAnimatedValue());
                return;
            default:
                searchBar.setTranslationY((Float) animation.getAnimatedValue());
                return;
        }
    }
}
