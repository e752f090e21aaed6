package net.lormelix.notiarch;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;

import net.lormelix.util.AppBase;
import net.lormelix.util.AppUtils;

/**
 * Handles a dialog button according to type. Type 0 shows a short cancellation toast. Any other
 * type opens the system notification-access settings, passing NotificationListener's class name.
 */
public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final byte type;
    @NonNull public final AMain main;

    public PermissionClickListener(@NonNull AMain main, byte type) {
        this.type = type;
        this.main = main;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        byte type = this.type;
        AMain main = this.main;
        switch (type) {
            case 0:
                Toast.makeText(main, AppBase.getSettingString(R.string.permission_cancel), Toast.LENGTH_SHORT).show();
                break;
            default:
                AppUtils.openNotificationAccessSettings(main, NotificationListener.class.getName());
                break;
        }
    }
}
