package net.lormelix.util.chroma.colormode;

/**
 * User provides an implementation of this functional interface to perform the math for this channel.
 * <p>
 * example:
 *  new ChannelTransform(){
 *      public int transform(int channelProgress){
 *          return ...;
 *      }
 *  }
 */

public interface ChannelTransform{
    /**
     * ChannelFunction reads this argument as a packed RGB color, not a seek bar step.
     */
    int transform(int channelProgress);
}
