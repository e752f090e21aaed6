package net.lormelix.notiarch;

import net.lormelix.util.Log;
import net.lormelix.util.SettingsUtils;

/**
 * Saves a switch value once the biometric prompt has answered (ASettings.onPreferenceChange): the
 * success runnable stores the new value, the failure one stores false.
 */
public final class SettingsSaveRunnable implements Runnable {
    public final String key;
    public final Object value;
    public final boolean authenticated;

    public SettingsSaveRunnable(String key, Object value, boolean authenticated) {
        this.key = key;
        this.value = value;
        this.authenticated = authenticated;
    }

    @Override
    public final void run() {
        Log.v("PrefsFragment", "save: " + key + " = " + value + ", authenticated: " + authenticated);
        SettingsUtils.putBoolean2(key, Boolean.TRUE.equals(value));
    }
}
