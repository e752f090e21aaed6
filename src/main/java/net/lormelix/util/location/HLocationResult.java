package net.lormelix.util.location;

import android.location.Location;

/**
 * Holds location status, tag and location of a location result
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class HLocationResult {
    // The fields are public, so the setters are not the only way to change them. Any field may be
    // null.
    public String status;
    public Location location;
    public String tag;


    /**
     * Gets location
     * @return Location
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Gets location status
     * @return String
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets location
     * @param location Location
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Sets status
     * @param status String
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Sets tag
     * @param tag String
     */
    public void setTag(String tag) {
        this.tag = tag;
    }


    @Override
    public String toString() {
        // Null fields print as "null" instead of throwing.
        return "HLocationResult, tag: " + tag + ", status: " + status + ", location: " + location;
    }
}
