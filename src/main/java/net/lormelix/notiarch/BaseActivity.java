/*
 * Base for the app's activities. Before any view exists, onCreate picks the light or dark theme
 * from the theme_dark setting, seeding it from system night mode when unset. It then styles the
 * status and navigation bars edge to edge, registers result helpers and routes back presses to
 * onBack. The cached theme background colors, refreshed on configuration changes, are the starting
 * point for applyWindowBgColor, which animates one ColorDrawable shared by the window and the
 * content view. applyWindowBgColorOnPackage feeds that animation with a per-package color, read
 * from the item or computed in the background.
 */
package net.lormelix.notiarch;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.lormelix.db.DBDataItem;

/**
 * Base activity: theme selection, system bar styling, toolbar setup and animated window background.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Shared by every activity; each resolveThemeAttr call overwrites it and reads data at once.
     */
    public static TypedValue typedValueCache;
    public ValueAnimator bgAnimator;
    public ColorDrawable bgDrawable;
    public Toolbar toolbar;
    /**
     * Target color of the last accepted request, not the color shown mid-animation; onCreate sets
     * it to defaultBgColor.
     */
    public int windowBgColor;
    public int defaultBgColor;
    public int notiItemBgColor;

    public net.lormelix.util.HActivityResult lifecycleHelper;

    public net.lormelix.util.HActivityResult resultLauncher;

    public BaseActivity() {}

    /**
     * Animates the window and content background to the given color.
     * @param to new color value
     * @param viewsToSetColorTo views those are also need to change color
     */
    public final void applyWindowBgColor(int to, View... viewsToSetColorTo){
        // Compared with the last target, so repeating the target of a running animation is
        // ignored. A call before the content view exists returns without recording the color.
        if(windowBgColor == to) {
            net.lormelix.util.Log.v("ABase", "applyWindowBgColor: " + net.lormelix.util.SystemUtils.formatColor(to, false) + ", SAME, cancel");
            return;
        }
        net.lormelix.util.Log.v("ABase", "applyWindowBgColor: " + net.lormelix.util.SystemUtils.formatColor(to, false));

        View content = findViewById(android.R.id.content);
        if(content == null)
            return;

        windowBgColor = to;

        if(bgAnimator != null && bgAnimator.isRunning())
            bgAnimator.cancel();

        // Starts from the drawable's current color, which is the in-between color if an animation
        // was just cancelled. Without a drawable it starts from a ColorDrawable background on the
        // content, and otherwise from the theme default.
        int from = defaultBgColor;
        if(bgDrawable !=null)
            from = bgDrawable.getColor();
        else {
            Drawable originBg = content.getBackground();
            if(originBg instanceof  ColorDrawable)
                from = ((ColorDrawable)originBg).getColor();
        }

        // Created once and set on both the content and the window, so changing its color repaints
        // both.
        if(bgDrawable ==null) {
            bgDrawable = new ColorDrawable(from);
            content.setBackground(bgDrawable);
            getWindow().setBackgroundDrawable(bgDrawable);
        }

        // ofArgb interpolates each ARGB channel over 200 ms, slowing toward the end.
        bgAnimator = ValueAnimator.ofArgb(from, to);
        bgAnimator.setDuration(200);
        bgAnimator.setInterpolator(new DecelerateInterpolator());
        bgAnimator.addUpdateListener(new ViewColorUpdater(this, content, viewsToSetColorTo));

        bgAnimator.start();
    }

    /**
     * Applies the window background color stored for the package, or computes it in the background from the icon.
     * @param content list item, which may already contain the calculated color for the current theme
     * @param originIcon current package icon to calculate color
     * @param viewsToSetColorTo views those are also need to change color
     */
    public final void applyWindowBgColorOnPackage(DBDataItem content, Bitmap originIcon, View... viewsToSetColorTo){
        net.lormelix.util.Log.v("ABase", "applyWindowBgColorOnPackage");
        boolean dark = net.lormelix.util.SettingsUtils.getBoolean2("theme_dark", false);
        String sColName = dark ? "colorBgDark" : "colorBgLight";
        // A stored 0 means this theme has no color yet, so a fully transparent color is never
        // taken from the item.
        int color = content.getInt(sColName);

        if(color != 0) {
            applyWindowBgColor(color, viewsToSetColorTo);
            return;
        }

        // ColorComputeTask receives the icon, item, column name and theme; its result goes to
        // ResultConsumer in mode 0 along with the views.
        net.lormelix.util.async.TaskRunner.executeThenAccept("ABase, applyWindowBgColorOnPackage", new ColorComputeTask(this, dark, originIcon, content, sColName),
                new ResultConsumer(this, viewsToSetColorTo, (byte) 0));
    }

    /**
     * Action on back navigation; finishes the activity by default.
     */
    public void onBack(){
        net.lormelix.util.Log.v("ABase", "onBack");

        // Finishing is the default; subclasses override this to intercept back presses, which
        // onCreate's callback routes here.
        finish();
    }

    public final int resolveThemeAttrOf(int id){
        return resolveThemeAttr(this, id);
    }


    public final void initRuntimeChecks() {
        net.lormelix.util.SystemUtils.applyInsets(this, new Object[][]{
                {null, 13, 23, 33, 43}
        });
    }

    /**
     * @param navigationIcon true => show a tinted back arrow on the toolbar
     */
    public final void setupToolbar(boolean navigationIcon) {
        // If the layout has no view with this id, toolbar stays null and only a warning is logged.
        toolbar = findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            if(navigationIcon) {
                Resources resources = getResources();
                Resources.Theme theme = getTheme();
                Drawable backIcon = resources.getDrawable(R.drawable.ic_arrow_back, theme);
                // Tinted with the theme's primary text color; the navigation description uses the
                // cancel string.
                if(backIcon != null)
                    backIcon.setTint(resolveThemeAttr(this, R.attr.primaryTextColor));
                toolbar.setNavigationIcon(backIcon);
                toolbar.setNavigationContentDescription(R.string.cancel);
            }
        }else
            net.lormelix.util.Log.w("ABase", "setupToolbar, toolbar missing!");
    }

    public static int resolveThemeAttr(Activity act, int attr){
        if(typedValueCache == null)
            typedValueCache = new TypedValue();

        // With resolveRefs true, references are followed to their final value before data is read.
        act.getTheme().resolveAttribute(attr, typedValueCache, true);
        return typedValueCache.data;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        net.lormelix.util.Log.v("ABase", "onConfigurationChanged");

        // Only the cached colors are refreshed; windowBgColor and any background already applied
        // keep their value.
        defaultBgColor = resolveThemeAttrOf(R.attr.colorBackground);
        notiItemBgColor = resolveThemeAttrOf(R.attr.notiItemBgColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        // Runs only while the user has never chosen a theme. System night mode stores true;
        // otherwise nothing is stored, so the check repeats on later launches.
        if(!net.lormelix.util.AppBase.getPreferences().contains("theme_dark")) {
            if(!isFinishing()) {
                int nightModeFlags = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
                if (android.content.res.Configuration.UI_MODE_NIGHT_YES == nightModeFlags)
                    net.lormelix.util.SettingsUtils.putBoolean2("theme_dark", true);
            }
        }
        // setTheme comes before super.onCreate so every view inflated afterwards uses the chosen
        // theme.
        int style = net.lormelix.util.SettingsUtils.getBoolean2("theme_dark", false) ? R.style.AppThemeDark : R.style.AppThemeLight;
        setTheme(style);
        boolean light = style == R.style.AppThemeLight;

        // Below Android O a light theme gets a fixed navigation bar color; in every other case 0
        // selects the style branches below.
        int navigationColor = light && Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? getColor(R.color.colorOldNaviBar) : 0;

        androidx.activity.SystemBarStyle statusBarStyle = light ?
                androidx.activity.SystemBarStyle.light(0, 0) :
                androidx.activity.SystemBarStyle.dark(0);

        androidx.activity.SystemBarStyle navigationBarStyle = light ?
                (navigationColor!=0 ?
                        androidx.activity.SystemBarStyle.light(navigationColor, navigationColor)
                        :
                        androidx.activity.SystemBarStyle.light(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Integer.MIN_VALUE : 0, Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Integer.MIN_VALUE : 0)
                ) :
                androidx.activity.SystemBarStyle.dark(navigationColor);

        // apply the bar styles edge-to-edge with the implementation matching the running API level
        androidx.activity.EdgeToEdge.enable(this, statusBarStyle, navigationBarStyle);

        super.onCreate(savedInstanceState);

        // Registered in onCreate because the Activity Result API only accepts registration before
        // the activity is started.
        lifecycleHelper = net.lormelix.util.HActivityResult.registerActivityForResult(this);
        resultLauncher = net.lormelix.util.HActivityResult.registerForActivityResult(this, new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult());

        // Enabled from the start, so every back press goes to onBack instead of the default
        // handling.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });

        defaultBgColor = resolveThemeAttrOf(R.attr.colorBackground);
        // Starting at the default means a first request for the default color returns early in
        // applyWindowBgColor.
        windowBgColor = defaultBgColor;
        notiItemBgColor = resolveThemeAttrOf(R.attr.notiItemBgColor);
    }

    @Override
    public void onDestroy() {
        // Cancelled so that no update callback touches views after destruction.
        if(bgAnimator !=null)
            bgAnimator.cancel();
        super.onDestroy();
    }

    /**
     * The argument is ignored.
     */
    public BaseActivity(int i) {}
}
