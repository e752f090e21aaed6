package net.lormelix.util.chroma.listener;

/**
 * Callback interface to notify the holder activity that the color has been set
 */

public interface OnColorSelectedListener{
    /**
     * The negative callback also receives a color value.
     */
    void onPositiveButtonClick(int color);
    void onNegativeButtonClick(int color);
}
