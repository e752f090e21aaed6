/*
 * Row data for one package: its name, label and uninstalled or selected flags.
 */
package net.lormelix.notiarch;

public final class BlacklistItem {
    public String packageName;
    public String label;
    public boolean uninstalled;
    public boolean selected;
}
