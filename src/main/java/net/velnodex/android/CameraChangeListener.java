package net.velnodex.android;

import android.widget.EditText;

import com.mapbox.mapboxsdk.maps.m_2;

class CameraChangeListener implements m_2.q_2 {
    final MapReadyCallback mapReady;

    CameraChangeListener(MapReadyCallback mapReady) {
        this.mapReady = mapReady;
    }

    /**
     * Clears the search text and hint, then, only while the card is visible, swaps the list for
     * the layout and redraws the bounds layer.
     */
    @Override
    public void a(f6.d_2 reason) {
        mapReady.activity.helpShown = true;
        mapReady.activity.logItemViewOnce("yan_moved");
        mapReady.activity.updateLocationHint(0);
        EditText searchField = mapReady.activity.findViewById(R.id.searchGeoMapEdt);
        if (searchField != null) searchField.setText("");

        // getVisibility() of 0 is View.VISIBLE; with the card hidden or absent nothing below runs.
        if (mapReady.card == null || mapReady.card.getVisibility() != 0) return;
        if (mapReady.listView != null && mapReady.layout != null) {
            mapReady.activity.updateMapStats(1);
            // 8 is View.GONE and 0 is View.VISIBLE, so the list is hidden and the layout shown.
            mapReady.listView.setVisibility(8);
            mapReady.layout.setVisibility(0);
        }
        // The redraw needs both the map and its style; either may be null before the style has
        // loaded.
        if (mapReady.activity.mapboxMap != null && mapReady.activity.mapboxMap.r() != null) {
            mapReady.activity.drawBoundsLayer(
                    mapReady.activity.mapboxMap.r(),
                    mapReady.activity.mapboxMap.q().h().u, false);
        }
    }

    @Override
    public void b(f6.d_2 reason) {
        if (mapReady.activity.mapboxMap != null && mapReady.activity.mapboxMap.r() != null) {
            mapReady.activity.drawBoundsLayer(
                    mapReady.activity.mapboxMap.r(),
                    mapReady.activity.mapboxMap.q().h().u, false);
        }
    }

    @Override
    public void c(f6.d_2 reason) {
        // Skipped while cameraAnimating is set, which CameraMoveListener sets on every move start.
        if (mapReady.activity.cameraAnimating) return;
        if (mapReady.card == null || mapReady.card.getVisibility() != 0) return;
        mapReady.activity.updateCenterButton(true);
        if (mapReady.listView != null && mapReady.layout != null) {
            mapReady.activity.updateMapStats(1);
            mapReady.listView.setVisibility(8);
            mapReady.layout.setVisibility(0);
        }
        if (mapReady.activity.mapboxMap != null && mapReady.activity.mapboxMap.r() != null) {
            // Only this path passes true to drawBoundsLayer; the other redraws pass false.
            mapReady.activity.drawBoundsLayer(
                    mapReady.activity.mapboxMap.r(),
                    mapReady.activity.mapboxMap.q().h().u, true);
        }
    }
}
