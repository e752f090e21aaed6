/*
 * Holds a fixed table of four integer attribute ids in one shared static array.
 */
package net.lormelix.util;

/**
 * Attribute resource ids.
 */
public abstract class ThemeAttrs {
    public static final int[] themeAttrIds = new int[]{
            2130968802,
            2130968803,
            2130968804,
            2130968805
    };
}//class
