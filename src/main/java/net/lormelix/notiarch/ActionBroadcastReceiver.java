/*
 * Routes broadcasts to one of two screens, chosen by the mode given at construction. Mode 0 treats
 * the held activity as AMain and reloads its notification list on storage updates. Any other mode
 * treats it as APremium and refreshes it after a purchase update. The activity reference is cast
 * on every broadcast, so the mode must match the activity's actual class.
 */
package net.lormelix.notiarch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.lormelix.util.Log;

/**
 * Multi-purpose BroadcastReceiver.
 */
public final class ActionBroadcastReceiver extends BroadcastReceiver {
    /**
     * 0 selects the AMain branch; every other value selects the APremium branch.
     */
    private final int mode;
    private final BaseActivity activity;

    public ActionBroadcastReceiver(BaseActivity baseActivity, int mode) {
        super();
        this.mode = mode;
        activity = baseActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch(mode) {
            case 0: { //AMain
                AMain mainActivity = (AMain)activity;
                Log.v("AMain", "broadcastReceiver, onReceive");
                if(intent == null)
                    return;

                String action = intent.getAction();
                if(action == null)
                    return;

                if(action.equals("NOTIFICATION_STORAGE_UPDATED")) {
                    // No reload when the adapter is not built yet or while a search is active.
                    if(mainActivity.adapter != null && !mainActivity.isSearchActive()) {
                        int packageId = intent.getIntExtra("packageId", 0);
                        int selectedPackageId = mainActivity.packageHelper != null ? mainActivity.packageHelper.selectedPackageId : 0;
                        // A selected id of 0 reloads on any update; otherwise only the matching
                        // package reloads, e.g. selected 5 reloads for packageId 5 but ignores 7.
                        // A missing packageId extra reads as 0.
                        if(selectedPackageId == 0 || selectedPackageId == packageId) { //reload list
                            mainActivity.showLoading();
                            mainActivity.reloadList();
                        }
                    }
                }
            }break;

            default: { //APremium
                APremium premiumActivity = (APremium)activity;

                if(intent == null)
                    return;

                String action = intent.getAction();
                Log.v("APremium", "actionReceiver, onReceive: " + action);
                if("ACTION_NON_CONSUMABLE_PURCHASE_UPDATED".equals(action)) {
                    // A missing premiumChanged extra counts as true, so the thank-you toast and
                    // refresh run unless the sender explicitly passes false.
                    if(intent.getBooleanExtra("premiumChanged", true)) { //non-consumable item update, refresh view
                        Toast.makeText(premiumActivity, premiumActivity.getString(R.string.donate_thank_you), Toast.LENGTH_LONG).show();
                        premiumActivity.refreshView();
                    }
                }
            }break;
        }
    }
}
