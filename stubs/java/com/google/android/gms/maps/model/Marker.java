// Stand-in for Google Maps (Play services) Marker: the map renderer is absent here; a marker keeps its position, title and icon, and remove() takes it off its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Stand-in hook (not in the real API): the icon last set on this marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
