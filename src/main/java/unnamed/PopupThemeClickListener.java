/*
 * Click handler that tints a card background and four text views from the view model's current
 * theme and then shows a popup as a drop-down below an anchor image. The theme is read on every
 * click, so theme changes made after construction still apply. When the theme or a color is null,
 * the affected views keep their existing colors.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public final class PopupThemeClickListener implements View.OnClickListener {
    public final CardView background;
    public final ThemedScreen viewModel;
    public final PopupWindow popup;
    public final ImageView anchor;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView bodyText;
    public final TextView footerText;

    public PopupThemeClickListener(ThemedScreen viewModel, PopupWindow popup, ImageView anchor, CardView background, TextView titleTextView, TextView subtitleTextView, TextView bodyTextView, TextView footerTextView) {
        this.viewModel = viewModel;
        this.popup = popup;
        this.anchor = anchor;
        this.background = background;
        this.titleText = titleTextView;
        this.subtitleText = subtitleTextView;
        this.bodyText = bodyTextView;
        this.footerText = footerTextView;
    }

    @Override
    public final void onClick(View v) {
        BaseThemedScreen header = this.viewModel;
        ThemeColors theme = header.theme;
        // Background and text colors are checked separately, so either one may be missing without
        // blocking the other.
        if (theme != null) {
            Number gradientStart = theme.backgroundColor;
            if (gradientStart != null) {
                ColorStateList csl = ColorStateList.valueOf(gradientStart.intValue());
                this.background.setBackgroundTintList(csl);
            }
        }

        ThemeColors theme1 = header.theme;
        if (theme1 != null) {
            Number headerButtonFgTheme = theme1.textColor;
            if (headerButtonFgTheme != null) {
                // One text color is applied to all four text views, each through its own
                // ColorStateList.
                int color = headerButtonFgTheme.intValue();
                ColorStateList csl = ColorStateList.valueOf(color);
                this.titleText.setTextColor(csl);
                csl = ColorStateList.valueOf(color);
                this.subtitleText.setTextColor(csl);
                csl = ColorStateList.valueOf(color);
                this.bodyText.setTextColor(csl);
                csl = ColorStateList.valueOf(color);
                this.footerText.setTextColor(csl);
            }
        }

        // The popup is shown after tinting, so it opens with the themed colors already in place.
        this.popup.showAsDropDown(this.anchor);
    }
}
