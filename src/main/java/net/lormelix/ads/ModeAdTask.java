/*
 * One class serves three callback roles, and the byte mode fixed at construction picks the
 * behavior in each. As an ActivityCallback it runs banner and interstitial steps on HAdsParent. As
 * a Task success and failure listener it reports results to FCM. As a ChannelTransform it pulls
 * one integer channel out of a packed color. Each role reads the same mode field but uses its own
 * range of values, so a mode only fits the role the instance is passed to. Static helpers build
 * and throw exceptions.
 */
package net.lormelix.ads;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.gms.measurement.internal.CmpCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;

import net.lormelix.util.chroma.colormode.ChannelTransform;
import net.lormelix.util.chroma.colormode.mode.ColorMode;
import net.lormelix.util.fcm.FCM;

//callback selected by mode: ad session tasks, FCM task results and color channel values
public final class ModeAdTask implements ActivityCallback, ChannelTransform, OnSuccessListener, OnFailureListener {
    /**
     * Ad-session modes 0 to 2; onActivity treats any value other than 0 and 1 as the interstitial
     * kill.
     */
    static final byte APPLOVIN_TASK_BANNER_FALLBACK = 0;
    static final byte APPLOVIN_TASK_SHOW_BANNER = 1;
    static final byte APPLOVIN_TASK_KILL_INTERSTITIAL = 2;

    public final byte mode;

    public ModeAdTask(byte mode) {
        this.mode = mode;
    }

    public ModeAdTask(ColorMode colorMode, byte mode) {
        this.mode = mode;
    }

    @Override
    public void onActivity(Activity activity) {
        switch(mode) {
            case APPLOVIN_TASK_BANNER_FALLBACK:
                // The failed banner is removed before the fallback is shown.
                HAdsParent.killBaner(activity);
                HAdsParent.showBanerFallback(activity);
                break;
            case APPLOVIN_TASK_SHOW_BANNER:
                HAdsParent.showBaner(activity);
                break;
            default:
                HAdsParent.killInterstitial(activity);
                break;
        }
    }

    static final byte FCM_TASK_REGISTRATION = 19;
    static final byte FCM_TASK_DEFAULT_TOPIC_SUBSCRIBE = 20;
    static final byte FCM_TASK_DEV_TOPIC_SUBSCRIBE = 21;

    @Override
    public void onSuccess(Object o) {
        switch(mode) {
            case FCM_TASK_REGISTRATION:
                FCM.logRegisterSuccess((Void) o);
                break;
            case FCM_TASK_DEFAULT_TOPIC_SUBSCRIBE:
                FCM.markDefaultTopicSubscribed((Void) o);
                break;
            case FCM_TASK_DEV_TOPIC_SUBSCRIBE:
                FCM.markDevTopicSubscribed((Void) o);
                break;
            // Modes other than 19, 20 and 21 reach this branch and clear the dev-topic flag.
            default:
                FCM.clearDevTopicSubscribed((Void) o);
                break;
        }
    }

    @Override
    public void onFailure(Exception e) {
        // Every mode reports failure through logRegisterFailure, whatever task it was attached to.
        FCM.logRegisterFailure(e);
    }

    static final byte COLOR_ALPHA = 6;
    static final byte COLOR_RED_8BIT = 7;
    static final byte COLOR_GREEN_8BIT = 8;
    static final byte COLOR_BLUE_8BIT = 9;
    static final byte COLOR_HSL_HUE = 10;
    static final byte COLOR_HSL_SAT = 11;
    static final byte COLOR_HSL_LUM = 12;
    static final byte COLOR_HSV_HUE = 13;
    static final byte COLOR_HSV_SAT = 14;
    static final byte COLOR_HSV_VAL = 15;

    @Override
    public int transform(int color) {
        // Alpha and 8-bit RGB modes return 0..255 straight from Color. HSV hue is truncated to
        // whole degrees 0..359, and HSV saturation and value become truncated percents 0..100. The
        // HSL modes scale indexes 1 and 2 of CmpCallback.colorToHsl the same way. Example:
        // 0xFFFF0000 with COLOR_HSV_SAT gives s = 1.0 and returns 100.
        switch(mode) {
            case COLOR_ALPHA:
                return Color.alpha(color);
            case COLOR_RED_8BIT:
                return Color.red(color);
            case COLOR_GREEN_8BIT:
                return Color.green(color);
            case COLOR_BLUE_8BIT:
                return Color.blue(color);
            case COLOR_HSL_HUE:
                return (int) CmpCallback.colorToHsl(color)[0];
            case COLOR_HSL_SAT:
                return (int) (CmpCallback.colorToHsl(color)[1] * 100);
            case COLOR_HSL_LUM:
                return (int) (CmpCallback.colorToHsl(color)[2] * 100);
            case COLOR_HSV_HUE:
                float[] column_hsv = new float[3];
                Color.colorToHSV(color, column_hsv);
                return (int) column_hsv[0];
            case COLOR_HSV_SAT:
                column_hsv = new float[3];
                Color.colorToHSV(color, column_hsv);
                return (int) (column_hsv[1] * 100);
            case COLOR_HSV_VAL:
                column_hsv = new float[3];
                Color.colorToHSV(color, column_hsv);
                return (int) (column_hsv[2] * 100);
            // Modes 16 and 17 repeat the red and green results; any mode not matched, including 0
            // to 5, returns blue.
            case 16:
                return Color.red(color);
            case 17:
                return Color.green(color);
        }
        return Color.blue(color); //default
    }

    public static void throwLengthMismatch(int streamLength, long contentLength) {
        // Throws the IOException through sneakyThrow, so a checked exception reaches callers even
        // though this method declares no throws clause.
        ModeAdTask.<RuntimeException>sneakyThrow(new IOException("Content-Length (" + contentLength + ") and stream length (" + streamLength + ") disagree"));
    }

    /**
     * Each helper here only throws; the message is the prefix followed by the value's string form.
     */
    public static void throwStateWithNumber(int value, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }

    public static void throwState(Object message) {
        throw new IllegalStateException(message.toString());
    }

    public static void throwArgument(Object value, String prefix) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
    }

    public static void rethrowUnchecked(Throwable e) {
        throw new RuntimeException(e);
    }

    public static void throwQuotedArgument(Object value, String prefix) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).append('"').toString());
    }

    public static void throwStateWithValue(Object value, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }

    //throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
        // Erasure leaves this cast unchecked at runtime, so the original exception object is
        // thrown unchanged rather than wrapped.
        throw (T) thrown;
    }
}
