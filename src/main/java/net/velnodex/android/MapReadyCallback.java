package net.velnodex.android;

import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.cardview.widget.CardView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.m_2;
import com.mapbox.mapboxsdk.maps.q_2;

import app.speedtest.core.CellNetworkInfo;
import app.speedtest.core.AppPrefs;

/**
 * Sets the starting camera, zoom limits and gesture settings, then attaches the style and camera
 * listeners.
 */
class MapReadyCallback implements q_2 {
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
    public void a(m_2 map) {
        // 91 and 181 are outside the valid latitude and longitude ranges and mean no saved
        // position.
        if (AppPrefs.getLatitude(activity) != 91.0f && AppPrefs.getLongitude(activity) != 181.0f) {
            float lat = AppPrefs.getLatitude(activity);
            float lng = AppPrefs.getLongitude(activity);
            float zoom = AppPrefs.getZoom(activity);
            map.Q(new CameraPosition.a_2().c(new LatLng(lat, lng)).d(zoom).a());
        } else {
            double[] capital = CellNetworkInfo.getCapitalCoordinates(activity);
            // Any sentinel value in the fallback, including a zoom of -1, leaves the map's default
            // camera in place.
            if (capital[0] != 91.0 && capital[1] != 181.0 && capital[2] != -1.0) {
                map.Q(new CameraPosition.a_2().c(new LatLng(capital[0], capital[1])).d(capital[2]).a());
            }
        }

        map.U(5.0);
        map.T(13.0);
        map.t().u0(false);
        map.t().E0(false);
        map.t().J0(false);
        map.t().F0(false);
        map.t().G0(false);
        map.t().n0(false);
        map.t().A0(false);
        map.t().i0(false);

        // Stored before the listeners are added, since they read activity.mapboxMap.
        activity.mapboxMap = map;
        map.Y("https://maps.example/styles/default/style.json");

        activity.mapboxMap.d(new CameraMoveListener(this));
        activity.mapboxMap.e(new CameraChangeListener(this));
        map.s(new StyleLoadListener(this));
    }
}
