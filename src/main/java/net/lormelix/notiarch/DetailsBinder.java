/*
 * Fills the gallery's details panel with the text of one notification item and hides each view
 * whose text is empty or repeats another. The run does nothing when the gallery is finishing or
 * when the panel's tag differs from this binder's tag, so a mismatched binder leaves the panel
 * unchanged.
 */
package net.lormelix.notiarch;

import android.text.TextUtils;

import net.lormelix.db.DBDataItem;
import net.lormelix.util.Log;

public final class DetailsBinder implements Runnable {
    public final AGallery gallery;
    public final int tag;
    public final int position;
    public final DBDataItem item;

    public DetailsBinder(AGallery gallery, int tag, int position, DBDataItem item) {
        this.gallery = gallery;
        this.tag = tag;
        this.position = position;
        this.item = item;
    }

    public final void run() {
        AGallery gallery = this.gallery;
        // A panel with a null tag passes this check as well, so it gets bound.
        if (!gallery.isFinishing() && (gallery.detailsPanel.getTag() == null || ((Integer) gallery.detailsPanel.getTag()).intValue() == this.tag)) {
            int position = this.position;
            DBDataItem item = this.item;
            Log.v("AGallery", "bindDetails, pos: " + position + ", item: " + item);
            String title = item.getString("title");
            String text = item.getString("text");
            String textBig = item.getString("textBig");
            String textSub = item.getString("textSub");
            String ticker = item.getString("ticker");
            String sender = item.getString("sender");
            // The sender stands in for a missing ticker unless it equals the title. For example,
            // with title X, sender Y and no ticker, the ticker shows Y.
            if (TextUtils.isEmpty(ticker) && !TextUtils.isEmpty(sender) && !TextUtils.equals(title, sender)) {
                ticker = sender;
            }
            // The ticker is hidden when it is empty or a copy of the title or text, so the same
            // line is not shown twice. 8 is View.GONE and 0 is View.VISIBLE.
            if (TextUtils.isEmpty(ticker) || TextUtils.equals(ticker, title) || TextUtils.equals(ticker, text)) {
                gallery.tickerView.setVisibility(8);
            } else {
                gallery.tickerView.setText(ticker);
                gallery.tickerView.setVisibility(0);
            }
            gallery.titleView.setText(title);
            gallery.titleView.setVisibility(TextUtils.isEmpty(title) ? 8 : 0);
            gallery.textView.setText(text);
            gallery.textView.setVisibility(TextUtils.isEmpty(text) ? 8 : 0);
            gallery.textBigView.setText(textBig);
            // The big text is also hidden when it equals the short text.
            gallery.textBigView.setVisibility((TextUtils.isEmpty(textBig) || TextUtils.equals(textBig, text)) ? 8 : 0);
            gallery.textSubView.setText(textSub);
            gallery.textSubView.setVisibility(TextUtils.isEmpty(textSub) ? 8 : 0);
            gallery.timeView.setText(App.formatTime(item.getLong("time")));
            gallery.timeView.setVisibility(0);
            // The panel is laid out again because several child visibilities may have changed.
            gallery.detailsPanel.requestLayout();
        }
    }
}
