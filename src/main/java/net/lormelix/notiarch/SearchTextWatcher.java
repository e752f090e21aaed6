/*
 * Debounces search input for AMain: each text change cancels any pending refresh and, when
 * searching is allowed, schedules it again one second later on the main handler.
 */
package net.lormelix.notiarch;

import android.text.Editable;
import android.text.TextWatcher;

import net.lormelix.util.Log;

public final class SearchTextWatcher implements TextWatcher {
    private final AMain activity;

    public SearchTextWatcher(AMain activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.v("AMain", "afterTextChanged: " + s);

        // Removing first means that typing three letters quickly yields one search, one second
        // after the last letter; when canSearch is false, the pending search stays cancelled.
        AMain.MAIN_HANDLER.removeCallbacks(activity.refreshAction);
        if(!activity.canSearch())
            return;

        Log.v("AMain", "afterTextChanged: set runnable to postDelayed");
        AMain.MAIN_HANDLER.postDelayed(activity.refreshAction, 1000L); //perform search with a little delay, so user can type more
    }
}
