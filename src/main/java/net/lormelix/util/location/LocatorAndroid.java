/*
 * Picks a provider through a low-accuracy, low-power Criteria, with the update interval and
 * displacement optionally taken from the params map. start() delivers the cached last known fix
 * through deliverLocation, then registers one listener for a single fresh fix and for periodic
 * updates on the main looper. bWantUpdates ties the flow together: start() sets it and ignores
 * repeat calls, delayedReconnect() only schedules while it is set, and stop() unregisters the
 * listener, clears the handler and resets it so start() can run again.
 */
package net.lormelix.util.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lormelix.util.Log;

/**
 * Locator based on the Android default location service.
 */
public class LocatorAndroid extends LocatorAbstract {
    public final LocationManager locationManager;
    /**
     * The same instance is passed to both request calls and to removeUpdates, which is how stop()
     * unregisters everything.
     */
    public final AndroidLocationListener locationListener = new AndroidLocationListener(this);
    public final Criteria criteria;                                     //criteria for location requests
    /**
     * Created on the constructing thread's looper; only callbacks posted here are cleared by
     * stop().
     */
    public final Handler handler = new Handler();                       //handler for delayed reconnects

    public LocatorAndroid(Context context, Map<String, Object> paramsMap) {
        Log.v("LocatorAndroid", "constructor");
        this.ctx = context;

        if(paramsMap != null) {
            // The values are cast as Long and Float, so a boxed Integer or Double under these keys
            // throws ClassCastException.
            if(paramsMap.get(HLocation.KEY_DEFAULT_INTERVAL_MS) != null)
                this.updateIntervalMs = (Long)paramsMap.get(HLocation.KEY_DEFAULT_INTERVAL_MS);
            if(paramsMap.get(HLocation.KEY_DEFAULT_DISPLACEMENT_METERS) != null)
                this.displacementMeters = (Float)paramsMap.get(HLocation.KEY_DEFAULT_DISPLACEMENT_METERS);
        }

        Log.v("LocatorAbstract", "setAndParseParams, intervalMs: " + updateIntervalMs + ", displacementMeters: " + displacementMeters);
        this.locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        this.criteria = new Criteria();
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
    }

    /**
     * Requests start() after 10 seconds.
     */
    public static void delayedReconnect(LocatorAndroid locator) {
        // After stop() the flag is false, so no reconnect is scheduled for a stopped locator.
        if(!locator.bWantUpdates) {
            Log.v("LocatorAndroid", "delayedReconnect, updates not started, cancel");
            return;
        }

        Log.v("LocatorAndroid", "delayedReconnect, wait and try again after: 10s");
        locator.handler.postDelayed(new LocatorRunnable(locator, 1), 1000L * 10);
    }

    /**
     * Last known location from the best provider, then from criteria providers, then from any other provider.
     */
    public final Location getLastKnownLocation() {
        if(!HLocation.hasPermission()) {
            Log.e("LocatorAndroid", "lastKnownLocation, no location permission");
            return null;
        }

        // Enabled providers are tried first; the second call accepts a disabled provider, which
        // may still hold a cached fix.
        String provider = locationManager.getBestProvider(criteria, true);
        Log.v("LocatorAndroid", "lastKnownLocation, enabled best provider: " + provider);
        if(provider == null) {
            provider = locationManager.getBestProvider(criteria, false);
            Log.v("LocatorAndroid", "lastKnownLocation, any best provider: " + provider);
        }

        if(provider == null)
            return null;

        Location location = locationManager.getLastKnownLocation(provider);
        if(location != null)
            return location;

        // Tracks providers already queried so the final pass over all providers skips them; the
        // criteria loop does not consult it.
        ArrayList<String> tries = new ArrayList<>();
        tries.add(provider);

        Log.v("LocatorAndroid", "lastKnownLocation, no best provider location, try criteria providers");
        List<String> providers = locationManager.getProviders(criteria, false);
        if(!providers.isEmpty()) {
            for(String p : providers) {
                Log.v("LocatorAndroid", "lastKnownLocation, try: " + p);
                tries.add(p);
                location = locationManager.getLastKnownLocation(p);
                if(location != null)
                    return location;
            }
        }

        Log.v("LocatorAndroid", "lastKnownLocation, still no location, try other providers");
        providers = locationManager.getProviders(false);
        if(!providers.isEmpty()) {
            for(String p : providers) {
                if(tries.contains(p))
                    continue;

                Log.v("LocatorAndroid", "lastKnownLocation, try: " + p);
                tries.add(p);
                location = locationManager.getLastKnownLocation(p);
                if(location != null)
                    return location;
            }
        }

        return null;
    }

    /**
     * Delivers the last known location, requests a fresh fix and location updates,
     * and if <code>callbackAfter</code> is set, schedules a delayed callback.
     * @param iCallbackAfter Post latest known location after fixed time, if no first fix, <code>-1</code> to skip.
     */
    @Override
    public void start(long iCallbackAfter) {
        // Stored before the early return, so a repeated start() still updates the timeout even
        // though nothing new is scheduled.
        callbackAfter = iCallbackAfter;

        if(bWantUpdates) {
            Log.v("LocatorAndroid", "start, want updates already, cancel");
            return;
        }
        Log.v("LocatorAndroid", "start");
        // Set before the permission check, so without permission the flag stays true and later
        // start() calls return early until stop() resets it.
        bWantUpdates = true;

        if(!HLocation.hasPermission()) {
            Log.e("LocatorAndroid", "start, no location permission");
            return;
        }

        // deliverLocation drops an OK result equal to the locator's current location, so repeated
        // starts do not resend the same fix.
        Location l = getLastKnownLocation();
        if(l != null)
            deliverLocation(l, HLocation.STATUS_OK);

        // A failure here is only logged; the delayed callback below is still scheduled.
        try {
            //a single fresh fix, then periodic updates
            locationManager.requestSingleUpdate(criteria, locationListener, Looper.getMainLooper());
            locationManager.requestLocationUpdates(updateIntervalMs, displacementMeters, criteria, locationListener, Looper.getMainLooper());
        } catch(Exception e) {
            Log.exceptionLogAndSendToCrashService("LocatorAndroid", "start, requestLocationUpdates failed", e);
        }

        if(callbackAfter > -1) {
            // This is a fresh Handler rather than the field, so stop() does not cancel this
            // pending callback.
            new Handler().postDelayed(new LocatorRunnable(this, 0), callbackAfter);
        }
    }

    @Override
    public void stop() {
        Log.v("LocatorAndroid", "stop");

        if(locationManager != null)
            locationManager.removeUpdates(locationListener);

        // A null token removes every pending runnable, including reconnects queued by
        // delayedReconnect().
        handler.removeCallbacksAndMessages(null);
        bWantUpdates = false;
    }
}
