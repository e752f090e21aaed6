/*
 * Preference row whose title and summary draw in their disabled state while the row itself stays
 * enabled, focusable and clickable. Its clicks are handed to a ClickDispatcher.
 */
package net.lormelix.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import unnamed.ClickDispatcher;

/**
 * Preference which looks disabled (title and summary), but stays clickable.
 */
@SuppressWarnings({"JavadocBlankLines", "JavadocDeclaration"})
public class ClickableDisabledPreference extends Preference {

    public ClickableDisabledPreference(Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    @Override
    public final void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        holder.itemView.setBackground(null);
        // These are set after super.onBindViewHolder, so they override whatever state the base
        // binding applied to the row.
        holder.itemView.setEnabled(true);
        holder.itemView.setClickable(true);
        holder.itemView.setFocusable(true);
        View title = holder.findViewById(android.R.id.title);
        // Either view may be missing from a custom layout, hence the null checks.
        if(title != null)
            title.setEnabled(false);
        View summary = holder.findViewById(android.R.id.summary);
        if(summary != null)
            summary.setEnabled(false);
        // Row clicks go to ClickDispatcher with this preference and code 15.
        holder.itemView.setOnClickListener(new ClickDispatcher(this, (byte) 15));
    }
}
