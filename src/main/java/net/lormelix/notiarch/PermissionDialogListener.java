/*
 * Serves both buttons of the notification-access dialog. Type 0 shows a cancellation toast, and
 * any other type opens the system's notification listener settings for this app's
 * NotificationListener service.
 */
package net.lormelix.notiarch;

import android.content.DialogInterface;
import android.widget.Toast;

import net.lormelix.util.AppBase;
import net.lormelix.util.TimeUtil;

/**
 * For handling the notification permission settings
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    /**
     * 0 for the cancel button; any other value opens the settings.
     */
    public final byte type;
    public final AMain activity;

    public PermissionDialogListener(AMain activity, byte type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(type) {
            case 0:
                Toast.makeText(activity, AppBase.getLocalizedString(R.string.permission_cancel), Toast.LENGTH_SHORT).show();
                break;
            default:
                // The service's full class name is passed to the settings helper.
                TimeUtil.openNotificationListenerSettings(activity, NotificationListener.class.getName());
                break;
        }
    }
}
