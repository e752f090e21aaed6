/*
 * Builds and shows two kinds of modal dialog from layouts made in code: a loading dialog with an
 * indicator and text, and a confirmation dialog with an icon, a message and an ok button. Each is
 * kept in a static field, so at most one of each kind is tracked. Both show methods first dismiss
 * the previous dialog of their kind, then stop if the context is null or is a finishing activity.
 * The shared title and the confirmation image id are static state that callers set before a show
 * call. runDelayed sends work to the main thread through the shared handler.
 */
package net.lormelix.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.loadingindicator.LoadingIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.shape.ShapeAppearanceModel;

import net.lormelix.notiarch.R;

/**
 * Dialog helper
 */
public abstract class DialogHelper {

    /**
     * Kept between calls so dismissLoading, setLoadingMessage and the next showLoading can reach the
     * current loading dialog; null when none is tracked.
     */
    public static AlertDialog loadingDialog;
    /**
     * Only replaced by showConfirmation, which dismisses the previous one before building the
     * next.
     */
    public static AlertDialog confirmationDialog;
    /**
     * Set by showLoading and written by setLoadingMessage, which does nothing while this or
     * loadingDialog is null.
     */
    public static MaterialTextView loadingText;
    /**
     * Zero means no custom image, so showConfirmation falls back to the tinted check circle; it is
     * set back to zero after each shown confirmation, so a value applies to one dialog.
     */
    public static int confirmationImageResId; //main icon (drawable)
    /**
     * Used by whichever dialog is shown next if it is not empty; showConfirmation never clears it,
     * only dismissLoading does.
     */
    public static String dialogTitle;

    /**
     * Bound to the main looper once in the static block, so work posted from any thread runs on
     * the UI thread.
     */
    public static final Handler mainHandler;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /*
    Runs immediately if the delay is below 1 ms, else posts to the main thread after the delay (ms).
    */
    public static void runDelayed(@NonNull Runnable runnable, long delayMS) {
        LoadingDismissRunnable delayedRunnable = new LoadingDismissRunnable(runnable, delayMS);
        // A delay of 0 or below runs on the calling thread at once, not on the main thread; 500 is
        // posted and runs about half a second later on the UI thread.
        if(delayMS < 1)
            delayedRunnable.run(); //run immediately
        else
            mainHandler.postDelayed(delayedRunnable, delayMS);
    }

    public static void dismissLoading() {
        // Does nothing when no loading dialog is tracked, so a second call has no effect.
        if(loadingDialog != null) {
            Log.v("HDialog", "dismissLoadingNow");
            try {
                loadingDialog.dismiss();
                loadingText = null;
            } catch (Exception e) {
                Log.e("HDialog", "dismissLoadingNow", e);
            }
            // Cleared even if dismiss threw, so the dialog is no longer tracked, and the title
            // does not carry over to the next dialog.
            loadingDialog = null;
            dialogTitle = null;
        }
    }

    /**
     * Call before showConfirmation; the next confirmation that is actually shown uses this id.
     */
    public static void setConfirmationImageResId(@DrawableRes int resId) {
        Log.v("HDialog", "setConfirmationImgResDrawableId: " + resId);
        confirmationImageResId = resId;
    }

    public static void setLoadingMessage(@NonNull String text) {
        if(loadingDialog != null && loadingText != null)
            loadingText.setText(text);
    }

