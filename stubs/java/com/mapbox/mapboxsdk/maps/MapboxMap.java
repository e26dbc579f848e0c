// Stand-in for the map SDK's MapboxMap (com.mapbox.mapboxsdk.maps, MapLibre 9.x): a renderer is not rebuilt; it keeps the
// camera (target, zoom within the zoom limits), loads the style JSON over HTTP, keeps markers, and answers
// queryRenderedFeatures from the GeoJSON sources of fill layers (point in polygon).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MapboxMap {
    private final MapView view;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> awaitingStyle = new ArrayList<>();
    final List<Marker> markers = new ArrayList<>();
    CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private double minZoom = 0, maxZoom = 25.5;
    private Style style;
    private int styleRequest;
    private Runnable animation;

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    MapboxMap(MapView view) {
        this.view = view;
        projection = new Projection(view);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        cancelAnimation();
        moveTo(cameraPosition, false);
    }

    /** Jumps to the update's position once the duration has passed. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        cancelAnimation();
        final CameraPosition position = update.getCameraPosition(this);
        animation = () -> {
            animation = null;
            moveTo(position, true);
        };
        view.handler.postDelayed(animation, durationMs);
    }

    void cancelAnimation() {
        if (animation != null) view.handler.removeCallbacks(animation);
        animation = null;
    }

    void moveBy(float dx, float dy) {
        LatLng centre = projection.fromScreenLocation(new PointF(view.getWidth() / 2f - dx, view.getHeight() / 2f - dy));
        double latitude = Math.max(-85.05112878, Math.min(85.05112878, centre.getLatitude()));
        double longitude = ((centre.getLongitude() + 540) % 360) - 180;
        moveTo(new CameraPosition.Builder().target(new LatLng(latitude, longitude)).build(), false);
    }

    private void moveTo(CameraPosition position, boolean animated) {
        camera = new CameraPosition.Builder().target(position.target != null ? position.target : camera.target)
                .zoom(position.zoom < 0 ? camera.zoom : position.zoom).build();
        clampZoom();
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) listener.onCameraMove();
        view.onCameraChanged(animated);
    }

    private void clampZoom() {
        camera = new CameraPosition.Builder().target(camera.target)
                .zoom(Math.max(minZoom, Math.min(maxZoom, camera.zoom))).build();
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        clampZoom();
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        clampZoom();
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    /** Loads the style on a worker thread; the result (or the failure) is delivered on the main thread. */
    public void setStyle(String url) {
        if (style != null) style.fullyLoaded = false;
        style = null;
        final int request = ++styleRequest;
        final String address = view.styleAddress(url);
        Thread loader = new Thread(() -> {
            Style loaded = null;
            String error = null;
            try {
                loaded = new Style(download(address));
            } catch (Exception e) {
                error = "Failed to load style " + address + ": " + e;
            }
            final Style result = loaded;
            final String message = error;
            view.handler.post(() -> {
                if (request != styleRequest || view.destroyed) return;
                if (result == null) {
                    view.onStyleFailed(message);
                    return;
                }
                style = result;
                result.fullyLoaded = true;
                List<Style.OnStyleLoaded> callbacks = new ArrayList<>(awaitingStyle);
                awaitingStyle.clear();
                for (Style.OnStyleLoaded callback : callbacks) callback.onStyleLoaded(result);
                view.invalidate();
                view.postIdle();
            });
        }, "style-loader");
        loader.setDaemon(true);
        loader.start();
    }

    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The current style, or null while none is fully loaded. */
    public Style getStyle() {
        return style != null && style.fullyLoaded ? style : null;
    }

    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (getStyle() != null) onStyleLoaded.onStyleLoaded(style);
        else awaitingStyle.add(onStyleLoaded);
    }

    /** Features of the named fill layers' GeoJSON sources (top layer first) whose geometry holds the point. */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        Style current = getStyle();
        if (current == null) return result;
        List<String> ids = layerIds == null ? Collections.emptyList() : Arrays.asList(layerIds);
        double px = Projection.x(projection.fromScreenLocation(coordinates).getLongitude());
        double py = Projection.y(projection.fromScreenLocation(coordinates).getLatitude());
        List<Layer> layers = new ArrayList<>(current.layers.values());
        Collections.reverse(layers);
        for (Layer layer : layers) {
            if (!(layer instanceof FillLayer) || (!ids.isEmpty() && !ids.contains(layer.getId()))) continue;
            Source source = current.getSource(((FillLayer) layer).getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(((FillLayer) layer).getFilter())) {
                if (contains(feature.geometry(), px, py)) result.add(feature);
            }
        }
        return result;
    }

    /** Even-odd test in Mercator coordinates, holes included. */
    private static boolean contains(Geometry geometry, double px, double py) {
        List<List<List<Point>>> polygons = geometry instanceof Polygon
                ? Collections.singletonList(((Polygon) geometry).coordinates())
                : geometry instanceof MultiPolygon ? ((MultiPolygon) geometry).coordinates() : Collections.emptyList();
        for (List<List<Point>> polygon : polygons) {
            boolean inside = false;
            for (List<Point> ring : polygon) {
                for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                    double xi = Projection.x(ring.get(i).longitude()), yi = Projection.y(ring.get(i).latitude());
                    double xj = Projection.x(ring.get(j).longitude()), yj = Projection.y(ring.get(j).latitude());
                    if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) inside = !inside;
                }
            }
            if (inside) return true;
        }
        return false;
    }

    /**
     * No id or default icon is set in this stub, unlike MapLibre.
     */
    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        markers.add(marker);
        view.invalidate();
        return marker;
    }
}
