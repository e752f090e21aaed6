package net.lormelix.util.chroma.view;

import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.transition.CallbackDispatcher;

import java.util.ArrayList;

import net.lormelix.util.chroma.fragment.ColorPickerFragment;

/**
 * Listener that reacts when the user touches a channel
 */

public final class ChannelSeekBarListener implements SeekBar.OnSeekBarChangeListener{
    public final AppCompatTextView label;
    public final ChannelView channelView;

    public ChannelSeekBarListener(ChannelView channelView, AppCompatTextView label){
        this.label = label;
        this.channelView = channelView;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser){
        // toColor reads progress from the channels it is given, so this must be set before
        // the recompute below.
        channelView.channel.progress = progressValue;// Update the channel progress so it can be re-drawn
        ChannelView.updateProgressText(channelView, label, progressValue); // Update the value of the channel's progress (number form)

        CallbackDispatcher listener = channelView.listener;
        // With no listener, the label still updates, but currentColor and the preview keep their
        // previous values.
        if(listener != null){
            // Recompute the color from all channels and show it in the preview
            ColorPickerFragment fragment = (ColorPickerFragment) listener.b_3;
            ArrayList channelViews = (ArrayList) listener.c_2;
            ArrayList channels = new ArrayList();
            // The order of channelViews becomes the channel order, which toColor reads by
            // position.
            int size = channelViews.size();
            for(int index = 0; index < size; index++)
                channels.add(((ChannelView) channelViews.get(index)).getChannel());
            fragment.currentColor = fragment.colorView.getColorMode().toColor(channels);
            fragment.getActivity();
            fragment.getTargetFragment();
            fragment.colorPreview.setImageDrawable(new ColorDrawable(fragment.currentColor));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar){}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar){}
}
