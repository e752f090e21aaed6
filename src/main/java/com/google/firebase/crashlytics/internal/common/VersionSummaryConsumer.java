package com.google.firebase.crashlytics.internal.common;

import android.text.TextUtils;

import androidx.preference.Preference;

import java.util.function.Consumer;

import net.lormelix.notiarch.ASettings;

/**
 * Settings version line (app lambda, kind 1): appends the database and SQLite versions that
 * SettingsDataTask(0) found to the app version already in the summary.
 */
public final class VersionSummaryConsumer implements Consumer {
    public final byte kind;
    public final ASettings.PrefsFragment fragment;
    public final Preference preference;
    public final String[] feedback;

    public VersionSummaryConsumer(ASettings.PrefsFragment fragment, Preference preference, String[] feedback, byte kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.preference = preference;
        this.feedback = feedback;
    }

    @Override
    public final void accept(Object dbVersion) {
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing() || TextUtils.isEmpty((CharSequence) dbVersion))
            return;
        feedback[0] = feedback[0] + " " + dbVersion;
        preference.setSummary(feedback[0]);
    }
}
