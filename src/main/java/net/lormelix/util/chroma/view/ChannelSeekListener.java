/*
 * Reacts to a channel slider. Each progress change stores the new value in the view's channel and
 * refreshes its label. When the view has a listener, it also rebuilds the color from every channel
 * view through the fragment's current color mode and shows that color in the fragment's preview.
 * The start and stop tracking callbacks do nothing.
 */
package net.lormelix.util.chroma.view;

import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.transition.CallbackDispatcher;

import java.util.ArrayList;

import net.lormelix.util.chroma.colormode.ColorChannel;
import net.lormelix.util.chroma.fragment.ColorFragment;

public final class ChannelSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final ChannelView channelView;
    private final AppCompatTextView label;

    public ChannelSeekListener(final ChannelView channelView, final AppCompatTextView label) {
        this.label = label;
        this.channelView = channelView;
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // fromUser is not checked, so progress set from code also updates the channel and the
        // preview.
        channelView.channel.value = progress;
        ChannelView.updateLabel(channelView, label, progress);
        final CallbackDispatcher callback = channelView.listener;
        if(callback != null) {
            final ColorFragment fragment = (ColorFragment) callback.b_3;
            // Channels are collected in the list's order, and toColor depends on that order, since
            // CmykMode reads cyan, magenta, yellow and black by index.
            final ArrayList channelViews = (ArrayList) callback.c_2;
            final ArrayList<ColorChannel> channels = new ArrayList<>();
            for(final Object view : channelViews)
                channels.add(((ChannelView) view).getChannel());
            fragment.color = fragment.colorModeSource.getColorMode().toColor(channels);
            fragment.getActivity();
            fragment.getTargetFragment();
            fragment.colorPreview.setImageDrawable(new ColorDrawable(fragment.color));
        }
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
