// Stand-in for the map SDK's entry point (com.mapbox.mapboxsdk.Mapbox, MapLibre 9.x): keeps the application context; no token, no native library.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized Mapbox getInstance(Context context) {
        if (instance == null) instance = new Mapbox(context.getApplicationContext());
        return instance;
    }
}
