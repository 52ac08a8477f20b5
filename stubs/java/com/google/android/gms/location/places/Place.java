// Stand-in for Google Play services' Places API Place: a picked place, as far as the app reads it
// (GooglePlaceDetails' constructor). No Places SDK stands behind it; nothing here makes one.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
