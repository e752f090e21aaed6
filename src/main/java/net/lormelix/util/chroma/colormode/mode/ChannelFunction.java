/*
 * Computes one CMYK component, in the mode's percent steps, from a packed RGB color passed as
 * channelProgress. The stored index selects cyan, magenta or yellow, and any other index selects
 * black.
 */
package net.lormelix.util.chroma.colormode.mode;

import android.graphics.Color;

import net.lormelix.util.chroma.colormode.ChannelTransform;

public final class ChannelFunction implements ChannelTransform{
    public final byte channelIndex;
    public final CmykColorMode mode;

    public ChannelFunction(CmykColorMode mode, byte channelIndex){
        this.channelIndex = channelIndex;
        this.mode = mode;
    }

    @Override
    public final int transform(int channelProgress){
        switch(channelIndex){
            // The component is divided by the non-black share, as in (max - red% - K)/(max -
            // K)*max; with max 100, RGB (255,0,0) gives K 0 and cyan 0. For pure black, 0.0/0.0 is
            // NaN, which the int cast turns into 0.
            case 0: return (int) ((mode.maxPercent - Color.red(channelProgress)/mode.getScale() - mode.computeBlack(channelProgress)) / (mode.maxPercent - mode.computeBlack(channelProgress)) * mode.maxPercent);
            case 1: return (int) ((mode.maxPercent - Color.green(channelProgress)/mode.getScale() - mode.computeBlack(channelProgress)) / (mode.maxPercent - mode.computeBlack(channelProgress)) * mode.maxPercent);
            case 2: return (int) ((mode.maxPercent - Color.blue(channelProgress)/mode.getScale() - mode.computeBlack(channelProgress)) / (mode.maxPercent - mode.computeBlack(channelProgress)) * mode.maxPercent);
            // Black is truncated toward zero by the cast.
            default: return (int) mode.computeBlack(channelProgress);
        }
    }
}
