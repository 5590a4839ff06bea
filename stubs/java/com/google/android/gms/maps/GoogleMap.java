// Stand-in for Google Maps (Play services) GoogleMap: the map renderer is absent here; it keeps the markers, the camera position, the settings and the listeners the app sets, so the app's code runs and a test can read them.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f, 0, 0);
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom, 0, 0);
    }

    public void animateCamera(CameraUpdate update) {
        // No animation without a renderer: the camera is at the target at once.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** Stand-in hook (not in the real API): the markers now on the map, in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Stand-in hook (not in the real API): a tap on a marker. Returns what the click listener
     * returns, or false when there is none or the marker is no longer on the map.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker) || markerClickListener == null) {
            return false;
        }
        return markerClickListener.onMarkerClick(marker);
    }

    /**
     * Stand-in hook (not in the real API): a location fix from the device. It reaches the
     * listener only while the my-location layer is enabled, as on a device.
     */
    public void changeMyLocation(Location location) {
        myLocation = location;
        if (myLocationEnabled && myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }
}
