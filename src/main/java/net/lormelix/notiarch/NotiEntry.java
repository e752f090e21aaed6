/*
 * Holds one entry's title, text and enabled flag as plain mutable fields.
 */
package net.lormelix.notiarch;

public final class NotiEntry {
    public String title;
    public String text;
    public boolean enabled;
}
