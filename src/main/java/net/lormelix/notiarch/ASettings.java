/*
 * Hosts the app's settings screen: the activity sets up its toolbar and runtime checks, then adds
 * a preference fragment that inflates the preference XML and wires each known key. The fragment
 * keeps a map from preference key to its binding state, and refreshes summaries from that map
 * whenever a shared preference changes. It listens for those changes only between onResume and
 * onPause. Clicks on action preferences open other screens or system settings, or start
 * maintenance work such as import, export, deletion and a database check. Sensitive actions run
 * only after a biometric or device-credential prompt when that protection is on and available.
 */
package net.lormelix.notiarch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;

import net.lormelix.billing.BillingParent;
import net.lormelix.cmp.HCmp;
import net.lormelix.db.DBManager;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TextMatchKey;
import net.lormelix.util.TimeUtil;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.async.WorkerParent;

/**
 * Settings screen.
 */
public class ASettings extends BaseActivity {
    /**
     * Initialised when the class loads and read by the fragment for its loading dialog and the
     * pending biometric summary; it is static so the fragment can use it without holding the
     * activity.
     */
    public static String waitText = AppBase.getLocalizedString(R.string.wait);

    public ASettings() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("ASettings", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_settings);
        setupToolbar(true);
        initRuntimeChecks();

        // Re-read on every creation so the text follows the locale in effect when the screen
        // opens, not the one present when the class was first loaded.
        waitText = AppBase.getLocalizedString(R.string.wait);

        // The fragment is added with add() on every onCreate, including recreation, and is placed
        // in the fragmentFrame container from the a_settings layout set just above.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentFrame, new PrefsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v("ASettings", "onOptionsItemSelected");
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen. The method still returns false for every item,
        // including home, so the selection is never marked as consumed.
        if (id == android.R.id.home) {
            finish();
        }

