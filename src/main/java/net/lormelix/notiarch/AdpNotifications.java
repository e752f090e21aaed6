package net.lormelix.notiarch;

import java.util.Set;

import androidx.lifecycle.MutableLiveData;

/**
 * State of the "hide pictures" list shared with the notification lists: the ids of the packages
 * whose pictures are hidden (null = not loaded, read again from the
 * NotificationStorage_hide_img_packages pref), and a signal posted when that pref changes.
 */
public final class AdpNotifications {
    public static volatile Set<Integer> packageIdsImgHide;
    public static final Updates imageHideUpdates = new Updates();

    /** Posts a package id (-1 = any) to its observers on the main thread. */
    public static final class Updates extends MutableLiveData<Integer> {
        public void post(int packageId) {
            postValue(packageId);
        }
    }
}
