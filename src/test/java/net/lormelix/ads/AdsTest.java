/*
 * Robolectric checks of the ad flow: the house banner after failed banner loads and its store
 * link, no ads during the first minutes after install, the interstitial counter, consent answers
 * reaching AnalyticsRecorder, and the Pro settings event. Each check builds a real activity and
 * drives time by idling the paused main looper. Ad and analytics state is static, so setUp and
 * tearDown reset it around every test.
 */
package net.lormelix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.time.Duration;

import net.lormelix.notiarch.AMain;
import net.lormelix.notiarch.ASettings;
import net.lormelix.notiarch.R;
import net.lormelix.standin.AdNetwork;
import net.lormelix.standin.AnalyticsRecorder;
import net.lormelix.util.HSettings;
import net.lormelix.util.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() {
        // Preferences of this test's application, not the ones an earlier test cached.
        net.lormelix.util.AppBase.sharedPrefs = null;
        // AnalyticsRecorder and the interstitial counter are static and outlive each test, so they
        // restart empty and at zero.
        AnalyticsRecorder.clear();
        HAdsParent.interstitialCount = 0;
    }

    @After
    public void tearDown() {
        // Stops any running ads so the next test starts with none;
        // interstitialCounterRunsWhileAdsAreOn relies on that state to stop counting.
        HAdsParent.killCurrentAds();
    }

    /**
     * Waits up to 500 × 10 ms, about 5 s, for the start-up work to store app_last_version_int, so
     * that work cannot overwrite the install time set below.
     */
    private static void installedMinutesAgo(int minutes) {
        // App's start-up work (pool) stores the install time when none is stored: let it end first
        for (int i = 0; i < 500 && SystemUtils.getInt2("app_last_version_int") == 0; i++)
            java.util.concurrent.locks.LockSupport.parkNanos(10_000_000L);
        // The arithmetic is in long; for 10 minutes the stored install time lies 600 000 ms in the
        // past.
        SystemUtils.putLong2(System.currentTimeMillis() - minutes * 60_000L, "app_install_time");
    }

    private static PreferenceFragmentCompat prefsOf(ASettings settings) {
        for (Fragment f : settings.getSupportFragmentManager().getFragments())
            if (f instanceof PreferenceFragmentCompat)
                return (PreferenceFragmentCompat) f;
        // Fails at once if the settings activity holds no preference fragment, instead of
        // returning null.
        throw new AssertionError("no preference fragment");
    }

    private static void idle(long seconds) {
        // Advances the paused main looper's clock, so posts delayed up to that many seconds, such
        // as ad loads and refreshes, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void houseBannerShowsAfterAdLoadsFailAndOpensItsStoreListing() {
        // Ten minutes is past the five-minute gate that noAdsBeforeFiveMinutesAfterInstall checks
        // with two.
        installedMinutesAgo(10);
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        idle(1);
        ViewGroup container = main.findViewById(R.id.adContainer);
        // One second in, the first failed load has not yet brought the house banner.
        assertFalse(container.getChildAt(0) instanceof ImageView);

        // The second failed load of the banner (the network refreshes it) brings the house banner.
        idle(AdNetwork.BANNER_REFRESH_MS / 1000 + 1);
        View banner = container.getChildAt(0);
        assertTrue(banner instanceof ImageView);
        // The tag names the promoted package, and the store intent opened by the click must
        // contain the same name.
        assertEquals("banner_net.lormelix.weather", banner.getTag());

        banner.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertNotNull(store);
        // The URI is passed as the message, so a failure shows what was opened.
        assertTrue(String.valueOf(store.getData()), String.valueOf(store.getData()).contains("net.lormelix.weather"));
        assertTrue(AnalyticsRecorder.eventNames().contains("ad_click"));
    }

    @Test
    public void noAdsBeforeFiveMinutesAfterInstall() {
        installedMinutesAgo(2);
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        // Three full refresh periods pass, and still nothing is added while the install is two
        // minutes old.
        idle(AdNetwork.BANNER_REFRESH_MS / 1000 * 3);
        ViewGroup container = main.findViewById(R.id.adContainer);
        assertEquals(0, container.getChildCount());
        assertFalse(HAdsParent.adIsLive(main));
    }

    @Test
    public void interstitialCounterRunsWhileAdsAreOn() {
        installedMinutesAgo(10);
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        idle(1);
        // Each of the six calls is counted while ads run.
        for (int i = 0; i < 6; i++)
            HAdsParent.showInterstitialIfNeeded(main);
        assertEquals(6, HAdsParent.interstitialCount);

        // Without running ads nothing is counted.
        HAdsParent.killCurrentAds();
        HAdsParent.showInterstitialIfNeeded(main);
        assertEquals(6, HAdsParent.interstitialCount);
    }

    @Test
    public void consentAnswerChangesTheAdConsentAnalyticsRecords() {
        ASettings settings = Robolectric.buildActivity(ASettings.class).setup().get();
        Preference consent = prefsOf(settings).findPreference("ads_interest_based_action");
        assertNotNull(consent);

        consent.performClick();
        // Runs the posted work that shows the consent dialog before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default passed is the opposite of the expected value, so the assertion holds only if
        // the answer was actually stored; the same holds for the denial below.
        assertTrue(HSettings.getBoolean("ads_interest_based", false));
        assertEquals("granted", AnalyticsRecorder.consent.get("ad_personalization"));
        assertEquals("granted", AnalyticsRecorder.consent.get("ad_storage"));

        // A second click opens a new dialog, and the negative button this time must turn both the
        // preference and ad_personalization to denied.
        consent.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HSettings.getBoolean("ads_interest_based", true));
        assertEquals("denied", AnalyticsRecorder.consent.get("ad_personalization"));
    }

    @Test
    public void openingProFromSettingsLogsItsEvent() {
        ASettings settings = Robolectric.buildActivity(ASettings.class).setup().get();
        prefsOf(settings).findPreference("action_pro").performClick();
        assertTrue(AnalyticsRecorder.eventNames().contains("settings"));
        boolean found = false;
        // Checks the event's item_id too, since the name alone does not show that the Pro entry
        // sent it.
        for (androidx.core.util.Pair<String, android.os.Bundle> e : AnalyticsRecorder.events)
            if ("settings".equals(e.first) && "settings_pro".equals(e.second.getString("item_id")))
                found = true;
        assertTrue(found);
    }
}
