/*
 * Drives the ChoiceCmp consent SDK through static state that every caller shares. start launches
 * the SDK once, with the app's package name, PCODE, a fixed callback and a dark-theme style.
 * displayOnPing and forceDisplay open the consent UI unless it already appears to be up.
 * forceDisplay shows the UI at once only after setFullyLoaded has run; before that it parks a
 * LoadedCallback, readable through getLoadedCallback, and starts the SDK if needed. Stored TCF and
 * GPP data is read or purged through the app preferences.
 */
package net.lormelix.cmp;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.measurement.internal.CmpCallback;
import com.inmobi.cmp.ChoiceCmp;
import com.inmobi.cmp.ChoiceCmpCallback;
import com.inmobi.cmp.data.model.ChoiceColor;
import com.inmobi.cmp.data.model.ChoiceStyle;
import com.inmobi.cmp.data.model.ThemeMode;
import com.inmobi.cmp.model.PingReturn;

import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.HSettings;

/**
 * Consent management platform helper.
 */
public class HCmp {
    private static final String TAG = "HCmp";
    /**
     * Passed to startChoice as the publisher code and included in the start log line.
     */
    private static final String PCODE = "YOUR_CMP_PCODE";

    /**
     * Keys read by wasLoaded and wasVisible; nothing in this class writes them, so both report
     * false until other code stores true.
     */
    private static final String PREF_WAS_LOADED = "HCmp_was_loaded";
    private static final String PREF_WAS_VISIBLE = "HCmp_was_visible";

    /**
     * Set true right before each forceDisplayUI call and cleared only through setShowing. After
     * the UI closes it stays true, and blocks both display methods, until setShowing(false) is
     * called.
     */
    private static boolean isShowing = false; //is showing
    /**
     * Set before startChoice and never reset here, so the SDK is started at most once per process.
     */
    private static boolean started = false; //was started
    /**
     * Decides whether forceDisplay shows the UI immediately or stores a pending LoadedCallback;
     * only setFullyLoaded sets it.
     */
    private static boolean isFullyLoaded = false; //was fully loaded

    /**
     * Created once when the class loads and handed to startChoice as the SDK callback on the
     * single start.
     */
    private static final ChoiceCmpCallback callback = new CmpCallback((byte) 13);

    @Nullable
    private static ConsentCallback consentCallback;

    @Nullable
    private static UiStatusCallback uiStatusCallback;

    @Nullable
    private static LoadedCallback loadedCallback;

    /**
     * Shows the consent UI unless it is already showing. Similar to {@link #forceDisplay(Activity)}
     * @param act Activity
     * @param pingReturn PingReturn
     */
    public static void displayOnPing(@Nullable Activity act, @NonNull PingReturn pingReturn) {
        // The activity name check ignores case, so a last activity named XCmpActivity lowercases
        // to xcmpactivity and blocks the call even when isShowing is false.
        if(isShowing || AppBase.lastActivity.toLowerCase().contains("cmp")) //check isShowing or last activity to make sure it don't show if already showing
            return;
        // Flagged before calling the SDK, so a second call arriving while the UI opens returns
        // early.
        isShowing = true;
        ChoiceCmp.forceDisplayUI(act);
    }

    public static LoadedCallback getLoadedCallback() {
        return loadedCallback;
    }

    /**
     * Marks the SDK as fully loaded, see {@link #forceDisplay(Activity)}.
     */
    public static void setFullyLoaded() {
        isFullyLoaded = true;
    }

