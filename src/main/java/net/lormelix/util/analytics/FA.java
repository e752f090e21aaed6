/*
 * Turns a single ad-consent choice into a consent map for the three ad consent types and hands it
 * to the inherited updateConsent.
 */
package net.lormelix.util.analytics;

import androidx.annotation.Keep;

import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Firebase Analytics specific
 */
@Keep
public class FA extends FAParent{

    /**
     * True grants and false denies all three ad types together, so they always share one status.
     */
    public static void updateConsentAd(boolean agreed) {
        // Only the ad types are put in this map; analytics storage is not among them.
        Map<ConsentType, ConsentStatus> consentMap = new EnumMap<>(ConsentType.class);
        consentMap.put(ConsentType.AD_STORAGE, agreed ? ConsentStatus.GRANTED : ConsentStatus.DENIED);
        consentMap.put(ConsentType.AD_USER_DATA, agreed ? ConsentStatus.GRANTED : ConsentStatus.DENIED);
        consentMap.put(ConsentType.AD_PERSONALIZATION, agreed ? ConsentStatus.GRANTED : ConsentStatus.DENIED);
        updateConsent(consentMap);
    }
}
