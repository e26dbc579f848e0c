package net.velnodex.android;

import com.mapbox.mapboxsdk.maps.m_2;

/**
 * Marks the camera as animating and bumps boundsVersion so older bounds work can be told apart.
 */
class CameraMoveListener implements m_2.i_2 {
    final MapReadyCallback mapReady;

    CameraMoveListener(MapReadyCallback mapReady) {
        this.mapReady = mapReady;
    }

    @Override
    public void a() {
        MainActivity activity = mapReady.activity;
        activity.boundsVersion++;
        activity.cameraAnimating = true;
    }
}
