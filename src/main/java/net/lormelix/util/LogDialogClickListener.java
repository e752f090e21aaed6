/*
 * Starts a background task when a log dialog button is clicked and hands its result to a
 * LogDialogConsumer. Kind 1 runs AppTaskRunner kind 10 and feeds consumer kind 2, which shows the
 * log dialog. Every other kind runs MultiTaskCallback kind 9 and feeds consumer kind 1, which
 * opens a chooser for the returned Intent.
 */
package net.lormelix.util;

import android.content.DialogInterface;

import net.lormelix.notiarch.APro;
import net.lormelix.notiarch.AppTaskRunner;
import net.lormelix.notiarch.MultiTaskCallback;
import net.lormelix.util.async.TaskRunner;

public final class LogDialogClickListener implements DialogInterface.OnClickListener
{

    public final byte kind;
    public final APro app;

    public LogDialogClickListener(APro app, byte kind)
    {

        this.kind = kind;
        this.app = app;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch(kind)
        {
            case 0:
                TaskRunner.executeThenAccept("Log, sendAction", new MultiTaskCallback(app, (byte) 9), new LogDialogConsumer(app, (byte) 1));
                break;

            case 1:
                TaskRunner.executeThenAccept("Log, showDialogLog", new AppTaskRunner((byte) 10), new LogDialogConsumer(app, (byte) 2));
                break;

            default:
                TaskRunner.executeThenAccept("Log, sendAction", new MultiTaskCallback(app, (byte) 9), new LogDialogConsumer(app, (byte) 1));
                break;
        }
    }
}
