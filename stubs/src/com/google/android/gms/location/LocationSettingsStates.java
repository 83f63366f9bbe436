// Stand-in for Google Play services location (not served here): locations come from Android's own LocationManager; settings checks always pass.
package com.google.android.gms.location;

/**
 * The device's location states after a settings check. The callers only hold it, so it carries
 * nothing.
 */
public final class LocationSettingsStates {
}
