/*
 * A single-method callback that receives a Bundle and an untyped result object.
 */
package net.lormelix.util;

import android.os.Bundle;

public interface ResultCallback {
    void onResult(Bundle resultDataIntent, Object resultObj);
}
