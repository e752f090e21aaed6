/*
 * View model that holds a consent repository, an app-set client and portal settings for settings
 * screens.
 */
package unnamed;

import java.util.Objects;

public final class SettingsViewModel extends androidx.lifecycle.y0 {
    public final com.google.android.gms.internal.appset.e appSetClient;
    public final PortalConfig settings;
    public final ConsentState repository;

    public SettingsViewModel(ConsentState repository, com.google.android.gms.internal.appset.e appSetClient, PortalConfig settings) {
        // Repository and client are required, while settings may be null.
        Objects.requireNonNull(repository);
        Objects.requireNonNull(appSetClient);
        this.repository = repository;
        this.appSetClient = appSetClient;
        this.settings = settings;
    }

}
