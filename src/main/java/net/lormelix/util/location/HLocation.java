package net.lormelix.util.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import net.lormelix.notiarch.R;
import net.lormelix.util.AppBase;
import net.lormelix.util.HActivityResult;
import net.lormelix.util.HSettings;
import net.lormelix.util.HTime;
import net.lormelix.util.Log;
import net.lormelix.util.interfaces.NonActivityPermissionSupport;

import unnamed.Strings;
import unnamed.PermissionActivity;
import unnamed.GoogleApiHolder;
import unnamed.GoogleApi;
import unnamed.ActivityResultOkListener;
import unnamed.DialogBuilder;
import unnamed.PermissionCompat;
import unnamed.ActivityResultClickListener;
import unnamed.DialogParams;
import unnamed.TextBuilders;

/**
 * Get current location in unified way.
 * <ul>
 *   <li>Your params map can contain <code>displacementMeters</code> (float) and <code>intervalMs</code> (long) for new location update frequency.
 * Defaults are <code>1 minute</code> and <code>100 meters</code>.</li>
 *   <li>You have last known location for immediate use without a request.</li>
 * </ul>
 * ALWAYS call <code>destroy()</code> when you don't need location updates anymore!
 */
public class HLocation {
    private static final String TAG = "HLocation";

    public static final String PROVIDER_IP = "ip";              //provider from ip location detection
    public static final String STATUS_OK = "OK";
    public static final String STATUS_NOT_AVAILABLE = "NOT_AVAILABLE";

    public static final String KEY_DEFAULT_INTERVAL_MS = "intervalMs";
    public static final String KEY_DEFAULT_DISPLACEMENT_METERS = "displacementMeters";

    /**
     * All permissions your App must request.<br>
     * Call {@link #start(Context, String, long, HActivityResult, HActivityResult.OnActivityResult, boolean)} to request runtime
     */
    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Raw map keyed by locator tag. It is created lazily by getLocator(), so it may be null until
     * that method has run.
     */
    public static HashMap locators;                                         //map of HLocation.LocatorInterface
    public static Drawable rationaleIcon;
    public static CharSequence rationale;
    public static CharSequence backgroundRationale;
    public static Location lastLocation;                                    //you can use getter (with validation) or this one directly

    public interface OnHLocationResultListener {
        void onHLocationResult(HLocationResult location);
    }

    /**
     * Get the <code>LocatorInterface</code> implementation by tag, creating the <code>locators</code> map if needed.
     * @param locatorTag Locator unique tag.
     * @return The existing instance, or <code>null</code>.
     */
    @SuppressWarnings("ConstantConditions")
    public static LocatorInterface getLocator(final String locatorTag) {
        if(locatorTag == null)
            return null;

        // This is the only place the map is created. destroy() and requestLocation() rely on it.
        if(locators == null) {
            Log.v(TAG, "initLocatorsMap");
            locators = new HashMap<>();
        }

        return (LocatorInterface)locators.get(locatorTag);
    }

    /**
     * Call this to ask for background location permission.<br>
     * Call <code>HLocation.setBgRationale()</code> and <code>HLocation.setRationaleIcon()</code> first, if you want not default rationale and icon.
     * @param activity Your flow must start via PermissionActivity.
     * @param haActivityResult Will receive permission result.
     * @param forceDialog Show custom dialog even if the system does not require a rationale.
     * @return True if asking for background permission flow has been started.
     */
    public static boolean askForBackgroundIfNeeded(PermissionActivity activity, HActivityResult<String[], Map<String, Boolean>> haActivityResult, boolean forceDialog) {
        // ACCESS_BACKGROUND_LOCATION is a separate permission only from Android 10 (Q).
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.v(TAG, "askForBackgroundIfNeeded, SDK too low");
            return false;
        }

        if(haActivityResult == null || activity == null || activity.isFinishing()) {
            Log.v(TAG, "askForBackgroundIfNeeded, nulls");
            return false;
        }

        // Background access is asked for only when fine or coarse location is already granted.
        if(!hasPermission()) {
            Log.v(TAG, "askForBackgroundIfNeeded, no basic permissions");
            return false;
        }

        if(hasPermissionBackground()) {
            Log.v(TAG, "askForBackgroundIfNeeded, already has");
            return false;
        }

        final long now = System.currentTimeMillis();
        long lLastAskBg = HSettings.getLong("HLocation_last_bg_ask", 0L);
        // 259200000 ms = 3 days. Another request within 3 days of the last attempt is skipped.
        if(lLastAskBg > now - 259200000L) {
            Log.v(TAG, "askForBackgroundIfNeeded, no need yet");
            return false;
        }

