/*
 * Long-press handler for a clickable link inside a larger view. It logs the link, shows the
 * containing view as pressed for 250 ms, then triggers that view's own long click and consumes the
 * event. A long press on a link therefore acts as a long press on the containing view.
 */
package net.lormelix.notiarch;

import android.view.View;

import net.lormelix.util.Log;
import net.lormelix.util.SystemUtils;

public final class SupportLinkLongClickListener implements View.OnLongClickListener {

    public final View view;

    public SupportLinkLongClickListener(View view) {
        this.view = view;
    }

    @Override
    public final boolean onLongClick(View clickedLink) {
        Log.v("AdpNotifications", "supportClickableLinks, onLongClick: ".concat(SystemUtils.describeView(clickedLink)));
        view.setPressed(true);
        view.postDelayed(() -> view.setPressed(false), 250L);
        view.performLongClick();
        return true;
    }
}
