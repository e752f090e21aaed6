/*
 * Empties the shared RateState.entries collection each time a dialog this listener is registered
 * on is dismissed, whatever closed it.
 */
package net.lormelix.util;

import android.content.DialogInterface;

public final class ClearOnDismissListener implements DialogInterface.OnDismissListener {

    @Override
    public final void onDismiss(DialogInterface dialog) {
        RateState.entries.clear();
    }
}
