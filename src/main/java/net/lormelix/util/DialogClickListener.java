/*
 * Runs one of three actions when a dialog button is clicked, picked by kind: 0 clears
 * Log.logBuffer under its lock and resets Log.currentDialog, 1 removes rta_launch_times and stores
 * the current time under rta_ask_later_date, and any other value stores rta_opt_out and sets
 * RateState.optedOut.
 */
package net.lormelix.util;

import android.content.DialogInterface;

import java.util.ArrayDeque;

public final class DialogClickListener implements DialogInterface.OnClickListener
{

    public final byte kind;

    public DialogClickListener(byte kind)
    {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch(kind)
        {
            case 0:
                ArrayDeque logBuffer = Log.logBuffer;
                synchronized(logBuffer)
                {
                    logBuffer.clear();
                }
                Log.currentDialog = null;
                break;

            case 1:
                SettingsUtils.remove2("rta_launch_times");
                SettingsUtils.putLong2(System.currentTimeMillis(), "rta_ask_later_date");
                break;

            default:
                SettingsUtils.putBoolean2("rta_opt_out", true);
                RateState.optedOut = true;
                break;
        }
    }
}
