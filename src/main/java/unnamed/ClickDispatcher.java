/*
 * One OnClickListener class serves several unrelated views; the byte kind set at construction
 * picks both the action and the type that target is cast to. Kinds 12 and 13 act on an activity
 * (opening a store listing, or opening the notification behind the gallery page being shown), 14
 * toggles gallery overlays, 15 forwards the click to a preference's click listener, and any other
 * kind flips a switch preference. A target of the wrong type for its kind fails with
 * ClassCastException only when the view is clicked, not when the listener is built.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.preference.Preference;

import net.lormelix.db.DBDataItem;
import net.lormelix.notiarch.AGallery;
import net.lormelix.notiarch.App;
import net.lormelix.notiarch.GalleryAdapter;
import net.lormelix.notiarch.GalleryRef;
import net.lormelix.notiarch.NotificationStorage;
import net.lormelix.util.SystemUtils;
import net.lormelix.util.Log;
import net.lormelix.util.view.ClickableDisabledPreference;
import net.lormelix.util.view.TwoTargetSwitchPreference;

public final class ClickDispatcher implements View.OnClickListener {
    public final byte kind;
    public final Object target;

    public ClickDispatcher(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }

    // kind selects which action is run on the target
    @Override
    public final void onClick(View v) {
        // Kinds other than 12 to 15 fall to default, which needs a
        // TwoTargetSwitchPreference.
        switch (this.kind) {
            case 12:
                SystemUtils.openStoreListing((Activity) this.target, "net.lormelix.weather");
                // Logs the click as a self-promotion banner click after the store listing has been
                // opened.
                com.google.firebase.concurrent.Analytics.logAdClick("self", "self", "BANNER", "banner_net.lormelix.weather", "simweather_320x50");
                return;
            case 13:
                AGallery aGallery = (AGallery) this.target;
                // The item comes from the gallery's adapter at the pager's current position; a
                // null item means there is nothing to open and the tap is ignored.
                DBDataItem item = aGallery.adapter.getItem(aGallery.pager.getCurrentItem());
                if (item != null) {
                    // The item's id_package column is used to look up the package passed along
                    // with the item.
                    App.openNotificationFromItem(aGallery, item, NotificationStorage.getPackageById(item.getInt("id_package")));
                    com.google.firebase.concurrent.Analytics.logEvent("gallery", "gallery_open_noti");
                    return;
                }
                return;
            case 14:
                // With no click listener on the adapter, the tap does nothing.
                GalleryRef callback = ((GalleryAdapter) this.target).clickListener;
                if (callback != null) {
                    AGallery gallery = callback.gallery;
                    Log.v("AGallery", "onTap");
                    // overlaysShown picks the direction, so successive taps alternate between
                    // hiding and showing.
                    if (gallery.overlaysShown) {
                        gallery.hideOverlays();
                        return;
                    } else {
                        gallery.showOverlays();
                        return;
                    }
                }
                return;
            case 15:
                Preference preference = (ClickableDisabledPreference) this.target;
                // If the preference has no click listener, the click does nothing.
                if (preference.getOnPreferenceClickListener() != null) {
                    preference.getOnPreferenceClickListener().onPreferenceClick(preference);
                    return;
                }
                return;
            default:
                TwoTargetSwitchPreference twoTargetSwitchPreference = (TwoTargetSwitchPreference) this.target;
                boolean z2 = !twoTargetSwitchPreference.isChecked();
                // The new value is offered to the change listener first, and the switch changes
                // only if that returns true. Example: checked is true, so z2 is false; if
                // callChangeListener(false) returns false the switch stays checked.
                if (twoTargetSwitchPreference.callChangeListener(Boolean.valueOf(z2))) {
                    twoTargetSwitchPreference.setChecked(z2);
                    return;
                }
                return;
        }
    }
}
