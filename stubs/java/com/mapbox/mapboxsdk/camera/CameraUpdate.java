// Stand-in for the map SDK's CameraUpdate (com.mapbox.mapboxsdk.camera, MapLibre 9.x): yields the camera to move to.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
