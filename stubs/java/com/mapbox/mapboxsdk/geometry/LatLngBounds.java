// Stand-in for the map SDK's LatLngBounds (com.mapbox.mapboxsdk.geometry, MapLibre 9.x): north/east/south/west edges.
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double north, east, south, west;

    private LatLngBounds(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    /**
     * No ordering check on the edges in this stub, unlike MapLibre.
     */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    /** North-east corner, then south-west corner. */
    public LatLng[] toLatLngs() {
        return new LatLng[] {new LatLng(north, east), new LatLng(south, west)};
    }
}
