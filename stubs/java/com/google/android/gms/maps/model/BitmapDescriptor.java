// Stand-in for Google Maps (Play services) model class BitmapDescriptor: the map renderer is absent here; it only keeps the bitmap a marker icon was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in hook (not in the real API): the bitmap this icon was made from. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
