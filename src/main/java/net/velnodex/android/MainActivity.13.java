package net.velnodex.android;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.speedtest.core.GeoPlace;
import app.speedtest.core.NetworkUtils;
import app.speedtest.core.Server;
import app.speedtest.core.SpeedApi;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends Activity {
    private geo.GeoDataSource locationProvider;
    private String connectionInfo;
    private String newThreadCount;
    private ArrayList broadbandList = new ArrayList<>();
    private ArrayList mobileList = new ArrayList<>();
    private ArrayList chartEntries = new ArrayList<>();

    private long bytesSent;
    private int connectionCount2;
    private int downloadSpeed;

    double lastLongitude = 181.0;

    long firstSampleTime = 0;
    long lastSpeedTime = 0;

    double minLatitude = 91;
    double maxCenterLatitude = 181;
    double minCenterLongitude = -99;
    private String serverName;

    long boundsVersion = 0;
    long lastBoundsVersion = 0;

    private long lastMapEditNanos = 0;
    private double cameraLatitude = 91, cameraLongitude = 181, cameraBearing = -1;

    private String countryFlagUrl = "";

    private int countryStatsVisibility = View.GONE;

    private double countryStatsLat = 91.0, countryStatsLon = 181.0, countryStatsZoom = -1.0;

    private class SearchTask extends AsyncTask<Void, Void, String> {

        private final double lat;
        private final double lon;
        private final int zoom;
        private final String query;
        /**
         * The weak reference lets the activity be collected while the task sleeps or waits on the
         * network; each callback exits if it has gone.
         */
        private final WeakReference<MainActivity> activityRef;

        SearchTask(MainActivity activity, double lat, double lon, int zoom, String query) {
            activityRef = new WeakReference<MainActivity>(activity);
            this.lat = lat;
            this.lon = lon;
            this.zoom = zoom;
            this.query = query;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }

            // Measured after the sleep, so an edit made during the sleep still blocks the search.
            final long nanoDiff = System.nanoTime() - lastMapEditNanos;

            boolean isOnline = NetworkUtils.isOnline(FireProbeApp.getAppContext());

            // search only for queries of 3+ chars when the map was not just edited
            if (isOnline && query != null && query.length() >= 3 && nanoDiff > 250_000_000) {
                final String geocodeInfo = SpeedApi.geocode(zoom, lat, lon, query);

                logItemViewOnce("yan_search");

                return geocodeInfo;
            }

            return null;
        }

        /**
         * Hides every suggestion row before the search runs, so stale results never remain shown
         * beside a new query.
         */
        protected void onPreExecute() {
            MainActivity activity = null;

            if (activityRef != null) {
                activity = activityRef.get();

                if (activity != null) {
                    LinearLayout searchGeoMapItem1 = activity.findViewById(R.id.searchGeoMapItem1);
                    LinearLayout searchGeoMapItem2 = activity.findViewById(R.id.searchGeoMapItem2);
                    LinearLayout searchGeoMapItem3 = activity.findViewById(R.id.searchGeoMapItem3);

                    if (searchGeoMapItem1 != null && searchGeoMapItem2 != null && searchGeoMapItem3 != null) {
                        searchGeoMapItem1.setVisibility(View.GONE);
                        searchGeoMapItem2.setVisibility(View.GONE);
                        searchGeoMapItem3.setVisibility(View.GONE);
                    }
                }
            }
        }

        protected void onPostExecute(String geocodeInfo) {
            MainActivity activity = null;

            if (activityRef != null) {
                activity = activityRef.get();

                if (activity != null) {
                    if (!TextUtils.isEmpty(geocodeInfo)) {
                        // Non-empty geocode text is parsed into chartEntries; an empty or null
                        // result clears it, which hides all three rows.
                        SpeedApi.parseGeoFeatures(geocodeInfo, activity.chartEntries);
                    } else {
                        activity.chartEntries.clear();
                    }

                    LinearLayout searchGeoMapItem1 = activity.findViewById(R.id.searchGeoMapItem1);
                    LinearLayout searchGeoMapItem2 = activity.findViewById(R.id.searchGeoMapItem2);
                    LinearLayout searchGeoMapItem3 = activity.findViewById(R.id.searchGeoMapItem3);

                    TextView searchGeoMapItemTitle1 = activity.findViewById(R.id.searchGeoMapItemTitle1);
                    TextView searchGeoMapItemTitle2 = activity.findViewById(R.id.searchGeoMapItemTitle2);
                    TextView searchGeoMapItemTitle3 = activity.findViewById(R.id.searchGeoMapItemTitle3);

                    TextView searchGeoMapItemDescription1 = activity.findViewById(R.id.searchGeoMapItemDescription1);
                    TextView searchGeoMapItemDescription2 = activity.findViewById(R.id.searchGeoMapItemDescription2);
                    TextView searchGeoMapItemDescription3 = activity.findViewById(R.id.searchGeoMapItemDescription3);

                    // Slots map to result counts as follows: one result uses the middle row, two
                    // use the outer rows, and three fill all rows. Any other count leaves the rows
                    // as onPreExecute left them, which is hidden.
                    if (searchGeoMapItem1 != null && searchGeoMapItem2 != null && searchGeoMapItem3 != null) {
                        if (activity.chartEntries.size() == 0) {
                            searchGeoMapItem1.setVisibility(View.GONE);
                            searchGeoMapItem2.setVisibility(View.GONE);
                            searchGeoMapItem3.setVisibility(View.GONE);
                        } else if (activity.chartEntries.size() == 1) {
                            searchGeoMapItem1.setVisibility(View.GONE);
                            searchGeoMapItem2.setVisibility(View.VISIBLE);
                            searchGeoMapItem3.setVisibility(View.GONE);

                            if (searchGeoMapItemTitle2 != null && searchGeoMapItemDescription2 != null) {
                                searchGeoMapItemTitle2.setText(((GeoPlace) activity.chartEntries.get(0)).getName());
                                searchGeoMapItemDescription2.setText(((GeoPlace) activity.chartEntries.get(0)).getDescription());
                            }
                        } else if (activity.chartEntries.size() == 2) {
                            searchGeoMapItem1.setVisibility(View.VISIBLE);
                            searchGeoMapItem2.setVisibility(View.GONE);
                            searchGeoMapItem3.setVisibility(View.VISIBLE);

                            if (searchGeoMapItemTitle1 != null && searchGeoMapItemDescription1 != null) {
                                searchGeoMapItemTitle1.setText(((GeoPlace) activity.chartEntries.get(0)).getName());
                                searchGeoMapItemDescription1.setText(((GeoPlace) activity.chartEntries.get(0)).getDescription());
                            }
                            if (searchGeoMapItemTitle3 != null && searchGeoMapItemDescription3 != null) {
                                searchGeoMapItemTitle3.setText(((GeoPlace) activity.chartEntries.get(1)).getName());
                                searchGeoMapItemDescription3.setText(((GeoPlace) activity.chartEntries.get(1)).getDescription());
                            }
                        } else if (activity.chartEntries.size() == 3) {
                            searchGeoMapItem1.setVisibility(View.VISIBLE);
                            searchGeoMapItem2.setVisibility(View.VISIBLE);
                            searchGeoMapItem3.setVisibility(View.VISIBLE);

                            if (searchGeoMapItemTitle1 != null && searchGeoMapItemDescription1 != null) {
                                searchGeoMapItemTitle1.setText(((GeoPlace) activity.chartEntries.get(0)).getName());
                                searchGeoMapItemDescription1.setText(((GeoPlace) activity.chartEntries.get(0)).getDescription());
                            }
                            if (searchGeoMapItemTitle2 != null && searchGeoMapItemDescription2 != null) {
                                searchGeoMapItemTitle2.setText(((GeoPlace) activity.chartEntries.get(1)).getName());
                                searchGeoMapItemDescription2.setText(((GeoPlace) activity.chartEntries.get(1)).getDescription());
                            }
                            if (searchGeoMapItemTitle3 != null && searchGeoMapItemDescription3 != null) {
                                searchGeoMapItemTitle3.setText(((GeoPlace) activity.chartEntries.get(2)).getName());
                                searchGeoMapItemDescription3.setText(((GeoPlace) activity.chartEntries.get(2)).getDescription());
                            }
                        }
                    }
                }
            }
        }

    }

    MapboxMap mapboxMap;

    private static HintTimer downloadTask;

    private static SpeedHandler speedHandler;


    public interface ResultCallback<T> {
        void onResult(T result);
    }


    /**
     * Loads map speed statistics for one camera position. Overlapping instances coordinate through
     * shared activity fields, and only the newest request fetches.
     */
    private class SpeedInfoTask extends AsyncTask<Void, Void, String> {
        private final double lat;
        private final double lon;
        private final double zoom;
        private final String key;

        private final WeakReference<MainActivity> activityRef;

        SpeedInfoTask(MainActivity activity, double latitude, double longitude, double zoomNum, String category) {
            activityRef = new WeakReference<MainActivity>(activity);
            lat = latitude;
            lon = longitude;
            zoom = zoomNum;
            key = category;
        }

        protected void onPreExecute() {
            Activity activity = null;
            if (activityRef != null) {

                activity = (Activity) activityRef.get();


                if (activity != null) {

                    // These three fields record the most recent requested position; doInBackground
                    // compares them against this task's own values to detect that it is stale.
                    minLatitude = lat;
                    maxCenterLatitude = lon;
                    minCenterLongitude = zoom;

                    // Also starts the one-second gate in doInBackground, so every request waits at
                    // least a second after its own start.
                    lastSpeedTime = System.nanoTime();

                    ListView mapstats = activity.findViewById(R.id.mapStatsList);
                    LinearLayout mapStatsInfoPanel = activity.findViewById(R.id.mapStatsInfoPanel);

                    if (mapstats != null && mapStatsInfoPanel != null) {
                        updateMapStats(1);

                        mapstats.setVisibility(View.GONE);
                        mapStatsInfoPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        protected String doInBackground(Void... voids) {
            MainActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();

                if (activity == null) {
                    return null;
                }

                // the map is still moving if its bounds changed meanwhile
                boolean fling = false;
                int attempt = 0;
                // Polls twice, 10 ms apart; any change to boundsVersion in that window marks the
                // map as still moving.
                while (attempt < 2) {
                    attempt++;
                    try {
                        Thread.sleep(10);
                        if (boundsVersion != lastBoundsVersion) {
                            fling = true;
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // wait until a second has passed since the last request and the last start
                while ((System.nanoTime() - firstSampleTime) / Math.pow(10.0, 9.0) < 1 || (System.nanoTime() - lastSpeedTime) / Math.pow(10.0, 9.0) < 1) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // While flinging, an online device yields "fling" and an offline one yields an
                // empty string. onPostExecute clears the lists for "fling" but not for "", and
                // then starts ResultsLoadTask only for "".
                if (fling) {
                    if (NetworkUtils.isOnline(FireProbeApp.getAppContext())) {
                        return "fling";
                    }

                    return "";
                }

                // The fields were set to this task's arguments in onPreExecute. A newer task
                // overwrites them, so a mismatch means a later request superseded this one and it
                // returns without fetching.
                if (activity.minLatitude != lat || activity.maxCenterLatitude != lon || activity.minCenterLongitude != zoom) {
                    return "location_changed";
                }

                if (NetworkUtils.isOnline(FireProbeApp.getAppContext())) {
                    final String mapLocationData = SpeedApi.fetchMapData(lat, lon, zoom, key);
                    // Stamped only after a fetch returns, so the one-second wait before the next
                    // request counts from when this response arrived, not from when it was sent.
                    firstSampleTime = System.nanoTime();

                    return mapLocationData;
                }
            }

            return null;
        }

        protected void onPostExecute(String speedInfoJSON) {
            MainActivity activity = null;
            if (activityRef != null) {
                activity = activityRef.get();


                if (activity != null) {
                    // Only real payloads are parsed; "error", "fling" and "location_changed" are
                    // sentinels. An empty string from the offline fling path still passes this
                    // check.
                    if (speedInfoJSON != null && !speedInfoJSON.equals("error") && !speedInfoJSON.equals("fling") && !speedInfoJSON.equals("location_changed")) {
                        SpeedApi.parseResultList(speedInfoJSON, activity.mobileList, "mobile");
                        SpeedApi.parseResultList(speedInfoJSON, activity.broadbandList, "broadband");

                        // The defaults 91, 181 and -1 lie outside valid latitude, longitude and
                        // zoom, matching the field initialisers, so an absent key reads as unset.
                        activity.cameraLatitude = SpeedApi.parseCapitalDouble(speedInfoJSON, "lat", 91);
                        activity.cameraLongitude = SpeedApi.parseCapitalDouble(speedInfoJSON, "lon", 181);
                        activity.cameraBearing = SpeedApi.parseCapitalDouble(speedInfoJSON, "zoom", -1);

                        activity.countryStatsLat = SpeedApi.parseCenterDouble(speedInfoJSON, "speedmap", "lat", 91);
                        activity.countryStatsLon = SpeedApi.parseCenterDouble(speedInfoJSON, "speedmap", "lon", 181);
                        activity.countryStatsZoom = SpeedApi.parseCenterDouble(speedInfoJSON, "speedmap", "zoom", -1);

                        activity.countryFlagUrl = SpeedApi.parseImageLink(speedInfoJSON);

                        ImageButton countryStatsBtn = activity.findViewById(R.id.countryStatsBtn);
                        if (countryStatsBtn != null) {
                            if (!TextUtils.isEmpty(activity.countryFlagUrl)) {
                                // The button is shown immediately only when
                                // FireProbeApp.cacheReady is false; countryStatsVisibility records
                                // the intended state either way.
                                if (!FireProbeApp.cacheReady) {
                                    countryStatsBtn.setVisibility(View.VISIBLE);
                                }

                                activity.countryStatsVisibility = View.VISIBLE;

                                Glide.with(FireProbeApp.getAppContext()).load(activity.countryFlagUrl).listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // Mutate so the tint does not change the shared drawable
                                        resource.mutate().setColorFilter(0xFF41BA7C, PorterDuff.Mode.SRC_IN);
                                        countryStatsBtn.setImageDrawable(resource);

                                        return false;
                                    }
                                }).into(countryStatsBtn);
                            } else {
                                countryStatsBtn.setVisibility(View.GONE);
                                activity.countryStatsVisibility = View.GONE;
                            }
                        }

                    } else {
                        activity.mobileList.clear();
                        activity.broadbandList.clear();
                    }

                    if (speedInfoJSON == null || speedInfoJSON.equals("error")) {
                        updateMapStats(2);
                    }

                    // A follow-up results load runs for null, "error" and ordinary payloads, but
                    // never for superseded or flinging requests.
                    if (speedInfoJSON == null || (!speedInfoJSON.equals("fling") && !speedInfoJSON.equals("location_changed"))) {
                        ResultsLoadTask resultsTask = new ResultsLoadTask(activity);
                        resultsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }

    }

    /**
     * Probes the leading selected servers in parallel threads, then re-sorts Main.selectedItems so
     * the best reachable servers come first.
     */
    public class ServerRankTask extends AsyncTask<Void, Void, Integer> {
        ResultCallback callback;
        private final WeakReference<MainActivity> activityRef;

        public ServerRankTask(ResultCallback callback, MainActivity activity) {

            this.callback = callback;
            activityRef = new WeakReference<MainActivity>(activity);

        }


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            MainActivity activity = null;

            if (activityRef != null) {
                activity = activityRef.get();
            } else {
                return 0;
            }

            if (activity == null) {
                return 0;
            }

            int index;

            int online = 0;
            if (Main.selectedItems != null) {


                // Every selected server starts as unavailable with ping 99999, so any server whose
                // probe does not answer sorts after those that do.
                for (index = 0; index < Main.selectedItems.size(); index++) {
                    ((Server) Main.selectedItems.get(index)).setPing(99999.0);
                    ((Server) Main.selectedItems.get(index)).setAvailable(false);
                }
            }

            Comparator c = new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByAssignThenDistance((Server) o1, (Server) o2);
                }

                int compareByAssignThenDistance(Server lhs, Server rhs) {
                    // Arguments are reversed so a higher assign sorts first; ties fall back to the
                    // nearer distance.
                    int assign = Double.compare(rhs.getAssign(), lhs.getAssign());
                    return assign == 0 ? Double.compare(lhs.getDistance(), rhs.getDistance()) : assign;
                }
            };
            Collections.sort(Main.selectedItems, c);
            index = 0;
            int maxIndex = Main.selectedItems.size();


            List<NetworkTypeHelper> runnables = new ArrayList<NetworkTypeHelper>();
            List<Thread> threads = new ArrayList<Thread>();

            // Probes at most 10 servers, unless countActiveServers() exceeds 10, in which case
            // that count is used. That count must not exceed selectedItems.size(), or get(index)
            // below throws.
            int minThreadSize = 10;
            if (maxIndex > minThreadSize) {
                maxIndex = minThreadSize;// max threads
            }

            int selectedThreadCount = countActiveServers();
            if (selectedThreadCount > minThreadSize) {
                maxIndex = selectedThreadCount;
            }

            while (index < maxIndex) {
                runnables.add(new NetworkTypeHelper((Server) Main.selectedItems.get(index), activity));
                threads.add(new Thread(runnables.get(runnables.size() - 1)));
                index++;
            }

            for (index = 0; index < threads.size(); index++) {
                if (threads.get(index) != null) {
                    threads.get(index).start();
                }
            }


            long startThreadSleep = System.currentTimeMillis();
            long sleepTimeout = 3000;
            // Waits in 100 ms steps until allServersUnavailable reports true for the probes or
            // until 3000 ms pass; threads still running after that are not stopped.
            while (!activity.allServersUnavailable(runnables) && System.currentTimeMillis() - startThreadSleep < sleepTimeout) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            // sort result servers by assign, ping and distance


            c = new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByAssignPingDistance((Server) o1, (Server) o2);
                }

                int compareByAssignPingDistance(Server lhs, Server rhs) {
                    // Same ordering as before, with ping inserted ahead of distance, so the
                    // fastest responding servers with equal assign come first.
                    int assign = Double.compare(rhs.getAssign(), lhs.getAssign());
                    if (assign == 0) {
                        assign = Double.compare(lhs.getPing(), rhs.getPing());
                    }
                    return assign == 0 ? Double.compare(lhs.getDistance(), rhs.getDistance()) : assign;
                }
            };


            Collections.sort(Main.selectedItems, c);

            if (FireProbeApp.debugLogging) {


                for (index = 0; index < Main.selectedItems.size(); index++) {

                    Server current = (Server) Main.selectedItems.get(index);

                    StringBuilder sb = new StringBuilder();
                    sb.append("server host: ").append(current.getHost()).append(" dist: ").append(current.getDistance()).append(" ping: ").append(current.getPing()).append(" assign: ").append(current.getAssign());
                    if (FireProbeApp.debugLogging) {
                        Log.e("server", sb.toString());
                    }

                    if (index < 5 && FireProbeApp.debugLogging) {
                        Log.e("TEST SERVER", "TEST SERVER: " + current.getCity() + " " + current.getCountry());
                    }
                }
            }

            for (index = 0; index < Main.selectedItems.size(); index++) {
                if (((Server) Main.selectedItems.get(index)).isAvailable()) {
                    online++;
                }
            }
            // Returns 1 if any selected server was marked available by its probe, otherwise 0; an
            // empty or null selection also gives 0.
            if (online > 0) {
                return 1;
            } else {
                return 0;
            }
        }


        @Override
        protected void onPostExecute(Integer result) {
            MainActivity activity = null;
            // The callback always runs, even when the activity is gone; only the "start_values"
            // message depends on it.
            FireProbeApp.socketActive = false;
            callback.onResult(result);

            if (activityRef != null) {
                activity = activityRef.get();


                if (activity != null) {
                    activity.sendStringMessage("start_values", "ready");
                }
            }
        }
    }
}
