/*
 * Sets the loading dialog's message to the wait text followed by the progress and the total, such
 * as 3 / 50; MockDataPopulateTask posts one to the UI thread for each inserted item.
 */
package net.lormelix.notiarch;

import net.lormelix.util.AppBase;
import net.lormelix.util.DialogHelper;

public final class ProgressRunnable implements Runnable {

    public final int progress;
    public final byte total;
    private final int totalCount;

    public ProgressRunnable(int progress, int total) {
        this.progress = progress;
        this.total = (byte) total;
        // The message uses this int copy, since the byte field would turn a total of 200 into -56.
        this.totalCount = total;
    }

    @Override
    public final void run() {
        DialogHelper.setLoadingMessage(AppBase.getSettingString(R.string.wait) + " " + progress + " / " + totalCount);
    }
}
