package app.speedtest.core;

import android.content.Context;

import net.velnodex.android.FireProbeApp;
import net.velnodex.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Blocking client of the speed-test API (base URL: string resource api_base_url) and readers of
 * its JSON answers. Every request returns the answer text, or null when the call failed.
 */
public class SpeedApi {

    public static String requestInitWithMap(String countryCode, Object versionCode, String packageName,
                                            String deviceId, String connType, double lat, double lon,
                                            double radiusKm, double zoom, String lang, String iso3) {
        // Same endpoint as requestInit, plus the map position, radius, zoom and iso3.
        return request("api/init", false, "cc", countryCode, "version", versionCode, "package", packageName,
                "device", deviceId, "conn", connType, "lat", lat, "lon", lon, "radius", radiusKm, "zoom", zoom,
                "lang", lang, "iso3", iso3);
    }

    public static String requestInit(String countryCode, Object versionCode, String packageName,
                                     String deviceId, String connType, String lang) {
        return request("api/init", false, "cc", countryCode, "version", versionCode, "package", packageName,
                "device", deviceId, "conn", connType, "lang", lang);
    }

    public static String fetchMapData(double lat, double lon, double radiusKm, String iso3) {
        return request("api/mapdata", false, "lat", lat, "lon", lon, "radius", radiusKm, "iso3", iso3);
    }

    public static String fetchRankingMap(String lang, String iso3) {
        return request("api/ranking", false, "lang", lang, "iso3", iso3);
    }

    public static String geocode(int zoom, double lat, double lon, String query) {
        return request("api/geocode", false, "q", query, "lat", lat, "lon", lon, "zoom", zoom);
    }

    /** The public address of this device as the server sees it. */
    public static String fetchIpAddress() {
        // There are no parameters, so the URL gets no "?" part.
        return request("ip", false);
    }

    public static String postMobileResult(String deviceId, String ping, String jitter, String download,
                                          String upload, boolean autoServer, boolean flag, double lon,
                                          double lat, double accuracy, int providerType, String resultJson,
                                          double radiusKm, double centerLat, double centerLon, double zoom) {
        return request("api/result", true, "device", deviceId, "ping", ping, "jitter", jitter,
                "download", download, "upload", upload, "auto", autoServer, "flag", flag, "lon", lon,
                "lat", lat, "accuracy", accuracy, "provider", providerType, "data", resultJson,
                "radius", radiusKm, "clat", centerLat, "clon", centerLon, "zoom", zoom);
    }

    public static String postAndroidRequest(double lon, double lat, double accuracy, int providerType, int appId,
                                            int ping, int download, int upload, String resultJson,
                                            String countryCode, boolean flag, int zero, String deviceId) {
        return request("api/report", true, "lon", lon, "lat", lat, "accuracy", accuracy,
                "provider", providerType, "app", appId, "ping", ping, "download", download, "upload", upload,
                "data", resultJson, "cc", countryCode, "flag", flag, "zero", zero, "device", deviceId);
    }

    /**
     * Blocking. On the Android main thread the connection throws NetworkOnMainThreadException,
     * which the catch below turns into null.
     */
    private static String request(String path, boolean post, Object... params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            // params alternate name and value; an odd count runs past the end and yields null.
            // Names are sent as given; values go through String.valueOf and UTF-8 URL encoding, so
            // a null value is sent as "null".
            for (int i = 0; i < params.length; i += 2) {
                query.append(i == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
            String url = FireProbeApp.getAppContext().getString(R.string.api_base_url) + path;
            // GET carries the query in the URL only when there is one; POST sends it as a form
            // body instead.
            conn = (HttpURLConnection) new URL(post || query.length() == 0 ? url : url + "?" + query)
                    .openConnection();
            // Waits 10 s to connect and 20 s between reads.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            // Only 200 counts; any other status, including other 2xx codes, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Timeouts, I/O errors and bad URLs all collapse to null with no detail.
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including early returns.
                conn.disconnect();
            }
        }
    }

