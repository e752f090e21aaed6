/*
 * Models CMYK as four channels that run from 0 to maxValue and converts them to an RGB color.
 * getChannels builds cyan, magenta, yellow and black in that order, and toColor reads them back by
 * those same positions, mixing each color channel with black through mixChannel. getBlack goes the
 * other way and derives the black level from an RGB color.
 */
package net.lormelix.util.chroma.colormode.mode;

import android.graphics.Color;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.lormelix.notiarch.R;
import net.lormelix.util.chroma.colormode.ColorChannel;

public class CmykMode implements ColorMode {
    public short maxValue = 100;

    @Override
    public final int toColor(final @NonNull ArrayList<ColorChannel> channels) {
        return Color.rgb(mixChannel(channels.get(0), channels.get(3)),
                mixChannel(channels.get(1), channels.get(3)),
                mixChannel(channels.get(2), channels.get(3)));
    }

    @Override
    public final @NonNull ArrayList<ColorChannel> getChannels() {
        ArrayList<ColorChannel> list = new ArrayList<>();
        list.add(new ColorChannel(R.string.channel_cyan, maxValue, new CmykChannelConverter(this, (byte) 0)));
        list.add(new ColorChannel(R.string.channel_magenta, maxValue, new CmykChannelConverter(this, (byte) 1)));
        list.add(new ColorChannel(R.string.channel_yellow, maxValue, new CmykChannelConverter(this, (byte) 2)));
        list.add(new ColorChannel(R.string.channel_black, maxValue, new CmykChannelConverter(this, (byte) 3)));
        return list;
    }

    public final double getBlack(final int color) {
        // Black is maxValue minus the brightest RGB component in channel units: rgb(204, 51, 0)
        // with maxValue 100 gives 100 - 204 / 2.55 = 20.
        return maxValue - Math.max(Math.max(Color.red(color) / getScale(), Color.green(color) / getScale()), Color.blue(color) / getScale());
    }

    public final double getScale() {
        // Converts one channel step to RGB units: a maxValue of 100 gives 2.55, and a maxValue of
        // zero gives an infinite scale.
        return 255d / maxValue;
    }

    public final int mixChannel(final @NonNull ColorChannel color, final @NonNull ColorChannel black) {
        // Multiplies the inverted color level by the inverted black level and divides by 255, and
        // the int cast truncates the result: cyan 40 and black 20 give (255 - 102) * (255 - 51) /
        // 255 = 122.4, so red is 122.
        return (int) (
                (255 - color.progress * getScale())
                        *
                (255 - black.progress * getScale()))
                        / 255;
    }
}
