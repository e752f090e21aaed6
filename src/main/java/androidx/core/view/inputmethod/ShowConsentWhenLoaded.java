package androidx.core.view.inputmethod;

import android.app.Activity;

import net.lormelix.cmp.HCmp;
import net.lormelix.cmp.LoadedCallback;

/**
 * App class (not part of androidx.core). Kind 29: HCmp.forceDisplay was called before the consent
 * SDK had loaded; once it has, the consent UI is shown for the activity.
 */
public final class ShowConsentWhenLoaded implements LoadedCallback {
    public final Activity activity;
    public final byte kind;

    public ShowConsentWhenLoaded(Activity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onLoaded() {
        if (activity != null && !activity.isFinishing())
            HCmp.forceDisplay(activity);
    }
}