    /**
     * A null name gives the whole object. Unparsable or null text, or a missing or non-object
     * section, gives an empty object. Every parse method therefore returns its default instead of
     * throwing.
     */
    private static JSONObject section(String json, String name) {
        try {
            JSONObject o = new JSONObject(json);
            return name == null ? o : o.getJSONObject(name);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * optString returns "" for a missing key; the same applies to parseIp and parseOrg.
     */
    public static String parseIsp(String json) { return section(json, "client").optString("isp"); }

    public static String parseIp(String json) { return section(json, "client").optString("ip"); }

    public static String parseOrg(String json) { return section(json, "client").optString("org"); }

    /** Client position known to the server (by its address), else the fallback. */
    public static double parseLatitude(String json, double fallback) {
        // The fallback is also used when the client section is missing or lat is not a number.
        return section(json, "client").optDouble("lat", fallback);
    }

    public static double parseLongitude(String json, double fallback) {
        return section(json, "client").optDouble("lon", fallback);
    }

    public static double parseMapDouble(String json, String key, double def) {
        return section(json, "map").optDouble(key, def);
    }

    public static double parseViewDouble(String json, String key, double def) {
        return section(json, "view").optDouble(key, def);
    }

    public static double parseCapitalDouble(String json, String key, double def) {
        return section(json, "capital").optDouble(key, def);
    }

    public static double parseCenterDouble(String json, String sectionName, String key, double def) {
        return section(json, sectionName).optDouble(key, def);
    }

    /** Flag image of the country at the map centre, "" when none. */
    public static String parseImageLink(String json) { return section(json, null).optString("image"); }

    /**
     * 5 when the answer has no numeric timeout.
     */
    public static double parseTimeout(String json) { return section(json, null).optDouble("timeout", 5); }

    /**
     * 0 when the answer has no port.
     */
    public static int parsePort(String json) { return section(json, null).optInt("port"); }

    public static String parseUrl(String json, String key) { return section(json, "urls").optString(key); }

    /** The statistics embedded in the init answer, "" when absent. */
    public static String parseMapJson(String json) {
        JSONObject stats = section(json, null).optJSONObject("stats");
        return stats == null ? "" : stats.toString();
    }

    public static void parseResultList(String json, ArrayList<ResultItem> out, String type) {
        // Cleared first, so an answer that fails to parse leaves the list empty.
        out.clear();
        JSONArray items = section(json, null).optJSONArray(type);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Missing numbers become 0, not the -999 "not measured" marker.
            out.add(new ResultItem(o.optString("isp"), o.optInt("download"), o.optInt("upload"),
                    o.optInt("latency"), type));
        }
    }

    public static String parseCountryName(String json) { return section(json, "country").optString("name"); }

    public static String parseRankingRange(String json, String key) {
        return section(json, "ranking").optString(key);
    }

    public static void parseGeoFeatures(String json, ArrayList<GeoPlace> out) {
        out.clear();
        JSONArray features = section(json, null).optJSONArray("features");
        for (int i = 0; features != null && i < features.length(); i++) {
            JSONObject o = features.optJSONObject(i);
            // optDouble without a default gives NaN for a missing lat or lon.
            out.add(new GeoPlace(o.optString("name"), o.optString("description"), o.optDouble("lat"),
                    o.optDouble("lon")));
        }
    }

    /**
     * "" when the answer has no id; parseSharingUrl likewise gives "" without a url.
     */
    public static String parseResultId(String json) { return section(json, null).optString("id"); }

    public static String parseSharingUrl(String json) { return section(json, null).optString("url"); }

    /**
     * Replaces the list with the servers of the answer, their distance in km from (lat, lon) when
     * that position is known. Returns true when the saved server id is not among them any more.
     * A text that is not an answer leaves the list as it is.
     */
    public static boolean parseServers(Context context, String json, ArrayList<Server> out, double lon,
                                       double lat) {
        JSONArray items;
        try {
            // Unlike parseResultList, a failed parse returns before the clear, so the old list
            // stays.
            items = new JSONObject(json).getJSONArray("servers");
        } catch (Exception e) {
            return false;
        }
        out.clear();
        // Compared as text with the int id, for example "12".
        String saved = AppPrefs.loadServerId(context);
        boolean found = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            Server server = new Server(o);
            // A position out of range skips the distance, for example the 91 / 181 "not saved"
            // camera values. The server then keeps the distance from its JSON.
            if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
                server.setDistance(distanceKm(lat, lon, o.optDouble("lat"), o.optDouble("lon")));
            }
            // A server without an id reads as 0 (optInt), so a saved "0" matches it.
            found |= String.valueOf(server.getId()).equals(saved);
            out.add(server);
        }
        // An empty id and "-1" (automatic) never count as missing.
        return saved != null && !saved.isEmpty() && !saved.equals("-1") && !found;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine distance with a mean Earth radius of 6371 km. One degree of latitude gives
        // about 111.2 km.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
