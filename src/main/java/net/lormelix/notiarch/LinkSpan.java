/*
 * Makes a link in notification text clickable. A click opens a dialog that shows the link, with
 * buttons to open it through a DialogClickListener of type 1, to cancel, or to copy it to the
 * clipboard. The text view's tag is set to TRUE during the click and is cleared 200 ms later.
 */
package net.lormelix.notiarch;

import android.graphics.drawable.Drawable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

public final class LinkSpan extends ClickableSpan {
    public final TextView textView;
    public final String link;
    public final AdapterNotifications owner;

    public LinkSpan(AdapterNotifications owner, TextView textView, String link) {
        super();
        this.textView = textView;
        this.link = link;
        this.owner = owner;
    }

    public final void onClick(View widget) {
        TextView view = this.textView;
        AdapterNotifications owner = this.owner;
        // Clicks are ignored while the activity lacks window focus, for example while this dialog
        // is already open.
        if (!owner.activity.hasWindowFocus()) {
            return;
        }

        view.setTag(Boolean.TRUE);

        String link = this.link;
        Log.v("AdpNotifications", "supportLinkClick: " + link);

        AMain activity = owner.activity;
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);

        dialogBuilder.setTitle(net.lormelix.notiarch.R.string.want_open);

        int color = BaseActivity.resolveThemeAttr(activity, net.lormelix.notiarch.R.attr.colorAccent);

        Drawable drawable;
        // A failed icon lookup is logged and the dialog is shown without an icon, so the click is
        // not aborted.
        try {
            drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(AppBase.instance, net.lormelix.notiarch.R.drawable.ic_open_new);
            if (drawable != null) {
                // The icon is tinted with the theme's accent color.
                drawable.setTint(color);
            }
        } catch (Throwable e) {
            Log.e("HImage", "getTintedDrawable", e);
            drawable = null;
        }
        dialogBuilder.setIcon(drawable);
        dialogBuilder.setMessage(link);

        dialogBuilder.setPositiveButton(AppBase
                .getSettingString(net.lormelix.notiarch.R.string.open), new DialogClickListener(owner, link, (byte) 1));
        dialogBuilder.setNegativeButton(AppBase
                .getSettingString(net.lormelix.notiarch.R.string.cancel), null);

        dialogBuilder.setNeutralButton(android.R.string.copyUrl, (dialog, which) -> {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) AppBase.instance.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            // The link serves as both the clip label and the clip text.
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText(link, link));
        });
        dialogBuilder.create().show();

        // The TRUE marker is cleared through the owner's handler after 200 ms.
        owner.mainHandler.postDelayed(() -> view.setTag(null), 200L);
    }
}
