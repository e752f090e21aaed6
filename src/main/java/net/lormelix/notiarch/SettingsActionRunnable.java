/*
 * Runs one settings screen action chosen by a byte code, on a thread that may touch the fragment,
 * its activity and Toasts. Several codes schedule or chain others: 3 and 4 close the activity
 * after a second through 6 and 5, 7 runs a SettingsDataTask cleanup and then code 8 to refresh the
 * size and database check rows, and 10 computes the size through SettingsDataTask code 3 for a
 * PrefsResultConsumer. Export builds a file name and hands copying to a background DbTransferTask,
 * import opens the system document picker, and any other code posts a test notification.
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
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.SettingsUtils;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeUtils;
import net.lormelix.util.async.TaskRunner;

/**
 * Runnables for different preference actions.
 */
public final class SettingsActionRunnable implements Runnable {
    /**
     * Branch selector for run; 0 to 10 are named cases and every other value shows the test
     * notification.
     */
    public final byte action;
    public final ASettings.PrefsFragment fragment;

    public SettingsActionRunnable(ASettings.PrefsFragment fragment, byte action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        switch (action) {
            // exportData
            case 0: {
                BaseActivity activity = (BaseActivity) fragment.getActivity();
                // A missing or finishing activity cannot host the dialog, so the export is skipped
                // entirely.
                if (activity == null || activity.isFinishing())
                    return;

                Log.v("ImportExport", "exportData");
                // Leftover import and export files are removed before free space is measured.
                ImportExportUtils.cleanImportExportDir();

                // free space check
                try {
                    File dbFile = AppBase.instance.getDatabasePath("default.db");
                    // Only a present database file is measured, its length being the space
                    // required; if the check itself throws, the error is logged and the export
                    // continues.
                    if (dbFile.isFile() && dbFile.exists() && !ImportExportUtils.hasEnoughSpaceForImport(dbFile.length())) {
                        Log.w("ImportExport", "exportData: free space not enough");
                        Toast.makeText(AppBase.instance, R.string.not_enough_space_to_safely_process, Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception e) {
                    Log.e("ImportExport", "exportData, free space", e);
                }

                DialogHelper.showLoading(activity, AppBase.getLocalizedString(R.string.exporting));

                // build source database and output file paths
                final File dataSourceFile = new File(SystemUtils.getUserDirectory(), "exported.db");
                // build file name
                StringBuilder sb = new StringBuilder("notiarch_");
                StringBuilder sbTemp = new StringBuilder();
                sbTemp.append(SystemUtils.capitalizeFirst(Build.BRAND));
                sbTemp.append('_');
                sbTemp.append(SystemUtils.capitalizeFirst(Build.MODEL));
                String deviceSlug = "";
                // Example: a brand and model joined as "Łódź_X 1" lose the accent marks, get Ł
                // replaced, and have the underscore and space turned into dashes, giving
                // "Lodz-X-1".
                if (!sbTemp.toString().isEmpty()) {
                    // "ł" and "Ł" do not decompose, so they are replaced explicitly after normalizing.
                    deviceSlug = Normalizer.normalize(sbTemp.toString(), Normalizer.Form.NFD)
                            .replaceAll("\\p{M}", "")
                            .replace("ł", "l")
                            .replace("Ł", "L")
                            .replaceAll("[^a-zA-Z0-9]+", "-")   // replace any characters outside letters and digits with dash
                            .replaceAll("(\\Q-\\E)+", "-")      // remove duplicate dashes
                            .replaceAll("^\\Q-\\E|\\Q-\\E$", "");// remove leading or trailing dashes
                    // limit the length to prevent excessively long file names
                    if (deviceSlug.length() > 50)
                        deviceSlug = deviceSlug.substring(0, 50).replaceAll("\\Q-\\E$", "");
                }
                sb.append(deviceSlug);
                sb.append('_');
                // date part: yyyy-MM-dd_HH-mm-ss
                long currentTimeMillis = System.currentTimeMillis();
                Calendar calendar = TimeUtils.getCalendar();
                calendar.setTimeInMillis(currentTimeMillis);
                // Calendar.MONTH is zero-based, so January reads 0 and becomes 1 here.
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                StringBuilder sbDate = new StringBuilder(20);
                sbDate.append(year);
                sbDate.append('-');
                TimeUtils.appendTwoDigits(month, sbDate);
                sbDate.append('-');
                TimeUtils.appendTwoDigits(day, sbDate);
                sbDate.append('_');
                TimeUtils.appendTwoDigits(hour, sbDate);
                sbDate.append('-');
                TimeUtils.appendTwoDigits(minute, sbDate);
                sbDate.append('-');
                TimeUtils.appendTwoDigits(second, sbDate);
                sb.append(sbDate.toString());
                sb.append(".zip");
                // Both files sit in the user directory: exported.db given as the source and the
                // zip named notiarch_ plus slug plus timestamp as the output.
                final File dataOutFile = new File(SystemUtils.getUserDirectory(), sb.toString());

                // run the export in the background
                TaskRunner.instance.executeAsync(new DbTransferTask(dataSourceFile, dataOutFile, activity));
                break;
            }

            // importData
            case 1: {
                BaseActivity activity = (BaseActivity) fragment.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Log.v("ImportExport", "importData");
                    final String[] zipMimeTypes = ImportExportUtils.ALLOWED_MIME_TYPES;
                    Intent openDocumentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    openDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    openDocumentIntent.setType("*/*");
                    openDocumentIntent.putExtra(Intent.EXTRA_MIME_TYPES, zipMimeTypes);
                    Log.v("HFileSystem", "openDocumentIntent: " + openDocumentIntent);
                    Log.dumpBundle("HFileSystem", openDocumentIntent.getExtras());
                    try {
                        // The picked document is delivered to a MultiTaskCallback of kind 4;
                        // launching throws ActivityNotFoundException when no app handles
                        // ACTION_OPEN_DOCUMENT, which is reported with a Toast.
                        MultiTaskCallback parseCallback = new MultiTaskCallback(activity, (byte) 4);
                        activity.lifecycleHelper.launch(openDocumentIntent, parseCallback);
                    } catch (ActivityNotFoundException e) {
                        Log.e("ImportExport", "importData, ActivityNotFoundException: ACTION_OPEN_DOCUMENT not supported", e);
                        Toast.makeText(AppBase.instance, "This device does not support standard file selection (ACTION_OPEN_DOCUMENT).", Toast.LENGTH_LONG).show();
                    }
                }

                // The size row is refreshed even when the activity was gone and no picker opened.
                fragment.sizeUpdater.run();
                break;
            }

            // delayed data size update
            case 2:
                // Skipped for a missing or finishing activity; otherwise sizeUpdater runs after
                // 300 ms.
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
                    return;
                DialogHelper.runDelayed(fragment.sizeUpdater, 300L);
                break;

            // delayed activity close
            case 3:
                // Codes 3 and 4 differ only in which close code they schedule, and codes 6 and 5
                // behave the same.
                DialogHelper.runDelayed(new SettingsActionRunnable(fragment, (byte) 6), 1000L);
                break;

            // delayed activity close
            case 4:
                DialogHelper.runDelayed(new SettingsActionRunnable(fragment, (byte) 5), 1000L);
                break;

            // close activity
            case 5:
                // Both close codes recheck the activity at run time, since it may have finished
                // during the delay.
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
                    return;
                fragment.getActivity().finish();
                break;

            // close activity
            case 6:
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
                    return;
                fragment.getActivity().finish();
                break;

            // clearCache
            case 7: {
                // Code 7 matches no named case in SettingsDataTask, so its default cache cleanup
                // runs in the background; code 8 then refreshes the rows once it completes.
                TaskRunner.executeThenRun(
                        "PrefsFragment, clearCache runnable",
                        new SettingsDataTask(fragment, (byte) 7),
                        new SettingsActionRunnable(fragment, (byte) 8)
                );
                break;
            }

            // delayedUpdate
            case 8:
                // Refreshes both the size row and the database check row after a cleanup.
                fragment.sizeUpdater.run();
                fragment.dbCheckUpdater.run();
                break;

            // dataCheckStatusRunnable
            case 9: {
                if (fragment.getActivity() == null || fragment.getActivity().isFinishing())
                    return;

                Log.v("PrefsFragment", "dataCheckStatusRunnable");

                try {
                    Preference dbCheckPref = fragment.findPreference("db_check");
                    if (dbCheckPref != null) {
                        CharSequence statusText = AppBase.getLocalizedString(R.string.database_check_summary);
                        long lastCheckTime = SettingsUtils.getLong2("DBManager_last_check_time");
                        Pair<Boolean, Long> lastCheckValues;
                        // A stored time of 0 means no check was recorded; the pair then carries
                        // time 0, so only the plain summary is shown below.
                        if (lastCheckTime == 0L)
                            lastCheckValues = new Pair<>(Boolean.TRUE, 0L);
                        else
                            lastCheckValues = new Pair<>(SettingsUtils.getBoolean2("DBManager_last_check_is_ok", true), lastCheckTime);
                        Long lastCheckRawTime = lastCheckValues.second;
                        if (lastCheckRawTime > 0L) {
                            boolean lastCheckOk = lastCheckValues.first;
                            // A passed check uses the ok color with the first symbol, a failed one
                            // the theme's colorOnError with the second, followed by the relative
                            // time in small text on the same new line.
                            int valueColor = lastCheckOk
                                ? fragment.getActivity().getColor(R.color.colorOk)
                                : BaseActivity.resolveThemeAttr(fragment.getActivity(), R.attr.colorOnError);
                            String valueText = lastCheckOk
                                ? "\u2714\ufe0e"
                                : "\u26a0\ufe0e";
                            statusText = TextUtils.concat(
                                    statusText,
                                    "\n",
                                    SystemUtils.makeColoredText(valueColor, valueText),
                                    "  ",
                                    SystemUtils.makeSmallText(
                                            App.formatRelativeDate(lastCheckRawTime)
                                    )
                            );
                        }
                        // Any exception while reading settings or building the text is reported
                        // and leaves the summary unchanged.
                        dbCheckPref.setSummary(statusText);
                    }
                } catch (Exception e) {
                    Log.exceptionLogAndSendToCrashService("PrefsFragment", "dataCheckStatusRunnable", e);
                }
                break;
            }

            // dataSizeRunnable
            case 10: {
                Log.v("PrefsFragment", "dataSizeRunnable");
                // SettingsDataTask code 3 computes the size summary off the main thread, and
                // PrefsResultConsumer kind 2 applies it.
                TaskRunner.executeThenAccept(
                        "PrefsFragment, dataSizeRunnable",
                        new SettingsDataTask(fragment, (byte) 3),
                        new PrefsResultConsumer(fragment, (byte) 2)
                );
                break;
            }

            // test notification
            default:
                // Nothing is shown once the fragment is detached, since both the helper and the
                // icon need its context or resources.
                if (fragment.getContext() != null) {
                    String dateUrl = "https://app.example";
                    String description = AppBase.getLocalizedString(R.string.test_notification_content) + " https://developer.example";

                    // The helper is created once per fragment and reused by later test
                    // notifications.
                    if (fragment.helper == null)
                        fragment.helper = new NotificationHelper(fragment.getContext(), "test", "Test");

                    // Appending the current time gives each test a new id, except within the same
                    // millisecond.
                    String id = "test" + System.currentTimeMillis();
                    Bitmap icon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.test);

                    fragment.helper.showNotification(id, AppBase.getLocalizedString(R.string.test_notification_title), "Test: " + dateUrl + ", " + description, AppBase.getLocalizedString(R.string.donate_hint_feed_once), "mail@developer.example", icon, 3);
                }
                break;
        }
    }
}
