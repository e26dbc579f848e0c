package app.speedtest.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static wrapper over the app's "myPrefs" file (the same file Main and the tabs read directly).
 */
public final class AppPrefs {
    private AppPrefs() {
    }

    /**
     * Every accessor opens the same "myPrefs" file that Main and the tabs read, so the key names
     * here must match theirs.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Only Boolean, Float, Long and String are handled. Any other type, such as Integer or Double,
     * fails the String cast with ClassCastException, so callers convert first, as saveCameraZoom
     * does. A null value falls through to putString.
     */
    private static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously and blocks until the file is written, so a stored value
        // outlives the process even if it ends right after.
        editor.commit();
    }

    public static String getDeviceUuid(Context context) {
        // "" until setDeviceUuid has stored an id.
        return prefs(context).getString("device_uuid", "");
    }

    public static void setDeviceUuid(Context context, String uuid) {
        put(context, "device_uuid", uuid);
    }

    public static boolean isDebugLogging(Context context) {
        return prefs(context).getBoolean("debug_logging", false);
    }

    public static void setDebugEnabled(Context context, boolean enabled) {
        put(context, "debug_logging", enabled);
    }

    public static void setInForeground(Context context, boolean inForeground) {
        put(context, "in_foreground", inForeground);
    }

    /** Page URL for a key as stored by {@link #saveUrl}; the site's page under api_base_url before the first config. */
    public static String getPageUrl(Context context, String key) {
        // Until saveUrl stores a URL for the key, the fallback is api_base_url + "page/" + key.
        // For key k that is "<base>page/k".
        return prefs(context).getString("url_" + key, context.getString(net.velnodex.android.R.string.api_base_url) + "page/" + key);
    }

    public static void saveUrl(Context context, String url, String key) {
        put(context, "url_" + key, url);
    }

    public static void saveReferrer(Context context, String referrer) {
        put(context, "utm_source", referrer);
    }

    /** The referrer stored by {@link #saveReferrer}; "" while none was stored. */
    public static String getUtmSource(Context context) {
        return prefs(context).getString("utm_source", "");
    }

    public static boolean isPrivacyAccepted(Context context) {
        return prefs(context).getBoolean("privacy_accepted", false);
    }

    public static void setPrivacyAccepted(Context context, boolean accepted) {
        put(context, "privacy_accepted", accepted);
    }

    public static boolean isPermissionDenialRecorded(Context context) {
        return prefs(context).getBoolean("permission_denial_recorded", false);
    }

    public static void setPermissionDenialRecorded(Context context, boolean recorded) {
        put(context, "permission_denial_recorded", recorded);
    }

    /** True once the user chose "remove ads for free". */
    public static boolean isAdsRemoved(Context context) {
        return prefs(context).getBoolean("ads_removed", false);
    }

    public static void setAdsRemoved(Context context, boolean removed) {
        put(context, "ads_removed", removed);
    }

    /** The chosen test server id ("-1" = automatic), the "tests_server" key Main reads. */
    public static String loadServerId(Context context) {
        // The default is "-1", so an unset key means automatic selection.
        return prefs(context).getString("tests_server", "-1");
    }

    public static void setSelectedServerId(Context context, String serverId) {
        put(context, "tests_server", serverId);
    }

    /** Last time the feedback dialog was offered; -1 = never again. */
    public static long getFeedbackTime(Context context) {
        // 0 while never set, which is distinct from the -1 "never again" marker.
        return prefs(context).getLong("feedback_time", 0L);
    }

    public static void setFeedbackTime(Context context, long time) {
        put(context, "feedback_time", time);
    }

    public static float getConnectTimeoutSec(Context context) {
        // Defaults to 3 seconds until saveTimeout stores a value.
        return prefs(context).getFloat("connect_timeout", 3.0f);
    }

    public static void saveTimeout(Context context, float seconds) {
        put(context, "connect_timeout", seconds);
    }

    public static boolean isReloadRequired(Context context) {
        return prefs(context).getBoolean("reload_pending", false);
    }

    public static void setReloadRequired(Context context, boolean pending) {
        put(context, "reload_pending", pending);
    }

    public static boolean isServerSettingsShown(Context context) {
        return prefs(context).getBoolean("server_settings_shown", false);
    }

    public static void setServerSettingsShown(Context context, boolean shown) {
        put(context, "server_settings_shown", shown);
    }

    /** Last map camera; 91 / 181 mean "not saved". */
    public static float getLatitude(Context context) {
        // Latitude 91 is outside ±90 and longitude 181 is outside ±180, so no real position can be
        // mistaken for "not saved".
        return prefs(context).getFloat("camera_lat", 91.0f);
    }

    public static float getLongitude(Context context) {
        return prefs(context).getFloat("camera_lng", 181.0f);
    }

    public static float getZoom(Context context) {
        return prefs(context).getFloat("camera_zoom", 10.0f);
    }

    public static void saveCameraLat(Context context, float lat) {
        put(context, "camera_lat", lat);
    }

    public static void saveCameraLng(Context context, float lng) {
        put(context, "camera_lng", lng);
    }

    public static void saveCameraZoom(Context context, int zoom) {
        // Stored as a float to match getZoom's getFloat. An Integer would be rejected by put.
        put(context, "camera_zoom", (float) zoom);
    }
}
