/*
 * Exposes a fixed array of four int values through one shared static field.
 */
package net.lormelix.util;

/**
 * Theme attribute resource ids.
 */
@SuppressWarnings("unused")
public abstract class ThemeAttributes
{
    public final static int[] attributeIds = {2130968802, 2130968803, 2130968804, 2130968805};
}
