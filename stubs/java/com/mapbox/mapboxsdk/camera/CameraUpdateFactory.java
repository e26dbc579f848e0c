// Stand-in for the map SDK's CameraUpdateFactory (com.mapbox.mapboxsdk.camera, MapLibre 9.x): only a move to a given position.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }
}
