// Stand-in for Google Maps (Play services) BitmapDescriptorFactory: the map renderer is absent here; it wraps the given bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
