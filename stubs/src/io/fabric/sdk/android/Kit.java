// Stand-in for Fabric / Crashlytics (not served here): reports nothing anywhere; only writes to android.util.Log.
package io.fabric.sdk.android;

/**
 * A part started by {@link Fabric#with}.
 */
public abstract class Kit {
}
