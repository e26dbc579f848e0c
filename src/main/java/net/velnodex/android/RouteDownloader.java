package net.velnodex.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * One device location fix from LocationManager (used where Play services are missing). The
 * listener is called exactly once, on the main thread: with the first fix, or onFailure when no
 * provider is usable, permission is missing or the timeout passes.
 */
public class RouteDownloader {
    public interface DownloadListener {
        void onFailure();

        /** elapsed = age of the fix in s; provider = provider code (1 gps, 2 network, 3 passive); fine = GPS fix; mock = 1 for a mock fix. */
        void onSuccess(double lat, double lng, float accuracy, double alt, double elapsed, int provider, boolean fine, int mock);
    }

    private final int timeoutMs;
    private final int intervalMs;
    private final boolean refresh;
    private final boolean useNetwork;
    /**
     * Every callback is posted to the main looper, so done and listener are only touched there, in
     * order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationListener locationListener;
    private DownloadListener listener;
    private boolean done;

    /**
     * @param refresh    true asks for a new fix, false takes the last known one
     * @param useNetwork true also asks the network provider, not only GPS
     */
    public RouteDownloader(int timeoutMs, int intervalMs, boolean refresh, boolean useNetwork) {
        this.timeoutMs = timeoutMs;
        this.intervalMs = intervalMs;
        this.refresh = refresh;
        this.useNetwork = useNetwork;
    }

    public void download(Context context, DownloadListener listener) {
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (locationManager != null) {
            // GPS is always asked, the network only with useNetwork. Disabled providers are
            // skipped.
            for (String p : useNetwork ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                    : new String[]{LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(p)) providers.add(p);
            }
        }
        try {
            // Takes the newest fix by time among the enabled providers. None at all gives
            // onFailure.
            if (!refresh) {
                Location last = null;
                for (String p : providers) {
                    Location l = locationManager.getLastKnownLocation(p);
                    if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
                }
                // finish() posts, so even here the listener is called later on the main thread,
                // never inside download().
                finish(last);
                return;
            }
            // The first update from any provider ends the request.
            locationListener = this::finish;
            for (String p : providers) {
                locationManager.requestLocationUpdates(p, intervalMs, 0f, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Missing permission fails at once below. Updates already registered are removed in
            // finish(), because locationListener is set.
            providers.clear();
        }
        if (providers.isEmpty()) {
            finish(null);
        } else {
            // The timeout can only fail the request. finish() removes it once a fix arrives first.
            handler.postDelayed(() -> finish(null), timeoutMs);
        }
    }

    private void finish(final Location location) {
        handler.post(() -> {
            // Keeps the listener to one call. A late update, the timeout or another queued finish
            // is ignored.
            if (done) return;
            done = true;
            // Drops the pending timeout and any finish already queued.
            handler.removeCallbacksAndMessages(null);
            // Only the refresh path registers a listener.
            if (locationListener != null) locationManager.removeUpdates(locationListener);
            if (location == null) {
                listener.onFailure();
                return;
            }
            String provider = location.getProvider();
            // An unknown provider gives code 0. Only a GPS fix counts as fine.
            int code = LocationManager.GPS_PROVIDER.equals(provider) ? 1 : LocationManager.NETWORK_PROVIDER.equals(provider) ? 2
                    : LocationManager.PASSIVE_PROVIDER.equals(provider) ? 3 : 0;
            // Fix age in s from the elapsed-realtime clock, e.g. a gap of 2500000000 ns gives 2.5.
            double elapsed = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1e9;
            listener.onSuccess(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getAltitude(),
                    elapsed, code, code == 1, location.isFromMockProvider() ? 1 : 0);
        });
    }
}
