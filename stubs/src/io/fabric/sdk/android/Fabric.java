// Stand-in for Fabric / Crashlytics (not served here): reports nothing anywhere; only writes to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts kits; here that only logs their names.
 */
public final class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName() + " (log only)");
        }
    }
}
