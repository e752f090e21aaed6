/*
 * RecyclerView adapter showing a list of stacks, each row with a label and a state line. The
 * colours, font settings and click listener given to the adapter are copied into every view holder
 * when it is created; binding then reads them back from the holder, not from the adapter, and
 * applies them to the row. Clicking a row hands the holder and its stack to a ClickActionListener.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.cmp.R;

import java.util.ArrayList;

public final class StackAdapter extends RecyclerView.Adapter {
    public final Integer backgroundColor;
    /**
     * Not final, so the list can be swapped; getItemCount reads the current list's size.
     */
    public ArrayList items;
    public final ItemClickListener listener;
    public final FontSettings textStyle;
    public final Integer textColor;

    public StackAdapter(ArrayList arrayList, ItemClickListener itemClickListener, Integer num, Integer num2, FontSettings fontSettings) {
        this.items = arrayList;
        this.listener = itemClickListener;
        this.textColor = num;
        this.backgroundColor = num2;
        this.textStyle = fontSettings;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        StackViewHolder holder = (StackViewHolder) viewHolder;
        holder.getClass();
        StackInfo stack = (StackInfo) this.items.get(i);
        stack.getClass();
        TextView textView = holder.title;
        textView.setText(stack.label);
        TextView textView2 = holder.subtitle;
        textView2.setText(stack.state);
        // A null colour leaves the layout's own colours in place; the text colour also tints the
        // icon.
        Number number = holder.textColor;
        if (number != null) {
            int intValue = number.intValue();
            textView.setTextColor(intValue);
            textView2.setTextColor(intValue);
            holder.iconView.setColorFilter(intValue);
        }
        Number number2 = holder.backgroundColor;
        if (number2 != null) {
            holder.container.setBackgroundColor(number2.intValue());
        }
        FontSettings settings = holder.fontSettings;
        // Null settings, or settings without a typeface, keep the default typeface; size is
        // checked separately, so either can be set without the other.
        Typeface typeface = settings != null ? settings.fontTypeface : null;
        if (typeface != null) {
            for (TextView textView3 : new TextView[]{textView, textView2}) {
                if (textView3 != null) {
                    textView3.setTypeface(typeface);
                }
            }
        }
        Number number3 = settings != null ? settings.fontSize : null;
        if (number3 != null) {
            float floatValue = number3.floatValue();
            for (TextView textView4 : new TextView[]{textView, textView2}) {
                if (textView4 != null) {
                    // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so a fontSize of 14 gives 14sp text.
                    textView4.setTextSize(2, floatValue);
                }
            }
        }
        // A new listener is set on every bind, replacing the one from the holder's previous row,
        // so a recycled view reports the stack it now shows.
        holder.clickView.setOnClickListener(new ClickActionListener(holder, stack, (byte) 7));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        viewGroup.getClass();
        // attachToRoot is false because RecyclerView attaches the row itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_stack, viewGroup, false);
        inflate.getClass();
        return new StackViewHolder(inflate, this.listener, this.textColor, this.backgroundColor, this.textStyle);
    }
}
