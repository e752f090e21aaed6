package unnamed;

import android.app.Activity;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;

import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.material.button.MaterialButtonGroup;
import com.vungle.ads.NativeAd;
import com.vungle.ads.internal.embeddedbrowser.EmbeddedBrowserActivity;

import net.lormelix.db.DBDataItem;
import net.lormelix.notiarch.AGallery;
import net.lormelix.notiarch.App;
import net.lormelix.notiarch.GalleryAdapter;
import net.lormelix.notiarch.GalleryTapCallback;
import net.lormelix.notiarch.NotificationStorage;
import net.lormelix.util.AppUtils;
import net.lormelix.util.Log;
import net.lormelix.util.view.ClickableDisabledPreference;
import net.lormelix.util.view.TwoTargetSwitchPreference;

/**
 * One listener class serves many views; the target's type must match kind, or the cast throws
 * ClassCastException.
 */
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
        // Values from 16 up, and negatives, fall to default, which needs a
        // TwoTargetSwitchPreference.
        switch (this.kind) {
            case 0:
                ((ConsentDialog2) this.target).dismiss();
                return;
            case 1:
                MaxNativeAdView.c((MaxNativeAd) this.target, v);
                return;
            case 2:
                MaterialButtonGroup materialButtonGroup = (MaterialButtonGroup) this.target;
                materialButtonGroup.l();
                materialButtonGroup.n.h();
                return;
            case 3:
                com.google.android.material.textfield.c delegate = (com.google.android.material.textfield.c) this.target;
                EditText editText = delegate.i;
                if (editText != null) {
                    Editable text = editText.getText();
                    // Focus moves to the edit text before the clear if the clicked view held it; a
                    // null text skips only the clear.
                    if (v.hasFocus()) {
                        delegate.i.requestFocus();
                    }
                    if (text != null) {
                        text.clear();
                    }
                    delegate.p();
                    return;
                }
                return;
            case 4:
                ((com.google.android.material.textfield.j) this.target).t();
                return;
            case 5:
                com.google.android.material.textfield.r passwordDelegate = (com.google.android.material.textfield.r) this.target;
                EditText editText2 = passwordDelegate.f;
                if (editText2 != null) {
                    // The cursor end is saved before the transformation swap and restored after,
                    // so it stays in place; -1 skips the restore.
                    int selectionEnd = editText2.getSelectionEnd();
                    boolean z = passwordDelegate.f != null && (passwordDelegate.f.getTransformationMethod() instanceof PasswordTransformationMethod);
                    // A password transformation present means text is hidden, so removing it shows
                    // the text and setting it hides the text.
                    if (z) {
                        passwordDelegate.f.setTransformationMethod(null);
                    } else {
                        passwordDelegate.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        passwordDelegate.f.setSelection(selectionEnd);
                    }
                    passwordDelegate.p();
                    return;
                }
                return;
            case 6:
                NativeAd.a((NativeAd) this.target, v);
                return;
            case 7:
                EmbeddedBrowserActivity.a((EmbeddedBrowserActivity) this.target, v);
                return;
            case 8:
                EmbeddedBrowserActivity.a((kotlin.jvm.functions.a) this.target, v);
                return;
            case 9:
                com.vungle.ads.internal.ui.view.k.a((com.vungle.ads.internal.o1) this.target, v);
                return;
            case 10:
                com.vungle.ads.internal.ui.view.m.a((com.vungle.ads.internal.ui.view.m) this.target, v);
                return;
            case 11:
                ((PartnerDisclosuresFragment) this.target).dismiss();
                return;
            case 12:
                // Opens the store listing for this fixed package name.
                AppUtils.openStoreListing((Activity) this.target, "net.lormelix.weather");
                com.google.firebase.concurrent.k.X("self", "self", "BANNER", "banner_net.lormelix.weather", "simweather_320x50");
                return;
            case 13:
                AGallery aGallery = (AGallery) this.target;
                // Takes the item on the pager's current page; a null item makes the click do
                // nothing.
                DBDataItem item = aGallery.pagerAdapter.getItem(aGallery.viewPager.getCurrentItem());
                if (item != null) {
                    App.openNotificationItem(aGallery, item, NotificationStorage.getPackageById(item.getInt("id_package")));
                    com.google.firebase.concurrent.k.b0("gallery", "gallery_open_noti");
                    return;
                }
                return;
            case 14:
                // With no callback, taps do nothing; otherwise each tap flips the gallery controls
                // between shown and hidden.
                GalleryTapCallback callback = ((GalleryAdapter) this.target).longClickListener;
                if (callback != null) {
                    AGallery gallery = callback.gallery;
                    Log.v("AGallery", "onTap");
                    if (gallery.controlsVisible) {
                        gallery.hideControls();
                        return;
                    } else {
                        gallery.showControls();
                        return;
                    }
                }
                return;
            case 15:
                Preference preference = (ClickableDisabledPreference) this.target;
                // Forwards the click to the preference's own click listener; nothing happens when
                // none is set.
                if (preference.getOnPreferenceClickListener() != null) {
                    preference.getOnPreferenceClickListener().onPreferenceClick(preference);
                    return;
                }
                return;
            default:
                TwoTargetSwitchPreference twoTargetSwitchPreference = (TwoTargetSwitchPreference) this.target;
                // The new state is offered to the change listener first and applied only if it
                // returns true.
                boolean z2 = !twoTargetSwitchPreference.checked;
                if (twoTargetSwitchPreference.callChangeListener(Boolean.valueOf(z2))) {
                    twoTargetSwitchPreference.applyChecked(z2);
                    return;
                }
                return;
        }
    }
}
