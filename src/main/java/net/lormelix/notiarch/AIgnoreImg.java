/*
 * Reuses the package list screen for ignoring images per package; summary stays null, so the
 * summary line is hidden.
 */
package net.lormelix.notiarch;

import android.os.Bundle;

import androidx.annotation.Nullable;

import net.lormelix.util.Log;

/**
 * Activity for editing selected packages for ignoring images.
 */
public class AIgnoreImg extends ABlacklist {

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v("AIgnoreImg", "onCreate");
        prefName = "NotificationStorage_ignore_img_packages";
        super.onCreate(savedInstanceState);
    }
}
