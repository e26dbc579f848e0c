package app.speedtest.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * One test server of the list sent by the API (see SpeedApi.parseServers). The endpoint is a
 * URI with host and port; an empty Server has an endpoint without host.
 */
public class Server {

    private int id;
    private int status;
    private String name = "";
    private String city = "";
    private String country = "";
    private double distance;
    /**
     * 99999 ms stands for "not pinged" until setPing stores a measurement.
     */
    private double ping = 99999.0;
    private double assign;
    private boolean enabled;
    private boolean available;
    /**
     * URI.create("") has no host, a null authority and port -1; this is the empty Server.
     */
    private URI address = URI.create("");

    public Server() {
    }

    public Server(JSONObject o) {
        id = o.optInt("id");
        status = o.optInt("status");
        name = o.optString("name");
        city = o.optString("city");
        country = o.optString("country");
        // parseServers replaces this distance when the device position is known.
        distance = o.optDouble("distance", 0);
        assign = o.optDouble("assign", 0);
        enabled = o.optBoolean("enabled");
        try {
            // The "tcp" scheme only gives the URI an authority form. A missing port becomes -1. If
            // the URI cannot be built, the address stays the empty URI from the field.
            address = new URI("tcp", null, o.optString("host"), o.optInt("port", -1), null, null, null);
        } catch (URISyntaxException e) {
        }
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getCity() { return city; }

    public String getCountry() { return country; }

    /**
     * Always "city, country", so ", " results when both are empty.
     */
    public String getLocation() { return city + ", " + country; }

    /** host:port of the endpoint, for logs. */
    public String getLabel() { return address.getAuthority(); }

    public URI getAddress() { return address; }

    public double getDistance() { return distance; }

    public void setDistance(double distance) { this.distance = distance; }

    public double getPing() { return ping; }

    public void setPing(double ping) { this.ping = ping; }

    /** Higher values are preferred when servers are sorted. */
    public double getAssign() { return assign; }

    /** 1 = active. */
    public int getStatus() { return status; }

    public boolean isEnabled() { return enabled; }

    /** Set by a probe that got an answer from the endpoint. */
    public boolean isAvailable() { return available; }

    public void setAvailable(boolean available) { this.available = available; }

    /**
     * For an empty Server the host is null, and JSONObject.put drops a key whose value is null.
     */
    public String toJson() {
        try {
            return new JSONObject().put("id", id).put("name", name).put("city", city).put("country", country)
                    .put("host", address.getHost()).put("port", address.getPort())
                    .put("distance", distance).put("ping", ping).toString();
        } catch (JSONException e) {
            // A NaN or infinite distance or ping makes put throw, so the whole object becomes
            // "{}". A server without lat or lon gets a NaN distance.
            return "{}";
        }
    }
}
