// Stand-in for Google Maps' GoogleMapOptions: the starting camera (and compass flag) a
// SupportMapFragment is made with.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition camera;
    boolean compassEnabled;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }
}
