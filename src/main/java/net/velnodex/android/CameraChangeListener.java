/*
 * Reacts to the user dragging the map. When a drag starts, it marks help as shown, logs the move
 * once, resets the location hint and clears the search field. During and after the drag, it
 * redraws the search bounds from the visible region. While the card is visible, the start and end
 * of a drag also hide the list, show the layout and update map stats. It reads the views and map
 * through the shared MapReadyCallback and MainActivity, and relies on CameraMoveListener having
 * set cameraMoved before onMoveEnd acts.
 */
package net.velnodex.android;

import android.view.View;
import android.widget.EditText;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.mapboxsdk.maps.MapboxMap;

class CameraChangeListener implements MapboxMap.OnMoveListener {
    final MapReadyCallback mapReady;

    CameraChangeListener(MapReadyCallback mapReady) {
        this.mapReady = mapReady;
    }

    @Override
    public void onMoveBegin(MoveGestureDetector reason) {
        mapReady.activity.helpShown = true;
        mapReady.activity.logItemViewOnce("yan_moved");
        mapReady.activity.updateLocationHint(0);
        EditText searchField = mapReady.activity.findViewById(R.id.searchGeoMapEdt);
        // findViewById returns null when the layout lacks that view, and clearing is then skipped.
        if (searchField != null) searchField.setText("");

        // With the card hidden or absent nothing below runs.
        if (mapReady.card == null || mapReady.card.getVisibility() != View.VISIBLE) return;
        if (mapReady.listView != null && mapReady.layout != null) {
            mapReady.activity.updateMapStats(1);
            // The list is hidden and the layout shown.
            mapReady.listView.setVisibility(View.GONE);
            mapReady.layout.setVisibility(View.VISIBLE);
        }
        // getStyle() is null until a style has loaded, so no bounds are drawn before then.
        if (mapReady.activity.mapboxMap != null && mapReady.activity.mapboxMap.getStyle() != null) {
            mapReady.activity.drawSearchBounds(
                    mapReady.activity.mapboxMap.getStyle(),
                    mapReady.activity.mapboxMap.getProjection().getVisibleRegion().latLngBounds, false);
        }
    }

    @Override
    public void onMove(MoveGestureDetector reason) {
        // Runs on each move step with the same null guards as onMoveBegin, so the drawn bounds
        // follow the visible region during the drag.
        if (mapReady.activity.mapboxMap != null && mapReady.activity.mapboxMap.getStyle() != null) {
            mapReady.activity.drawSearchBounds(
                    mapReady.activity.mapboxMap.getStyle(),
                    mapReady.activity.mapboxMap.getProjection().getVisibleRegion().latLngBounds, false);
        }
    }

    @Override
    public void onMoveEnd(MoveGestureDetector reason) {
        // Skipped until the camera has moved; CameraMoveListener sets cameraMoved on every move.
        if (!mapReady.activity.cameraMoved) return;
        if (mapReady.card == null || mapReady.card.getVisibility() != View.VISIBLE) return;
        // Unlike onMoveBegin, the search field and hint are left as they are here; the center
        // button is updated instead.
        mapReady.activity.updateCenterButton(true);
        if (mapReady.listView != null && mapReady.layout != null) {
            mapReady.activity.updateMapStats(1);
            mapReady.listView.setVisibility(View.GONE);
            mapReady.layout.setVisibility(View.VISIBLE);
        }
        if (mapReady.activity.mapboxMap != null && mapReady.activity.mapboxMap.getStyle() != null) {
            // Only this path passes true to drawSearchBounds; the other redraws pass false.
            mapReady.activity.drawSearchBounds(
                    mapReady.activity.mapboxMap.getStyle(),
                    mapReady.activity.mapboxMap.getProjection().getVisibleRegion().latLngBounds, true);
        }
    }
}
