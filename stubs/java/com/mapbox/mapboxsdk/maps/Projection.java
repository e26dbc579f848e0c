// Stand-in for the map SDK's Projection (com.mapbox.mapboxsdk.maps, MapLibre 9.x): Web Mercator (512 px tiles) over
// the view's size, no bearing or tilt.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    private final MapView view;

    Projection(MapView view) {
        this.view = view;
    }

    private double worldSize() {
        return 512 * Math.pow(2, view.map.camera.zoom) * view.getResources().getDisplayMetrics().density;
    }

    public PointF toScreenLocation(LatLng location) {
        LatLng target = view.map.camera.target;
        double size = worldSize();
        return new PointF((float) (view.getWidth() / 2.0 + (x(location.getLongitude()) - x(target.getLongitude())) * size),
                (float) (view.getHeight() / 2.0 + (y(location.getLatitude()) - y(target.getLatitude())) * size));
    }

    /**
     * Package-private in this stub, whereas MapLibre's Projection makes this public.
     */
    LatLng fromScreenLocation(PointF point) {
        LatLng target = view.map.camera.target;
        double size = worldSize();
        double mx = x(target.getLongitude()) + (point.x - view.getWidth() / 2.0) / size;
        double my = y(target.getLatitude()) + (point.y - view.getHeight() / 2.0) / size;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my)))), mx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new PointF(0, 0));
        LatLng southEast = fromScreenLocation(new PointF(view.getWidth(), view.getHeight()));
        return new VisibleRegion(LatLngBounds.from(northWest.getLatitude(), southEast.getLongitude(),
                southEast.getLatitude(), northWest.getLongitude()));
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double r = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }
}
