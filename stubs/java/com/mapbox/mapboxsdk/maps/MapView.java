// Stand-in for the map SDK's MapView (com.mapbox.mapboxsdk.maps, MapLibre 9.x): a renderer is not rebuilt; the view draws
// a plain background with markers as dots, pans the camera on a one-finger drag (reporting move begin/move/end), and
// reports camera changes, idle and style-load failures to its listeners. Style URLs on the placeholder hosts
// maps.example / tiles.example are sent to the app's string resource "map_host_override".
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.mapboxsdk.annotations.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class MapView extends FrameLayout {
    final Handler handler = new Handler(Looper.getMainLooper());
    final MapboxMap map = new MapboxMap(this);
    private final List<OnCameraDidChangeListener> cameraDidChangeListeners = new ArrayList<>();
    private final List<OnDidBecomeIdleListener> idleListeners = new ArrayList<>();
    private final List<OnDidFailLoadingMapListener> failListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MoveGestureDetector moveDetector;
    private boolean dragging, idlePending;
    boolean destroyed;
    private float lastX, lastY;

    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }

    public interface OnDidBecomeIdleListener {
        void onDidBecomeIdle();
    }

    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setColor(0xFF092161);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.add(listener);
    }

    public void addOnDidBecomeIdleListener(OnDidBecomeIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
        failListeners.add(listener);
    }

    /**
     * Lifecycle calls do nothing in this stub; MapLibre drives its renderer from them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** No callbacks after this. */
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    String styleAddress(String url) {
        int id = getResources().getIdentifier("map_host_override", "string", getContext().getPackageName());
        return id == 0 ? url : url.replaceFirst("^https://(maps|tiles)\\.example(?=/|$)",
                Matcher.quoteReplacement(getResources().getString(id)));
    }

    void onCameraChanged(boolean animated) {
        for (OnCameraDidChangeListener listener : new ArrayList<>(cameraDidChangeListeners)) listener.onCameraDidChange(animated);
        invalidate();
        if (!dragging) postIdle();
    }

    void postIdle() {
        if (idlePending) return;
        idlePending = true;
        handler.post(() -> {
            idlePending = false;
            if (dragging) return;
            for (OnDidBecomeIdleListener listener : new ArrayList<>(idleListeners)) listener.onDidBecomeIdle();
        });
    }

    void onStyleFailed(String message) {
        for (OnDidFailLoadingMapListener listener : new ArrayList<>(failListeners)) listener.onDidFailLoadingMap(message);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFDDE3E8);
        float radius = 6 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            PointF point = map.getProjection().toScreenLocation(marker.getPosition());
            canvas.drawCircle(point.x, point.y, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!map.getUiSettings().gesturesEnabled) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX, dy = event.getY() - lastY;
                if (!dragging) {
                    // Only a one-finger drag pans in this stub; MapLibre also handles pinch,
                    // rotate and tilt.
                    if (Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) break;
                    dragging = true;
                    map.cancelAnimation();
                    // The detector given to move listeners never receives events, so its state
                    // stays unset, unlike MapLibre's.
                    if (moveDetector == null) moveDetector = new MoveGestureDetector(getContext(), null);
                    for (MapboxMap.OnMoveListener listener : new ArrayList<>(map.moveListeners)) listener.onMoveBegin(moveDetector);
                }
                lastX = event.getX();
                lastY = event.getY();
                map.moveBy(dx, dy);
                for (MapboxMap.OnMoveListener listener : new ArrayList<>(map.moveListeners)) listener.onMove(moveDetector);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    for (MapboxMap.OnMoveListener listener : new ArrayList<>(map.moveListeners)) listener.onMoveEnd(moveDetector);
                    postIdle();
                }
                break;
        }
        return true;
    }
}
