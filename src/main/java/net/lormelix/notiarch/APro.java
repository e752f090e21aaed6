/*
 * Shows the subscription screen and keeps it in step with billing state. onCreate binds the views
 * and click handling and calls BillingSetup.setUpBilling. onStart attaches billingObserver to
 * BillingChangeManager's live data and redraws the screen, and onStop detaches it. onResume asks
 * BillingParent for owned purchases. refreshView picks the thank-you or buying path and requests
 * available SKUs through a callback. onClick routes taps to subscription management, a hidden
 * debug dialog or the purchase flow.
 */
package net.lormelix.notiarch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.lormelix.billing.BillingChangeManager;
import net.lormelix.billing.BillingParent;
import net.lormelix.billing.BillingSetup;
import net.lormelix.util.AppBase;
import net.lormelix.util.Log;
import net.lormelix.util.DialogHelper;
import net.lormelix.util.LogDialogConsumer;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.async.TaskRunner;

public class APro extends BaseActivity implements View.OnClickListener {
    public static final int[] patternIcons = {
            R.drawable.ciapka,
            R.drawable.kreska,
            R.drawable.zygzak,
            R.drawable.whisky};

    public View buySection;
    public View thxSection;
    public TextView subsDescView;
    public Button subs1Button;
    public Button subs2Button;
    public Button subs3Button;
    public TextView billingCheckView;
    public TextView oldPremiumView;
    public TextView adsStillView;
    /**
     * Registered in onStart and removed in onStop, so it only receives billing changes while the
     * screen is visible.
     */
    public final com.google.firebase.concurrent.g billingObserver = new com.google.firebase.concurrent.g(this, (byte) 25);

    public APro() {
        super(0);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.v("APro", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_pro);
        setupToolbar(true);
        initRuntimeChecks();

        buySection = findViewById(R.id.subsBuySection);
        thxSection = findViewById(R.id.subsThxSection);

        subsDescView = (TextView) findViewById(R.id.tvSubsDesc);
        subs1Button = (Button) findViewById(R.id.bSubs1);
        subs1Button.setOnClickListener(this);
        subs2Button = (Button) findViewById(R.id.bSubs2);
        subs2Button.setOnClickListener(this);
        subs3Button = (Button) findViewById(R.id.bSubs3);
        subs3Button.setOnClickListener(this);
        findViewById(R.id.ivSubsActive).setOnClickListener(this);
        findViewById(R.id.bSubsManage).setOnClickListener(this);
        findViewById(R.id.tvOurTeam).setOnClickListener(this);
        TextView tvSubs1 = (TextView) findViewById(R.id.tvSubs1);
        TextView tvSubs2 = (TextView) findViewById(R.id.tvSubs2);
        TextView tvSubs3 = (TextView) findViewById(R.id.tvSubs3);
        billingCheckView = (TextView) findViewById(R.id.tvBillingCheck);
        oldPremiumView = (TextView) findViewById(R.id.tvOldPremium);
        adsStillView = (TextView) findViewById(R.id.tvAdsStill);
        
        BillingSetup.setUpBilling(this);
    }

    @Override
    public final void onStart() {
        Log.v("APro", "onStart");
        super.onStart();
        // Observing with this activity as lifecycle owner, and before onResume runs, puts the
        // observer in place before the owned-purchase query starts.
        BillingChangeManager.getLiveData().observe(this, billingObserver);
        refreshView();
    }

    @Override
    public final void onStop() {
        Log.v("APro", "onStop");
        BillingChangeManager.getLiveData().removeObserver(billingObserver);
        super.onStop();
    }

    @Override
    public final void onResume() {
        Log.v("APro", "onResume");
        super.onResume();
        // Runs on every return to the foreground, so purchases changed elsewhere are requested
        // again.
        BillingParent.queryOwnedPurchases();
    }

    @Override
    public final void onDestroy() {
        Log.v("APro", "onDestroy");
        // The activity is handed to BillingParent before super.onDestroy, while it is still valid.
        BillingParent.onDestroyActivity(this);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Log.v("APro", "onOptionsItemSelected");
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return false;
    }
    
    public final void refreshView() {
        Log.v("APro", "refreshView");

        // Every section starts hidden so that each call rebuilds visibility from the current state
        // and no earlier refresh leaves a section showing.
        buySection.setVisibility(View.GONE);
        thxSection.setVisibility(View.GONE);
        billingCheckView.setVisibility(View.GONE);

        if(BillingParent.isPremium(false)) {
            oldPremiumView.setVisibility(View.VISIBLE);
            adsStillView.setVisibility(View.VISIBLE);
        } else {
            oldPremiumView.setVisibility(View.GONE);
            adsStillView.setVisibility(View.GONE);
        }

        // A subscriber sees the thank-you section, and the ads-still note is shown even when
        // isPremium(false) was false. Both branches request SKUs with a 1000 ms argument, each
        // with its own callback type.
        if(BillingParent.hasAnySubscription()) {
            buySection.setVisibility(View.GONE);
            thxSection.setVisibility(View.VISIBLE);
            subsDescView.setText(BillingParent.getOwnedSubscriptionsText());
            adsStillView.setVisibility(View.VISIBLE);
            BillingParent.getAvailableSkus(new BillingSkusCallback(this), 1000L);
        } else {
            // The loading dialog is shown only on the non-subscriber path.
            DialogHelper.showLoading(this, AppBase.getLocalizedString(R.string.checking_options));
            BillingParent.getAvailableSkus(new DonateSkusCallback(this), 1000L);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BillingParent.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Log.v("APro", "onClick: " + SystemUtils.describeView(v));
        if(v.getId() == R.id.ivSubsActive || v.getId() == R.id.bSubsManage) {
            BillingParent.openSubscriptionsManager(APro.this);
        } else if(v.getId() == R.id.tvOurTeam) {
            // Each tap is compared with the previous one, not with the first tap. With taps 2 s
            // apart the count goes 0, 1, 2, 3, 4, 5 and fires on the sixth tap. A gap over 3 s
            // resets it to 0. The counter and timestamp are static fields on Log, so they are
            // shared across screens.
            if(Log.lastDebugTapTime > System.currentTimeMillis() - 3000)
                Log.debugTapCount++;
            else
                Log.debugTapCount = 0;
            if(Log.debugTapCount > 4) { //showDialogDebug after 5 fast clicks
                DialogHelper.showLoading(this, null);
                TaskRunner.executeThenAccept("Log, showDialogDebug", new AppTaskRunner((byte) 9), new LogDialogConsumer(this, (byte) 0));
                // Resetting after firing means another run of fast taps is needed to open the
                // dialog again.
                Log.debugTapCount = 0;
            }
            // Updated on every tap, including the one that fired, so the next tap is timed from
            // this one.
            Log.lastDebugTapTime = System.currentTimeMillis();
        } else
            BillingParent.launchPurchaseFlow(this, v.getId() == R.id.bSubs1 ? "donate_subs_1m" : v.getId() == R.id.bSubs2 ? "donate_subs_6m" : v.getId() == R.id.bSubs3 ? "donate_subs_1y" : null);
    }
}
