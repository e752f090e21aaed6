/*
 * Reuses the package list screen for hiding images per package, with a localized summary; both
 * fields must be set before super.onCreate reads them.
 */
package net.lormelix.notiarch;

import android.os.Bundle;

import androidx.annotation.Nullable;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

/**
 * Activity for editing selected packages for hiding images.
 */
public class AHideImg extends ABlacklist {

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v("AHideImg", "onCreate");
        prefName = "NotificationStorage_hide_img_packages";
        summary = AppBase.getLocalizedString(R.string.notifications_hide_img_summary);
        super.onCreate(savedInstanceState);
    }
}
