/*
 * Draws the search bounds from the visible region once the requested style has loaded, using
 * activity.mapboxMap, which MapReadyCallback sets before requesting the style.
 */
package net.velnodex.android;

import com.mapbox.mapboxsdk.maps.Style;

class StyleLoadListener implements Style.OnStyleLoaded {
    final MapReadyCallback mapReady;

    StyleLoadListener(MapReadyCallback mapReady) {
        this.mapReady = mapReady;
    }

    @Override
    public void onStyleLoaded(Style style) {
        // Drawing happens only when style.isFullyLoaded() returns true; otherwise this call does
        // nothing.
        if (style.isFullyLoaded()) {
            // Passes false, as the redraws during a drag do.
            mapReady.activity.drawSearchBounds(
                    mapReady.activity.mapboxMap.getStyle(),
                    mapReady.activity.mapboxMap.getProjection().getVisibleRegion().latLngBounds, false);
        }
    }
}
