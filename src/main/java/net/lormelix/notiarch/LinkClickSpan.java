/*
 * A clickable span for a link inside notification text. A click shows a dialog to open the URL,
 * copy it or cancel. Opening goes through DialogClickListener action 1 with the adapter as host.
 * The text view's tag is set before the dialog appears, and a deferred action on the same view is
 * posted 200 ms later through the host's handler.
 */
package net.lormelix.notiarch;

import android.graphics.drawable.Drawable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

public final class LinkClickSpan extends ClickableSpan {
    public final TextView textView;
    public final String url;
    public final AdpNotifications host;

    public LinkClickSpan(AdpNotifications host, TextView textView, String url) {
        this.textView = textView;
        this.url = url;
        this.host = host;
    }

    @Override
    public final void onClick(View widget) {
        TextView textView = this.textView;
        AdpNotifications host = this.host;
        // Clicks are ignored while the activity has no window focus, for example while another
        // dialog is showing.
        if (!host.activity.hasWindowFocus())
            return;//ignore clicks while the activity has no window focus

        // The tag is set to TRUE before the dialog opens; the deferred action posted at the end
        // targets this same view.
        textView.setTag(Boolean.TRUE);
        String url = this.url;
        Log.v("AdpNotifications", "supportLinkClick: " + url);

        AMain context = host.activity;
        //////////////////////////////////////// Open/copy dialog
        com.google.android.material.dialog.b builder = new com.google.android.material.dialog.b(context);
        androidx.appcompat.app.g params = (androidx.appcompat.app.g) builder.c;
        params.d = params.a.getText(R.string.want_open);
        int tint = BaseActivity.resolveThemeAttr(context, R.attr.colorAccent);
        Drawable icon;
        // If loading or tinting the icon fails, the dialog is still shown, just without an icon.
        try {
            icon = com.google.firebase.b.u(AppBase.appContext, R.drawable.ic_open_new);
            if (icon != null) {
                icon.setTint(tint);
            }
        } catch (Throwable e) {
            Log.e("HImage", "getTintedDrawable", e);
            icon = null;
        }
        params.c = icon;
        // The URL itself is the dialog message, so the user sees the full address before choosing.
        params.f = url;
        builder.w(AppBase.getLocalizedString(R.string.open), new DialogClickListener(host, url, (byte) 1));
        params.k = AppBase.getLocalizedString(R.string.cancel);
        params.l = null;
        builder.t(android.R.string.copyUrl, new com.vungle.ads.internal.presenter.l0(url, (byte) 1));
        builder.a().show();

        // The 200 ms delay lets the dialog open before the deferred action runs on the text view.
        host.handler.postDelayed(new com.vungle.ads.internal.omsdk.DeferredActionRunnable(textView, (byte) 13), 200L);
    }
}
