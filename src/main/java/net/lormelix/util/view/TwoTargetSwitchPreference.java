/*
 * Switch preference whose row ignores clicks, while only the switch widget frame reacts, handing
 * its taps to a ClickDispatcher.
 */
package net.lormelix.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import net.lormelix.notiarch.R;

import unnamed.ClickDispatcher;

/**
 * Preference with two targets: the preference itself does nothing on click,<br>
 * the switch widget frame gets its own click listener.
 */
@SuppressWarnings({"Convert2Diamond", "JavadocDeclaration"})
public class TwoTargetSwitchPreference extends SwitchPreferenceCompat {

    public TwoTargetSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Custom layout placed inside the widget frame, which onBindViewHolder makes clickable.
        setWidgetLayoutResource(R.layout.preference_widget_primary_switch);
    }

    // Empty override, so a tap on the row neither toggles the switch nor runs the base click
    // handling.
    @Override
    public final void onClick() {
        //nothing
    }

    @Override
    public final void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View widgetFrame = holder.findViewById(android.R.id.widget_frame);
        if(widgetFrame != null) {
            widgetFrame.setClickable(true);
            widgetFrame.setFocusable(true);
            // Only the frame gets a listener, with this preference and code 16; if the layout has
            // no frame, no part reacts to taps.
            widgetFrame.setOnClickListener(new ClickDispatcher(this, (byte) 16));
        }
    }
}
