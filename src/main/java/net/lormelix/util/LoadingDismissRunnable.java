/*
 * Dismisses the loading dialog through DialogHelper and then runs the optional onDismiss.
 */
package net.lormelix.util;

public final class LoadingDismissRunnable implements Runnable {
    public final short dialogId;
    public final Runnable onDismiss;

    public LoadingDismissRunnable(Runnable onDismiss, long dialogId) {
        // Narrowed to short for the log line only, so values above 32767 wrap.
        this.dialogId = (short) dialogId;
        this.onDismiss = onDismiss;
    }

    @Override
    public final void run() {
        Log.v("HDialog", "dismissLoading: " + dialogId);
        DialogHelper.dismissLoading();
        if (onDismiss != null)
            onDismiss.run();
    }

}
