package unnamed;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import net.lormelix.util.Log;

/**
 * Starts Firebase for analytics: {@link FirebaseApp#initializeApp(Context)} with the app's
 * Firebase project config, tried once per process.
 */
public final class AnalyticsSetup {
    private static boolean tried;
    private static FirebaseApp app;

    private AnalyticsSetup() {
    }

    /**
     * @return the default FirebaseApp, or null when Firebase can't start (no project config)
     */
    public static synchronized FirebaseApp init(Context context) {
        if (!tried) {
            tried = true;
            try {
                app = FirebaseApp.initializeApp(context);
            } catch (Exception e) {
                Log.e("AnalyticsSetup", "init", e);
            }
            if (app == null)
                Log.w("AnalyticsSetup", "init, Firebase can't start without its project config");
        }
        return app;
    }
}
