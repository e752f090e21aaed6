/*
 * Builds the rows of a list dialog from the select_dialog_item layout. Each row gets a fixed 48dp
 * height, 17dp text and a 34x34dp icon at its start, taken from the same position in images. Sizes
 * are converted to pixels once in the constructor and reused on every getView call. Rows can be
 * recycled, so getView sets or clears the compound drawable on every call.
 */
package net.lormelix.util.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

import net.lormelix.notiarch.R;

/**
 * An adapter that shows an icon (drawable) beside each item of a dialog list
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<CharSequence> {
    /**
     * Icons by row position; the list may be shorter than the items or hold nulls, and such rows
     * show no icon.
     */
    private final List<Drawable> images;
    private final int height;
    private final int right;
    private final int bottom;
    private final int drawablePadding;

    public ArrayAdapterWithIcon(Context context, List<CharSequence> items, List<Drawable> images) {
        super(context, R.layout.select_dialog_item, items);
        this.images = images;
        // Converts dp to pixels for the current display density, truncated by the int cast; 48dp
        // at density 2.0 gives 96 px.
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics());
        right = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, context.getResources().getDisplayMetrics());
        bottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, context.getResources().getDisplayMetrics());
        drawablePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.getResources().getDisplayMetrics());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        AppCompatTextView textView = view.findViewById(android.R.id.text1);

        // Edits the existing layout params in place, so the layout must already give text1 its
        // params.
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        lp.height = height;

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);

        // The index check lets images be shorter than items without throwing.
        Drawable image = position < images.size()? images.get(position): null;
        if(image != null) {
            // setCompoundDrawables draws with the drawable's current bounds, so they are set here
            // first; without this the icon has no size.
            image.setBounds(0 , 0, right, bottom);
            textView.setCompoundDrawables(image, null, null, null);
            textView.setCompoundDrawablePadding(drawablePadding);
        } else
            textView.setCompoundDrawables(null, null, null, null); //remove previous image

        return view;
    }
}
