// Stand-in for Google Maps' Marker: a marker a GoogleMap holds, made from MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
