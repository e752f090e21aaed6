/*
 * Filled once at class load: TCF gets 1, GPP gets 2, and any other constant keeps the array
 * default 0, so a switch over it falls to default.
 */
package unnamed;

import com.inmobi.cmp.core.model.portalconfig.PrivacyEncodingMode;

public abstract class PrivacyEncodingMapping {

    // Maps PrivacyEncodingMode ordinals to switch case indices
    public static final int[] $SwitchMap$com$inmobi$cmp$core$model$portalconfig$PrivacyEncodingMode;

    static {
        int[] map = new int[PrivacyEncodingMode.values().length];
        map[PrivacyEncodingMode.TCF.ordinal()] = 1;
        map[PrivacyEncodingMode.GPP.ordinal()] = 2;
        $SwitchMap$com$inmobi$cmp$core$model$portalconfig$PrivacyEncodingMode = map;
    }

}
