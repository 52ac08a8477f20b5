// Stand-in for Google Maps' BitmapDescriptor: a marker's icon; here only the hue of the default
// marker is kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
