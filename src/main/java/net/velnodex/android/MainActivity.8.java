package net.velnodex.android;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.speedtest.core.AppPrefs;
import app.speedtest.core.CellNetworkInfo;
import core.LocationProvider;
import app.speedtest.core.NetworkUtils;
import app.speedtest.core.Server;
import geo.GeoDataSource;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static StatusPoller currentTask;
    private static CancelableTimer cancelTimer;
    private static boolean testRunning;
    private static int cellSlotA;
    private static int cellSlotB;
    public static boolean adPending;
    static int idleTimeoutMs = 3000;
    static int activeTimeoutMs = 15000;
    private static int refreshIntervalMs = 60000;
    private static UiHandler uiHandler;
    private static ProgressHandler progressHandler;
    private static SpeedHandler speedHandler;
    private static ErrorHandler errorHandler;
    private static StatusHandler statusHandler;
    private static ProbeTimer mapTask;
    private static DataRefresher dataRefresher;
    private static FastRefreshTimer fastRefreshTimer;
    private static HintTimer downloadTask;
    private int pendingCount;
    private int retryCount;
    private long sessionStartTime;
    private long sessionEndTime;
    Dialog dialog1;
    Dialog consentDialog;
    Dialog dialog3;
    private com.google.android.gms.ads.nativead.a_2 nativeAd2;
    private GeoDataSource geoDataSource;
    private String serverHost;
    private String serverName;
    private LocationProvider locationProvider2;
    MapViewWithDispatch mapView;
    private String connectionType = "";
    private int connectionKind = 0;
    private long lastDownloadTime = 0L;
    double invalidLat = 181.0;
    boolean cameraAnimating = false;
    int currentScreen = 999;
    private String errorConnectMsg = "";
    private boolean cameraFired = false;
    private long startLoadTime = 0L;

    @Override
    protected void onDestroy() {
        if (nativeAd2 != null) {
            nativeAd2.a();
        }
        uiHandler.removeCallbacks(null);
        progressHandler.removeCallbacks(null);
        speedHandler.removeCallbacks(null);
        errorHandler.removeCallbacks(null);
        statusHandler.removeCallbacks(null);
        if (locationProvider2 != null) {
            locationProvider2.stop();
        }
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen instead of finishing this activity. The repeat
        // check means a held key acts only once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onPause() {
        // Clearing testRunning also makes any timer task that is already scheduled cancel itself
        // on its next tick.
        testRunning = false;
        if (cancelTimer != null) {
            cancelTimer.countdownTimer.cancel();
        }
        if (mapTask != null) {
            mapTask.timer.cancel();
        }
        if (dataRefresher != null) {
            dataRefresher.timer.cancel();
        }
        if (fastRefreshTimer != null) {
            fastRefreshTimer.timer.cancel();
        }
        // The keep-alive socket is closed here as well as the timer being cancelled, so no
        // connection is held while paused.
        if (downloadTask != null) {
            downloadTask.timer.cancel();
            downloadTask.closeSocket();
        }
        if (currentTask != null) {
            currentTask.timer.cancel();
        }
        // Dialogs are dismissed and dropped so none outlive the paused window.
        if (dialog1 != null) {
            if (dialog1.isShowing()) {
                dialog1.dismiss();
            }
            dialog1 = null;
        }
        if (consentDialog != null) {
            if (consentDialog.isShowing()) {
                consentDialog.dismiss();
            }
            consentDialog = null;
        }
        if (dialog3 != null) {
            if (dialog3.isShowing()) {
                dialog3.dismiss();
            }
            dialog3 = null;
        }
        super.onPause();
        // The map view gets each lifecycle callback forwarded, as the map SDK requires.
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        testRunning = true;
        if (cameraFired && cameraAnimating) {
            ScrollView sv = (ScrollView) findViewById(R.id.startLayoutScrollView);
            if (sv != null) {
                sv.setScrollY(0);
            }
            cameraFired = false;
            // Backdates startLoadTime by two seconds of System.nanoTime units: 10^9 ns × 2.0 =
            // 2,000,000,000 ns.
            startLoadTime = System.nanoTime() - (long) (Math.pow(10, 9) * 2.0);
        }

        // The error countdown restarts only when a connection error message is stored and one of
        // the error views is still on screen. onPause cancels the timer, so without this a resumed
        // error screen would have no countdown.
        RelativeLayout errorLayout = (RelativeLayout) this.findViewById(R.id.errorAppLayout);
        Button errorButton = (Button) this.findViewById(R.id.mapStatsInfoErrorBtn);

        if (!TextUtils.isEmpty(errorConnectMsg) && ((errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) ||
                (errorButton != null && errorButton.getVisibility() == View.VISIBLE))) {
            cancelTimer = new CancelableTimer(0, 1000, 10, this, errorConnectMsg);
        }

        // New timers are created on every resume. The static fields are overwritten, and the
        // previous instances were already cancelled in onPause.
        mapTask = new ProbeTimer(500, 2000, this);
        dataRefresher = new DataRefresher(1000, 2000, this);

        ImageView close_img1 = (ImageView) getParent().findViewById(R.id.close_btn);
        if (close_img1 != null) {
            close_img1.setVisibility(View.GONE);
        }

        ImageView logo_img1 = (ImageView) getParent().findViewById(R.id.logo_img);
        if (logo_img1 != null) {
            logo_img1.setVisibility(View.VISIBLE);
        }

        TextView header_lab1 = (TextView) getParent().findViewById(R.id.header_txt);
        if (header_lab1 != null) {
            header_lab1.setText("");
            header_lab1.setVisibility(View.GONE);
        }

        ImageView imageView2 = (ImageView) getParent().findViewById(R.id.startMenuBtn);
        ImageView imageView3 = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView imageView4 = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);

        if (imageView2 != null && imageView3 != null && imageView4 != null) {
            imageView2.setImageDrawable(getResources().getDrawable(2131165417));
            imageView3.setImageDrawable(getResources().getDrawable(2131165394));
            imageView4.setImageDrawable(getResources().getDrawable(2131165408));
        }

        SpeedIndicator speedIndicator = (SpeedIndicator) findViewById(R.id.speed_indicator);
        if (speedIndicator != null) {
            if (speedIndicator.getVisibility() == View.VISIBLE) {
                sendEventMessage("close_btn", "0");
            }
        }

        fastRefreshTimer = new FastRefreshTimer(500, 500, this);
        downloadTask = new HintTimer(500, 1500, this);

        if (!FireProbeApp.cacheReady) {
            sendIntMessage("progress", 0);
            if (cameraAnimating && AppPrefs.isTestEnabled(FireProbeApp.getAppContext()) && !FireProbeApp.socketActive
                    && NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                String mccMnc = "";

                // The subscription PLMN lookup is only attempted on API 22 and above; older
                // devices pass an empty string.
                if (Build.VERSION.SDK_INT >= 22) {
                    mccMnc = CellNetworkInfo.getActiveSubscriptionPlmn(this, null);
                }

                JSONObject networkInfo = new JSONObject();
                int networkState = CellNetworkInfo.putRadioInfo(this, networkInfo, cellSlotA, cellSlotB,
                        Main.signalListener != null ? Main.signalListener.cellSignalStrength : null, null, mccMnc,
                        Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);

                // The data is reloaded when it is older than refreshIntervalMs × 15 (60000 × 15 =
                // 900000 ms, fifteen minutes), when the network id or network group has changed,
                // or when a reload is flagged. DataRefresher repeats this check without the flag.
                if ((System.currentTimeMillis() - lastDownloadTime > refreshIntervalMs * 15) ||
                        !connectionType.equals(NetworkUtils.getNetworkId(getApplicationContext())) ||
                        connectionKind != NetworkUtils.getNetworkGroup(getApplicationContext(), networkState) ||
                        AppPrefs.isReloadRequired(getApplicationContext())) {
                    // The pending flag is cleared before the load task starts, on the thread pool
                    // so loads are not queued behind other AsyncTasks.
                    AppPrefs.setPending(this, false);
                    new LoadDataTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            } else if (!NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                sendStringMessage("start_values", "ready");
            }
        }

        if (AppPrefs.shouldShowHint(this)) {
            MainActivity.adPending = true;
            hideMainAd();
        }

        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        Button startBtn = findViewById(R.id.startButton);

        // Three 300 ms pulses down to 0.97 scale and back (REVERSE with one repeat gives 600 ms
        // each), separated by two 2400 ms holds: 3 × 600 + 2 × 2400 = 6600 ms in total.
        if (startBtn != null) {
            PropertyValuesHolder pvhScaleX1 = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.97f);
            PropertyValuesHolder pvhScaleY1 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.97f);

            ObjectAnimator scaleAnimation1 = ObjectAnimator.ofPropertyValuesHolder(startBtn, pvhScaleX1, pvhScaleY1);
            scaleAnimation1.setRepeatCount(1);
            scaleAnimation1.setRepeatMode(ObjectAnimator.REVERSE);
            scaleAnimation1.setDuration(300);

            ObjectAnimator scaleAnimation2 = ObjectAnimator.ofPropertyValuesHolder(startBtn, pvhScaleX1, pvhScaleY1);
            scaleAnimation2.setRepeatCount(1);
            scaleAnimation2.setRepeatMode(ObjectAnimator.REVERSE);
            scaleAnimation2.setDuration(300);

            ObjectAnimator scaleAnimation3 = ObjectAnimator.ofPropertyValuesHolder(startBtn, pvhScaleX1, pvhScaleY1);
            scaleAnimation3.setRepeatCount(1);
            scaleAnimation3.setRepeatMode(ObjectAnimator.REVERSE);
            scaleAnimation3.setDuration(300);

            // Pauses between the pulses
            ObjectAnimator scaleAnimation4 = ObjectAnimator.ofFloat(startBtn, "scaleX", 1.0f, 1.0f);
            scaleAnimation4.setDuration(2400);

            ObjectAnimator scaleAnimation5 = ObjectAnimator.ofFloat(startBtn, "scaleX", 1.0f, 1.0f);
            scaleAnimation5.setDuration(2400);

            AnimatorSet scaleAnimation6 = new AnimatorSet();
            scaleAnimation6.playSequentially(scaleAnimation1, scaleAnimation4, scaleAnimation2, scaleAnimation5, scaleAnimation3);
            scaleAnimation6.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mapView != null) {
            mapView.onSaveInstanceState(bundle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        adjustStatsPanelHeight();
    }

    // Approximates a circle of the given radius (km) around a point as a closed polygon of 64 points
    public Stack buildCircle(double centerLat, double centerLng, double radiusKm) {
        Stack pointStack = new Stack();
        int numPoints = 64;
        // Degrees per km: about 110.574 km per degree of latitude, and 111.32 × cos(lat) km per
        // degree of longitude. For example, 5 km at latitude 0 gives latStep ≈ 0.0452° and lngStep
        // ≈ 0.0449°. At latitude 60 (cos = 0.5) lngStep doubles to ≈ 0.0898°. Near ±90 cos
        // approaches zero, so lngStep grows very large.
        double latStep = radiusKm / 110.574;
        double lngStep = radiusKm / (111.32 * Math.cos(Math.PI * centerLat / 180.0));
        double angle;
        double lng;
        double lat;
        LatLng circlePoint;

        for (int i = 0; i < numPoints; i++) {
            // Float division spreads the angles from 0 up to 63/64 of a full turn, so no point
            // repeats.
            angle = ((i * 1.0f) / numPoints) * 2 * Math.PI;
            lng = (lngStep * Math.cos(angle)) + centerLng;
            lat = (latStep * Math.sin(angle)) + centerLat;
            circlePoint = new LatLng(lat, lng);
            pointStack.push(circlePoint);
        }
        // Pushing the first point again closes the ring, giving 65 entries.
        pointStack.push(pointStack.get(0));
        return pointStack;
    }

    // Great-circle distance in metres
    public double haversineDistance(double lat1, double lng1, double lat2, double lng2) {
        // 0.017453292519943295 is π/180, which converts degrees to radians.
        double latRad1 = lat1 * 0.017453292519943295;
        double latRad2 = lat2 * 0.017453292519943295;
        double sinLat = Math.sin((latRad1 - latRad2) / 2);
        double sinLng = Math.sin((lng1 * 0.017453292519943295 - lng2 * 0.017453292519943295) / 2);
        double a = Math.pow(sinLat, 2.0) + Math.cos(latRad1) * Math.cos(latRad2) * Math.pow(sinLng, 2.0);
        double ee = Math.asin(Math.sqrt(a));
        // 6378137 m is the WGS84 equatorial radius. For example, one degree of latitude comes out
        // at about 111319 m.
        return 2 * ee * 6378137.0;
    }

    /**
     * The search radius is 60% of half the smaller of the north and east spans, clamped to 1–5 km.
     * For example, spans of 10 km and 8 km give 8000 / 2 = 4000 m, then 0.6 × 4 = 2.4 km. A 30 km
     * span would give 9 km, which is clamped to 5.
     */
    public double searchRadiusKm(double centerLat, double centerLng, double northLat, double eastLng) {
        double distLat = haversineDistance(centerLat, centerLng, northLat, centerLng);
        double distLng = haversineDistance(centerLat, centerLng, centerLat, eastLng);
        double radiusM = Math.min(Math.abs(distLat), Math.abs(distLng)) / 2;
        double radiusKm = 0.6 * (radiusM / 1000);
        if (radiusKm < 1) {
            radiusKm = 1;
        }
        if (radiusKm > 5) {
            radiusKm = 5;
        }
        return radiusKm;
    }

    /**
     * This timer fires on a background thread, holds the activity only weakly, and posts UI work
     * through runOnUiThread. It stops once it acts, or once the activity is gone, paused, or on a
     * different screen.
     */
    static class StatusPoller {
        Timer timer;
        private final WeakReference activityRef;
        private long ticks = 0;
        private int screenId = -1;

        public StatusPoller(int delay, int interval, MainActivity activity, int screenNum) {
            // The timer is scheduled before activityRef is assigned. That is why run() checks the
            // reference for null, and why a tick that lands in that gap cancels the timer.
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new PollTask(), delay, interval);
            this.activityRef = new WeakReference<>(activity);
            this.screenId = screenNum;
            ticks = 0;
        }

        private class PollTask extends TimerTask {
            @Override
            public void run() {
                ticks++;
                if (StatusPoller.this.activityRef != null) {
                    MainActivity activity = (MainActivity) StatusPoller.this.activityRef.get();
                    if (activity != null) {
                        if (MainActivity.testRunning && StatusPoller.this.screenId == activity.currentScreen) {
                            // The limit is counted in ticks: 15000 / 1000 = 15 while the camera
                            // animates, otherwise 3000 / 1000 = 3. ticks is incremented before the
                            // check and compared with ==, so the limit is reached exactly once.
                            int limit = activity.cameraAnimating ? activeTimeoutMs / 1000 : idleTimeoutMs / 1000;
                            // Screens 1 and 2, and negative screen ids, act on the first matching
                            // tick instead of waiting for the limit.
                            if (StatusPoller.this.screenId == 1 ||
                                    StatusPoller.this.screenId == 2 ||
                                    ticks == limit ||
                                    StatusPoller.this.screenId < 0) {
                                StatusPoller.this.timer.cancel();
                                if (StatusPoller.this.screenId < 0) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // cameraAnimating is read again on the UI thread,
                                            // because it may have changed since the background
                                            // check.
                                            if (!activity.cameraAnimating) {
                                                activity.fetchCountryInfo();
                                            }
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.cameraAnimating) {
                                                activity.fetchCountryInfo();
                                            } else {
                                                activity.moveToDefaultPosition();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            StatusPoller.this.timer.cancel();
                        }
                    } else {
                        StatusPoller.this.timer.cancel();
                    }
                } else {
                    StatusPoller.this.timer.cancel();
                }
            }
        }
    }

    /**
     * This periodic twin of the reload check in onResume keeps running while testRunning stays
     * true.
     */
    private static class DataRefresher {
        Timer timer;
        private final WeakReference activityRef;

        public DataRefresher(int delay, int interval, MainActivity activity) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new RefreshTask(), delay, interval);
            this.activityRef = new WeakReference<>(activity);
        }

        private class RefreshTask extends TimerTask {
            @Override
            public void run() {
                if (DataRefresher.this.activityRef != null) {
                    MainActivity activity = (MainActivity) DataRefresher.this.activityRef.get();
                    if (activity != null) {
                        if (MainActivity.testRunning) {
                            if (activity.cameraAnimating && AppPrefs.isTestEnabled(FireProbeApp.getAppContext())
                                    && !FireProbeApp.cacheReady && !FireProbeApp.socketActive
                                    && NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                                String plmn = "";
                                if (Build.VERSION.SDK_INT >= 22) {
                                    plmn = CellNetworkInfo.getActiveSubscriptionPlmn(activity, null);
                                }
                                JSONObject json = new JSONObject();
                                int state = CellNetworkInfo.putRadioInfo(activity, json, MainActivity.cellSlotA, MainActivity.cellSlotB,
                                        Main.signalListener != null ? Main.signalListener.cellSignalStrength : null,
                                        null, plmn,
                                        Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);
                                if ((System.currentTimeMillis() - activity.lastDownloadTime > refreshIntervalMs * 15) ||
                                        !activity.connectionType.equals(NetworkUtils.getNetworkId(activity.getApplicationContext())) ||
                                        activity.connectionKind != NetworkUtils.getNetworkGroup(activity.getApplicationContext(), state)) {
                                    AppPrefs.setPending(activity, false);
                                    activity.new LoadDataTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                            } else if (!NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                                // With no network, the connection kind is reset to 0. Any real
                                // group seen later will then differ from it and trigger a reload.
                                activity.connectionKind = 0;
                            }
                        } else {
                            DataRefresher.this.timer.cancel();
                        }
                    } else {
                        DataRefresher.this.timer.cancel();
                    }
                } else {
                    DataRefresher.this.timer.cancel();
                }
            }
        }
    }

    /**
     * This timer keeps a socket to the selected server open while resumed, sending pings on
     * cellular types 13, 19 or 20 only.
     */
    private static class HintTimer {
        Socket socket;
        BufferedWriter writer;
        BufferedReader reader;
        Timer timer;
        private final WeakReference activityRef;
        /**
         * busy stops a tick from pinging while an earlier ping on this object is still in
         * progress.
         */
        boolean busy;

        public HintTimer(int delay, int interval, MainActivity activity) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new MonitorTask(), delay, interval);
            this.activityRef = new WeakReference<>(activity);
            this.busy = false;
        }

        // Sends a ping line and waits for the reply; false if the connection is broken
        private boolean sendKeepAlive() {
            try {
                System.currentTimeMillis();
                this.writer.write("Z\n");
                this.writer.flush();
                this.reader.readLine();
                System.currentTimeMillis();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        private void reconnect() {
            int timeoutMs;
            try {
                Reference ref = HintTimer.this.activityRef;
                if (ref != null) {
                    MainActivity activity = (MainActivity) ref.get();
                    if (activity != null) {
                        // A fresh Socket is made on every attempt. Connect failures are swallowed,
                        // and the next tick retries because the socket still is not connected.
                        this.socket = new Socket();
                        Server srv = activity.selectServer(0);
                        if (srv != null && srv.getAddress() != null && !TextUtils.isEmpty(srv.getAddress().getHost())) {
                            float timeoutSec = AppPrefs.getConnectTimeoutSec(FireProbeApp.getAppContext());
                            // The preference is in seconds. For example, 2.5 s becomes 2500 ms for
                            // connect().
                            timeoutMs = (int) (timeoutSec * 1000.0f);
                            this.socket.connect(new InetSocketAddress(srv.getAddress().getHost(), srv.getAddress().getPort()), timeoutMs);
                            // Writer and reader are created only after a successful connect, so
                            // they always wrap the current socket's streams.
                            if (this.socket.isConnected()) {
                                this.writer = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream(), "UTF-8"));
                                this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "UTF-8"));
                            }
                        }
                    }
                }
            } catch (IOException e) {
            }
        }

        /**
         * Each close is guarded for null. The socket is closed only if it is connected and not
         * already closed, and IOExceptions are ignored, so this can be called repeatedly.
         */
        public void closeSocket() {
            try {
                if (this.writer != null) {
                    this.writer.close();
                }
                if (this.reader != null) {
                    this.reader.close();
                }
                if (this.socket != null && this.socket.isConnected() && !this.socket.isClosed()) {
                    this.socket.close();
                }
            } catch (IOException e) {
            }
        }

        private class MonitorTask extends TimerTask {
            @Override
            public void run() {
                if (HintTimer.this.activityRef != null) {
                    MainActivity activity = (MainActivity) HintTimer.this.activityRef.get();
                    if (activity != null) {
                        if (MainActivity.testRunning) {
                            if (NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                                String plmn = "";
                                if (Build.VERSION.SDK_INT >= 22) {
                                    plmn = CellNetworkInfo.getActiveSubscriptionPlmn(activity, null);
                                }
                                JSONObject json = new JSONObject();
                                int state = CellNetworkInfo.putRadioInfo(activity, json, MainActivity.cellSlotA, MainActivity.cellSlotB,
                                        Main.signalListener != null ? Main.signalListener.cellSignalStrength : null,
                                        null, plmn,
                                        Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);
                                // Any other network type code ends the tick without touching the
                                // socket.
                                if (NetworkUtils.getNetworkTypeCode(activity, state) != 13 &&
                                        NetworkUtils.getNetworkTypeCode(activity, state) != 19 &&
                                        NetworkUtils.getNetworkTypeCode(activity, state) != 20) {
                                    return;
                                }
                                // A missing, unconnected or closed socket is reconnected instead
                                // of pinged. A failed ping also triggers a reconnect.
                                if ((HintTimer.this.socket == null) || !HintTimer.this.socket.isConnected() || HintTimer.this.socket.isClosed()) {
                                    HintTimer.this.reconnect();
                                } else {
                                    if (HintTimer.this.busy) {
                                        return;
                                    }
                                    HintTimer.this.busy = true;
                                    if (!HintTimer.this.sendKeepAlive()) {
                                        HintTimer.this.reconnect();
                                    }
                                    HintTimer.this.busy = false;
                                }
                            }
                        } else {
                            // Each stop path both cancels the timer and closes the socket, so no
                            // connection outlives the timer.
                            HintTimer.this.timer.cancel();
                            HintTimer.this.closeSocket();
                        }
                    } else {
                        HintTimer.this.timer.cancel();
                        HintTimer.this.closeSocket();
                    }
                } else {
                    HintTimer.this.timer.cancel();
                    HintTimer.this.closeSocket();
                }
            }
        }
    }
}
