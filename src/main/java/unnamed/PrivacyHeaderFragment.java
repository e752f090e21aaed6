/*
 * Sets up a dialog's header once its view exists: it finds toolbar, search and powered-by views,
 * colours them from CmpGlobals.settings and applies the ViewModelFactory fonts. Icon, title and
 * search bar colours fall back to a day/night default when their setting is missing, and with no
 * settings at all a separate block applies those same defaults. A Unit-typed local serves only as
 * a flag for whether the latest colour step applied. The powered-by group depends on the branding
 * text and on the logo view being present.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.o1;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;

import com.inmobi.cmp.R;

import kotlin.Unit;

public class PrivacyHeaderFragment extends DialogFragment {


    /**
     * Each view field is set in onViewCreated and stays null before then; findViewById returns
     * null for an id missing from the layout, so every use below is guarded.
     */
    public Toolbar toolbar;
    public TextView toolbarTitle;
    public ImageView menuIcon;
    public ImageView toolbarIcon;
    public ConstraintLayout toolbarContainer;

    /**
     * Copied from ViewModelFactory in onViewCreated: bodyFont holds the footer font and
     * poweredByFont holds the body font.
     */
    public FontSettings titleFont;
    public FontSettings bodyFont;

    public FontSettings poweredByFont;

    public SearchView searchView;

    public EditText searchText;
    public ImageView searchIcon;
    public ImageView searchCloseButton;

    public Group poweredByGroup;
    public ImageView logoView;
    public TextView poweredByText;

    /**
     * Colour settings captured at view creation; null means none were configured.
     */
    public ColorConfig theme;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On Q and newer the device DayNight theme lets the dialog follow system night mode; older
        // versions get a fixed light Material theme with a dark action bar.
        setStyle(STYLE_NO_TITLE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? android.R.style.Theme_DeviceDefault_DayNight : android.R.style.Theme_Material_Light_DarkActionBar);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarIcon = view.findViewById(R.id.toolbar_icon);
        toolbarContainer = view.findViewById(R.id.toolbar_container);
        searchView = view.findViewById(R.id.toolbar_search);

        // The search field, magnifier and close button are looked up inside the SearchView, and
        // only if it exists.
        if(searchView != null) {

            searchText = searchView.findViewById(net.lormelix.notiarch.R.id.search_src_text);
            searchIcon = searchView.findViewById(net.lormelix.notiarch.R.id.search_mag_icon);
            searchCloseButton = searchView.findViewById(net.lormelix.notiarch.R.id.search_close_btn);
        }

        menuIcon = view.findViewById(R.id.toolbar_menu);
        poweredByGroup = view.findViewById(R.id.group_powered_by);
        logoView = view.findViewById(R.id.iv_ia_logo);
        poweredByText = view.findViewById(R.id.tv_powered_by);

        // A new InsetsListener is created for this view and passed with it to q0.c.
        InsetsListener listener = new InsetsListener();

        androidx.core.view.q0.c(view, listener);

        theme = CmpGlobals.settings;

        // Used only as a flag: Unit.INSTANCE means the latest colour step applied its colour, null
        // means it did not and the day/night default that follows should be used.
        Unit toolbar;

        if(theme == null) {
            toolbar = null;

        } else {

            // Toolbar colour has no fallback; when missing, toolbar and container keep their
            // layout background.
            Number settings = theme.toolbarColor;

            if(settings != null) {
                int icon = settings.intValue();

                if(this.toolbar != null) {
                    this.toolbar.setBackgroundColor(icon);
                }

                if(toolbarContainer != null) {
                    toolbarContainer.setBackgroundColor(icon);
                }
            }

            Number settings2 = theme.iconColor;

            // A missing icon colour clears the flag so the defaults below run.
            if(settings2 == null) {
                toolbar = null;
            }

            else {
                int icon2 = settings2.intValue();

                if(toolbarIcon != null) {
                    toolbarIcon.setImageTintList(ColorStateList.valueOf(icon2));
                }

                if(menuIcon != null) {
                    menuIcon.setImageTintList(ColorStateList.valueOf(icon2));
                }

                // The flag is set only when the title view exists, so with an icon colour but no
                // title view the defaults below re-tint both icons black or white, replacing the
                // configured colour.
                if(toolbarTitle != null) {
                    toolbarTitle.setTextColor(icon2);

                    toolbar = Unit.INSTANCE;
                }
                else {
                    toolbar = null;
                }
            }

            // Runs when the icon colour is missing or the title view is absent; each view's tint
            // is chosen from the current night mode.
            if(toolbar == null) {

                if(toolbarIcon != null) {
                    Resources resources = this.requireContext().getResources();
                    // Night mode is read by masking uiMode with UI_MODE_NIGHT_MASK: a result of
                    // UI_MODE_NIGHT_YES selects colorWhite, any other, such as UI_MODE_NIGHT_NO,
                    // selects colorBlack.
                    boolean isSystemDarkMode = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                    toolbarIcon.setImageTintList(o1.g(this.requireContext(), isSystemDarkMode ? R.color.colorWhite : R.color.colorBlack));
                }

                if(menuIcon != null) {

                    Resources resources = this.requireContext().getResources();
                    boolean isSystemDarkMode = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                    menuIcon.setImageTintList(o1.g(this.requireContext(), isSystemDarkMode ? R.color.colorWhite : R.color.colorBlack));
                }

                if(toolbarTitle != null) {

                    Resources resources = this.requireContext().getResources();
                    boolean isSystemDarkMode = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                    toolbarTitle.setTextColor(o1.g(this.requireContext(), isSystemDarkMode ? R.color.colorWhite : R.color.colorBlack));
                }
            }

            // Search bar colour repeats the pattern: a configured colour tints the SearchView
            // background, otherwise the search_bar day or night colour is used.
            Number settings4 = theme.searchBarColor;

            if(settings4 == null) {
                toolbar = null;
            }

            else {
                int searchBg = settings4.intValue();

                if(searchView != null) {
                    searchView.setBackgroundTintList(ColorStateList.valueOf(searchBg));
                }

                toolbar = Unit.INSTANCE;
            }

            if(toolbar == null) {

                if(searchView != null) {

                    Resources resources = searchView.getContext().getResources();
                    boolean isSystemDarkMode = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                    searchView.setBackgroundTintList(o1.g(searchView.getContext(), isSystemDarkMode ? R.color.search_bar_dark_color : R.color.search_bar_light_color));
                }
            }

            // The flag leaves the theme branch holding only this step's result; the block after it
            // runs only when there is no theme.
            Number settings6 = theme.searchTextColor;

            if(settings6 == null) {
                toolbar = null;

            } else {

                // One colour tints the text, its hint, the magnifier and the close icon so they
                // match.
                int searchContent = settings6.intValue();

                if(searchText != null) {
                    searchText.setTextColor(searchContent);
                    searchText.setHintTextColor(searchContent);
                }

                if(searchIcon != null) {
                    searchIcon.setImageTintList(ColorStateList.valueOf(searchContent));

                }

                if(searchCloseButton != null) {
                    searchCloseButton.setImageTintList(ColorStateList.valueOf(searchContent));
                }

                toolbar = Unit.INSTANCE;
            }
        }

        // Runs when there is no theme. It sets toolbar icons,
        // title and search background to day/night defaults.
        if(theme == null) {

            if(toolbarIcon != null) {

                Resources resources = this.requireContext().getResources();
                boolean isSystemDarkMode = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                toolbarIcon.setImageTintList(o1.g(this.requireContext(), isSystemDarkMode ? R.color.colorWhite : R.color.colorBlack));
            }

            if(menuIcon != null) {

                Resources resources = this.requireContext().getResources();
                boolean isSystemDarkMode = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                menuIcon.setImageTintList(o1.g(this.requireContext(), isSystemDarkMode ? R.color.colorWhite : R.color.colorBlack));
            }

            if(toolbarTitle != null) {

                Resources resources = this.requireContext().getResources();
                boolean isSystemDarkMode = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                toolbarTitle.setTextColor(o1.g(this.requireContext(), isSystemDarkMode ? R.color.colorWhite : R.color.colorBlack));
            }

            if(searchView != null) {

                Resources resources = searchView.getContext().getResources();
                boolean isSystemDarkMode = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                searchView.setBackgroundTintList(o1.g(searchView.getContext(), isSystemDarkMode ? R.color.search_bar_dark_color : R.color.search_bar_light_color));
            }
        }

        // The toolbar font goes to the title view and the body font, held in poweredByFont, to the
        // search text.
        FontSettings toolbarSettings = ViewModelFactory.toolbarFont;
        titleFont = ViewModelFactory.titleFont;
        bodyFont = ViewModelFactory.footerFont;
        poweredByFont = ViewModelFactory.bodyFont;

        ViewUtils.applyFont(toolbarSettings, toolbarTitle);
        ViewUtils.applyFont(poweredByFont, searchText);

        // The powered-by group is shown only for a non-empty branding text from getCmpConfig; an
        // empty text hides it in the else branch.
        if(CmpGlobals.getCmpConfig().brandingText.length() != 0) {

            if (poweredByGroup != null) {
                poweredByGroup.setVisibility(View.VISIBLE);
            }

            if(theme != null) {

                // When themed, the powered-by text uses the general text colour.
                Number settings7 = theme.textColor;

                if (settings7 != null) {

                    int textColor = settings7.intValue();

                    if(poweredByText != null) {
                        poweredByText.setTextColor(textColor);

                    }
                }
            }

            FontSettings poweredBy = poweredByFont;

            if(poweredBy != null) {

                if (poweredByText != null) {
                    // A null fontTypeface is passed on as it is.
                    poweredByText.setTypeface(poweredBy.fontTypeface);
                }

                Number size = poweredBy.fontSize;

                if (size != null) {
                    float textSize = size.floatValue();

                    if (poweredByText != null) {
                        // The one-argument setTextSize takes the value as scale-independent
                        // pixels, the same unit the adapter passes explicitly.
                        poweredByText.setTextSize(textSize);

                    }
                }
            }

            // The flag now tracks the logo: without a logo view the whole group is hidden again
            // right after being shown.
            if(logoView == null) {
                toolbar = null;

            }
            else {
                Context context = this.requireContext();

                ViewUtils.loadImage(logoView, context, R.drawable.ia_logo);
                toolbar = Unit.INSTANCE;
            }

            if (toolbar == null) {

                if (poweredByGroup != null) {
                    poweredByGroup.setVisibility(View.GONE);
                }
            }
        }

        else if(poweredByGroup != null) {
            poweredByGroup.setVisibility(View.GONE);
        }
    }
}
