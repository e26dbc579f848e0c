package net.velnodex.android;

import com.mapbox.mapboxsdk.maps.y_2;

/**
 * Once the style has loaded, draws the bounds layer for the current camera.
 */
class StyleLoadListener implements y_2.c_2 {
    final MapReadyCallback mapReady;

    StyleLoadListener(MapReadyCallback mapReady) {
        this.mapReady = mapReady;
    }

    @Override
    public void a(y_2 style) {
        // Drawing happens only when style.i() returns true; otherwise this call does nothing.
        if (style.i()) {
            mapReady.activity.drawBoundsLayer(
                    mapReady.activity.mapboxMap.r(),
                    mapReady.activity.mapboxMap.q().h().u, false);
        }
    }
}
