/*
 * Lists packages for a per-package setting stored under prefName. Subclasses reuse the screen by
 * setting prefName, and optionally summary, before calling super.onCreate. That call hands
 * prefName to AdpBlacklist and shows or hides the summary text. Each onStart shows the loading
 * indicator and queues a background reload of the adapter on BackgroundQueue.
 */
package net.lormelix.notiarch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.loadingindicator.LoadingIndicator;

import net.lormelix.util.Log;
import net.lormelix.util.async.TaskRunner;

/**
 * Activity for editing selected packages for blacklist.
 */
public class ABlacklist extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Read only once, when onCreate builds the adapter, so changes made after super.onCreate have
     * no effect.
     */
    public String prefName = "NotificationStorage_disabled_packages";

    public BlacklistAdapter adapter;
    /**
     * A null or empty value hides the summary view.
     */
    public String summary = null;

    public LoadingIndicator pbLoading;

    public ABlacklist() {
        super(0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v("ABlacklist", "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_blacklist);

        setupToolbar(true);
        initRuntimeChecks();

        ListView lvList = findViewById(R.id.lvList);
        // The adapter receives the preference name, so each subclass edits its own list.
        adapter = new BlacklistAdapter(this, prefName);
        lvList.setAdapter(adapter);

        pbLoading = findViewById(R.id.pbLoading);

        TextView tvSummary = findViewById(R.id.tvSummary);
        if(TextUtils.isEmpty(summary))
            tvSummary.setVisibility(View.GONE);
        else {
            tvSummary.setText(summary);
            tvSummary.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.v("ABlacklist", "onOptionsItemSelected");
        if(item.getItemId() == android.R.id.home)
            finish();
        // Returns false for every item, including home after finishing.
        return false;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Log.v("ABlacklist", "onStart");

        pbLoading.setVisibility(View.VISIBLE);

        BlacklistAdapter adapter = this.adapter;
        com.vungle.ads.internal.omsdk.DeferredActionRunnable onLoaded = new com.vungle.ads.internal.omsdk.DeferredActionRunnable(this, (byte) 9);
        //reload is queued while holding the adapter's lock
        synchronized (adapter) {
            // The queued task and its callback both receive the same adapter, and the reload runs
            // on every start, including a return from another screen.
            TaskRunner.executeThenAccept("AdpBlacklist, reload", new MultiTaskCallback(adapter, (byte) 1), new ResultConsumer(adapter, onLoaded, (byte) 2));
        }
    }
}
