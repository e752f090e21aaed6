/*
 * Delivers background results to the settings fragment, with the mode choosing how the object is
 * read. In modes 0 and 1 a Long or a Boolean is wrapped in a MaintenanceResultRunnable with mode 5
 * or 6 and run 300 ms later. Any other mode reads a pair of size text and picture count and
 * updates two preference summaries.
 */
package net.lormelix.notiarch;

import android.text.TextUtils;

import androidx.preference.Preference;

import java.util.function.Consumer;

public final class PrefsResultConsumer implements Consumer {
    public final byte mode;
    public final ASettings.PrefsFragment fragment;

    public PrefsResultConsumer(ASettings.PrefsFragment fragment, byte mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void accept(Object obj) {
        byte b = mode;
        ASettings.PrefsFragment fragment = this.fragment;
        switch (b) {
            case 0:
                // Mode 0 expects a Long and mode 1 a Boolean; a wrong type throws
                // ClassCastException, because these branches have no catch.
                Long l = (Long) obj;
                net.lormelix.util.DialogHelper.runDelayed(new com.vungle.ads.internal.session.MaintenanceResultRunnable(fragment, l, (byte) 5), 300L);
                return;
            case 1:
                Boolean bool = (Boolean) obj;
                net.lormelix.util.DialogHelper.runDelayed(new com.vungle.ads.internal.session.MaintenanceResultRunnable(fragment, bool, (byte) 6), 300L);
                return;
            default:
                androidx.core.util.Pair pair = (androidx.core.util.Pair) obj;
                // Skips the update once the activity is gone or finishing, so no preference is
                // touched on a closed screen.
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                    return;
                }
                try {
                    Object sizeText = pair.first;
                    Object picsCount = pair.second;
                    // A null or empty size text leaves the action_size summary unchanged.
                    if (!TextUtils.isEmpty((CharSequence) sizeText)) {
                        Preference preference = fragment.findPreference("action_size");
                        if (preference != null) {
                            preference.setSummary((CharSequence) pair.first);
                        }
                    }
                    // A count of 12 sets the summary to the localized text followed by " (12)". A
                    // zero or negative count leaves the summary unchanged, and a null count throws
                    // on unboxing and is caught below.
                    if ((Long) picsCount > 0) {
                        Preference preference = fragment.findPreference("action_del_pics");
                        if (preference != null) {
                            preference.setSummary(TextUtils.concat(net.lormelix.util.AppBase.getLocalizedString(R.string.delete_all_pics_summary), " (" + picsCount + ")"));
                        }
                    }
                    return;
                } catch (Exception e) {
                    // Wrong element types in the pair are caught here as well and only logged.
                    net.lormelix.util.Log.e("PrefsFragment", "dataSizeRunnable", e);
                    return;
                }
        }
    }
}
