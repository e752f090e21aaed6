package com.vungle.ads.internal.ilrd;

import android.widget.Toast;

import net.lormelix.util.AppBase;
import net.lormelix.util.DialogHelper;

/** Runs one of several small tasks on its string, chosen by the action code. */
public final class j implements Runnable {
    public final String eventName;
    public final byte action;
    public j(String eventName, byte action) { this.action = action; this.eventName = eventName; }

    @Override
    public final void run() {
        byte action = this.action;
        String eventName = this.eventName;
        // Action 1 shows it as a long toast, and 2 or any other code shows it in the loading dialog.
        switch (action) {
            case 1:
                Toast.makeText(AppBase.instance, eventName, Toast.LENGTH_LONG).show();
                return;
            case 2:
                DialogHelper.setLoadingMessage(eventName);
                return;
            default:
                DialogHelper.setLoadingMessage(eventName);
                return;
        }
    }
}
