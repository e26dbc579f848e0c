package core;

/** One row of the server picker: title, subtitle, the server id as value, distance in km (-1 none). */
public class ServerItem {
    final String title;
    final String subtitle;
    /**
     * ServerListAdapter compares value with the selected id to bold the row. A null value never
     * matches.
     */
    final String value;
    final int distanceKm;

    public ServerItem(String title, String subtitle, String value, int distanceKm) {
        this.title = title;
        this.subtitle = subtitle;
        this.value = value;
        this.distanceKm = distanceKm;
    }

    public String getValue() {
        return value;
    }
}