        return false;
    }

    /**
     * Preferences fragment shown in the settings screen.
     * @noinspection rawtypes, unchecked
     */
    public static class PrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        /**
         * Maps each registered preference key to a PreferenceState holding the Preference and its
         * binding flags. Keys whose preference is absent from the XML never get an entry, so
         * onSharedPreferenceChanged ignores them.
         */
        public NotificationHelper helper;
        public final HashMap bindings = new HashMap();
        public final DBManager storage = DBManager.getInstance();

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Log.v("PrefsFragment", "onCreatePreferences");
            // Preferences must be inflated first, because registerPreference and the
            // findPreference calls below return nothing for keys that are not yet in the
            // hierarchy.
            addPreferencesFromResource(R.xml.prefs);

            Log.v("PrefsFragment", "initPreferences");
            // The three flags are, in order, bindSummary, bindSummaryCustom and the click
            // listener. Plain switches pass all false and are still recorded in bindings. Only
            // limit_per_app and limit_days bind their summary to the stored list value.
            registerPreference("notifications_ongoing", false, false, false);
            registerPreference("notifications_system", false, false, false);
            registerPreference("notifications_system_apps", false, false, false);
            registerPreference("theme_dark", false, false, false);
            registerPreference("notifications_black_list_action", false, true, true);
            registerPreference("notifications_dismiss_action", false, true, true);
            registerPreference("notifications_ignore_img_action", false, true, true);
            registerPreference("notifications_hide_img_action", false, true, true);
            registerPreference("system_notifications_permissions", false, true, true);
            registerPreference("action_version", false, true, true);
            registerPreference("action_size", false, true, true);
            registerPreference("limit_per_app", true, false, false);
            registerPreference("limit_days", true, false, false);
            registerPreference("action_premium", false, false, true);
            registerPreference("action_pro", false, false, true);
            registerPreference("action_privacy", false, false, true);
            registerPreference("system_notifications_log", false, false, true);
            registerPreference("action_test_notify", false, false, true);
            registerPreference("battery_power_settings_action", false, false, true);
            registerPreference("action_del_pics", false, false, true);
            registerPreference("NotificationStorage_save_pics", false, false, false);
            registerPreference("ads_interest_based_action", false, false, true);
            registerPreference("ads_interest_based", false, false, false);
            registerPreference("ads_user_forces", false, false, false);
            registerPreference("db_check", false, true, true);
            registerPreference("action_del_duplicates", false, true, true);
            registerPreference("language_action", false, true, true);
            registerPreference("biometric_enabled", false, false, false);

            // The biometric switch is enabled only when canAuthenticate, asked about strong
            // biometrics or a device credential, reports success or none-enrolled. The raw status
            // is kept in SettingsUtils.lastAuthStatus for other code. The change listener, which
            // triggers the authentication step, is attached only in the enabled case.
            Preference pref = findPreference("biometric_enabled");
            if(pref != null) {
                final int authStatus = BiometricManager.from(AppBase.instance).canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                SettingsUtils.lastAuthStatus = authStatus;
                if(authStatus == BiometricManager.BIOMETRIC_SUCCESS || authStatus == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    pref.setEnabled(true);
                    pref.setOnPreferenceChangeListener(this);

                } else {
                    String summary = AppBase.getLocalizedString(R.string.security_methods_not_available);
                    String statusName;
                    // Maps the numeric status to the BiometricManager constant name written beside
                    // it in the code. For example, status 12 gives the summary text plus "
                    // (BIOMETRIC_ERROR_NO_HARDWARE)". Any code not listed yields an empty name, so
                    // no parentheses are appended.
                    switch (SettingsUtils.lastAuthStatus) {
                        case -2:
                            statusName = "BIOMETRIC_ERROR_UNSUPPORTED";
                            break;
                        case -1:
                            statusName = "BIOMETRIC_STATUS_UNKNOWN";
                            break;
                        case 0:
                            statusName = "BIOMETRIC_SUCCESS";
                            break;
                        case 1:
                            statusName = "BIOMETRIC_ERROR_HW_UNAVAILABLE";
                            break;
                        case 11:
                            statusName = "BIOMETRIC_ERROR_NONE_ENROLLED";
                            break;
                        case 12:
                            statusName = "BIOMETRIC_ERROR_NO_HARDWARE";
                            break;
                        case 15:
                            statusName = "BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED";
                            break;
                        case 20:
                            statusName = "BIOMETRIC_ERROR_IDENTITY_CHECK_NOT_ACTIVE";
                            break;
                        default:
                            statusName = "";
                            break;
                    }
                    if(!TextUtils.isEmpty(statusName))
                        summary += " (" + statusName + ")";

                    pref.setEnabled(false);
                    pref.setSummary(summary);
                }
            }

            // These two preferences are mutually exclusive: the action is shown only when
            // AppBase.cacheVersion equals 1, and the switch is shown for every other value.
            pref = findPreference("ads_interest_based_action");
            if(pref != null)
                pref.setVisible(AppBase.cacheVersion == 1);

            pref = findPreference("ads_interest_based");
            if(pref != null)
                pref.setVisible(AppBase.cacheVersion != 1);

            // Import and export are registered after the visibility changes above. Like the other
            // action keys, they only receive the click listener.
            registerPreference("export", false, false, true);
            registerPreference("import", false, false, true);
        }

        /**
         * Registers preference and optionally binds the summary to contained value.
         *
         * @param key                 Preference key.
         * @param bindSummary         If true, summary value will be set to preference value.
         * @param bindSummaryCustom   If true, summary value will set with bindSummaryCustom().
         * @param onClickListener     If true, onClickListener will be registered to preference.
         */
        public void registerPreference(String key, boolean bindSummary, boolean bindSummaryCustom, boolean onClickListener) {
            // Returns quietly when the key is missing from the inflated XML, so a key removed from
            // the resource is skipped instead of failing.
            Preference preference = findPreference(key);
            if(preference == null)
                return;

            // The state is stored before any binding, so bindings holds the entry even when the
            // summary calls below change the preference.
            bindings.put(key, new PreferenceState(preference, bindSummary, bindSummaryCustom, onClickListener));
            if(bindSummary)
                bindSummary(preference);
            if(bindSummaryCustom)
                bindSummaryCustom(preference);

            if(onClickListener)
                preference.setOnPreferenceClickListener(this);
        }

        /**
         * Acts only on a ListPreference and ignores other types. It reads the stored value through
         * SettingsUtils with a null first argument and converts it with asStringOrEmpty. It then
         * shows the matching visible entry. For example, with entry values {"7","30"}, entries {"7
         * days","30 days"} and a stored "30", findIndexOfValue returns 1 and the summary becomes
         * "30 days".
         */
        public static void bindSummary(Preference preference) {
            Log.v("PrefsFragment", "bindSummary: " + preference);
            if(preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                Object valueObj = SettingsUtils.getSettingOrDefault(null, listPreference.getKey());
                String value = SystemUtils.asStringOrEmpty(valueObj);

                CharSequence summary = null;
                // findIndexOfValue returns -1 when the stored value matches no entry value. The
                // summary then stays null, which clears it instead of showing a stale label.
                int index = listPreference.findIndexOfValue(value);
                if(index >= 0)
                    summary = listPreference.getEntries()[index];

                listPreference.setSummary(summary);
            }
        }

        /**
         * Recomputes one preference's summary or enabled state from its key. It runs at
         * registration, on matching preference changes and from onResume. Keys without a case are
         * left untouched, and a null preference, as findPreference can return, is ignored.
         */
        public void bindSummaryCustom(Preference preference) {
            Log.v("PrefsFragment", "bindSummaryCustom: " + preference);
            if(preference == null)
                return;

            switch (preference.getKey()) {
                case "ads_user_forces":
                    // The switch is usable only when the user is premium or holds any
                    // subscription. It is re-evaluated in onResume so that a purchase made
                    // elsewhere takes effect on return.
                    preference.setEnabled(BillingParent.isPremium(false) || BillingParent.hasAnySubscription());
                    break;

                case "language_action":
                    TextMatchKey languageOptions = TimeUtil.getLanguageOptions();
                    // An empty query means no explicit language is stored, so the localized
                    // "default" label is shown instead.
                    String langName = languageOptions.query;
                    preference.setSummary(TextUtils.isEmpty(langName)
                            ? AppBase.getLocalizedString(R.string.string_default)
                            : langName);
                    break;

                case "action_version":
                    // The one-element array holds the initial summary string and is passed to the
                    // asynchronous consumer together with the preference. The background
                    // SettingsDataTask result and this text therefore share one slot.
                    String[] feedback = new String[1];
                    feedback[0] = androidx.work.a0.n(AppBase.schemaVersion, ")",
                            new StringBuilder(AppBase.versionName).append(" ("));
                    preference.setSummary(feedback[0]);
                    // The version entry is clickable only in debuggable builds, matching the click
                    // handler, which acts only when AppBase.debuggable is true.
                    preference.setEnabled(AppBase.debuggable);
                    TaskRunner.executeThenAccept("PrefsFragment, version", new SettingsDataTask(this, (byte) 0),
                            new com.google.firebase.crashlytics.internal.common.VersionSummaryConsumer(this, preference, feedback, (byte) 1));
                    break;

                case "action_size":
                    // Both refreshes are delegated to the runnable fields declared below. They are
                    // initialised with the fragment, so they exist by the time onCreatePreferences
                    // calls this method.
                    sizeUpdater.run();
                    break;

                case "db_check":
                    dbCheckUpdater.run();
                    break;

                case "system_notifications_permissions":
                    // Recomputed in onResume as well, because the user changes notification access
                    // in system settings and then comes back to this screen.
                    preference.setSummary(AppBase.getLocalizedString(TimeUtil.isNotificationAccessGranted() ? R.string.granted : R.string.not_granted));
                    break;

                case "notifications_black_list_action":
                    // The base summary is set first, then the package count is appended. Three
                    // stored packages give "summary (3)", and an empty list gives "summary (0)".
                    // When getCommaList returns null, the plain summary remains.
                    preference.setSummary(AppBase.getLocalizedString(R.string.notifications_black_list_summary));
                    String[] array = NotificationStorage.getCommaList("NotificationStorage_disabled_packages");
                    if(array != null)
                        preference.setSummary(preference.getSummary() + " (" + array.length + ")");
                    break;

                case "notifications_dismiss_action":
                    preference.setSummary(AppBase.getLocalizedString(R.string.notifications_dismiss_summary));
                    array = NotificationStorage.getCommaList("NotificationStorage_dismiss_packages");
                    if(array != null)
                        preference.setSummary(preference.getSummary() + " (" + array.length + ")");
                    break;

                case "notifications_ignore_img_action":
                    // Image saving defaults to on when unset. When it is off, the ignore list has
                    // no effect, so the entry shows "all" and is disabled. When it is on, the
                    // entry shows the package count, or "none" for a null or empty list, and is
                    // enabled again.
                    if(!SettingsUtils.getBoolean2("NotificationStorage_save_pics", true)) {
                        preference.setSummary(R.string.all);
                        preference.setEnabled(false);

                    } else {
                        array = NotificationStorage.getCommaList("NotificationStorage_ignore_img_packages");
                        if(array != null && array.length > 0)
                            preference.setSummary(String.valueOf(array.length));
                        else
                            preference.setSummary(R.string.none);

                        preference.setEnabled(true);
                    }
                    break;

                case "notifications_hide_img_action":
                    preference.setSummary(AppBase.getLocalizedString(R.string.notifications_hide_img_summary));
                    array = NotificationStorage.getCommaList("NotificationStorage_hide_img_packages");
                    if(array != null)
                        preference.setSummary(preference.getSummary() + " (" + array.length + ")");
                    break;
            }
        }

        /**
         * Refreshes the summary of the archive size preference.
         */
        public final SettingsActionRunnable sizeUpdater = new SettingsActionRunnable(this, (byte) 10);

        /**
         * Refreshes the summary of the database check preference.
         */
        public final SettingsActionRunnable dbCheckUpdater = new SettingsActionRunnable(this, (byte) 9);

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.v("PrefsFragment", "onPreferenceClick: " + preference);
            // The return value tells the preference framework whether the click was handled. Most
            // branches break and return true. Import, export, the version entry and unknown keys
            // return false. A click blocked by the maintenance lock returns true early, after the
            // busy toast.
            switch (preference.getKey()) {
                case "import":
                    // Import, export and the database check refuse to start while
                    // WorkerParent.maintenanceLock is held, so two maintenance jobs never overlap
                    // from this screen.
                    if(WorkerParent.maintenanceLock.isLocked()) {
                        WorkerParent.showBusyToast();
                        return true;
                    }

                    SettingsActionRunnable importAction = new SettingsActionRunnable(this, (byte) 1);

                    // When biometric protection is enabled and currently available, the import
                    // runs only as the authentication success callback. Otherwise it runs straight
                    // away. The analytics event is logged in both paths, even before
                    // authentication finishes.
                    if (SettingsUtils.isBiometricEnabled() && SettingsUtils.checkBiometricAvailable())
                        SettingsUtils.authenticate(getActivity(), null, importAction, null, null);
                    else
                        importAction.run();

                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_import");
                    return false;

                case "export":
                    if(WorkerParent.maintenanceLock.isLocked()) {
                        WorkerParent.showBusyToast();
                        return true;
                    }

                    // Export follows the same lock, authentication and analytics order as import,
                    // with a different action selector passed to SettingsActionRunnable.
                    SettingsActionRunnable exportAction = new SettingsActionRunnable(this, (byte) 0);

                    if (SettingsUtils.isBiometricEnabled() && SettingsUtils.checkBiometricAvailable())
                        SettingsUtils.authenticate(getActivity(), null, exportAction, null, null);
                    else
                        exportAction.run();

                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_export");
                    return false;

                case "notifications_black_list_action":
                    // The four list screens are launched the same way. Their edits are reflected
                    // here because onResume recomputes these summaries when the user returns.
                    startActivity(new Intent(getActivity(), ABlacklist.class));
                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_black_list");
                    break;

                case "notifications_dismiss_action":
                    startActivity(new Intent(getActivity(), ADismiss.class));
                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_dismiss_list");
                    break;

                case "notifications_ignore_img_action":
                    startActivity(new Intent(getActivity(), AIgnoreImg.class));
                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_ignore_img_list");
                    break;

                case "notifications_hide_img_action":
                    startActivity(new Intent(getActivity(), AHideImg.class));
                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_hide_img_list");
                    break;

                case "system_notifications_permissions":
                    TimeUtil.openNotificationListenerSettings(getActivity(), NotificationListener.class.getName());
                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_notification_permission_listener");
                    break;

                case "system_notifications_log":
                    boolean launched = false;

                    // On API 30 (R) and above, the system notification-history screen is tried
                    // first. Any failure to start it falls through to the explicit legacy settings
                    // component below. Only when both attempts fail does the user see the "can not
                    // run" toast.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        try {
                            Intent notificationHistoryIntent = new Intent("android.settings.NOTIFICATION_HISTORY");
                            notificationHistoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(notificationHistoryIntent);
                            launched = true;

                        } catch (Exception e) {
                            // fall back to the legacy notification log below
                        }
                    }

                    if(!launched) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationStationActivity");
                            intent.setComponent(cn);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            launched = true;

                        } catch (Exception e) {
                            // handled by the toast below
                        }
                    }

                    if(!launched)
                        Toast.makeText(getActivity(), AppBase.getLocalizedString(R.string.app_can_not_run), Toast.LENGTH_SHORT).show();

                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_system_log");
                    break;

                case "ads_interest_based_action":
                    HCmp.forceDisplay(getActivity());
                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_cmp");
                    break;

                case "language_action":
                    Activity activity = getActivity();
                    if(activity != null && !activity.isFinishing()) {
                        TextMatchKey options = TimeUtil.getLanguageOptions();
                        // options.mode is passed as the pre-checked item index in the
                        // single-choice list. The dialog is shown only while the activity exists
                        // and is not finishing, to avoid attaching a window to a dying activity.
                        new MaterialAlertDialogBuilder(activity)
                                .setTitle(AppBase.getLocalizedString(R.string.label_language))
                                .setSingleChoiceItems(options.names, options.mode, new DialogClickListener(this, options, (byte) 0))
                                .setNegativeButton(AppBase.getLocalizedString(android.R.string.cancel), null)
                                .show();
                    }

                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_lang");
                    break;

                case "battery_power_settings_action":
                    // The event is logged before branching. When the app can be added to battery
                    // optimisation, the optimisation intent is tried first and the general battery
                    // settings intent is the fallback. A toast is shown only if both throw.
                    // Otherwise the power settings are opened.
                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_battery");
                    if (TimeUtil.isBatteryOptimizable()) {
                        activity = getActivity();
                        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            try {
                                Log.v("HPermissions", "openBatteryOptimizationSettings");
                                Intent intent = TimeUtil.getBatteryOptimizationIntent();
                                Log.dumpIntent2(intent);
                                activity.startActivity(intent);
                            } catch (Throwable e) {
                                try {
                                    Intent intent = TimeUtil.getBatterySettingsIntent();
                                    Log.dumpIntent2(intent);
                                    activity.startActivity(intent);
                                } catch (Throwable e2) {
                                    Log.e("HPermissions", "openBatteryOptimizationSettings", e2);
                                    Toast.makeText(activity, TimeUtil.getString(R.string.unavailable, TimeUtil.getAppName()), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else
                        TimeUtil.openPowerSettings(getActivity());
                    break;

                case "action_privacy":
                    startActivity(new Intent(getActivity(), APrivacy.class));
                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_privacy");
                    break;

                case "action_version":
                    // Does nothing in non-debuggable builds. The entry is also disabled there by
                    // bindSummaryCustom.
                    if (AppBase.debuggable)
                        AppUpdater.startUpdate(getActivity(), 100);
                    return false;

                case "action_del_pics":
                    if (getActivity() == null)
                        break;

                    // The confirmation dialog is built up front and wrapped in a
                    // DeferredActionRunnable. That runnable goes to authentication as its success
                    // action when protection is on, or runs directly otherwise. The delete itself
                    // happens only from the dialog's Yes button, through SettingsDeleteListener.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle(AppBase.getLocalizedString(R.string.are_you_sure));
                    builder.setMessage(AppBase.getLocalizedString(R.string.delete_all_pics));
                    builder.setPositiveButton(AppBase.getLocalizedString(R.string.yes), new SettingsDeleteListener(this, (byte) 1));
                    builder.setNegativeButton(AppBase.getLocalizedString(R.string.no), null);

                    AlertDialog dialog = builder.create();
                    Runnable showDelete = new com.vungle.ads.internal.omsdk.DeferredActionRunnable(dialog, (byte) 10);

                    if (SettingsUtils.isBiometricEnabled() && SettingsUtils.checkBiometricAvailable())
                        SettingsUtils.authenticate(getActivity(), null, showDelete, null, null);
                    else
                        showDelete.run();

                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_delete_all_imgs");
                    break;

                case "action_del_duplicates":
                    if (getActivity() == null)
                        break;

                    // Same pattern as deleting pictures, but the Yes button passes a different
                    // selector to SettingsDeleteListener, and the message warns that the work may
                    // take time.
                    builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle(AppBase.getLocalizedString(R.string.are_you_sure));
                    builder.setMessage(AppBase.getLocalizedString(R.string.may_take_some_time));
                    builder.setPositiveButton(AppBase.getLocalizedString(R.string.yes), new SettingsDeleteListener(this, (byte) 2));
                    builder.setNegativeButton(AppBase.getLocalizedString(R.string.no), null);

                    dialog = builder.create();
                    showDelete = new com.vungle.ads.internal.omsdk.DeferredActionRunnable(dialog, (byte) 10);

                    if (SettingsUtils.isBiometricEnabled() && SettingsUtils.checkBiometricAvailable())
                        SettingsUtils.authenticate(getActivity(), null, showDelete, null, null);
                    else
                        showDelete.run();

                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_delete_duplicates");
                    break;

                case "action_size":
                    if (getActivity() == null)
                        break;

                    // Clicking the size entry offers to delete the entire archive, gated by the
                    // same optional authentication before the confirmation is shown.
                    builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle(AppBase.getLocalizedString(R.string.are_you_sure));
                    builder.setMessage(AppBase.getLocalizedString(R.string.delete_entire_archive));
                    builder.setPositiveButton(AppBase.getLocalizedString(R.string.yes), new SettingsDeleteListener(this, (byte) 0));
                    builder.setNegativeButton(AppBase.getLocalizedString(R.string.no), null);

                    dialog = builder.create();
                    showDelete = new com.vungle.ads.internal.omsdk.DeferredActionRunnable(dialog, (byte) 10);

                    if (SettingsUtils.isBiometricEnabled() && SettingsUtils.checkBiometricAvailable())
                        SettingsUtils.authenticate(getActivity(), null, showDelete, null, null);
                    else
                        showDelete.run();

                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_delete_all");
                    break;

                case "db_check":
                    if(WorkerParent.maintenanceLock.isLocked()) {
                        WorkerParent.showBusyToast();
                        return true;
                    }

                    // The check is offered only when isSafeSpaceForUpgrade reports enough room in
                    // its first value. Otherwise a toast explains why, and an exception is created
                    // just to log a stack trace; nothing is thrown.
                    boolean hasFreeSpace = storage.isSafeSpaceForUpgrade().first;
                    if(hasFreeSpace) {
                        if (getActivity() == null)
                            break;

                        // Unlike the delete actions, this confirmation is shown directly, without
                        // the biometric gate.
                        builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(AppBase.getLocalizedString(R.string.are_you_sure));
                        builder.setMessage(AppBase.getLocalizedString(R.string.may_take_some_time));
                        builder.setPositiveButton(AppBase.getLocalizedString(R.string.yes), new SettingsDeleteListener(this, (byte) 3));
                        builder.setNegativeButton(AppBase.getLocalizedString(R.string.no), null);
                        builder.create().show();
                    } else {
                        Toast.makeText(getActivity(), AppBase.getLocalizedString(R.string.not_enough_space_to_safely_process), Toast.LENGTH_SHORT).show();
                        Log.e("PrefsFragment", "onPreferenceClick, db_check", new Exception("Insufficient space"));
                    }

                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_db_check");
                    break;

                case "action_pro":
                    startActivity(new Intent(getActivity(), APro.class));
                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_pro");
                    break;

                case "action_test_notify":
                    // The cast requires the fragment to be hosted by ASettings, because the test
                    // notification needs that activity's resultLauncher.
                    ASettings activity1 = (ASettings) getActivity();
                    if(activity1 != null && !activity1.isFinishing())
                        TimeUtil.sendTestNotification(activity1, activity1.resultLauncher, new SettingsActionRunnable(this, (byte) 11));

                    com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_test_notify");
                    break;

                default:
                    return false;
            }
            return true;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only turning the biometric switch on needs authentication. Turning it off returns
            // true at once and is saved normally.
            Log.v("PrefsFragment", "onPreferenceClick: key: " + preference.getKey() + ", newValue: " + newValue);
            String key = preference.getKey();
            if("biometric_enabled".equals(key) && newValue.equals(true)) {
                // Returning false tells the preference framework not to persist the value yet. The
                // switch is disabled and shows the wait text until authentication ends. Success
                // then saves the requested value through one SettingsSaveRunnable, and failure
                // saves false through the other.
                preference.setEnabled(false);
                preference.setSummary(ASettings.waitText);

                SettingsUtils.authenticate(getActivity(), null, new SettingsSaveRunnable(key, newValue, true), new SettingsSaveRunnable(key, false, false), null);

                com.google.common.util.concurrent.AnalyticsEvents.logEvent("settings", "settings_biometric");
                return false;
            }
            return true;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Log.v("PrefsFragment", "onSharedPreferenceChanged, key: " + key);

            // Runs for every shared preference write while the fragment is resumed. Keys not in
            // bindings are ignored. The state's enabled flag selects bindSummary, and its visible
            // flag selects bindSummaryCustom.
            PreferenceState state = (PreferenceState) bindings.get(key);
            if(state != null) {
                Preference preference = state.preference;

                if(state.enabled)
                    bindSummary(preference);
                if(state.visible)
                    bindSummaryCustom(preference);

                switch (key) {
                    case "theme_dark":
                        // The switch is disabled so it cannot be toggled again while the activity
                        // closes. The activity returns RESULT_OK with a "recreate" extra to its
                        // caller.
                        preference.setEnabled(false);

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("recreate", true);

                        Activity activity = getActivity();
                        if(activity != null && !activity.isFinishing()) {
                            activity.setResult(Activity.RESULT_OK, resultIntent);
                            activity.finish();
                        }
                        break;

                    case "limit_per_app":
                    case "limit_days":
                        // A loading dialog is shown, then a PackageLookupTask runs in the
                        // background. The SettingsActionRunnable passed to executeThenRun is
                        // executed after that task. The ignore-images summary is refreshed at
                        // once, and the method returns because nothing else applies to these keys.
                        DialogHelper.showLoading(getActivity(), waitText);

                        TaskRunner.executeThenRun("PrefsFragment, " + key, new PackageLookupTask(key, (byte) 0), new SettingsActionRunnable(this, (byte) 2));
                        bindSummaryCustom(findPreference("notifications_ignore_img_action"));
                        return;

                    case "NotificationStorage_save_pics":
                        // Changing picture saving flips the ignore-images entry between
                        // "all"/disabled and its package count.
                        bindSummaryCustom(findPreference("notifications_ignore_img_action"));
                        break;

                    case "ads_interest_based":
                        // The runnable is posted 500 ms later on the fragment's view, and only
                        // when the view still exists.
                        if(getView() != null)
                            getView().postDelayed(new com.google.android.datatransport.runtime.scheduling.jobscheduling.MainThreadRunnable((byte) 4), 500);
                        break;
                }

            }
        }

        @Override
        public void onResume() {
            Log.v("PrefsFragment", "onResume");
            super.onResume();

            Log.v("HSettings", "registerOnSharedPreferenceChangeListener: " + this);
            // Registration is paired with the unregister call in onPause, so preference changes
            // are handled only while the screen is in the foreground.
            AppBase.getPreferences().registerOnSharedPreferenceChangeListener(this);

            // These summaries depend on state changed outside this screen, in the list activities,
            // system settings or billing, so they are recomputed each time the fragment resumes.
            bindSummaryCustom(findPreference("system_notifications_permissions"));
            bindSummaryCustom(findPreference("notifications_black_list_action"));
            bindSummaryCustom(findPreference("notifications_dismiss_action"));
            bindSummaryCustom(findPreference("notifications_ignore_img_action"));
            bindSummaryCustom(findPreference("notifications_hide_img_action"));

            bindSummaryCustom(findPreference("ads_user_forces"));
        }

        @Override
        public void onPause() {
            Log.v("PrefsFragment", "onPause");
            Log.v("HSettings", "unregisterOnSharedPreferenceChangeListener: " + this);
            // Unregistering before super.onPause stops change callbacks from reaching the fragment
            // once it leaves the foreground.
            AppBase.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }
    }
}
