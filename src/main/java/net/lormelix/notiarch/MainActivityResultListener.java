/*
 * Reacts to a result returned to AMain. An OK result with a true recreate extra finishes and
 * relaunches AMain so it is rebuilt. Every other result, including one with a missing extras
 * bundle, instead calls the interstitial check.
 */
package net.lormelix.notiarch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import net.lormelix.ads.HAdsParent;
import net.lormelix.util.HActivityResult;

public final class MainActivityResultListener implements HActivityResult.OnActivityResult {
    private final AMain activity;

    public MainActivityResultListener(AMain activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result, Bundle extras) {
        ActivityResult activityResult = (ActivityResult)result;
        if(activityResult.getResultCode() == Activity.RESULT_OK && extras != null && extras.getBoolean("recreate", false)) { //restart main activity
            activity.finish();
            activity.startActivity(new Intent(activity, AMain.class));
        }else
            HAdsParent.showInterstitialIfNeeded(activity);
    }
}
