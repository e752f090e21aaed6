package com.vungle.ads.internal.ilrd;

import android.widget.Toast;

import net.lormelix.util.AppBase;
import net.lormelix.util.DialogHelper;

/** Runs one of several small tasks on its string, chosen by the action code. */
public final class MessageRunnable implements Runnable {
    public final String message;
    public final byte action;
    public MessageRunnable(String message, byte action) { this.action = action; this.message = message; }

    @Override
    public final void run() {
        // Action 1 shows it as a long toast, and 2 or any other code shows it in the loading dialog.
        switch (action) {
            case 1:
                Toast.makeText(AppBase.instance, message, Toast.LENGTH_LONG).show();
                return;
            case 2:
                DialogHelper.setLoadingMessage(message);
                return;
            default:
                DialogHelper.setLoadingMessage(message);
                return;
        }
    }
}
