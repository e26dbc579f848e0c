/*
 * Sets up the map once it is ready. The camera is placed from saved preferences or, failing that,
 * from CellNetworkInfo.getCapitalCoordinates. Zoom is limited to 5 to 13, several gestures and
 * overlays are turned off, and then the map is stored in the activity and its style is set.
 * Finally it registers CameraMoveListener and CameraChangeListener and requests the style with
 * StyleLoadListener; each of these reads the activity, card, list and layout through this object.
 */
package net.velnodex.android;

import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.cardview.widget.CardView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import app.speedtest.core.CellNetworkInfo;
import app.speedtest.core.AppPrefs;

class MapReadyCallback implements OnMapReadyCallback {
    final MainActivity activity;
    final CardView card;
    final ListView listView;
    final LinearLayout layout;

    MapReadyCallback(MainActivity activity, CardView card, ListView listView, LinearLayout layout) {
        this.activity = activity;
        this.card = card;
        this.listView = listView;
        this.layout = layout;
    }

    @Override
    public void onMapReady(MapboxMap map) {
        // Both stored coordinates must differ from the markers 91.0 and 181.0; if either matches,
        // the saved zoom is ignored too and the else branch runs.
        if (AppPrefs.getLatitude(activity) != 91.0f && AppPrefs.getLongitude(activity) != 181.0f) {
            float lat = AppPrefs.getLatitude(activity);
            float lng = AppPrefs.getLongitude(activity);
            float zoom = AppPrefs.getZoom(activity);
            map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(zoom).build());
        } else {
            double[] capital = CellNetworkInfo.getCapitalCoordinates(activity);
            // capital holds latitude, longitude and zoom in slots 0 to 2; if any slot equals its
            // marker, no camera position is set.
            if (capital[0] != 91.0 && capital[1] != 181.0 && capital[2] != -1.0) {
                map.setCameraPosition(new CameraPosition.Builder().target(new LatLng(capital[0], capital[1])).zoom(capital[2]).build());
            }
        }

        map.setMinZoomPreference(5.0);
        map.setMaxZoomPreference(13.0);
        map.getUiSettings().setDoubleTapGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setRotateVelocityAnimationEnabled(false);
        map.getUiSettings().setScaleVelocityAnimationEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setLogoEnabled(false);
        map.getUiSettings().setAttributionEnabled(false);

        // This is stored before the listeners are added, because each of them reads
        // activity.mapboxMap.
        activity.mapboxMap = map;
        map.setStyle("https://maps.example/styles/default/style.json");

        activity.mapboxMap.addOnCameraMoveListener(new CameraMoveListener(this));
        activity.mapboxMap.addOnMoveListener(new CameraChangeListener(this));
        map.getStyle(new StyleLoadListener(this));
    }
}
