// Stand-in for the map SDK's Style (com.mapbox.mapboxsdk.maps, MapLibre 9.x): the sources and layers of a loaded style
// (GeoJSON sources with inline data and fill layers are read from the style JSON; others are skipped).
package com.mapbox.mapboxsdk.maps;

import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    final Map<String, Source> sources = new LinkedHashMap<>();
    final Map<String, Layer> layers = new LinkedHashMap<>();
    boolean fullyLoaded;

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    Style(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject sourceObjects = root.optJSONObject("sources");
        for (Iterator<String> ids = sourceObjects == null ? null : sourceObjects.keys(); ids != null && ids.hasNext(); ) {
            String id = ids.next();
            JSONObject source = sourceObjects.getJSONObject(id);
            JSONObject data = source.optJSONObject("data");
            if ("geojson".equals(source.optString("type")) && data != null) {
                addSource(new GeoJsonSource(id, FeatureCollection.fromJson(data.toString())));
            }
        }
        JSONArray layerArray = root.optJSONArray("layers");
        for (int i = 0; layerArray != null && i < layerArray.length(); i++) {
            JSONObject layer = layerArray.getJSONObject(i);
            if ("fill".equals(layer.optString("type"))) {
                addLayer(new FillLayer(layer.getString("id"), layer.optString("source")));
            }
        }
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    /**
     * A source id that is already present silently replaces the old source in this stub, and
     * addLayer does the same; MapLibre throws CannotAddSourceException or CannotAddLayerException.
     */
    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public boolean removeSource(String sourceId) {
        return sources.remove(sourceId) != null;
    }

    public void addLayer(Layer layer) {
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    public boolean removeLayer(String layerId) {
        return layers.remove(layerId) != null;
    }
}
