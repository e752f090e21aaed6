/*
 * STAND-IN (stubs/) for the InMobi Choice consent SDK (com.inmobi.cmp), which is not served.
 * Only the members the app (net.lormelix.cmp.HCmp) uses are here. The consent form is one plain
 * dialog (agree / disagree); the answer goes back through ChoiceCmpCallback. No host is reached.
 */
package com.inmobi.cmp.data.model;

public enum ThemeMode {
    LIGHT, DARK
}
