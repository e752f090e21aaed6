/*
 * Maps the row index of the per-app menu dialog to an action on that app. The package name comes
 * from item, and the deletions use packageId and the data id of menuItem. Indexes 0 to 9 open the
 * app, its notification settings, its app info or its store listing; add the package to the hide,
 * ignore or disabled lists; or delete its images, its notifications or both. Every branch except 9
 * logs an analytics event, and any other index does nothing.
 */
package net.lormelix.notiarch;

import android.content.DialogInterface;
import android.widget.Toast;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.TimeUtil;
import net.lormelix.util.async.TaskRunner;

/**
 * The listener for handling the menu for all apps.
 */
public final class MenuAllClickListener implements DialogInterface.OnClickListener {
    public final AMain activity;
    public final DBDataItem item;
    /**
     * Package id passed to the deletion actions 6, 8 and 9.
     */
    public final int packageId;
    /**
     * Only its data id is used, by the notification deletions 8 and 9.
     */
    public final DBDataItem menuItem;

    public MenuAllClickListener(AMain activity, DBDataItem item, int packageId, DBDataItem menuItem) {
        this.activity = activity;
        this.item = item;
        this.packageId = packageId;
        this.menuItem = menuItem;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Log.v("AMain", "menuForAll, onClick, which: " + which);
        switch(which) {
            case 0:
                App.openApp(activity, item.getStringOrEmpty("package"));
                com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_all", "menu_all_open_app");
                break;
            case 1:
                TimeUtil.openAppNotificationSettings(activity, item.getStringOrEmpty("package"));
                com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_all", "menu_all_app_noti_settings");
                break;
            case 2:
                // When the settings screen cannot be opened a toast is shown; the event is logged
                // either way.
                if(!SystemUtils.openAppSettings(activity, item.getStringOrEmpty("package")))
                    Toast.makeText(activity, AppBase.getLocalizedString(R.string.app_can_not_run), Toast.LENGTH_SHORT).show();
                com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_all", "menu_all_app_info");
                break;
            case 3:
                if(!SystemUtils.openStoreListing(activity, item.getStringOrEmpty("package")))
                    Toast.makeText(activity, AppBase.getLocalizedString(R.string.app_can_not_run), Toast.LENGTH_SHORT).show();
                com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_all", "menu_all_app_store");
                break;
            case 4:
                // Index 4 reloads the list so hidden images disappear at once; index 5 only
                // records the package.
                NotificationStorage.addPackageTo("NotificationStorage_hide_img_packages", item.getString("package"));
                activity.reloadList();
                com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_all", "menu_all_hide_app_imgs");
                break;
            case 5:
                NotificationStorage.addPackageTo("NotificationStorage_ignore_img_packages", item.getString("package"));
                com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_all", "menu_all_ignore_app_imgs");
                break;
            case 6:
                Log.v("NotificationStorage", "removeNotificationsImgsByPackageId: " + packageId);
                // The loading dialog is shown first and closed by the dismissLoading callback
                // passed to TaskRunner along with a type 2 DbActionSupplier.
                DialogHelper.showLoading(activity, AppBase.getLocalizedString(R.string.wait));
                TaskRunner.executeThenRun("NotificationStorage, removeNotificationsImgsByPackageId",
                        new DbActionSupplier((byte)2, packageId),
                        DialogHelper::dismissLoading);
                com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_all", "menu_all_delete_notifications_imgs");
                break;
            case 7:
                NotificationStorage.addPackageTo("NotificationStorage_disabled_packages", item.getString("package"));
                com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_all", "menu_all_ignore_app_notifications");
                break;
            case 9:
                // Index 9 combines 7 and 8: the package is disabled before its notifications are
                // deleted, and no analytics event is logged.
                NotificationStorage.addPackageTo("NotificationStorage_disabled_packages", item.getString("package"));
                NotificationStorage.removeNotificationsByPackageId(activity, packageId, menuItem.getDataId());
                break;
            case 8:
                NotificationStorage.removeNotificationsByPackageId(activity, packageId, menuItem.getDataId());
                com.google.common.util.concurrent.AnalyticsEvents.logEvent("menu_all", "menu_all_delete_notifications");
                break;
        }
    }
}
