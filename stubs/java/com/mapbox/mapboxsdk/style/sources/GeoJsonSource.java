// Stand-in for the map SDK's GeoJsonSource (com.mapbox.mapboxsdk.style.sources, MapLibre 9.x): keeps its features; filters as far as eq/get/literal.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeoJsonSource extends Source {
    private final FeatureCollection features;

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        this.features = features;
    }

    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        if (features == null || features.features() == null) return result;
        for (Feature feature : features.features()) {
            // This stub returns every matching feature in the collection. MapLibre returns only
            // features in loaded tiles, possibly repeated across tiles.
            if (filter == null || Boolean.TRUE.equals(evaluate(filter.toArray(), feature))) result.add(feature);
        }
        return result;
    }

    private static Object evaluate(Object value, Feature feature) {
        if (!(value instanceof Object[])) return value;
        Object[] array = (Object[]) value;
        switch ((String) array[0]) {
            case "literal":
                return array[1];
            case "get":
                JsonElement property = feature.properties() == null ? null
                        : feature.properties().get((String) evaluate(array[1], feature));
                return property == null || property.isJsonNull() ? null : property.getAsString();
            case "==":
                return Objects.equals(evaluate(array[1], feature), evaluate(array[2], feature));
            default:
                throw new UnsupportedOperationException("expression " + array[0]);
        }
    }
}
