/*
 * Fills the gallery's detail text views from one stored notification item on the UI thread. It
 * first checks that the gallery still shows the same position. Each field is read from the item by
 * key and its view is hidden when the field is empty. The ticker and the big text are also hidden
 * when they repeat another field, so the same words are not shown twice.
 */
package net.lormelix.notiarch;

import android.text.TextUtils;
import android.view.View;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.Log;

/**
 * Bind notification details on UI thread.
 */
public final class BindDetailsRunnable implements Runnable {
    public final AGallery gallery;
    public final int position;
    public final int pos;
    public final DBDataItem item;

    public BindDetailsRunnable(AGallery gallery, int position, int pos, DBDataItem item) {
        this.gallery = gallery;
        this.position = position;
        this.pos = pos;
        this.item = item;
    }

    @Override
    public final void run() {
        // The layout's tag holds the position currently shown. If it changed after this runnable
        // was posted, binding now would put stale text over a newer notification. A null tag lets
        // binding go ahead.
        if (gallery.isFinishing() || (gallery.notiLayout.getTag() != null &&
                (Integer) gallery.notiLayout.getTag() != position))//ensure the same notification at the same position
            return;

        int pos1 = pos;
        DBDataItem item1 = item;

        Log.v("AGallery", "bindDetails, pos: " + pos1 + ", item: " + item1);

        String title = item1.getString("title");
        String text = item1.getString("text");
        String textBig = item1.getString("textBig");
        String textSub = item1.getString("textSub");
        String ticker = item1.getString("ticker");
        String sender = item1.getString("sender");
        // With no ticker, the sender stands in for it unless the sender equals the title. Example:
        // empty ticker, sender "S", title "T" gives ticker "S". Sender "T" with title "T" leaves
        // the ticker empty, so it is hidden below.
        if (TextUtils.isEmpty(ticker) && !TextUtils.isEmpty(sender) && !TextUtils.equals(title, sender))
            ticker = sender;

        // The ticker is shown only when it adds something: non-empty and different from both title
        // and text.
        if (!TextUtils.isEmpty(ticker) && !TextUtils.equals(ticker, title) && !TextUtils.equals(ticker, text)) {
            gallery.tvTicker.setText(ticker);
            gallery.tvTicker.setVisibility(View.VISIBLE);
        } else {
            gallery.tvTicker.setVisibility(View.GONE);
        }

        gallery.tvTitle.setText(title);
        gallery.tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        gallery.tvText.setText(text);
        gallery.tvText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

        gallery.tvTextBig.setText(textBig);
        // Big text equal to the normal text is hidden, so expanded notifications that repeat their
        // text show it once.
        gallery.tvTextBig.setVisibility(TextUtils.isEmpty(textBig) || TextUtils.equals(textBig, text) ? View.GONE : View.VISIBLE);

        gallery.tvTextSub.setText(textSub);
        gallery.tvTextSub.setVisibility(TextUtils.isEmpty(textSub) ? View.GONE : View.VISIBLE);

        // The stored time is turned into a relative date string, and the time view is always made
        // visible.
        gallery.tvTime.setText(App.formatRelativeDate(item1.getLong("time")));
        gallery.tvTime.setVisibility(View.VISIBLE);
    }
}
