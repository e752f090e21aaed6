/*
 * Contract for a color model: getChannels supplies the channels, and toColor combines them into a
 * packed color int.
 */
package net.lormelix.util.chroma.colormode.mode;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.lormelix.util.chroma.colormode.ColorChannel;

public interface ColorMode {
    int toColor(@NonNull ArrayList<ColorChannel> channels);

    @NonNull
    ArrayList<ColorChannel> getChannels();
}
