/*
 * Screen that offers a one-time purchase of the "no_ads" product. onCreate binds the panels and
 * starts billing setup. Each onStart registers a billing-broadcast receiver and calls refreshView,
 * and onStop unregisters it. refreshView shows an already-purchased panel for premium users and
 * otherwise requests available products through PremiumSkusListener.
 */
package net.lormelix.notiarch;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import net.lormelix.billing.BillingParent;
import net.lormelix.billing.BillingSetup;
import net.lormelix.util.Log;

/**
 * Premium activity that shows premium info and a buy button.
 */
public class APremium extends BaseActivity implements View.OnClickListener{

    /**
     * Final, so the instance registered in onStart is the same one unregistered in onStop.
     */
    public final ActionBroadcastReceiver purchaseReceiver = new ActionBroadcastReceiver(this, 1);

    /**
     * Panels whose visibility refreshView switches between waiting, error, buy, info and
     * already-purchased states.
     */
    public View waitView, errorView, buyView, infoView, alreadyView;
    public AppCompatTextView inappPriceView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.v("APremium", "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_premium);
        setupToolbar(true);
        initRuntimeChecks();

        waitView = findViewById(R.id.vWait);
        errorView = findViewById(R.id.vError);
        buyView = findViewById(R.id.vBuy);
        infoView = findViewById(R.id.vInfo);
        alreadyView = findViewById(R.id.vAlready);
        inappPriceView = (AppCompatTextView)findViewById(R.id.tvInapp1);

        findViewById(R.id.bInapp1).setOnClickListener(this);

        BillingSetup.setUpBilling(this);
    }

    @Override
    public final void onStart() {
        Log.v("APremium", "onStart");
        super.onStart();
        IntentFilter purchaseFilter = BillingParent.getBroadcastIntentFilter();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, purchaseReceiver, purchaseFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Recomputes the panels each time the screen becomes visible.
        refreshView();
    }

    @Override
    public final void onStop() {
        Log.v("APremium", "onStop");
        // unregisterReceiver throws if the receiver is not registered, so the exception is logged
        // instead of failing onStop.
        try {
            unregisterReceiver(purchaseReceiver);
        } catch (Exception e) {
            Log.e("APremium", "onStop, unregisterReceiver exception: " + e.getMessage());
        }
        super.onStop();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Log.v("APremium", "onOptionsItemSelected");
        if(item.getItemId() == android.R.id.home)
            finish();
        // Returns false even after handling home, so the item is reported as not consumed.
        return false;
    }

    @Override
    public final void onDestroy() {
        Log.v("APremium", "onDestroy");
        BillingParent.onDestroyActivity(this);
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to BillingParent after the superclass has seen it.
        BillingParent.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        Log.v("APremium", "onClick");
        switch(v.getId()) {
            case R.id.bInapp1:
                // Within this case the condition is true, so the product id passed is "no_ads".
                BillingParent.launchPurchaseFlow(this, v.getId() == R.id.bInapp1 ? "no_ads" : null);
                break;
        }
    }

    public final void refreshView() {
        Log.v("APremium", "refreshView");

        // Starts from the waiting state, with info shown and every other panel hidden.
        waitView.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.VISIBLE);
        buyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        alreadyView.setVisibility(View.GONE);

        if(BillingParent.isPremium(false)) {
            waitView.setVisibility(View.GONE);
            infoView.setVisibility(View.GONE);
            alreadyView.setVisibility(View.VISIBLE);
        } else {
            // The waiting panel stays visible here, and this activity is handed to
            // PremiumSkusListener with the request.
            BillingParent.getAvailableSkus(new PremiumSkusListener(this), 0);
        }
    }

}
