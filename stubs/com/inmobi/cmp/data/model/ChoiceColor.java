/*
 * STAND-IN (stubs/) for the InMobi Choice consent SDK (com.inmobi.cmp), which is not served.
 * Only the members the app (net.lormelix.cmp.HCmp) uses are here. The consent form is one plain
 * dialog (agree / disagree); the answer goes back through ChoiceCmpCallback. No host is reached.
 */
package com.inmobi.cmp.data.model;

/** Colours of the consent form; the plain dialog of this stand-in keeps them only. */
public final class ChoiceColor {
    public Integer dividerColor, globalBackgroundColor, linkTextColor, buttonTextColor, buttonBackgroundColor;

    public void setDividerColor(int color) {
        dividerColor = color;
    }

    public void setGlobalBackgroundColor(int color) {
        globalBackgroundColor = color;
    }

    public void setLinkTextColor(int color) {
        linkTextColor = color;
    }

    public void setButtonTextColor(int color) {
        buttonTextColor = color;
    }

    public void setButtonBackgroundColor(int color) {
        buttonBackgroundColor = color;
    }
}
