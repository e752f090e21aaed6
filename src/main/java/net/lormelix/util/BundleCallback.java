package net.lormelix.util;

import android.os.Bundle;

/**
 * Generic callback with parameters.
 */
public interface BundleCallback {

    /**
     * result is untyped; the receiver must know what to cast it to.
     */
    void onResult(Bundle bundle, Object result);
}
