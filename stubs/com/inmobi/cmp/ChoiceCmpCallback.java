/*
 * STAND-IN (stubs/) for the InMobi Choice consent SDK (com.inmobi.cmp), which is not served.
 * Only the members the app (net.lormelix.cmp.HCmp) uses are here. The consent form is one plain
 * dialog (agree / disagree); the answer goes back through ChoiceCmpCallback. No host is reached.
 */
package com.inmobi.cmp;

import com.inmobi.cmp.model.PingReturn;

public interface ChoiceCmpCallback {
    /** The SDK has started and can show the consent form. */
    void onCmpLoaded(PingReturn info);

    /** The consent form was shown (true) or closed (false). */
    void onCMPUIStatusChanged(boolean shown);

    /** The user's answer: consent to interest-based (personalised) ads or not. */
    void onUserConsent(boolean interestBasedAds);
}
