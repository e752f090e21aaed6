/*
 * LinearLayoutCompat subclass for the search bar that adds only a public expanded flag and a
 * DEFAULT_MODE constant.
 */
package net.lormelix.notiarch.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.LinearLayoutCompat;

public class SearchBar extends LinearLayoutCompat{
    public static final int DEFAULT_MODE = 0;

    public boolean expanded;

    /**
     * These are the standard View constructors, for creation in code and for inflation from layout
     * XML with or without a default style attribute.
     */
    public SearchBar(Context context) {
        super(context);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
