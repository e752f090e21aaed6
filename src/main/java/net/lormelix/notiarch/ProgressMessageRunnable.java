/*
 * Sets the loading dialog text to the localized wait string followed by "current / total", for
 * example "3 / 10". The number printed is totalCount, which keeps the int exactly as it was
 * passed.
 */
package net.lormelix.notiarch;

import net.lormelix.util.AppBase;
import net.lormelix.util.DialogHelper;

public final class ProgressMessageRunnable implements Runnable {

    public final int current;
    public final byte total;
    private final int totalCount;

    public ProgressMessageRunnable(int current, int total) {
        this.current = current;
        this.total = (byte) total;
        this.totalCount = total;
    }

    @Override
    public final void run() {
        DialogHelper.setLoadingMessage(AppBase.getLocalizedString(R.string.wait)
            + " " + current
            + " / " + totalCount);
    }
}
