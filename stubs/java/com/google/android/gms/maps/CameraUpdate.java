// Stand-in for Google Maps (Play services) CameraUpdate: the map renderer is absent here; it holds the target and zoom the camera moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
