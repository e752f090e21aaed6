/*
 * Runnable behind many settings-screen actions, chosen by the action byte: data export and import,
 * delayed finishing of the activity after clears, refreshing the size and database-check
 * summaries, toasts, and a test notification. Several cases chain work through TaskRunner, pairing
 * a PrefsSupplier with another PrefsActionRunnable or with a PrefsConsumer. Some cases post a new
 * instance of this class with a different action after a delay. Most cases first check that the
 * fragment's activity exists and is not finishing, since delayed or asynchronous runs may arrive
 * after the screen is gone.
 */
package net.lormelix.notiarch;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.preference.Preference;

import java.io.File;
import java.text.Normalizer;
import java.util.Calendar;

import net.lormelix.util.AppBase;
import net.lormelix.util.AppUtils;
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeUtils;
import net.lormelix.util.async.TaskRunner;

public final class PrefsActionRunnable implements Runnable {

    public final byte action;
    public final ASettings.PrefsFragment fragment;

    public PrefsActionRunnable(ASettings.PrefsFragment fragment, byte action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (action) {
            // Export: checks free space against the database size, shows the loading dialog,
            // builds a timestamped zip name and hands the work to ExportTask on the shared runner.
            case 0:
                ArchBaseActivity exportActivity = (ArchBaseActivity) fragment.getActivity();
                if (exportActivity != null && !exportActivity.isFinishing()) {
                    Log.v("ImportExport", "exportData");
                    ImportExportUtils.cleanImportExportDir();
                    try {
                        File databasePath = AppBase.instance.getDatabasePath("default.db");
                        // Export stops early only when the database file exists and the space
                        // check fails; if the check itself throws, the error is logged and the
                        // export still goes ahead.
                        if (databasePath.isFile() && databasePath.exists() && !ImportExportUtils.hasEnoughSpaceForImport(databasePath.length())) {
                            Log.w("ImportExport", "exportData: free space not enough");
                            Toast.makeText(AppBase.instance, R.string.not_enough_space_to_safely_process, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (Exception e) {
                        Log.e("ImportExport", "exportData, free space", e);
                    }
                    DialogHelper.showLoading(exportActivity, AppBase.getSettingString(R.string.exporting));
                    // exported.db and the zip both sit in the import/export directory, and
                    // ExportTask receives both paths.
                    File exportedDbFile = new File(AppUtils.getImportExportDir(), "exported.db");

                    // file name: notiarch_<brand-model>_<yyyy-MM-dd_HH-mm-ss>.zip
                    StringBuilder fileName = new StringBuilder("notiarch_");
                    // For example, brand Acme and model X 200 Pro give Acme_X 200 Pro. That
                    // becomes the slug Acme-X-200-Pro once accents are stripped, each run of
                    // non-alphanumeric characters is turned into one dash, and leading or trailing
                    // dashes are removed.
                    String device = new StringBuilder(SystemUtils.safeString(Build.BRAND)).append("_")
                        .append(SystemUtils.safeString(Build.MODEL)).toString();
                    String deviceSlug = "";
                    if (!device.isEmpty()) {
                        // After NFD splits accented letters and their marks are dropped, two
                        // specific characters are replaced with l and L before the
                        // non-alphanumeric filter runs.
                        String normalized = Normalizer.normalize(device, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                            .replace("\u0142", "l").replace("\u0141", "L").replaceAll("[^a-zA-Z0-9]+", "-")
                            .replaceAll("(\\Q-\\E)+", "-").replaceAll("^\\Q-\\E|\\Q-\\E$", "");
                        // Slugs over 50 characters are cut to 50, and a dash left at the cut is
                        // dropped, so a slug whose 50th character is a dash ends up 49 characters
                        // long.
                        deviceSlug = normalized.length() > 50 ? normalized.substring(0, 50).replaceAll("\\Q-\\E$", "") : normalized;
                    }
                    fileName.append(deviceSlug).append("_");
                    Calendar calendar = TimeUtils.getCalendar();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    StringBuilder dateTime = new StringBuilder(20);
                    dateTime.append(calendar.get(Calendar.YEAR));
                    dateTime.append('-');
                    // Calendar months count from zero, hence the +1; every field is zero-padded to
                    // two digits, so month index 2 is written as 03.
                    TimeUtils.appendTwoDigits(calendar.get(Calendar.MONTH) + 1, dateTime);
                    dateTime.append('-');
                    TimeUtils.appendTwoDigits(calendar.get(Calendar.DAY_OF_MONTH), dateTime);
                    dateTime.append('_');
                    TimeUtils.appendTwoDigits(calendar.get(Calendar.HOUR_OF_DAY), dateTime);
                    dateTime.append('-');
                    TimeUtils.appendTwoDigits(calendar.get(Calendar.MINUTE), dateTime);
                    dateTime.append('-');
                    TimeUtils.appendTwoDigits(calendar.get(Calendar.SECOND), dateTime);
                    fileName.append(dateTime.toString()).append(".zip");

                    File zipFile = new File(AppUtils.getImportExportDir(), fileName.toString());
                    TaskRunner.shared.submit(new ExportTask(exportedDbFile, zipFile, exportActivity));
                }
                break;

            // Import: opens the system document picker filtered to the accepted MIME types, with
            // an ActivityResultHandler receiving the chosen file.
            case 1:
                ArchBaseActivity fileChooserActivity = (ArchBaseActivity) fragment.getActivity();
                if (fileChooserActivity != null && !fileChooserActivity.isFinishing()) {
                    Log.v("ImportExport", "importData");
                    String[] acceptedMimeTypes = ImportExportUtils.importMimeTypes;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes);

                    Log.v("HFileSystem", "openDocumentIntent: " + intent);
                    Log.dumpBundle(intent.getExtras(), "HFileSystem");
                    try {
                        fileChooserActivity.documentLauncher.launch(
                            intent,
                            new ActivityResultHandler(fileChooserActivity)
                        );
                    } catch (ActivityNotFoundException e) {
                        Log.e("ImportExport", "importData, ActivityNotFoundException: ACTION_OPEN_DOCUMENT not supported", e);
                        Toast.makeText(AppBase.instance, "This device does not support standard file selection (ACTION_OPEN_DOCUMENT).", Toast.LENGTH_LONG).show();
                    }
                }
                // sizeRunner runs whether or not the picker was launched.
                fragment.sizeRunner.run();
                break;

            // Refreshes the size summary 300 ms later, if the screen is still open.
            case 2:
                ASettings.PrefsFragment dbCheckFragment = fragment;
                if (dbCheckFragment.getActivity() != null && !dbCheckFragment.getActivity().isFinishing())
                    DialogHelper.runDelayed(dbCheckFragment.sizeRunner, 300L);
                break;

            // Follow-up to the delete-all-pictures job started from the dialog listener: one
            // second later, action 6 closes the settings activity.
            case 3:
                ASettings.PrefsFragment clearIconsFragment = fragment;
                DialogHelper.runDelayed(new PrefsActionRunnable(clearIconsFragment, (byte) 6), 1000L);
                break;

            // Follow-up to the delete-all job: one second later, action 5 closes the settings
            // activity.
            case 4:
                ASettings.PrefsFragment clearAllFragment = fragment;
                DialogHelper.runDelayed(new PrefsActionRunnable(clearAllFragment, (byte) 5), 1000L);
                break;

            // Actions 5 and 6 both finish the activity when it is still open.
            case 5:
                ASettings.PrefsFragment twoDotsFragment = fragment;
                if (twoDotsFragment.getActivity() != null && !twoDotsFragment.getActivity().isFinishing())
                    twoDotsFragment.getActivity().finish();
                break;

            case 6:
                ASettings.PrefsFragment menuFragment = fragment;
                if (menuFragment.getActivity() != null && !menuFragment.getActivity().isFinishing())
                    menuFragment.getActivity().finish();
                break;

            // Runs PrefsSupplier mode 5 off the main thread, then action 8 to refresh both
            // summaries.
            case 7:
                ASettings.PrefsFragment aboutFragment = fragment;
                TaskRunner.ensureAsyncResultThen("PrefsFragment, clearCache runnable", new PrefsSupplier(aboutFragment, (byte) 5), new PrefsActionRunnable(aboutFragment, (byte) 8));
                break;

            case 8:
                ASettings.PrefsFragment editorFragment = fragment;
                // Refreshes the data size summary, then the summary handled by summaryRunner.
                editorFragment.sizeRunner.run();
                editorFragment.summaryRunner.run();
                break;

            // Database-check summary: appends a mark, coloured by whether the last check passed,
            // and the formatted check time to the preference summary.
            case 9:
                ASettings.PrefsFragment supportFragment = fragment;
                if (supportFragment.getActivity() != null && !supportFragment.getActivity().isFinishing()) {
                    Log.v("PrefsFragment", "dataCheckStatusRunnable");
                    try {
                        Preference pref = supportFragment.findPreference("db_check");
                        if (pref != null) {
                            CharSequence newSummary = AppBase.getSettingString(R.string.database_check_summary);
                            long lastCheckTime = SystemUtils.getLong("DBManager_last_check_time");
                            Pair<Boolean, Long> result;
                            // A stored time of 0 means no check has run yet; the pair then carries
                            // time 0, so the block below is skipped and only the plain summary
                            // text is shown.
                            if (lastCheckTime == 0L)
                                result = new Pair<>(Boolean.TRUE, 0L);
                            else
                                result = new Pair<>(SystemUtils.getBoolean("DBManager_last_check_is_ok", true), lastCheckTime);
                            if (result.second > 0L) { int color; String mark;
                                // A passing check uses the colorOk resource colour, and a failing
                                // one uses the theme's colorOnError attribute.
                                if (result.first) { mark = "\u2714\ufe0e"; color = supportFragment.getActivity().getColor(R.color.colorOk);
                                } else { mark = "\u26a0\ufe0e"; color = ArchBaseActivity.resolveAttrColor(supportFragment.getActivity(), R.attr.colorOnError);
                                }
                                newSummary = TextUtils.concat(newSummary, "\n", SystemUtils.createColoredText(color, mark), "  ", SystemUtils.createSmallText(App.formatDateTime(result.second)));
                            }
                            pref.setSummary(newSummary);
                        }
                    } catch (Exception e) {
                        // Any error is logged and reported, and the summary keeps its previous
                        // text.
                        Log.exceptionLogAndSendToCrashService("PrefsFragment", "dataCheckStatusRunnable", e);
                    }
                }
                break;

            case 10:
                ASettings.PrefsFragment dataSizeFragment = fragment;
                Log.v("PrefsFragment", "dataSizeRunnable");
                // Computes the data size off the main thread with PrefsSupplier mode 3 and hands
                // the result to PrefsConsumer mode 2.
                TaskRunner.ensureAsyncResultConsume("PrefsFragment, dataSizeRunnable", new PrefsSupplier(dataSizeFragment, (byte) 3), new PrefsConsumer(dataSizeFragment, (byte) 2));
                break;

            case 11:
                ASettings.PrefsFragment toastFragment = fragment;
                // Shows SystemUtils.cachedText as a short toast, but only when it is non-empty.
                if (!TextUtils.isEmpty(SystemUtils.cachedText)) {
                    Toast toast = Toast.makeText(toastFragment.getContext(), SystemUtils.cachedText, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;

            case 12:
                ASettings.PrefsFragment screenLockFragment = fragment;
                Toast.makeText(screenLockFragment.getContext(), AppBase.getSettingString(R.string.security_methods_not_available), Toast.LENGTH_LONG).show();
                break;

            // Every action byte not listed above posts a test notification; the helper is created
            // once and kept on the fragment for later presses.
            default:
                ASettings.PrefsFragment testFragment = fragment;
                if (testFragment.getContext() != null) {
                    if (testFragment.prefsHelper == null)
                        testFragment.prefsHelper = new NotificationHelper(testFragment.getContext(), "test", "Test");

                    // The millisecond timestamp gives each press a different notification id
                    // string.
                    String notificationId = "test" + System.currentTimeMillis();
                    Bitmap mainIcon = BitmapFactory.decodeResource(testFragment.getResources(), R.drawable.test);
                    testFragment.prefsHelper.showNotification(
                        notificationId,
                        AppBase.getSettingString(R.string.test_notification_title),
                        "Test: https://weather.example, " + AppBase.getSettingString(R.string.test_notification_content) + " https://developer.example",
                        AppBase.getSettingString(R.string.donate_hint_feed_once),
                        "contact@developer.example",
                        mainIcon,
                        3
                    );
                }
                break;
        }
    }
}
