// Stand-in for the crash-reporting framework's entry point: nothing is sent anywhere; the
// Crashlytics stand-in logs locally with android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Logs kit names only; the library initializes the kits.
 */
public final class Fabric {

    private Fabric() {
    }

    /** Starts the given kits: they report locally, so this only logs their names. */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " logs locally");
        }
    }
}
