/*
 * Reacts for the main activity to two kinds of events: the result of an activity it launched, and
 * bundles that describe changes to notification storage. Every reaction goes through the held
 * AMain reference. It reads currentSection, resultCount and the adapters to decide whether to
 * refresh the main list, the current list, the whole section or a single on-screen item. Deferred
 * work is handed to AMainTask2 instances, which are either posted on AMain.mainHandler or passed
 * to the main adapter's reload as its completion step.
 */
package net.lormelix.notiarch;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.Observer;

import net.lormelix.ads.AdsConfig;
import net.lormelix.ads.HAdsParent;
import net.lormelix.util.Log;
import net.lormelix.util.ResultCallback;

import unnamed.EnumUtils;

public final class AMainObserver implements Observer, com.google.android.material.navigation.k, ResultCallback
{
    private static final String TAG = "AMain";

    /**
     * The activity whose lists and state every callback here updates; it is set once in the
     * constructor.
     */
    public final AMain activity;

    public AMainObserver(AMain aMain)
    {
        activity = aMain;
    }

    @Override
    public final void onResult(Bundle resultData, Object result)
    {
        // Only an OK result whose bundle carries recreate=true restarts the activity; a null
        // bundle, another result code or a missing flag all fall through to the ad check.
        if(((ActivityResult) result).getResultCode() == Activity.RESULT_OK && resultData != null
                && resultData.getBoolean("recreate", false))
        {
            activity.finish();
            // AMainTask2 action 2 starts a new AMain 150 ms later from the static handler, after
            // this instance has been told to finish.
            AMain.mainHandler.postDelayed(new AMainTask2(activity, (byte) 2), 150L);
        }
        else
        {
            if(AdsConfig.isEnabled())
                HAdsParent.showInterstitialIfNeeded(activity);
        }
    }

