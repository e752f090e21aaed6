/*
 * Reuses the package list screen for the dismiss setting, with a localized summary; both fields
 * are set before super.onCreate because that call reads them.
 */
package net.lormelix.notiarch;

import android.os.Bundle;

import androidx.annotation.Nullable;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

/**
 * Activity for editing selected packages for dismiss.
 */
public class ADismiss extends ABlacklist {

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v("ADismiss", "onCreate");
        prefName = "NotificationStorage_dismiss_packages";
        summary = AppBase.getLocalizedString(R.string.notifications_dismiss_summary);
        super.onCreate(savedInstanceState);
    }
}
