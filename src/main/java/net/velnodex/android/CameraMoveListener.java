/*
 * Counts every camera move in boundsVersion and sets cameraMoved, which gates
 * CameraChangeListener.onMoveEnd and picks RouteLoadTask's timeout.
 */
package net.velnodex.android;

import com.mapbox.mapboxsdk.maps.MapboxMap;

class CameraMoveListener implements MapboxMap.OnCameraMoveListener {
    final MapReadyCallback mapReady;

    CameraMoveListener(MapReadyCallback mapReady) {
        this.mapReady = mapReady;
    }

    @Override
    public void onCameraMove() {
        MainActivity activity = mapReady.activity;
        activity.boundsVersion++;
        activity.cameraMoved = true;
    }
}
