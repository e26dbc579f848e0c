// Stand-in for the map SDK's OnMapReadyCallback (com.mapbox.mapboxsdk.maps, MapLibre 9.x).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
