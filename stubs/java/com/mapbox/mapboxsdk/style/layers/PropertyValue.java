// Stand-in for the map SDK's PropertyValue (com.mapbox.mapboxsdk.style.layers, MapLibre 9.x): a named paint value.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
