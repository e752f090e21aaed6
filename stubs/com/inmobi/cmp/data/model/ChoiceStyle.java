/*
 * STAND-IN (stubs/) for the InMobi Choice consent SDK (com.inmobi.cmp), which is not served.
 * Only the members the app (net.lormelix.cmp.HCmp) uses are here. The consent form is one plain
 * dialog (agree / disagree); the answer goes back through ChoiceCmpCallback. No host is reached.
 */
package com.inmobi.cmp.data.model;

public final class ChoiceStyle {
    public final ThemeMode themeMode;
    public final ChoiceColor lightModeColors, darkModeColors;

    private ChoiceStyle(Builder builder) {
        themeMode = builder.themeMode;
        lightModeColors = builder.lightModeColors;
        darkModeColors = builder.darkModeColors;
    }

    public static final class Builder {
        private ThemeMode themeMode = ThemeMode.LIGHT;
        private ChoiceColor lightModeColors, darkModeColors;

        public Builder setThemeMode(ThemeMode themeMode) {
            this.themeMode = themeMode;
            return this;
        }

        public Builder setLightModeColors(ChoiceColor colors) {
            lightModeColors = colors;
            return this;
        }

        public Builder setDarkModeColors(ChoiceColor colors) {
            darkModeColors = colors;
            return this;
        }

        public ChoiceStyle build() {
            return new ChoiceStyle(this);
        }
    }
}
