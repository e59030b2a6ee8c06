// Stand-in for Google Play services maps' MarkerOptions: the position, icon and anchor of a marker to add.
package com.google.android.gms.maps.model;

import unnamed.MarkerIcon;

public class MarkerOptions {

    private LatLng position;
    private MarkerIcon icon;
    private float anchorU = 0.5f, anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(MarkerIcon icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public MarkerIcon getIcon() {
        return icon;
    }
}
