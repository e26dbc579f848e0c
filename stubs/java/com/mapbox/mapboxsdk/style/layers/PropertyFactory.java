// Stand-in for the map SDK's PropertyFactory (com.mapbox.mapboxsdk.style.layers, MapLibre 9.x): the fill paint values the app sets.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyFactory {
    public static PropertyValue<String> fillColor(String value) {
        return new PropertyValue<>("fill-color", value);
    }

    public static PropertyValue<Float> fillOpacity(Float value) {
        return new PropertyValue<>("fill-opacity", value);
    }
}
