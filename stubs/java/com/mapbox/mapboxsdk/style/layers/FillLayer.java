// Stand-in for the map SDK's FillLayer (com.mapbox.mapboxsdk.style.layers, MapLibre 9.x): a fill layer over a source, with an optional filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class FillLayer extends Layer {
    private final String sourceId;
    private String sourceLayer;
    private Expression filter;

    public FillLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /** Kept only: a GeoJSON source has no source layers. */
    public void setSourceLayer(String sourceLayer) {
        this.sourceLayer = sourceLayer;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public Expression getFilter() {
        return filter;
    }
}
