package app.speedtest.core;

/** One geocoder hit (SpeedApi.parseGeoFeatures). */
public class GeoPlace {

    private final String name;
    private final String description;
    private final double latitude;
    private final double longitude;

    /**
     * Coordinates are NaN when the geocoder feature had no lat or lon, because parseGeoFeatures
     * uses optDouble without a default.
     */
    public GeoPlace(String name, String description, double latitude, double longitude) {
        this.name = name;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
