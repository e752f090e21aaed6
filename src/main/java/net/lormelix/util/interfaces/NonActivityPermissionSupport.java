package net.lormelix.util.interfaces;

/**
 * Support interface for non-activity permission requests.
 */
public interface NonActivityPermissionSupport {
    /**
     * A non-activity permission is needed.
     *
     * @param permission the needed permission
     */
    void onPermissionNeeded(String permission);
}
