/*
 * Bundles one channel's label resource, maximum, transform and mutable progress; only progress
 * changes after construction.
 */
package net.lormelix.util.chroma.colormode;

/**
 * Structure to hold information of a channel.
 */

public final class ColorChannel{
    public final int labelResId;
    public final short maxValue;
    public final ChannelTransform curve;
    public int progress = 0;

    public ColorChannel(int labelResId, int maxValue, ChannelTransform curve){
        this.labelResId = labelResId;
        // The cast narrows to short, so maxima above 32767 wrap.
        this.maxValue = (short) maxValue;
        this.curve = curve;
    }
}