    /**
     * Removes all IABTCF_ and IABGPP_ keys from the preferences to prevent a ClassCastException.
     */
    public static void cleanupTcfData() {
        Log.v(TAG, "cleanupTcfData: Cleaning up all IABTCF keys to prevent ClassCastException");

        SharedPreferences prefs = AppBase.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // getAll supplies the key set to scan; removals go through the editor, so nothing is
        // removed until apply.
        java.util.Map<String, ?> all = prefs.getAll();

        // Only the two prefixes match: for example IABTCF_TCString is removed, so getTCString
        // returns null afterwards, while HCmp_was_loaded stays.
        for (String key : all.keySet())
            if (key.startsWith("IABTCF_") || key.startsWith("IABGPP_"))
                editor.remove(key);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * The only way to clear isShowing; until it is called with false, both display methods keep
     * returning early.
     */
    public static void setShowing(boolean showing) {
        isShowing = showing;
    }

    /**
     * Trigger UI manually if not already showing.
     * Similar to {@link #displayOnPing(Activity, PingReturn)}.
     * If the SDK is not fully loaded yet, a loaded callback is set and the SDK is started if needed.
     * @param act Activity
     */
    public static void forceDisplay(@Nullable Activity act) {
        // Same guard as displayOnPing, but logs a warning instead of returning silently.
        if(isShowing || AppBase.lastActivity.toLowerCase().contains("cmp"))
            Log.w(TAG, "forceDisplay, cmp activity already");
        else {
            loadedCallback = null; //clear any pending callback first
            // When the SDK is loaded, the UI is flagged and shown right away, exactly as
            // displayOnPing does it.
            if(isFullyLoaded) {
                Log.v(TAG, "forceDisplay, SDK fully loaded, forcing UI");
                isShowing = true;
                ChoiceCmp.forceDisplayUI(act);
            } else {
                Log.v(TAG, "forceDisplay, SDK not loaded, waiting for onCmpLoaded");
                // When it is not loaded, a LoadedCallback built from act is stored for later
                // retrieval via getLoadedCallback; isShowing stays false on this path.
                loadedCallback = new androidx.core.view.inputmethod.ShowConsentWhenLoaded(act, (byte) 29);

                // start has its own started guard, so this check only spares the redundant call
                // and its log line.
                if(!started && act != null)
                    start(act.getApplication());
            }
        }
    }

    /**
     * Gets ChoiceColor object with set colors.
     * @param app Application
     * @return ChoiceColor
     */
    private static ChoiceColor getColors(@NonNull Application app) {
        // A new ChoiceColor is built on every call, so the two calls in start give two separate
        // but identical objects.
        ChoiceColor choiceColor = new ChoiceColor();
        choiceColor.setDividerColor(Color.DKGRAY);
        // The long literal is cast to int, keeping its low 32 bits as the ARGB color.
        choiceColor.setGlobalBackgroundColor((int) -14606047L);
        choiceColor.setLinkTextColor(app.getColor(R.color.colorAccent));
        choiceColor.setButtonTextColor(Color.BLACK);
        choiceColor.setButtonBackgroundColor(app.getColor(R.color.colorAccent));

        return choiceColor;
    }

    /**
     * Gets TC string.
     * @return TC string
     */
    @Nullable
    public static String getTCString() {
        // Returns null when the key is absent, for example right after cleanupTcfData has removed
        // it.
        return HSettings.getString("IABTCF_TCString", null);
    }

    /**
     * Only logs the given callback, it is not stored.
     * @param consentCallback ConsentCallback
     */
    public static void setConsentCallback(@Nullable ConsentCallback consentCallback) {
        Log.v(TAG, "setConsentCallback: " + consentCallback);
    }

    /**
     * Set loaded callback.
     * @param loadedCallback LoadedCallback
     */
    public static void setLoadedCallback(@Nullable LoadedCallback loadedCallback) {
        Log.v(TAG, "setLoadedCallback: " + loadedCallback);
        // Replaces any pending callback; passing null clears it.
        HCmp.loadedCallback = loadedCallback;
    }

    /**
     * Start CMP, only once.
     * @param app Application
     */
    public static void start(@NonNull Application app) {
        if(started) {
            Log.v(TAG, "start: SDK already started, cancel");
            return;
        }

        // Read only for the log line below.
        String tcExists = getTCString();
        Log.v(TAG, "start: " + PCODE + ", SDK: " + ChoiceCmp.getSDKVersion() + ", exTC: " + tcExists);

        // Flagged before the SDK call, so even if startChoice throws, later start calls return
        // early instead of retrying.
        started = true;
        // Light and dark colors come from the same getColors output, so the palette is identical
        // whichever theme the SDK applies.
        ChoiceCmp.startChoice(
                app,
                app.getPackageName(),
                PCODE,
                callback, //SDK callback
                new ChoiceStyle.Builder()
                        .setThemeMode(ThemeMode.DARK)
                        .setLightModeColors(getColors(app))
                        .setDarkModeColors(getColors(app))
                        .build()
        );
    }

    /**
     * Gets whether the ping was loaded. Wrapper for Prefs.
     * @return loaded
     */
    public static boolean wasLoaded() {
        // Defaults to false when the key was never written; wasVisible below behaves the same way.
        return HSettings.getBoolean(PREF_WAS_LOADED, false);
    }

    /**
     * Gets whether any info was displayed. Wrapper for Prefs.
     * @return visible
     */
    public static boolean wasVisible() {
        return HSettings.getBoolean(PREF_WAS_VISIBLE, false);
    }
}
