/*
 * Filled once at class load: LIGHT gets 1, DARK gets 2, and any other constant keeps the array
 * default 0.
 */
package unnamed;

import com.inmobi.cmp.data.model.ThemeMode;

public abstract class ThemeModeMapping {

    // Maps ThemeMode ordinals to switch case indices
    public static final int[] $SwitchMap$com$inmobi$cmp$data$model$ThemeMode;

    static {
        int[] map = new int[ThemeMode.values().length];
        map[ThemeMode.LIGHT.ordinal()] = 1;
        map[ThemeMode.DARK.ordinal()] = 2;
        $SwitchMap$com$inmobi$cmp$data$model$ThemeMode = map;
    }
}
