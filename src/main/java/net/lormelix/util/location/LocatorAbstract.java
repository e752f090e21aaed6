package net.lormelix.util.location;

import android.content.Context;
import android.location.Location;

import net.lormelix.util.Log;

/**
 * Abstract Locator class, implements common flow for specific locators.
 */
public abstract class LocatorAbstract implements LocatorInterface {
    protected Context ctx;
    protected boolean bWantUpdates;                                             //want to get updates till invalid requirements are met
    protected boolean calledListener;                                           //called callback at least once - for checking from subclasses
    public HLocation.OnHLocationResultListener listener;
    public long updateIntervalMs = 60000L;                                      //update will come not more often than this
    public float displacementMeters = 100F;                                     //update will come only with this diff from the last update location
    public Location location;                                                   //last got location
    protected long callbackAfter = -1;                                          //timeout for sending the last good known location

    /**
     * Call listener if set, and with this method ONLY!
     * <p> If there is same last location and status is <code>OK</code>, do not send duplicates!
     * @param location Last got location.
     * @param statusCode Status passed to the listener, e.g. <code>OK</code>.
     */
    public final void deliverLocation(Location location, String statusCode) {
        // Duplicates are suppressed only for OK. Any other status is delivered even with the same
        // location.
        if(HLocation.STATUS_OK.equals(statusCode) && HLocation.isSameLocation(this.location, location))
            return;

        // A null location leaves HLocation's shared last location alone. It still resets this
        // locator's own copy, so the next fix is never treated as a duplicate.
        if(location != null)
            HLocation.setLastLocation(location);
        this.location = location;

        if(listener == null) {
            Log.v("LocatorAbstract", "callToListener, listener is null, cancel, status: " + statusCode + ", location: " + location);
            return;
        }

        Log.v("LocatorAbstract", "callToListener, status: " + statusCode + ", location: " + location);

        HLocationResult result = new HLocationResult();
        result.setTag("LocatorAbstract");
        result.setStatus(statusCode);
        result.setLocation(location);
        listener.onHLocationResult(result);

        // Set only after the listener returns normally, and never when no listener is set.
        calledListener = true;
    }

    @Override
    public void setOnHLocationResultListener(final HLocation.OnHLocationResultListener listener) {
        this.listener = listener;
    }
}
