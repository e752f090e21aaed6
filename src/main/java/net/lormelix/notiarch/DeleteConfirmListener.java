/*
 * Handles the positive button of the dialog that deletes one notification. It sets the shared
 * confirmed flag, then removes the item from NotificationStorage and from the helper's adapter.
 */
package net.lormelix.notiarch;

import android.content.DialogInterface;

import net.lormelix.db.DBDataItem;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    public final AdpHelperForPackage helper;
    public final boolean[] confirmed;
    public final DBDataItem item;

    public DeleteConfirmListener(AdpHelperForPackage helper, boolean[] confirmed, DBDataItem item) {
        this.helper = helper;
        this.confirmed = confirmed;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The one-element array is also handed to the DismissListener built in the same swipe
        // handler, so that listener sees this write.
        confirmed[0] = true;
        NotificationStorage.remove(item);
        helper.adapter.removeItem(item);
    }
}
