/*
 * Converts between RGB and CMYK on a scale of maxPercent steps. getChannels builds cyan, magenta,
 * yellow and black channels whose transforms call back into this mode. toColor turns their
 * progress into RGB by blending each color channel with black. Every method reads maxPercent, so
 * it must be set before getChannels.
 */
package net.lormelix.util.chroma.colormode.mode;

import android.graphics.Color;

import java.util.ArrayList;

import net.lormelix.notiarch.R;
import net.lormelix.util.chroma.colormode.ColorChannel;

public class CmykColorMode implements ColorMode{
    public short maxPercent = 100;

    public CmykColorMode(){}

    /**
     * Scale depends on precision: number of RGB units (0-255) per single step of maxPercent.
     */

    public final double getScale(){
        // With maxPercent 100 the scale is 2.55, so RGB 255 maps to 100.
        return 255.0/maxPercent;
    }

    public final double computeBlack(int channelProgressRGB){
        // Black is the maximum minus the brightest component in steps; RGB (51,102,204) gives 100
        // - 80 = 20.
        return maxPercent - Math.max(Math.max(Color.red(channelProgressRGB)/getScale(), Color.green(channelProgressRGB)/getScale()), Color.blue(channelProgressRGB)/getScale());
    }

    public final int blend(ColorChannel colorPart, ColorChannel keyPart){
        final int rgbPartValue = 255;
        // The product is cast before integer division; with C 20 and K 50 it is 204 * 127.5 =
        // 26010, then 26010 / 255 = 102.
        return (int) ((rgbPartValue - colorPart.progress*getScale())*(rgbPartValue - keyPart.progress*getScale()))/rgbPartValue;
    }

    @Override
    public final int toColor(ArrayList channels){
        // Black must sit at index 3, after cyan, magenta and yellow.
        return Color.rgb(blend((ColorChannel) channels.get(0), (ColorChannel) channels.get(3)), blend((ColorChannel) channels.get(1), (ColorChannel) channels.get(3)), blend((ColorChannel) channels.get(2), (ColorChannel) channels.get(3)));
    }

    @Override
    public final ArrayList getChannels(){
        ArrayList channels = new ArrayList();

        // The order added here is the order toColor and ChannelFunction index by.
        channels.add(new ColorChannel(R.string.channel_cyan, maxPercent, new ChannelFunction(this, (byte) 0)));
        channels.add(new ColorChannel(R.string.channel_magenta, maxPercent, new ChannelFunction(this, (byte) 1)));
        channels.add(new ColorChannel(R.string.channel_yellow, maxPercent, new ChannelFunction(this, (byte) 2)));
        channels.add(new ColorChannel(R.string.channel_black, maxPercent, new ChannelFunction(this, (byte) 3)));

        return channels;
    }
}
