// Stand-in for Google Play services maps (not served here): keeps what it is given; draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An icon image: a bitmap or a drawable resource id (0 when it is a bitmap).
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
