// Stand-in for Google Maps (Play services) OnMapReadyCallback: same shape as the real interface.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
