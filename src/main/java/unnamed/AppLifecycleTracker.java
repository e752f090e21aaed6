/*
 * Counts started activities through the application's lifecycle callbacks and calls the consent
 * platform's onAppClosing once that count falls back to zero. Only the start and stop callbacks
 * change state; the others just call getClass on their arguments, so a null argument throws
 * NullPointerException.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.inmobi.cmp.ChoiceCmp;

public final class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities started but not yet stopped. It stays in step only if these callbacks are
     * registered before any activity starts, since a stop with no matching start would take it
     * below zero.
     */
    public int startedCount;

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        activity.getClass();
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        activity.getClass();
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        activity.getClass();
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        activity.getClass();
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        activity.getClass();
        bundle.getClass();
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        activity.getClass();
        this.startedCount++;
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        activity.getClass();
        // Example: two started activities give 2; the first stop leaves 1 and the second leaves 0,
        // which is when onAppClosing runs.
        int i = this.startedCount - 1;
        this.startedCount = i;
        // Fires when the last started activity stops, i.e. the app moves to the background.
        if (i == 0) {
            ChoiceCmp.INSTANCE.onAppClosing();
        }
    }
}
