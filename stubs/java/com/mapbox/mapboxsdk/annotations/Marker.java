// Stand-in for the map SDK's Marker (com.mapbox.mapboxsdk.annotations, MapLibre 9.x): a placed marker; the view draws it as a dot.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private final LatLng position;

    Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }
}
