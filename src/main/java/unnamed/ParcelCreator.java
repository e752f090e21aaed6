/*
 * Rebuilds a ConsentArgs from a Parcel by reading seventeen values in a fixed order: twelve
 * strings, two ints and three more strings, passed to the constructor in that same order. The read
 * order must match whatever wrote the parcel, since a Parcel carries no field names and one
 * shifted read misplaces every later value. Null strings become empty strings, and the second int
 * is limited to 1..10.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each string read turns null into "", so ConsentArgs never receives a null string from
        // this method.
        String privacyUrl = parcel.readString();
        String extraCustomVendors;
        if (privacyUrl == null) {
            privacyUrl = "";
        }

        String categoriesUrl = parcel.readString();
        if (categoriesUrl == null) {
            categoriesUrl = "";
        }

        String googleUrl = parcel.readString();
        if (googleUrl == null) {
            googleUrl = "";
        }

        String showPrivacyButton = parcel.readString();
        if (showPrivacyButton == null) {
            showPrivacyButton = "";
        }

        String showChangePrivacy = parcel.readString();
        if (showChangePrivacy == null) {
            showChangePrivacy = "";
        }

        String disableAdPersonalization = parcel.readString();
        if (disableAdPersonalization == null) {
            disableAdPersonalization = "";
        }

        String disablePartnerBtn = parcel.readString();
        if (disablePartnerBtn == null) {
            disablePartnerBtn = "";
        }

        String initDismissButton = parcel.readString();
        if (initDismissButton == null) {
            initDismissButton = "";
        }

        String useLightStyle = parcel.readString();
        if (useLightStyle == null) {
            useLightStyle = "";
        }

        String allowPurposesTrigger = parcel.readString();
        if (allowPurposesTrigger == null) {
            allowPurposesTrigger = "";
        }

        String allowPartnersTrigger = parcel.readString();
        if (allowPartnersTrigger == null) {
            allowPartnersTrigger = "";
        }

        String additionalText = parcel.readString();
        if (additionalText == null) {
            additionalText = "";
        }

        // Taken exactly as read, with no range check, unlike the next int.
        int allowPartnersExtendedMethod = parcel.readInt();
        // values outside 1..10 fall back to 1
        int consentState;
        // For example 7 stays 7, while 0, -3 or 11 all become 1.
        switch (parcel.readInt()) {
            case 1:
                consentState = 1;
                break;
            case 2:
                consentState = 2;
                break;
            case 3:
                consentState = 3;
                break;
            case 4:
                consentState = 4;
                break;
            case 5:
                consentState = 5;
                break;
            case 6:
                consentState = 6;
                break;
            case 7:
                consentState = 7;
                break;
            case 8:
                consentState = 8;
                break;
            case 9:
                consentState = 9;
                break;
            case 10:
                consentState = 10;
                break;
            default:
                consentState = 1;
        }

        // The last three strings follow the same null-to-empty rule through one shared temporary.
        String value = parcel.readString();
        String standardVendors;
        String partnersId;
        if (value == null) {
            extraCustomVendors = "";
        } else {
            extraCustomVendors = value;
        }

        value = parcel.readString();
        if (value == null) {
            standardVendors = "";
        } else {
            standardVendors = value;
        }

        value = parcel.readString();
        if (value == null) {
            partnersId = "";
        } else {
            partnersId = value;
        }

        // Argument order mirrors the read order, with the two ints at positions 13 and 14.
        return new ConsentArgs(privacyUrl,
                categoriesUrl,
                googleUrl,
                showPrivacyButton,
                showChangePrivacy,
                disableAdPersonalization,
                disablePartnerBtn,
                initDismissButton,
                useLightStyle,
                allowPurposesTrigger,
                allowPartnersTrigger,
                additionalText,
                allowPartnersExtendedMethod,
                consentState,
                extraCustomVendors,
                standardVendors,
                partnersId);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an array of the requested length holding only nulls, typed as ConsentArgs[] so
        // callers can cast it.
        return new ConsentArgs[i];
    }
}