        // With forceDialog the explanation dialog is shown even when the system does not ask for
        // one. The request itself is launched from the OK button.
        if(activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION) || forceDialog) {
            Log.v(TAG, "askForBackgroundIfNeeded, shouldShowRequestPermissionRationale");
            DialogBuilder builder = new DialogBuilder(activity, 0);
            DialogParams params = (DialogParams) builder.params;
            params.title = AppBase.getAppContext().getString(R.string.background_location);
            params.message = backgroundRationale;
            params.icon = rationaleIcon;
            builder.setNegativeButton(AppBase.getAppContext().getString(android.R.string.cancel), null);
            builder.setPositiveButton(AppBase.getAppContext().getString(android.R.string.ok), new ActivityResultClickListener(haActivityResult, 3));
            params.cancelable = false;
            builder.show();
        } else {
            Log.v(TAG, "askForBackgroundIfNeeded, no need rationale");
            haActivityResult.launch(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});
        }

        // Saved whether the dialog or the direct request was used, even if the user then cancels,
        // so the 3-day wait always restarts.
        HSettings.putLong("HLocation_last_bg_ask", now);

        return true;
    }

    /**
     * Stops and releases locator.
     * @param locatorTag Locator unique tag.
     */
    public static void destroy(final String locatorTag) {
        final LocatorInterface locator = getLocator(locatorTag);
        if(locator == null)
            return;

        // A null or unknown tag returns above without doing anything.
        Log.v(TAG, "destroy: " + locatorTag);
        locator.stop();
        // After removal, start() for this tag does nothing until requestLocation() registers a new
        // locator.
        locators.remove(locatorTag);
    }

    /**
     * Get last known location.
     * @param maxAge Maximum allowed age from now in ms, <code>0</code> means any age.
     * @return Last known location or <code>null</code> if no location available.
     */
    public static Location getLastLocation(final long maxAge) {
        // maxAge 0 accepts any age. Otherwise a fix at time T is fresh while T + maxAge is after
        // now. For example, T = 10:00:00 with maxAge = 60000 stays fresh until 10:01:00.
        if(lastLocation != null && (maxAge == 0L || lastLocation.getTime() + maxAge > System.currentTimeMillis()))
            return lastLocation;

        // Falls back to the copy saved by setLastLocation(). This replaces the in-memory object
        // even when that object was rejected only for its age.
        Map info = HSettings.getMap("HLocation_last_location_full", null);
        if(info != null) {
            lastLocation = new Location("" + info.get("provider"));
            // Values are read as Number, so any numeric type returned by the settings store works.
            lastLocation.setTime(((Number)info.get("time")).longValue());
            lastLocation.setLatitude(((Number)info.get("latitude")).doubleValue());
            lastLocation.setLongitude(((Number)info.get("longitude")).doubleValue());
            lastLocation.setAccuracy(((Number)info.get("accuracy")).floatValue());
            lastLocation.setAltitude(((Number)info.get("altitude")).doubleValue());
            lastLocation.setBearing(((Number)info.get("bearing")).floatValue());
            lastLocation.setSpeed(((Number)info.get("speed")).floatValue());
        }

        // The restored fix goes through the same age check as the in-memory one.
        if(lastLocation != null) {
            if(maxAge != 0L && lastLocation.getTime() + maxAge <= System.currentTimeMillis()) {
                Log.w(TAG, "getLastLocation, too old: " + maxAge);
                return null;
            }

            Log.v(TAG, "getLastLocation");
            return lastLocation;
        }

        // Reached only when neither memory nor settings hold a fix, so this returns null.
        return lastLocation;
    }

    /**
     * @return True if at least one of the requested permissions is allowed.
     */
    public static boolean hasPermission() {
        // Either fine or coarse permission is enough.
        if(PermissionCompat.check(AppBase.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                PermissionCompat.check(AppBase.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return false;
        }
        return true;
    }

    public static boolean hasPermissionAccessFine() {
        if(PermissionCompat.check(AppBase.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return false;

        return true;
    }

    public static boolean hasPermissionBackground() {
        // Below Android 10 this is always false, although foreground permission there also covers
        // background use.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PermissionCompat.check(AppBase.getAppContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shortly describe location.
     * @return Text with last location info, or <code>null</code> if no location available.
     */
    public static String infoString() {
        Location l = getLastLocation(0L);
        if(l == null)
            return null;

        StringBuilder builder = TextBuilders.start("LAST LOCATION:\nProvider: " + l.getProvider() + "\n", "Time: ");
        String s = TextBuilders.start(Strings.appendAndBuild((l.getTime()==0L ? "0 (not set)" : HTime.ms2YmdHisText(l.getTime())), "\n", builder), "Lat: ")
                .append(l.getLatitude()).append(",  Lng: ").append(l.getLongitude()).append("\n").toString();
        // Zero values are treated as unset and left out of the text.
        if(l.getAccuracy() != 0F)
            s = TextBuilders.start(s, "Accuracy: ").append(l.getAccuracy()).append("\n").toString();
        if(l.getAltitude() != 0D)
            s = TextBuilders.start(s, "Altitude: ").append(l.getAltitude()).append("\n").toString();
        if(l.getBearing() != 0F)
            s = TextBuilders.start(s, "Bearing: ").append(l.getBearing()).append("\n").toString();
        if(l.getSpeed() != 0F)
            s = TextBuilders.start(s, "Speed: ").append(l.getSpeed()).append("\n").toString();

        return s;
    }

    /**
     * Null-safe location match check for double same values.
     */
    public static boolean isSameLocation(Location locationOne, Location locationTwo) {
        if(locationOne == null && locationTwo == null)
            return true;

        // This sentinel lies outside any valid latitude or longitude, so a null location never
        // equals a non-null one.
        double latitudeOne = 9999999999D;
        double longitudeOne = 9999999999D;
        if(locationOne != null) {
            latitudeOne = locationOne.getLatitude();
            longitudeOne = locationOne.getLongitude();
        }

        double latitudeTwo = 9999999999D;
        double longitudeTwo = 9999999999D;
        if(locationTwo != null) {
            latitudeTwo = locationTwo.getLatitude();
            longitudeTwo = locationTwo.getLongitude();
        }

        // Exact double comparison. Coordinates that differ by the smallest amount count as a new
        // location.
        return latitudeOne == latitudeTwo && longitudeOne == longitudeTwo;
    }

    /**
     * Stops and keep locator on pause.
     * @param locatorTag Locator unique tag.
     */
    public static void pause(final String locatorTag) {
        Log.v(TAG, "pause: " + locatorTag);
        LocatorInterface locator = getLocator(locatorTag);
        // Unlike destroy(), this keeps the locator registered so start() can resume it.
        if(locator != null)
            locator.stop();
    }

    public static void requestLocation(final String locatorTag, Map<String, Object> paramsMap, OnHLocationResultListener listener) {
        Log.v(TAG, "requestLocation: " + locatorTag);

        // Replaces any locator with this tag. For a non-null tag this call also creates the
        // locators map that the put() calls below need.
        destroy(locatorTag);

        // 0 is treated as success, as the log line below states.
        if(GoogleApiHolder.INSTANCE.isAvailable(GoogleApi.MIN_VERSION, AppBase.getAppContext()) == 0) {
            long notAvailable = HSettings.getLong("LocatorGooglePlay_not_avail", 0L);
            // 300000 ms = 5 minutes. If the stored timestamp marks the Google locator unavailable
            // within the last 5 minutes, the Android locator is used instead.
            if(notAvailable == 0L || notAvailable < System.currentTimeMillis() - 300000L) {
                Log.v(TAG, "createLocator, isGooglePlayServicesAvailable: SUCCESS");
                // This only creates and registers the locator. Updates begin when start() is
                // called.
                LocatorInterface locator = new LocatorGooglePlay(AppBase.getAppContext(), paramsMap);
                locator.setOnHLocationResultListener(listener);
                locators.put(locatorTag, locator);
                return;
            }
        }

        Log.v(TAG, "createLocator, default android locator");
        LocatorInterface locator = new LocatorAndroid(AppBase.getAppContext(), paramsMap);
        locator.setOnHLocationResultListener(listener);
        locators.put(locatorTag, locator);
    }

    public static void setBgRationale(CharSequence backgroundRationale) {
        HLocation.backgroundRationale = backgroundRationale;
    }

    public static void setLastLocation(Location location) {
        // Repeated coordinates are ignored while the stored fix is under 60 s old, which limits
        // writes to settings.
        if(isSameLocation(lastLocation, location) && lastLocation != null && lastLocation.getTime() + 1000L * 60 > System.currentTimeMillis())
            return;

        // Stored by reference, so setTime() below also changes the caller's Location object.
        lastLocation = location;

        if(location == null) {
            // A null location clears the saved copy as well.
            HSettings.putString("HLocation_last_location_full", null);
            return;
        }

        long now = System.currentTimeMillis();
        // A fix with time 0 is given the current time, so the age checks in getLastLocation() work
        // for it.
        if(location.getTime() != 0L)
            now = location.getTime();

        lastLocation.setTime(now);

        Map<String, Object> s = new HashMap<>();
        s.put("time", now);
        s.put("provider", location.getProvider());
        s.put("latitude", location.getLatitude());
        s.put("longitude", location.getLongitude());
        s.put("accuracy", location.getAccuracy());
        s.put("altitude", location.getAltitude());
        s.put("bearing", location.getBearing());
        s.put("speed", location.getSpeed());
        HSettings.putMap("HLocation_last_location_full", s);
    }

    public static void setRationale(CharSequence rationale) {
        HLocation.rationale = rationale;
    }

    public static void setRationaleIcon(Drawable rationaleIcon) {
        HLocation.rationaleIcon = rationaleIcon;
    }

    /**
     * Real-time location detection start.<br>
     * If no permission, it will ask for permission first.
     * @param context <code>PermissionActivity</code> for asking permission, or a <code>NonActivityPermissionSupport</code>.
     * @param locatorTag Locator unique tag.
     * @param callbackAfter Timeout, ms - send latest known location callback after fixed time even there is no first fix, <code>-1</code> to skip.
     * @return True if asking for location permission flow has been started.
     */
    public static boolean start(Context context, String locatorTag, long callbackAfter, HActivityResult<String[], Map<String, Boolean>> haActivityResult, HActivityResult.OnActivityResult<Map<String,Boolean>> onActivityResult, boolean forceDialog) {
        Log.v(TAG, "start: " + locatorTag + ", forceCallbackAfter: " + callbackAfter + ", forceRationale: " + forceDialog);

        // Without permission the locator is not started, even if it exists. Another start() call
        // is needed after the grant.
        if(!hasPermission()) {
            Log.v(TAG, "start: " + locatorTag + ", no permission");

            final long now = System.currentTimeMillis();
            long lLastAsk = HSettings.getLong("HLocation_last_ask", 0L);
            // 604800000 ms = 7 days between permission requests.
            if(lLastAsk > now - 604800000L) {
                Log.v(TAG, "start: " + locatorTag + ", ask? no need yet");
                return false;
            }

            // Asking needs both a PermissionActivity and a result launcher. Otherwise a
            // NonActivityPermissionSupport context is told instead, and any other context just
            // gets false.
            if(context instanceof PermissionActivity && haActivityResult != null) {
                if(PermissionCompat.shouldShowRationale((Activity)context, Manifest.permission.ACCESS_FINE_LOCATION) || forceDialog) {
                    Log.v(TAG, "start: " + locatorTag + ", shouldShowRequestPermissionRationale");
                    DialogBuilder builder = new DialogBuilder(context, 0);
                    DialogParams params = (DialogParams) builder.params;
                    params.title = AppBase.getAppContext().getString(R.string.detecting_location);
                    params.message = rationale;
                    params.icon = rationaleIcon;
                    builder.setNegativeButton(AppBase.getAppContext().getString(android.R.string.cancel), new ActivityResultClickListener(onActivityResult, 2));
                    builder.setPositiveButton(AppBase.getAppContext().getString(android.R.string.ok), new ActivityResultOkListener(1, haActivityResult, onActivityResult));
                    params.cancelable = false;
                    builder.show();
                } else {
                    Log.v(TAG, "start: " + locatorTag + ", no need rationale");
                    haActivityResult.launch(LOCATION_PERMISSIONS, onActivityResult);
                }

                // Saved whether the dialog or the direct launch was used, so the 7-day wait
                // restarts either way.
                HSettings.putLong("HLocation_last_ask", now);
                return true;

            } else if (context instanceof NonActivityPermissionSupport) {
                Log.v(TAG, "start: " + locatorTag + ", non activity");
                ((NonActivityPermissionSupport)context).onPermissionNeeded(Manifest.permission.ACCESS_FINE_LOCATION);
                return false;
            }
        } else {
            // requestLocation() must run first. Without a registered locator nothing starts.
            LocatorInterface locator = getLocator(locatorTag);
            if(locator != null)
                locator.start(callbackAfter);
        }

        return false;
    }
}