    /*
    Confirmation with colored icon (rounded Drawable)
    ctx						context
    message					information message
    iconColor				icon color, can be 0 for default (colorOk)
    useBigIcon				if true - bigger size, else smaller size
    onOk					callback passed to the ok button
    */
    public static void showConfirmation(@Nullable final Context ctx, @NonNull String message, @ColorInt int iconColor, boolean useBigIcon, @Nullable final Runnable onOk) {
        // An old confirmation is dismissed before the context checks, so even a call that returns
        // early removes it.
        if(confirmationDialog != null) { //if there's dialog, dismiss it first
            try {
                confirmationDialog.dismiss();
            } catch (Exception e) {
                Log.e("HDialog", "showConfirmation, dismiss", e);
            }
            confirmationDialog = null;
        }

        if(ctx == null) {
            Log.v("HDialog", "showConfirmation: " + message + ", ctx null, cancel");
            return;
        }
        // On these early returns confirmationImageResId is not reset, so a custom image set for
        // this call stays for the next one.
        if(ctx instanceof android.app.Activity && ((android.app.Activity) ctx).isFinishing()) {
            Log.v("HDialog", "showConfirmation: " + message + ", activity finishing, cancel");
            return;
        }

        // The color is logged as eight hex digits with alpha first, e.g. 0xFF4CAF50 prints
        // #FF4CAF50 and 0 prints #00000000.
        Log.v("HDialog", "showConfirmation, img: " + (confirmationImageResId != 0 ? "set" : "not set") + ", color: " + (String.format("#%08X", iconColor)) + ", custom size: " + useBigIcon + ", msg: " + message);

        // Sizes are in dp and go through dp2px before use; the icon is 80 dp square unless
        // useBigIcon raises it to 200 dp.
        int iconSizeDP = 80;
        int spacingDP = 16;
        int paddingDP = 24;

        int spacing = SystemUtils.dpToPx(ctx, spacingDP); //padding between icon and message
        int padding = SystemUtils.dpToPx(ctx, paddingDP); //padding on edges of main layout

        android.widget.LinearLayout.LayoutParams llParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.CENTER;

        androidx.appcompat.widget.LinearLayoutCompat mainLayout = new androidx.appcompat.widget.LinearLayoutCompat(ctx);
        mainLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        mainLayout.setPadding(padding, 0, padding, spacing);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(llParams);

        Drawable icon = null;
        // If the custom image loads as null, the branch below falls back to the check icon.
        if(confirmationImageResId != 0) {
            icon = AppCompatResources.getDrawable(ctx, confirmationImageResId);
            Log.v("HDialog", "showConfirmation, custom drawable: " + icon);
        }
        if(useBigIcon)
            iconSizeDP = 200;

        // A zero color becomes colorOk only here; a custom icon with color 0 keeps its own colors.
        // If the check drawable fails to load, icon stays null and the image view is left empty.
        if(icon == null) { //if icon not set, use a check circle with color
            if(iconColor == 0)
                iconColor = ctx.getColor(R.color.colorOk);
            try {
                // Loaded through AppBase.instance, not ctx; any Throwable is logged and ignored so
                // the dialog still shows.
                Drawable checkIcon = AppCompatResources.getDrawable(AppBase.instance, R.drawable.ic_check_circle);
                if(checkIcon != null) {
                    checkIcon.setTint(iconColor);
                    icon = checkIcon;
                }
            } catch (Throwable e) {
                Log.e("HImage", "getTintedDrawable", e);
            }
        } else if(iconColor != 0)
            icon.setTint(iconColor);

        LinearLayout.LayoutParams ivParams = new android.widget.LinearLayout.LayoutParams(SystemUtils.dpToPx(ctx, iconSizeDP), SystemUtils.dpToPx(ctx, iconSizeDP));
        // The top margin is 16 dp and the bottom margin is 16 + 4 = 20 dp, so there is a little
        // more space between the icon and the message.
        ivParams.setMargins(0, spacing, 0, SystemUtils.dpToPx(ctx, spacingDP + 4));

        ShapeableImageView iconImage = new ShapeableImageView(ctx);
        iconImage.setImageDrawable(icon);
        iconImage.setLayoutParams(ivParams);
        iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        ShapeAppearanceModel.Builder shapeAppearanceModelBuilder = new ShapeAppearanceModel.Builder();
        shapeAppearanceModelBuilder.setAllCornerSizes(SystemUtils.dpToPx(ctx, spacingDP));

        iconImage.setShapeAppearanceModel(shapeAppearanceModelBuilder.build());

        // llParams is one object that is already set on mainLayout, so this also changes the
        // gravity stored in mainLayout's params.
        llParams.gravity = Gravity.CENTER_HORIZONTAL;

        MaterialTextView messageTv = new com.google.android.material.textview.MaterialTextView(ctx);
        messageTv.setText(message);
        messageTv.setGravity(Gravity.CENTER_HORIZONTAL);
        messageTv.setLayoutParams(llParams);

        mainLayout.addView(iconImage);
        mainLayout.addView(messageTv);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
        builder.setView(mainLayout); //dialog view
        builder.setCancelable(false); //not cancelable
        builder.setPositiveButton(R.string.ok, (dialog, which) -> { if(onOk != null) onOk.run(); });
        confirmationDialog = builder.create();
        // The title is set only after a builds the dialog, and only if it is not empty; a null or
        // empty dialogTitle leaves the dialog without a title.
        if(!TextUtils.isEmpty(dialogTitle))
            confirmationDialog.setTitle(dialogTitle);
        confirmationDialog.show();

        // Runs only after a dialog was shown, so the next confirmation falls back to the check
        // icon unless a new id is set.
        setConfirmationImageResId(0); //reset
    }

    public static void showLoading(@Nullable Context ctx, @NonNull String message) {
        // Any tracked loading dialog is replaced; loadingText is pointed at the new text view
        // below.
        if(loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                Log.e("HDialog", "showLoading, dismiss", e);
            }
            loadingDialog = null;
        }

        if(ctx == null) {
            Log.v("HDialog", "showLoading: " + message + ", ctx null, cancel");
            return;
        }
        if(ctx instanceof android.app.Activity && ((android.app.Activity) ctx).isFinishing()) {
            Log.v("HDialog", "showLoading: " + message + ", activity finishing, cancel");
            return;
        }

        Log.v("HDialog", "showLoading: " + message);

        LinearLayout.LayoutParams llParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.CENTER;
        androidx.appcompat.widget.LinearLayoutCompat mainLayout = new androidx.appcompat.widget.LinearLayoutCompat(ctx);
        mainLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // These are 30 raw pixels on each side, not dp, so the visible padding changes with screen
        // density.
        mainLayout.setPadding(30, 30, 30, 30);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(llParams);

        View loadingIndicator = new LoadingIndicator(ctx);
        loadingIndicator.setLayoutParams(llParams);

        // The indicator and mainLayout hold this same params object, so all three end up with
        // horizontal centering.
        llParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadingText = new MaterialTextView(ctx);
        loadingText.setText(message);
        loadingText.setGravity(Gravity.CENTER_HORIZONTAL);
        loadingText.setLayoutParams(llParams);

        mainLayout.addView(loadingIndicator);
        mainLayout.addView(loadingText);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
        builder.setView(mainLayout); //dialog view
        builder.setCancelable(false); //not cancelable
        loadingDialog = builder.create();
        if(!TextUtils.isEmpty(dialogTitle))
            loadingDialog.setTitle(dialogTitle);
        // getWindow can return null, hence the check; the flag keeps the screen on while the
        // loading dialog is shown.
        if(loadingDialog.getWindow() != null)
            loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        loadingDialog.show();
    }
}
