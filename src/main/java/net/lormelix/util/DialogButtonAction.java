/*
 * Handles a dialog button click with one action picked by the byte kind given at construction:
 * dismiss, do nothing, clear the in-memory log, reset rta_launch_times and stamp
 * rta_ask_later_date, or set rta_opt_out.
 */
package net.lormelix.util;

import android.content.DialogInterface;

//dialog button actions
public final class DialogButtonAction implements DialogInterface.OnClickListener
{
    public final byte kind;

    public DialogButtonAction(byte kind)
    {
        this.kind = kind;
    }

    private void noOp(DialogInterface dialogInterface, int buttonIdx)
    {}

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch(kind)
        {
            case 0:
                dialog.dismiss();
                return;
            case 1:
                return;
            case 2:
            {
                // Clears while holding the buffer's own monitor, so code that also locks logBuffer
                // cannot see a half-cleared list.
                synchronized(Log.logBuffer)
                {
                    Log.logBuffer.clear();
                }
                Log.lastError = null;
                return;
            }
            case 3:
                SystemUtils.remove("rta_launch_times");
                SystemUtils.putLong(System.currentTimeMillis(), "rta_ask_later_date");
                return;
            default:
                // Any kind outside 0 to 3 lands here; the flag is saved and mirrored in
                // RateState.optedOut for code already running.
                SystemUtils.putBoolean("rta_opt_out", true);
                RateState.optedOut = true;
                return;
        }
    }
}
