package net.lormelix.notiarch;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;
import net.lormelix.util.db.DBDataItem;

/**
 * Click listener for the menu shown after long click on a package when AMain list shows
 * all packages with notifications.
 */
public final class ListAllMenuListener implements DialogInterface.OnClickListener {
    private final AMain activity;
    private final DBDataItem item;
    private final int packageId;

    public ListAllMenuListener(AMain amain, DBDataItem item, int packageId) {
        activity = amain;
        this.item = item;
        this.packageId = packageId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.v("AMain", "menuForListAll, onClick, which: " + which);
        // which is the position in the dialog item list, so these cases must follow that order.
        // Other positions do nothing.
        switch(which) {
            case 0: //open package
                String packageName = (String)item.get("package");
                // Null when the package has no launchable activity or is not installed.
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if(launchIntent != null)
                    activity.startActivity(launchIntent);
                else
                    Toast.makeText(activity, R.string.app_can_not_run, Toast.LENGTH_SHORT).show();
                break;

            case 1: //remove all notifications images
                Log.v("NotificationStorage", "removeNotificationsImgsByPackageId: " + packageId);
                // Removes pictures only. The notifications themselves stay.
                TaskRunner.getInstance().executeAsync(new ClearPackagePictureTask(packageId));
                break;

            case 2: //remove all notifications
                NotificationStorage.removeNotificationsByPackageId(packageId);
                break;

            case 3: //add package to disabled packages
                NotificationStorage.addPackageTo("NotificationStorage_disabled_packages", (String)item.get("package"));
                break;

            case 4: //add package to disabled packages and remove all its notifications
                // Combines options 3 and 2: disable the package first, then delete its stored
                // notifications.
                NotificationStorage.addPackageTo("NotificationStorage_disabled_packages", (String)item.get("package"));
                NotificationStorage.removeNotificationsByPackageId(packageId);
                break;
        }
    }
}
