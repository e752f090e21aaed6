/*
 * Robolectric checks of the Pro screen as opened from settings: billing unavailable, a buy tap
 * without SKUs, a paid subscription, a purchase that fails the licence check, owned-query updates,
 * and the hidden debug dialog. Each test opens settings, clicks the Pro preference and builds APro
 * from the intent that click started. Purchases are fed straight into a new PlayBillingProvider on
 * that activity, either through purchaseListener or through billingManager. Static state in
 * AppBase and Log is reset before each test, and the Pro activity is destroyed after it.
 */
package net.lormelix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.Collections;

import net.lormelix.ads.HAdsHelper;
import net.lormelix.notiarch.APro;
import net.lormelix.notiarch.ASettings;
import net.lormelix.notiarch.R;
import net.lormelix.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Kept in a field so tearDown can take the Pro activity through pause, stop and destroy after
     * each test.
     */
    private ActivityController<APro> proController;

    @Before
    public void setUp() {
        // Preferences of this test's application, not the ones an earlier test cached.
        net.lormelix.util.AppBase.sharedPrefs = null;
        // Log's debug tap count and time, its dialog and its last error are static; they are
        // cleared so tap counting and lastError checks start fresh.
        Log.debugTapCount = 0;
        Log.lastDebugTapTime = 0;
        Log.currentDialog = null;
        Log.lastError = null;
    }

    @After
    public void tearDown() {
        // Null when a test failed before openProFromSettings built the activity.
        if (proController != null)
            proController.pause().stop().destroy();
    }

    /**
     * Builds a Purchase from its JSON and a fixed signature string. Only productId and orderId
     * vary, the token is "token-" plus the orderId, and the purchase is always in state 0 and
     * acknowledged.
     */
    private static Purchase subscriptionPurchase(String productId, String orderId) throws Exception {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"net.lormelix.notiarch\","
                + "\"productId\":\"" + productId + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-" + orderId + "\",\"acknowledged\":true}", "signature");
    }

    /** Settings -> Pro, as the user taps it: the screen that opens. */
    private ActivityController<APro> openProFromSettings() {
        ASettings settings = Robolectric.buildActivity(ASettings.class).setup().get();
        PreferenceFragmentCompat prefs = null;
        for (Fragment f : settings.getSupportFragmentManager().getFragments())
            if (f instanceof PreferenceFragmentCompat)
                prefs = (PreferenceFragmentCompat) f;
        assertNotNull(prefs);
        Preference pro = prefs.findPreference("action_pro");
        assertNotNull(pro);
        pro.performClick();
        // The click must start APro, and that same intent then builds the activity, as in the
        // app's own flow.
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(APro.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and billing
        // start-up exist.
        proController = Robolectric.buildActivity(APro.class, started).setup();
        return proController;
    }

    /** Lets the billing answer arrive: the delayed SKU query, then the poll that gives up on it. */
    private static void waitForBillingAnswer() throws InterruptedException {
        // Two seconds of looper time run the delayed SKU query. Then 80 rounds of a 100 ms real
        // sleep, about 8 s, each followed by an idle, let work finished on other threads post back
        // and run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 80; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void proScreenShowsUnavailableWhenBillingIsUnavailable() throws Exception {
        APro pro = openProFromSettings().get();
        waitForBillingAnswer();

        // With no billing service, the check view shows the unavailable text, neither the buy nor
        // the thank-you section shows, and ads stay allowed.
        assertEquals(View.VISIBLE, pro.billingCheckView.getVisibility());
        assertEquals(BillingParent.serviceNotAvailableString(), pro.billingCheckView.getText().toString());
        assertEquals(View.GONE, pro.buySection.getVisibility());
        assertEquals(View.GONE, pro.thxSection.getVisibility());
        assertFalse(BillingParent.isPremium(false));
        assertFalse(BillingParent.hasAnySubscription());
        assertTrue(HAdsHelper.isAllowed());
    }

    @Test
    public void buyTapReportsFailureAndChangesNothing() {
        APro pro = openProFromSettings().get();
        // Only idles and does not wait for the billing answer, so no SKUs are loaded when the
        // button is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        pro.findViewById(R.id.bSubs1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // lastError is also the assertion message, so a failure shows the error actually logged.
        assertTrue(Log.lastError, Log.lastError.contains("launchPurchaseFlow, empty available skus"));
        assertFalse(BillingParent.isPremium(false));
        assertFalse(BillingParent.hasAnySubscription());
        assertTrue(HAdsHelper.isAllowed());
        // No activity was started, so no purchase flow opened.
        assertEquals(null, shadowOf(pro).getNextStartedActivity());
    }

    @Test
    public void paidSubscriptionShowsThankYouAndStopsAds() throws Exception {
        APro pro = openProFromSettings().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The paid answer is set here, by the test: a verified, acknowledged subscription purchase
        // reaches the app's purchase sink.
        Purchase purchase = subscriptionPurchase("donate_subs_1m", "GPA.1234-5678");
        // A second provider on the same activity; its purchaseListener takes purchases directly,
        // apart from the billingManager path that purchaseFailingTheLicenceCheckChangesNothing
        // uses.
        PlayBillingProvider provider = new PlayBillingProvider(pro);
        // A null BillingResult is passed on this path, and only the purchase list is used.
        provider.purchaseListener.onPurchasesUpdated(null, Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(BillingParent.hasAnySubscription());
        assertEquals(View.VISIBLE, pro.thxSection.getVisibility());
        assertEquals(View.GONE, pro.buySection.getVisibility());
        String owned = pro.subsDescView.getText().toString();
        // The owned description shows the order id in parentheses.
        assertTrue(owned, owned.contains("(GPA.1234-5678)"));
        assertFalse(HAdsHelper.isAllowed());
    }

    @Test
    public void sixFastTapsOnOurTeamOpenTheDebugDialog() throws Exception {
        APro pro = openProFromSettings().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView team = pro.findViewById(R.id.tvOurTeam);
        // Five quick taps must not open the dialog yet; the sixth does.
        for (int i = 0; i < 5; i++)
            team.performClick();
        assertEquals(null, Log.currentDialog);
        team.performClick();
        // Waits up to 50 rounds of 100 ms, idling the looper each round, until Log holds the
        // dialog.
        for (int i = 0; i < 50 && Log.currentDialog == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the shadow's latest dialog rather than Log.currentDialog, since the wait loop can
        // end without Log setting it.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void purchaseFailingTheLicenceCheckChangesNothing() throws Exception {
        APro pro = openProFromSettings().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The billing library's own purchase update: its signature can't be verified with the
        // app's licence key, so the purchase is dropped.
        PlayBillingProvider provider = new PlayBillingProvider(pro);
        // Called before billingManager is used; the test destroys that manager at the end.
        provider.initSettings();
        // Response code 0 is the billing library's OK, so only the signature check can reject this
        // purchase.
        provider.billingManager.onPurchasesUpdated(
                com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(subscriptionPurchase("donate_subs_1y", "GPA.9")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(BillingParent.hasAnySubscription());
        assertFalse(BillingParent.isPremium(false));
        assertTrue(HAdsHelper.isAllowed());
        assertEquals(View.GONE, pro.thxSection.getVisibility());
        provider.billingManager.destroy();
    }

    @Test
    public void ownedQueryAnswerDropsSubscriptionsTheStoreNoLongerHolds() throws Exception {
        APro pro = openProFromSettings().get();
        shadowOf(Looper.getMainLooper()).idle();
        PlayBillingProvider provider = new PlayBillingProvider(pro);
        // Two subscriptions, 1m and 6m, are stored first.
        provider.purchaseListener.onPurchasesUpdated(null, java.util.Arrays.asList(
                subscriptionPurchase("donate_subs_1m", "GPA.1"), subscriptionPurchase("donate_subs_6m", "GPA.2")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, BillingParent.getOwnedSubscriptionsIds().size());

        // M takes the store's list of owned purchases: 1m is absent, so it is dropped, and 6m is
        // kept.
        provider.purchaseListener.M(Collections.singletonList(subscriptionPurchase("donate_subs_6m", "GPA.2")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("donate_subs_6m"), BillingParent.getOwnedSubscriptionsIds());

        // No answer at all (null) keeps what is stored.
        provider.purchaseListener.M(null);
        assertEquals(Collections.singletonList("donate_subs_6m"), BillingParent.getOwnedSubscriptionsIds());
    }
}
