// Stand-in for Google Play services location (not served here): locations come from Android's own LocationManager; settings checks always pass.
package com.google.android.gms.location;

/**
 * The location requests whose settings are to be checked. The check here always passes, so it
 * keeps none of them.
 */
public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
