// Stand-in for Google Maps' CameraUpdate: a change to a camera position (see CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition from);
}
