/*
 * Supplier that runs one of two storage jobs chosen by mode. Mode 0 trims stored notifications by
 * the configured limits and logs an analytics settings event. Any other mode returns what
 * getOrAddPackageByName gives for key with no name or icon.
 */
package net.lormelix.notiarch;

import androidx.core.util.Pair;

import java.util.function.Supplier;

import net.lormelix.util.SystemUtils;

public final class PackageLookupTask implements Supplier {

    public final byte mode;
    public final String key;

    public PackageLookupTask(String key, byte mode) {
        this.mode = mode;
        this.key = key;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0:
                NotificationStorage.cleanByLimits();
                // In mode 0 the key tells which setting changed; any key other than limit_per_app
                // is logged as limit_days with that setting's current stored value.
                if ("limit_per_app".equals(key))
                    com.google.firebase.concurrent.Analytics.logEventParams("settings", new Pair[] {new Pair<>("limit_per_app", SystemUtils.getString2("limit_per_app", ""))});
                else
                    com.google.firebase.concurrent.Analytics.logEventParams("settings", new Pair[] {new Pair<>("limit_days", SystemUtils.getString2("limit_days", ""))});
                return null;

            default:
                return NotificationStorage.getOrAddPackageByName(key, null, null);
        }
    }
}
