/*
 * Runnable that shows its message in a way chosen by mode: 0 shows a long toast on the application
 * context, and any other value sets it as DialogHelper's loading message. A toast needs a thread
 * with a Looper.
 */
package net.lormelix.db;

import android.widget.Toast;

import net.lormelix.util.AppBase;
import net.lormelix.util.DialogHelper;

public final class ToastRunnable implements Runnable {
    public final byte mode;
    public final String message;

    public ToastRunnable(final String str, byte b) {
        this.mode = b;
        this.message = str;
    }

    public final void run() {
        switch(this.mode) {
            case (byte) 0:
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(AppBase.instance, this.message, 1).show();
                break;
            case (byte) 1:
                DialogHelper.setLoadingMessage(this.message);
                break;
            default:
                DialogHelper.setLoadingMessage(this.message);
                break;
        }
    }
}
