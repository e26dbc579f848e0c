// Stand-in for the map SDK's VisibleRegion (com.mapbox.mapboxsdk.geometry, MapLibre 9.x): only the bounds of the view.
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
