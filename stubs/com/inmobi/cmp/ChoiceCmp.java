/*
 * STAND-IN (stubs/) for the InMobi Choice consent SDK (com.inmobi.cmp), which is not served.
 * Only the members the app (net.lormelix.cmp.HCmp) uses are here. The consent form is one plain
 * dialog (agree / disagree); the answer goes back through ChoiceCmpCallback. No host is reached.
 */
package com.inmobi.cmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.cmp.data.model.ChoiceStyle;
import com.inmobi.cmp.model.PingReturn;

public final class ChoiceCmp {
    public static final String SDK_VERSION = "stand-in";

    private static ChoiceCmpCallback callback;

    private ChoiceCmp() {
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /** Starts the SDK; the callback learns shortly after, on the main thread, that it has loaded. */
    public static void startChoice(Application app, String packageId, String pCode, ChoiceCmpCallback cmpCallback, ChoiceStyle style) {
        callback = cmpCallback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null)
                callback.onCmpLoaded(new PingReturn(true, packageId));
        });
    }

    /** Shows the consent form over the activity. */
    public static void forceDisplayUI(Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Personalised ads")
                .setMessage("May ads be chosen from your interests?")
                .setPositiveButton("Agree", (d, which) -> answer(true))
                .setNegativeButton("Disagree", (d, which) -> answer(false))
                .create();
        dialog.setOnDismissListener(d -> {
            if (callback != null)
                callback.onCMPUIStatusChanged(false);
        });
        dialog.show();
        if (callback != null)
            callback.onCMPUIStatusChanged(true);
    }

    private static void answer(boolean agree) {
        if (callback != null)
            callback.onUserConsent(agree);
    }
}
