/*
 * STAND-IN (stubs/) for the InMobi Choice consent SDK (com.inmobi.cmp), which is not served.
 * Only the members the app (net.lormelix.cmp.HCmp) uses are here. The consent form is one plain
 * dialog (agree / disagree); the answer goes back through ChoiceCmpCallback. No host is reached.
 */
package com.inmobi.cmp.model;

public final class PingReturn {
    public final boolean cmpLoaded;
    public final String packageId;

    public PingReturn(boolean cmpLoaded, String packageId) {
        this.cmpLoaded = cmpLoaded;
        this.packageId = packageId;
    }

    @Override
    public String toString() {
        return "PingReturn(cmpLoaded=" + cmpLoaded + ", packageId=" + packageId + ")";
    }
}
