package net.velnodex.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import c2.q_2;
import com.bumptech.glide.Glide;
import com.mapbox.mapboxsdk.maps.m_2;
import app.speedtest.core.AppPrefs;
import app.speedtest.core.CellNetworkInfo;
import app.speedtest.core.NetworkUtils;
import app.speedtest.core.Server;
import app.speedtest.core.SpeedApi;
import core.TestRunner;
import geo.GeoDataSource;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static boolean testRunning;
    static int activeServerIndex;
    private static int cellSlotA;
    private static int cellSlotB;
    private static int maxRetries;
    private static int dlSampleCount;
    private static int bonusLevel;
    public static boolean adPending;
    private static SpeedHandler speedHandler;
    private static LayoutVisibilityHandler statusHandler;
    private static HintTimer downloadTask;
    private int bytesPerSecond;
    private int sampleCount;
    private int pingCount;
    private int retryCount;
    private int connectionCount;
    private long startTime;
    private String ipAddress;
    private String newThreadCount;
    private GeoDataSource locationProvider;
    private String downloadText;
    private String serverName;
    private String connectionInfo;
    private TestRunner testRunner;
    m_2 mapboxMap;
    private boolean uploadDone;
    private boolean mapReady;
    private int uploadSpeed;
    private String connectionType = "";
    private int connectionKind = 0;
    private long lastDownloadTime = 0L;
    double longitude = 181.0;
    double latitude = 91.0;
    double defaultZoom = -1.0;
    private int rankingA = 0;
    private int cellCount = 0;
    private ArrayList broadbandList = new ArrayList<>();
    private ArrayList mobileList = new ArrayList<>();
    private String resultListType = "";
    private int lastConnectionGroup = -999;
    boolean compactMode = false;
    private boolean reloadOnNetworkChange = false;
    private double cameraLatitude = 91.0;
    private double cameraLongitude = 181.0;
    private double cameraZoom = -1.0;
    private String countryFlagUrl = "";
    private String countryIso = "";
    private int countryStatsVisibility = View.GONE;
    private double countryStatsLat = 91.0;
    private double countryStatsLon = 181.0;
    private double countryStatsZoom = -1.0;

    /**
     * This periodic sampler publishes a 0..5 cell or 0..3 Wi-Fi level into bonusLevel. The
     * activity is held weakly so the timer does not keep it alive.
     */
    private static class SignalLevelTimer {
        Timer timer;
        private final WeakReference activityRef;
        WifiManager wifiManager;

        /**
         * The task is scheduled before activityRef is assigned. With a delay of 0, the first run
         * may see a null activityRef and cancel the timer.
         */
        public SignalLevelTimer(int delay, int interval, MainActivity activity) {
            (timer = new Timer()).scheduleAtFixedRate(new SampleTask(), delay, interval);
            activityRef = new WeakReference<>(activity);
            Context context = (MainActivity) activityRef.get();
            if (context != null) {
                wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
            }
        }

        private class SampleTask extends TimerTask {
            @Override
            public void run() {
                if (SignalLevelTimer.this.activityRef != null) {
                    Context context = (MainActivity) SignalLevelTimer.this.activityRef.get();
                    if (context != null) {
                        int load = Math.round(CellNetworkInfo.getLoadRatio() * 100.0F);
                        // The load sum and sample count grow only while FireProbeApp.cacheReady is
                        // set.
                        if (FireProbeApp.cacheReady) {
                            MainActivity.maxRetries += load;
                            MainActivity.dlSampleCount++;
                        }
                        WifiManager wifi = SignalLevelTimer.this.wifiManager;
                        WifiInfo connectionInfo;
                        int wifiPercent;
                        if (wifi != null && wifi.isWifiEnabled()
                                && (connectionInfo = SignalLevelTimer.this.wifiManager.getConnectionInfo()) != null) {
                            wifiPercent = CellNetworkInfo.getWifiSignalPercent(context.getApplicationContext(),
                                    connectionInfo, 1, null);
                        } else {
                            wifiPercent = -1;
                        }
                        Main.SignalListener listener = Main.signalListener;
                        int cellLevel;
                        if (listener != null) {
                            int signalPercent = CellNetworkInfo.getSignalPercent(listener.rawSignal,
                                    FireProbeApp.getAppContext());
                            int level = Main.signalListener.level;
                            // clamp to 0..5, a strong level 4 counts as 5
                            cellLevel = level >= 0 && level <= 5 ? level == 4 && signalPercent >= 40 ? 5 : level
                                    : level > 5 ? 5 : 0;
                        } else {
                            cellLevel = 0;
                        }
                        // The Wi-Fi percent is bucketed into 0 to 3: below 0 (no Wi-Fi) gives 0,
                        // below 50 gives 1, below 80 gives 2, and anything else gives 3. For
                        // example, 65 gives 2.
                        int wifiLevel = wifiPercent < 0 ? 0 : wifiPercent < 50 ? 1 : wifiPercent < 80 ? 2 : 3;
                        if (NetworkUtils.isConnected(FireProbeApp.getAppContext())) {
                            String plmn = Build.VERSION.SDK_INT >= 22
                                    ? CellNetworkInfo.getActiveSubscriptionPlmn(context, null) : "";
                            JSONObject radioInfo = new JSONObject();
                            int slotA = MainActivity.cellSlotA;
                            int slotB = MainActivity.cellSlotB;
                            Main.SignalListener current = Main.signalListener;
                            int radioType = CellNetworkInfo.putRadioInfo(context, radioInfo, slotA, slotB,
                                    current != null ? current.cellSignalStrength : null, null, plmn,
                                    current != null ? current.cellSignalStrengths : null);
                            int group = NetworkUtils.getConnectionGroup(FireProbeApp.getAppContext(), radioType);
                            // Cellular groups (2 and 3) publish the cell level, and every other
                            // group publishes the Wi-Fi level. When the device is not connected,
                            // bonusLevel keeps its last value.
                            if (group != 3 && group != 2) {
                                MainActivity.bonusLevel = wifiLevel;
                            } else {
                                MainActivity.bonusLevel = cellLevel;
                            }
                        }
                        // The timer stops itself at the first tick after the test stops running,
                        // or once the activity has been collected.
                        if (!MainActivity.testRunning) {
                            SignalLevelTimer.this.timer.cancel();
                        }
                    } else {
                        SignalLevelTimer.this.timer.cancel();
                    }
                } else {
                    SignalLevelTimer.this.timer.cancel();
                }
            }
        }
    }

    /**
     * This is an inner class, so it also holds a strong reference to its MainActivity besides the
     * weak one it keeps.
     */
    private class ConnectionStatusTimer {
        private long tickCount = 0L;
        Timer timer;
        private final WeakReference activityRef;

        /**
         * As in SignalLevelTimer, scheduling comes before activityRef is set, so a run with no
         * delay can cancel the timer at once.
         */
        public ConnectionStatusTimer(int delay, int interval, MainActivity activity) {
            (timer = new Timer()).scheduleAtFixedRate(new StatusTask(), delay, interval);
            activityRef = new WeakReference<>(activity);
            tickCount = 0L;
        }

        private class StatusTask extends TimerTask {
            @Override
            public void run() {
                // The counter rises from 0 to 5 over the first five ticks and then holds there. A
                // network change puts it back to 4, so the next tick raises it to 5 again and the
                // ad check below runs once more.
                if (ConnectionStatusTimer.this.tickCount < 5L) {
                    ConnectionStatusTimer.this.tickCount++;
                } else {
                    AtomicBoolean networkChanged = Main.networkChanged;
                    if (networkChanged.get()) {
                        // The counter is reset only after the initial count-up has finished, so a
                        // change seen during the first five ticks is left in the flag until then.
                        ConnectionStatusTimer.this.tickCount = 4L;
                        networkChanged.set(false);
                    }
                }
                if (ConnectionStatusTimer.this.activityRef != null) {
                    MainActivity activity = (MainActivity) ConnectionStatusTimer.this.activityRef.get();
                    if (activity != null) {
                        if (MainActivity.testRunning) {
                            if (NetworkUtils.isConnected(FireProbeApp.getAppContext())) {
                                String plmn = Build.VERSION.SDK_INT >= 22
                                        ? CellNetworkInfo.getActiveSubscriptionPlmn(activity, null) : "";
                                JSONObject radioInfo = new JSONObject();
                                int slotA = MainActivity.cellSlotA;
                                int slotB = MainActivity.cellSlotB;
                                Main.SignalListener listener = Main.signalListener;
                                int radioType = CellNetworkInfo.putRadioInfo(activity, radioInfo, slotA, slotB,
                                        listener != null ? listener.cellSignalStrength : null, null, plmn,
                                        listener != null ? listener.cellSignalStrengths : null);
                                // The name "UNKNOWN" clears both the connection and ISP labels. A
                                // space is sent so the labels are blanked rather than emptied.
                                if (!NetworkUtils.getConnectionName(activity, true, radioType).equals("UNKNOWN")) {
                                    activity.sendScrollMessage("connectionTypeTxt",
                                            NetworkUtils.getConnectionName(activity, true, radioType));
                                } else {
                                    activity.sendScrollMessage("connectionTypeTxt", " ");
                                    activity.sendScrollMessage("ispTxt", " ");
                                }
                                // The result list is reloaded only when the connection group
                                // differs from the last one seen. Because lastConnectionGroup
                                // starts at -999, the first connected tick always triggers a load.
                                if (activity.compactMode && activity.reloadOnNetworkChange) {
                                    int group = NetworkUtils.getConnectionGroup(activity, radioType);
                                    if (activity.lastConnectionGroup != group) {
                                        activity.lastConnectionGroup = group;
                                        // Groups 2 and 3 are treated as mobile and every other
                                        // group as broadband. The same split appears in
                                        // SignalLevelTimer and LoadDataTask.
                                        if (group != 3 && group != 2) {
                                            activity.resultListType = "broadband";
                                        } else {
                                            activity.resultListType = "mobile";
                                        }
                                        new ResultsLoadTask(activity)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }
                                }
                                // runs once shortly after start and again after each network change
                                if (ConnectionStatusTimer.this.tickCount == 5L) {
                                    ConnectionStatusTimer.this.tickCount = 6L;
                                    if (AppPrefs.isAdDue(activity)) {
                                        MainActivity.adPending = true;
                                        activity.showPendingAd();
                                    } else {
                                        activity.hideMainAd();
                                    }
                                }
                            } else {
                                activity.sendScrollMessage("connectionTypeTxt", " ");
                                activity.sendScrollMessage("ispTxt", " ");
                            }
                        } else {
                            ConnectionStatusTimer.this.timer.cancel();
                        }
                    } else {
                        ConnectionStatusTimer.this.timer.cancel();
                    }
                } else {
                    ConnectionStatusTimer.this.timer.cancel();
                }
            }
        }
    }

    /**
     * This task fetches init data, fills the ISP, IP and org fields and the result lists,
     * positions the map, and picks servers. The constructor with no coordinates passes sentinel
     * values of 91/181/-1 and a minimum zoom of 10.
     */
    public class LoadDataTask extends AsyncTask {
        private final WeakReference activityRef;
        private double lat;
        private double lon;
        private double zoom;
        private double minZoom;

        public LoadDataTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
            lat = 91.0;
            lon = 181.0;
            zoom = -1.0;
            minZoom = 10.0;
        }

        /**
         * This method runs on a worker thread, so every view access is posted with runOnUiThread.
         */
        protected Void loadInBackground(Void... params) {
            Reference ref = activityRef;
            if (ref != null) {
                MainActivity activity = (MainActivity) ref.get();
                if (activity != null) {
                    String plmn = Build.VERSION.SDK_INT >= 22
                            ? CellNetworkInfo.getActiveSubscriptionPlmn(activity, null) : "";
                    JSONObject radioInfo = new JSONObject();
                    int slotA = MainActivity.cellSlotA;
                    int slotB = MainActivity.cellSlotB;
                    Main.SignalListener listener = Main.signalListener;
                    activity.connectionKind = NetworkUtils.getConnectionGroup(activity,
                            CellNetworkInfo.putRadioInfo(activity, radioInfo, slotA, slotB,
                                    listener != null ? listener.cellSignalStrength : null, null, plmn,
                                    listener != null ? listener.cellSignalStrengths : null));
                    activity.lastDownloadTime = System.currentTimeMillis();
                    activity.connectionType = NetworkUtils.getConnectionType(activity);
                    String responseV;
                    if (NetworkUtils.isConnected(FireProbeApp.getAppContext())) {
                        if (!activity.compactMode) {
                            String cc = CellNetworkInfo.getCountryCode(activity);
                            Object version = CellNetworkInfo.getVersionCode(activity.getApplicationContext());
                            String packageName = CellNetworkInfo.getAppPackageName(activity);
                            String deviceId = CellNetworkInfo.getDeviceId(activity);
                            // The connection group is sent to the server as a decimal string, for
                            // example 3 becomes "3".
                            String connType = String.valueOf(activity.connectionKind).toString();
                            String langCode = CellNetworkInfo.getLanguageCode();
                            responseV = SpeedApi.requestInitWithMap(cc, version, packageName, deviceId, connType,
                                    lat, lon, zoom, minZoom, langCode, activity.countryIso);
                        } else {
                            String cc = CellNetworkInfo.getCountryCode(activity);
                            Object version = CellNetworkInfo.getVersionCode(activity.getApplicationContext());
                            String packageName = CellNetworkInfo.getAppPackageName(activity);
                            String deviceId = CellNetworkInfo.getDeviceId(activity);
                            String connType = String.valueOf(activity.connectionKind).toString();
                            String langCode = CellNetworkInfo.getLanguageCode();
                            responseV = SpeedApi.requestInit(cc, version, packageName, deviceId, connType, langCode);
                        }
                    } else {
                        responseV = null;
                    }
                    // The literal "error" is treated the same as no response. In both cases the
                    // text fields below show "-" and an error message is sent.
                    if (responseV != null && !responseV.equals("error")) {
                        activity.ipAddress = responseV;
                        activity.downloadText = SpeedApi.parseIsp(responseV);
                        activity.serverName = SpeedApi.parseIp(responseV);
                        activity.connectionInfo = SpeedApi.parseOrg(responseV);
                        if (!activity.compactMode) {
                            activity.cameraLatitude = SpeedApi.parseMapDouble(responseV, "lat", 91.0);
                            activity.cameraLongitude = SpeedApi.parseMapDouble(responseV, "lon", 181.0);
                            activity.cameraZoom = SpeedApi.parseMapDouble(responseV, "zoom", -1.0);
                            activity.countryStatsLat = SpeedApi.parseCenterDouble(
                                    responseV, "speedmap_ranking", "lat", 91.0);
                            activity.countryStatsLon = SpeedApi.parseCenterDouble(
                                    responseV, "speedmap_ranking", "lon", 181.0);
                            activity.countryStatsZoom = SpeedApi.parseCenterDouble(
                                    responseV, "speedmap_ranking", "zoom", -1.0);
                            activity.countryFlagUrl = SpeedApi.parseMapImage(responseV);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageButton imgBtn = (ImageButton) activity.findViewById(R.id.countryStatsBtn);
                                    if (imgBtn != null) {
                                        if (!TextUtils.isEmpty(activity.countryFlagUrl)) {
                                            if (!FireProbeApp.cacheReady) {
                                                imgBtn.setVisibility(View.VISIBLE);
                                            }
                                            activity.countryStatsVisibility = View.VISIBLE;
                                            Glide.with(FireProbeApp.getAppContext()).load(activity.countryFlagUrl)
                                                    .x0(new r2.e_2() {
                                                        @Override
                                                        public boolean a(Object resource, Object model,
                                                                s2.h_2 target, a2.a_2 dataSource,
                                                                boolean isFirstResource) {
                                                            return applyTint((Drawable) resource, model, target,
                                                                    dataSource, isFirstResource);
                                                        }

                                                        @Override
                                                        public boolean b(q_2 error, Object model, s2.h_2 target,
                                                                boolean isFirstResource) {
                                                            return false;
                                                        }

                                                        public boolean applyTint(Drawable drawable, Object model,
                                                                s2.h_2 target, a2.a_2 dataSource,
                                                                boolean isFirstResource) {
                                                            // mutate() gives this drawable its own state, so the
                                                            // color filter does not tint other drawables loaded
                                                            // from the same image.
                                                            drawable.mutate().setColorFilter(-12469636,
                                                                    PorterDuff.Mode.SRC_IN);
                                                            imgBtn.setImageDrawable(drawable);
                                                            return false;
                                                        }
                                                    }).into(imgBtn);
                                        } else {
                                            imgBtn.setVisibility(View.GONE);
                                            activity.countryStatsVisibility = View.GONE;
                                        }
                                    }
                                }
                            });
                        }
                        AppPrefs.saveTimeout(activity, (float) SpeedApi.parseTimeout(responseV));
                        // rankingA and cellCount both get the same parsed value.
                        activity.rankingA = SpeedApi.parsePort(responseV);
                        activity.cellCount = SpeedApi.parsePort(responseV);
                        AppPrefs.saveUrl(activity, SpeedApi.parseUrl(responseV, "add-your-server"), "add-your-server");
                        AppPrefs.saveUrl(activity, SpeedApi.parseUrl(responseV, "how-to-use-velnodex"),
                                "how-to-use-velnodex");
                        AppPrefs.saveUrl(activity, SpeedApi.parseUrl(responseV, "methodology"), "methodology");
                        AppPrefs.saveUrl(activity, SpeedApi.parseUrl(responseV, "privacy-policy"), "privacy-policy");
                        AppPrefs.saveUrl(activity, SpeedApi.parseUrl(responseV, "how-do-we-create-the-statistics"),
                                "how-do-we-create-the-statistics");
                        if (!activity.compactMode) {
                            String mapJson = SpeedApi.parseMapJson(responseV);
                            if (!TextUtils.isEmpty(mapJson)) {
                                SpeedApi.parseResultList(mapJson, activity.mobileList, "mobile");
                                SpeedApi.parseResultList(mapJson, activity.broadbandList, "broadband");
                            } else {
                                activity.mobileList.clear();
                                activity.broadbandList.clear();
                            }
                            // A null mapJson still schedules the reload, which then runs with the
                            // lists as they stand. Only an empty string skips it, after both lists
                            // have been cleared.
                            if (mapJson == null || mapJson.length() > 0) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ResultsLoadTask(activity)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                    }
                                });
                            }
                        }
                    } else {
                        activity.downloadText = "-";
                        activity.serverName = "-";
                        activity.connectionInfo = "-";
                        if (!activity.compactMode) {
                            if (NetworkUtils.isConnected(FireProbeApp.getAppContext())) {
                                MainActivity.this.sendStringMessage("showError", "init_connected");
                            } else {
                                MainActivity.this.sendStringMessage("showError", "init");
                            }
                        }
                    }
                    // wait up to two seconds for a location fix
                    for (int attempt = 0; attempt < 10 && MainActivity.this.longitude == 181.0
                            && MainActivity.this.latitude == 91.0; attempt++) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {}
                    }
                    if (!MainActivity.this.compactMode && responseV != null && !responseV.equals("error")) {
                        double centerLat = SpeedApi.parseViewDouble(responseV, "lat", 91.0);
                        double centerLon = SpeedApi.parseViewDouble(responseV, "lon", 181.0);
                        // A missing view zoom defaults to 10, while missing view coordinates keep
                        // the 91/181 sentinels.
                        double centerZoom = SpeedApi.parseViewDouble(responseV, "zoom", 10.0);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.moveToPositionAndZoom(centerLat, centerLon, centerZoom);
                            }
                        });
                    }
                    // mobile connections do not use the device position for server selection
                    double fallbackLon;
                    double fallbackLat;
                    // Groups 2 and 3 get the 91/181 sentinels instead of the device position, so
                    // parseLatitude and parseLongitude fall back to values that mark "no
                    // position".
                    if (activity.connectionKind != 2 && activity.connectionKind != 3) {
                        fallbackLon = MainActivity.this.longitude;
                        fallbackLat = MainActivity.this.latitude;
                    } else {
                        fallbackLat = 91.0;
                        fallbackLon = 181.0;
                    }
                    if (responseV != null && !responseV.equals("error")) {
                        double serverLat = SpeedApi.parseLatitude(responseV, fallbackLat);
                        double serverLon = SpeedApi.parseLongitude(responseV, fallbackLon);
                        // When parseServers returns true, the stored server id is reset to "-1"
                        // both in preferences and in Main.testsServer.
                        if (SpeedApi.parseServers(activity, responseV, Main.selectedItems, serverLon, serverLat)) {
                            AppPrefs.saveServerId(activity, "-1");
                            Main.testsServer = "-1";
                        }
                        // Index 0 marks server data taken from a fresh response. In the branch
                        // below, 1 marks a fallback to the saved server id.
                        MainActivity.activeServerIndex = 0;
                    } else {
                        double deviceLon = MainActivity.this.longitude;
                        double deviceLat = MainActivity.this.latitude;
                        if (Main.selectedItems != null) {
                            // Without a response, the saved server id string is passed where the
                            // response text would normally go.
                            SpeedApi.parseServers(activity, AppPrefs.loadServerId(activity), Main.selectedItems,
                                    deviceLon, deviceLat);
                        }
                        MainActivity.activeServerIndex = 1;
                    }
                }
            }
            return null;
        }

        /**
         * A ServerRankTask with an empty callback is started only while the activity is still
         * alive.
         */
        protected void showResult(Void result) {
            Reference ref = activityRef;
            if (ref != null && ref.get() != null) {
                new ServerRankTask(new ResultCallback() {
                    @Override
                    public void onResult(Object value) {}
                }, MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // socketActive is set here and is not cleared anywhere in this task.
            FireProbeApp.socketActive = true;
            Reference ref = activityRef;
            if (ref != null) {
                MainActivity activity = (MainActivity) ref.get();
                if (activity != null) {
                    activity.sendStringMessage("start_values", "testing");
                    if (!activity.compactMode) {
                        ListView mapStatsList = (ListView) activity.findViewById(R.id.mapStatsList);
                        LinearLayout mapStatsInfoPanel = (LinearLayout) activity.findViewById(R.id.mapStatsInfoPanel);
                        if (mapStatsList != null && mapStatsInfoPanel != null) {
                            MainActivity.this.updateMapStats(1);
                            mapStatsList.setVisibility(View.GONE);
                            mapStatsInfoPanel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        public LoadDataTask(MainActivity activity, double lat, double lon, double zoom, double minZoom) {
            activityRef = new WeakReference<>(activity);
            this.lat = lat;
            this.lon = lon;
            this.zoom = zoom;
            this.minZoom = minZoom;
        }
    }

    /**
     * This task runs a single latency probe against the first selected server. The result is 1 if
     * the server is reachable and 0 if it is not or if the activity is gone.
     */
    public class SpeedTestTask2 extends AsyncTask {
        ResultCallback callback;
        private final WeakReference activityRef;

        public SpeedTestTask2(ResultCallback callback, MainActivity mainActivity) {
            this.callback = callback;
            this.activityRef = new WeakReference<>(mainActivity);
        }

        protected Integer runTest(Void... params) {
            Reference ref = activityRef;
            Integer integer = 0;
            if (ref != null) {
                MainActivity activity = (MainActivity) ref.get();
                if (activity != null) {
                    Server server = activity.selectServer(0);
                    // The distance is set to 99999 and the exclusion flag is cleared before
                    // probing.
                    server.setDistance(99999.0);
                    server.setExcluded(false);
                    LatencyProbe latencyProbe = new LatencyProbe(server, activity);
                    new Thread(latencyProbe).start();
                    long startedAt = System.currentTimeMillis();
                    // give the probe up to three seconds
                    while (latencyProbe.running && System.currentTimeMillis() - startedAt < 3000L) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {}
                    }
                    if (server.isReachable()) {
                        return 1;
                    }
                }
            }
            return integer;
        }

        protected void onTestFinished(Integer result) {
            // socketActive is cleared before the callback, so the callback sees the socket as
            // inactive.
            FireProbeApp.socketActive = false;
            this.callback.onResult(result);
            Reference ref = activityRef;
            if (ref != null) {
                MainActivity activity = (MainActivity) ref.get();
                if (activity != null) {
                    activity.sendStringMessage("start_values", "ready");
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTest((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTestFinished((Integer) result);
        }

        @Override
        protected void onPreExecute() {
            FireProbeApp.socketActive = true;
            Reference ref = activityRef;
            if (ref != null) {
                MainActivity activity = (MainActivity) ref.get();
                if (activity != null) {
                    activity.sendStringMessage("start_values", "testing");
                }
            }
        }
    }

    public interface ResultCallback {
        void onResult(Object result);
    }
}
