/*
 * Sets the loading dialog's message to the text, a newline and the percent followed by " %"; e.g.
 * Saving and 40 give Saving\n40 %. FileCopyTask posts it through runOnUiThread with type 1.
 */
package net.lormelix.notiarch;

import net.lormelix.util.DialogHelper;

/**
 * A Runnable for showing a message with a percent value
 */
public final class ProgressToastRunnable implements Runnable {
    public final byte type;
    public final String message;
    public final int percent;

    public ProgressToastRunnable(String message, int percent, byte type) {
        this.type = type;
        this.message = message;
        this.percent = percent;
    }

    @Override
    public final void run() {
        // Types 0, 1 and 2, and any other value through the default label, all produce the same
        // text.
        switch(type) {
            default:
            case 0:
                DialogHelper.setLoadingMessage(message + "\n" + percent + " %");
                break;
            case 1:
                DialogHelper.setLoadingMessage(message + "\n" + percent + " %");
                break;
            case 2:
                DialogHelper.setLoadingMessage(message + "\n" + percent + " %");
                break;
        }
    }
}
