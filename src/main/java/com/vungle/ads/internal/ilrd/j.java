package com.vungle.ads.internal.ilrd;

import android.widget.Toast;

import net.lormelix.util.AppBase;
import net.lormelix.util.Dialogs;

/** Runs one of several small tasks on its string, chosen by the action code. */
public final class j implements Runnable {
    public final String eventName;
    public final byte action;
    public j(String eventName, byte action) { this.action = action; this.eventName = eventName; }

    @Override
    public final void run() {
        byte action = this.action;
        String eventName = this.eventName;
        // Action 0 reports a capture failure for eventName, 1 shows it as a long toast, and 2 or
        // any other code shows it in a dialog.
        switch (action) {
            case 0:
                IlrdClient.reportCaptureFailure(eventName);
                return;
            case 1:
                Toast.makeText(AppBase.instance, eventName, Toast.LENGTH_LONG).show();
                return;
            case 2:
                Dialogs.show(eventName);
                return;
            default:
                Dialogs.show(eventName);
                return;
        }
    }
}
