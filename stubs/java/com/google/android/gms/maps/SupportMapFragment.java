// Stand-in for Google Maps' SupportMapFragment: a support Fragment showing a plain View in place
// of a map. Its GoogleMap starts at the camera of the GoogleMapOptions given to newInstance (kept
// in the arguments, so a recreated fragment starts there too); getMapAsync hands it over on the
// main looper's next turn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {
    private static final String ARG_LATITUDE = "latitude", ARG_LONGITUDE = "longitude", ARG_ZOOM = "zoom";

    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle();
        if (options != null && options.camera != null) {
            args.putDouble(ARG_LATITUDE, options.camera.target.latitude);
            args.putDouble(ARG_LONGITUDE, options.camera.target.longitude);
            args.putFloat(ARG_ZOOM, options.camera.zoom);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private GoogleMap getMap() {
        if (map == null) {
            Bundle args = getArguments() != null ? getArguments() : new Bundle();
            map = new GoogleMap(new CameraPosition(
                    new LatLng(args.getDouble(ARG_LATITUDE), args.getDouble(ARG_LONGITUDE)),
                    args.getFloat(ARG_ZOOM)));
        }
        return map;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMap().click();
            }
        });
        return view;
    }
}