    @Override
    public final void onChanged(Object result)
    {
        Bundle resultData = ((Bundle) result);

        if(resultData != null)
        {
            Log.v(TAG, "storageChangeObserver, currentSection: " + com.google.protobuf.x.k(activity.currentSection));
            Log.dumpBundle(resultData, TAG);

            // A null bundle is ignored, and any other action is only logged and dumped above
            // without changing anything.
            if("NOTIFICATION_STORAGE_UPDATED".equals(resultData.getString("action")))
            {
                String source = resultData.getString("source");
                int packageId = resultData.getInt("packageId", 0);
                long lastId = resultData.getLong("lastId", 0); //zero means no item id

                // A missing source becomes the empty string, which matches no case, so a null
                // source does nothing and needs no separate check.
                switch(source != null ? source : "")
                {
                    // The cache-updated signal matters only while section value 1 is showing;
                    // other sections ignore it.
                    case "mainListCacheUpdated":
                        if(activity.currentSection == 1)
                            activity.refreshList();
                        break;

                    case "add":
                        // A new notification refreshes the list only when section 2 is on screen
                        // and shows the same package, for example packageId 7 added while package
                        // 7 is displayed.
                        if(activity.currentSection == 2 && activity.isPackageShown(packageId))
                            activity.refreshList();
                        break;

                    case "remove":
                        // Without an item id there is nothing to drop from the screen, so a zero
                        // lastId skips both the main-list refresh and onItemRemoved.
                        if(lastId != 0) //if a notification item is removed
                        {
                            if(activity.currentSection == 1)
                                activity.refreshMainList(true);
                            activity.onItemRemoved((int) lastId);
                        }
                        break;

                    case "removeNotificationsByPackageId":
                        // The branches below switch on the ordinal that EnumUtils returns for the
                        // section; ordinals 0 to 3 are handled and any other value does nothing.
                        switch(EnumUtils.ordinal(activity.currentSection))
                        {
                            case 0:
                                activity.refreshMainList(true);
                                if(lastId != 0) //if a notification item is removed
                                    activity.onItemRemoved((int) lastId);
                                break;

                            case 1:
                                if(activity.isPackageShown(packageId))
                                {
                                    // The pager reset and the change notification for position 0
                                    // run only when a pager adapter exists.
                                    if(activity.pagerAdapter != null)
                                    {
                                        activity.pagerAdapter.reset();

                                        activity.changeListener.onChange(0, null);
                                    }
                                }
                                break;

                            case 2:
                                activity.refreshList();
                                break;

                            case 3:
                                if(activity.isPackageShown(packageId))
                                {
                                    activity.resultCount = 0;
                                    activity.reloadSection();
                                }
                                break;
                        }
                        break;
                    case "removeNotificationsImgsByPackageId":
                        // All three image caches are cleared before any branch runs, so the lists
                        // reloaded below cannot be served images cached before the removal.
                        BitmapCache.clearCache();
                        ListRefresher.clearCache(); //clear cache
                        GalleryAdapter.clearCache();
                        switch(EnumUtils.ordinal(activity.currentSection))
                        {
                            case 0:
                                activity.refreshMainList(true);
                                break;

                            case 1:
                                if(activity.isPackageShown(packageId))
                                    activity.refreshList();
                                break;

                            case 2:
                                activity.refreshList();
                                break;

                            case 3:
                                // A resultCount of 0 or one equal to the affected package id
                                // triggers a reload; its completion step, AMainTask2 action 3,
                                // reports the grid item count and ends loading.
                                if(activity.resultCount == 0 || activity.resultCount == packageId)
                                {
                                    if(activity.mainAdapter != null)
                                        activity.mainAdapter.reload(new AMainTask2(activity, (byte) 3));
                                }
                                break;
                        }
                        break;
                    case "removeNotificationImg":
                        // Only the picture of one item changes, so most branches update that item
                        // in place through onItemImageRemoved instead of reloading a list.
                        switch(EnumUtils.ordinal(activity.currentSection))
                        {
                            case 0:
                                activity.refreshMainList(true);
                                if(lastId != 0) //if a notification item is removed
                                    activity.onItemImageRemoved((int) lastId); //update on-screen item's picture too
                                break;

                            case 1:
                                if(activity.isPackageShown(packageId))
                                {
                                    if(lastId != 0) //if a notification item is removed
                                        activity.onItemImageRemoved((int) lastId); //update on-screen item's picture too
                                }
                                break;

                            case 2:
                                if(lastId != 0) //if a notification item is removed
                                    activity.onItemImageRemoved((int) lastId); //update on-screen item's picture too
                                break;

                            case 3:
                                if((activity.resultCount == 0 || activity.resultCount == packageId)
                                        && lastId != 0) //if a notification item is removed
                                    activity.onItemImageRemoved((int) lastId); //update on-screen item's picture too
                                break;
                        }
                        break;
                    case "addPicture":
                        // This source compares currentSection directly with 4, then applies the
                        // same resultCount filter as the grid reloads above.
                        if(activity.currentSection == 4
                                && (activity.resultCount == 0 || activity.resultCount == packageId))
                        {
                            if(activity.mainAdapter != null)
                                activity.mainAdapter.reload(new AMainTask2(activity, (byte) 3));
                        }
                        break;
                    case "cleanByLimits":
                    case "cleanAll":
                        // Both bulk cleanups are handled the same way: ordinal 0 refreshes the
                        // main list, ordinals 1 and 2 reset the section and load it again, and 3
                        // reloads the grid adapter.
                        switch(EnumUtils.ordinal(activity.currentSection))
                        {
                            case 0:
                                activity.refreshMainList(true);
                                break;
                            case 1:
                            case 2:
                                activity.resetSection();
                                activity.loadSection(true, true);
                                break;
                            case 3:
                                if(activity.mainAdapter != null)
                                    activity.mainAdapter.reload(new AMainTask2(activity, (byte) 3));
                                break;
                        }
                        break;
                }
                Log.v(TAG, "storageChangeObserver, end");
            }
        }
    }
}
