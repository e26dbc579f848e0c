package net.velnodex.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.speedtest.core.AppPrefs;
import core.IconSpan;
import app.speedtest.core.ResultsAdapter;
import app.speedtest.core.Server;
import app.speedtest.core.ServerList;
import core.SpeedStats;
import app.speedtest.core.SpeedTestResult;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.m_2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public class MainActivity extends Activity {

    static StatusPoller statusPoller;

    private static CancelableTimer cancelTimer;

    private static int networkGeneration;

    private static int pingIntervalMs;

    private static int cellSignal;

    private static String lastErrorMessage;

    private static boolean testRunning;

    static int activeServerIndex;

    private static int maxRetries;

    private static int adRequestCount;

    private static int cellSlotB;

    private static int pingSamples;

    private static int dlSampleCount;

    private static int bonusLevel;

    private static int cellSlotA;

    static long lastFixTimeMillis;

    private static long lastUpdateTime;

    public static boolean adPending;

    static int idleTimeoutMs = 3000;

    static int activeTimeoutMs = 15000;

    private static int refreshIntervalMs = 60000;

    private static int cacheExpiryMs = 3600000;

    private static FeedbackHandler uiHandler;

    private static ProgressHandler progressHandler;

    private static SpeedHandler speedHandler;

    private static LocationHandler errorHandler;

    private static LayoutVisibilityHandler statusHandler;

    private static ProbeTimer mapTask;

    private static ProgressTimer mapStateTask;

    private static DataRefresher dataRefresher;

    private static FastRefreshTimer fastRefreshTimer;

    private static HintTimer downloadTask;

    private static ArrayList pendingTasks = new ArrayList<>();

    private int connectionCount;

    private int connectionCount2;

    private int pingCount;

    private int retryCount;

    private int sampleCount;

    private long bytesPerSecond;

    private long bytesSent;

    private String newThreadCount;

    private ResultsAdapter resultsAdapter;

    private int maxThreads;

    private int dlSamples;

    private long lastPingTime;

    private String lastIp;

    private String ipAddress;

    private String lastCity;

    Dialog dialog1;

    Dialog consentDialog;

    Dialog dialog3;

    private com.google.android.gms.ads.nativead.a_2 nativeAd;

    Dialog dialog4;

    private FirebaseAnalytics analytics;

    private ads.AdUnitController adUnitController;

    private geo.GeoDataSource locationProvider;

    private String lastCountry;

    private String serverName;

    private String connectionInfo;

    private String deviceModel;

    private boolean hasResult;

    private String appBuild;

    private boolean locationRequested;

    private ServerList serverList;

    MapViewWithDispatch mapView;

    private boolean downloadDone;

    m_2 mapboxMap;

    private boolean uploadDone;

    private boolean pingDone;

    private int downloadSpeed;

    private int uploadSpeed;

    private String connectionType = "";

    private int connectionKind = 0;

    private long lastResultTime = 0L;

    private SpeedStats downloadStats = new SpeedStats();

    private SpeedStats uploadStats = new SpeedStats();

    JSONObject resultJson = new JSONObject();

    /**
     * 181 lies outside the longitude range of -180 to 180, so it marks "no position yet"; 91 does
     * the same for latitude.
     */
    double longitude = 181.0;

    double latitude = 91.0;

    double altitude = 0.0;

    /**
     * -999 marks an elevation that has not been obtained.
     */
    double elevation = -999.0;

    /**
     * -1 marks accuracy, speed and bearing values that have not been reported.
     */
    double horizontalAccuracy = -1.0;

    double verticalAccuracy = -1.0;

    double locationSpeed = -1.0;

    double locationBearing = -1.0;

    long lastLocationTime = 0L;

    int locationUpdateCount = 0;

    int networkState = -3;

    int networkType = -1;

    private int rankingA = 0;

    private int cellCount = 0;

    private int flaggedCount = 0;

    private List resultList = null;

    private ArrayList broadbandList = new ArrayList<>();

    private ArrayList mobileList = new ArrayList<>();

    private ArrayList chartEntries = new ArrayList<>();

    long cameraUpdateTime = 0L;

    long boundsRequestTime = 0L;

    /**
     * The centre uses the same out-of-range values as the position; -99 marks an unset zoom.
     */
    double centerLatitude = 91.0;

    double centerLongitude = 181.0;

    double centerZoom = -99.0;

    boolean cameraMoving = false;

    boolean forceCamera = false;

    long lastBoundsVersion = 0L;

    long boundsVersion = 0L;

    private String connectionLabel = "";

    private int lastConnectionKind = -999;

    private int locationHintState = 0;

    private long lastMapEditNanos = 0L;

    boolean cameraAnimating = false;

    private boolean hasLocation = false;

    int currentScreen = 999;

    private SpeedTestResult resultRecord = null;

    private double mapDistance = 0.0;

    private double mapCenterLat = 0.0;

    private double mapCenterLng = 0.0;

    private double mapZoom = 0.0;

    private String errorMessage = "";

    private boolean locationFixed = false;

    private long lastFixTime = 0L;

    private int fixCount = 0;

    /**
     * The camera fields also start out of range, so a stored camera can be told apart from none.
     */
    private double cameraLatitude = 91.0;

    private double cameraLongitude = 181.0;

    private double cameraBearing = -1.0;

    private String countryFlagUrl = "";

    private String countryIso = "";

    /**
     * 8 is View.GONE, so these views start hidden.
     */
    private int countryStatsVisibility = 8;

    private int mapCrossVisibility = 8;

    private double countryStatsLat = 91.0;

    private double countryStatsLon = 181.0;

    private double countryStatsZoom = -1.0;

    boolean helpShown = false;

    private Set activeServers = new HashSet<>();

    // Label of the server chosen in the settings, or the "auto" text when none matches
    private String getSelectedServerLabel(boolean localized) {
        // Starts as the "auto" text, either localized or the fixed "Auto"; it is returned whenever
        // no server matches.
        String label = localized ? getResources().getString(R.string.autoselect_txt1) : "Auto";
        if (Main.selectedServerId != null && Main.servers != null && !TextUtils.isEmpty(Main.selectedServerId)) {
            String selectedId = Main.selectedServerId;
            for (int i = 0; i < Main.servers.size(); i++) {
                // Server ids are ints while the setting is a string, so the id is turned into its
                // decimal text before comparing.
                if (Integer.valueOf(((Server) Main.servers.get(i)).getId()).toString().equals(selectedId)) {
                    return ((Server) Main.servers.get(i)).getName() + " - " + ((Server) Main.servers.get(i)).getLocation();
                }
            }
            // A selected id that matches no listed server falls back to the "auto" label, as does
            // a null or empty id or a null server list.
            return label;
        }
        return label;
    }

    /**
     * The view is looked up on the calling thread, but it is only changed inside runOnUiThread, so
     * this can be called from a worker thread.
     */
    private void hideMainAd() {
        TemplateView mainAd = (TemplateView) findViewById(R.id.main_ad);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mainAd != null) {
                    mainAd.setEnabled(false);
                    // 8 is View.GONE, so the ad also stops taking up layout space.
                    mainAd.setVisibility(8);
                }
            }
        });
    }

    /**
     * Every element must be a TcpDownloadTask or the cast throws; an empty list does nothing. The
     * result is always true.
     */
    private boolean finishAdapters(List adapters) {
        for (int i = 0; i < adapters.size(); i++)
            ((TcpDownloadTask) adapters.get(i)).closeSocket();
        return true;
    }

    /**
     * Every element must be a TestConfig; cancel is called on each in list order. The result is
     * always true.
     */
    private boolean finishListeners(List listeners) {
        for (int i = 0; i < listeners.size(); i++)
            ((TestConfig) listeners.get(i)).cancel();
        return true;
    }

    private void layoutStatsViews() {
        LinearLayout mapStatsPanel = findViewById(R.id.mapStatsPanel);
        if (mapStatsPanel != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mapStatsPanel.getLayoutParams());
            // -1 is MATCH_PARENT for the height.
            params.height = -1;
            // The width is 90% of the screen width, e.g. 1080 px gives 972 px.
            params.width = (Main.getScreenWidth(this) * 90) / 100;
            // Rule 14 centres the panel horizontally, and rule 3 places it below the stats type
            // buttons.
            params.addRule(14);
            params.addRule(3, R.id.selectStatsTypeButtons);
            mapStatsPanel.setLayoutParams(params);
        }
        ListView mapStatsList = findViewById(R.id.mapStatsList);
        if (mapStatsList != null) {
            mapStatsList.setSelector(R.drawable.list_selector);
            mapStatsList.setDivider(getResources().getDrawable(R.drawable.item_divider));
        }
        CardView mapViewLayout = findViewById(R.id.geoMapViewLayout);
        if (mapViewLayout != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mapViewLayout.getLayoutParams());
            // The map card must carry a tag, because getTag() is dereferenced here. "large" and
            // "xlarge" layouts use 70% of the screen width, others 90%.
            if (mapViewLayout.getTag().equals("large") || mapViewLayout.getTag().equals("xlarge"))
                params.height = (Main.getScreenWidth(this) * 70) / 100;
            else
                params.height = (Main.getScreenWidth(this) * 90) / 100;
            // The width copies the height so the map card stays square.
            params.width = params.height;
            params.addRule(14);
            params.addRule(3, R.id.userHelpTxtTop);
            params.setMargins(0, 0, 0, 0);
            mapViewLayout.setLayoutParams(params);
        }
        TextView userHelpTxtTop = findViewById(R.id.userHelpTxtTop);
        if (userHelpTxtTop != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(userHelpTxtTop.getLayoutParams());
            // -2 is WRAP_CONTENT and -1 is MATCH_PARENT; rule 10 pins the text to the parent's
            // top.
            params.height = -2;
            params.width = -1;
            params.addRule(14);
            params.addRule(10);
            // Larger layouts use 2% vertical margins instead of 5%, which leaves room for the
            // smaller map.
            if (mapViewLayout != null && (mapViewLayout.getTag().equals("large") || mapViewLayout.getTag().equals("xlarge")))
                params.setMargins((Main.getScreenWidth(this) * 5) / 100, (Main.getScreenWidth(this) * 2) / 100, (Main.getScreenWidth(this) * 5) / 100, (Main.getScreenWidth(this) * 2) / 100);
            else
                params.setMargins((Main.getScreenWidth(this) * 5) / 100, (Main.getScreenWidth(this) * 5) / 100, (Main.getScreenWidth(this) * 5) / 100, (Main.getScreenWidth(this) * 5) / 100);
            userHelpTxtTop.setLayoutParams(params);
            // The "\r" between two spaces is a placeholder character for the icon.
            SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getString(R.string.usageHelpTxt1) + " \r " + getResources().getString(R.string.usageHelpTxt2));
            // The span covers only the "\r": if usageHelpTxt1 has 10 characters, it spans [11,
            // 12). 18 is SPAN_INCLUSIVE_INCLUSIVE.
            builder.setSpan(new IconSpan(this, R.drawable.circle_area_icon), getResources().getString(R.string.usageHelpTxt1).length() + 1, getResources().getString(R.string.usageHelpTxt1).length() + 2, 18);
            userHelpTxtTop.setText(builder, TextView.BufferType.SPANNABLE);
        }
        TextView userHelpTxtBottom1 = findViewById(R.id.userHelpTxtBottom1);
        if (userHelpTxtBottom1 != null) {
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(userHelpTxtBottom1.getLayoutParams());
            params.height = -2;
            params.width = -1;
            // Gravity 3 is LEFT. The margins are 1% of the screen height, e.g. 19 px on a 1920 px
            // screen.
            params.gravity = 3;
            params.setMargins(0, Main.getScreenHeight(this) / 100, 0, Main.getScreenHeight(this) / 100);
            userHelpTxtBottom1.setLayoutParams(params);
            // The leading two spaces give the icon span at [0, 1) a character to replace without
            // hiding the text.
            SpannableStringBuilder builder = new SpannableStringBuilder("  " + getResources().getString(R.string.usageHelpTxt3));
            builder.setSpan(new IconSpan(this, R.drawable.circle_area_icon), 0, 1, 18);
            userHelpTxtBottom1.setText(builder, TextView.BufferType.SPANNABLE);
        }
        TextView userHelpTxtBottom2 = findViewById(R.id.userHelpTxtBottom2);
        if (userHelpTxtBottom2 != null) {
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(userHelpTxtBottom2.getLayoutParams());
            params.height = -2;
            params.width = -1;
            params.gravity = 3;
            params.setMargins(0, Main.getScreenHeight(this) / 100, 0, Main.getScreenHeight(this) / 100);
            userHelpTxtBottom2.setLayoutParams(params);
            userHelpTxtBottom2.setText(getResources().getString(R.string.usageHelpTxt4));
        }
        TextView userHelpTxtBottom3 = findViewById(R.id.userHelpTxtBottom3);
        if (userHelpTxtBottom3 != null) {
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(userHelpTxtBottom3.getLayoutParams());
            params.height = -2;
            params.width = -1;
            params.gravity = 3;
            params.setMargins(0, Main.getScreenHeight(this) / 100, 0, Main.getScreenHeight(this) / 100);
            userHelpTxtBottom3.setLayoutParams(params);
            userHelpTxtBottom3.setText(getResources().getString(R.string.usageHelpTxt6));
            userHelpTxtBottom3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The "?webview=1" query is appended to the page address before it opens in
                    // the in-app dialog.
                    MainActivity.this.showWebDialog(AppPrefs.getPageUrl(MainActivity.this, "how-to-use-velnodex") + "?webview=1");
                }
            });
        }
        TextView legalTxt = findViewById(R.id.legalTxt);
        if (legalTxt != null) {
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(legalTxt.getLayoutParams());
            params.height = -2;
            params.width = -2;
            params.gravity = 3;
            params.setMargins(0, Main.getScreenHeight(this) / 100, 0, Main.getScreenHeight(this) / 100);
            legalTxt.setLayoutParams(params);
            // The legal text is HTML, and LinkMovementMethod makes its links clickable.
            legalTxt.setText(Html.fromHtml(getResources().getString(R.string.osm_legal_txt)));
            legalTxt.setMovementMethod(LinkMovementMethod.getInstance());
        }
        LinearLayout mapStatsInfoPanel = findViewById(R.id.mapStatsInfoPanel);
        if (mapStatsInfoPanel != null && mapViewLayout != null) {
            // h reserves 32% of the screen height plus 10 dp for the other panels; the info panel
            // gets what is left below the square map.
            int h = Main.getScreenHeight(this) * 32 / 100 + FireProbeApp.dpToPx(10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mapStatsInfoPanel.getLayoutParams());
            params.width = -1;
            // With a height of 1920, a width of 1080 and 10 dp = 30 px, a normal layout gives 1920
            // - (614 + 30 + 972) = 304 px. That value can go negative on wide screens.
            if (mapViewLayout.getTag().equals("large") || mapViewLayout.getTag().equals("xlarge"))
                params.height = Main.getScreenHeight(this) - (h + Main.getScreenWidth(this) * 70 / 100);
            else
                params.height = Main.getScreenHeight(this) - (h + Main.getScreenWidth(this) * 90 / 100);
            mapStatsInfoPanel.setLayoutParams(params);
            // 17 is Gravity.CENTER.
            mapStatsInfoPanel.setGravity(17);
        }
        mapView = findViewById(R.id.geoMapView);
        if (mapView != null) {
            // The callback receives the views found above, any of which may be null.
            mapView.s(new MapReadyCallback(this, mapViewLayout, mapStatsList, mapStatsInfoPanel));
            mapView.l(new MapView.o_2() {
                public void a(String message) {
                    // A style loading failure is reported as a "map_style" error; the message text
                    // is not passed on.
                    MainActivity.this.sendStringMessage("showError", "map_style");
                }
            });
            // Stores the camera position once the map has settled
            mapView.k(new MapView.n_2() {
                public void b() {
                    // The camera is saved only while cameraAnimating is set and the camera has a
                    // target. The coordinates are narrowed to float, and the zoom is truncated to
                    // an int, so 12.8 is stored as 12.
                    if (MainActivity.this.mapboxMap != null && MainActivity.this.mapboxMap.k().target != null && MainActivity.this.cameraAnimating) {
                        AppPrefs.saveCameraLat(MainActivity.this, (float)(MainActivity.this.mapboxMap.k()).target.a());
                        AppPrefs.saveCameraLng(MainActivity.this, (float)(MainActivity.this.mapboxMap.k()).target.b());
                        AppPrefs.saveCameraZoom(MainActivity.this, (int)MainActivity.this.mapboxMap.k().zoom);
                    }
                    // The centre button is refreshed after every such event, whether or not
                    // anything was saved.
                    MainActivity.this.updateCenterButton(false);
                }
            });
            mapView.i(new MapView.l_2() {
                public void f(boolean animated) {
                    // cameraMoving is cleared first, so each movement is handled at most once even
                    // if this fires repeatedly.
                    if (MainActivity.this.cameraMoving) {
                        MainActivity.this.cameraMoving = false;
                        // The visibility value 0 is View.VISIBLE; work is skipped while the map
                        // card is hidden.
                        if (mapViewLayout != null && mapViewLayout.getVisibility() == 0) {
                            MainActivity.this.updateCenterButton(true);
                            // A forced camera move leaves the stats list as it is; otherwise the
                            // info panel replaces the list.
                            if (!MainActivity.this.forceCamera && mapStatsList != null && mapStatsInfoPanel != null) {
                                MainActivity.this.updateMapStats(1);
                                mapStatsList.setVisibility(8);
                                mapStatsInfoPanel.setVisibility(0);
                            }
                            ImageButton imageButton = findViewById(R.id.centerUserBtn);
                            if (imageButton != null)
                                imageButton.setEnabled(true);
                            if (MainActivity.this.mapboxMap != null && MainActivity.this.mapboxMap.r() != null)
                                MainActivity.this.drawBoundsLayer(MainActivity.this.mapboxMap.r(), MainActivity.this.mapboxMap.q().h().u, !MainActivity.this.forceCamera);
                        }
                    }
                    // forceCamera applies to a single movement, so it is reset after every
                    // callback, even if cameraMoving was false.
                    MainActivity.this.forceCamera = false;
                }
            });
        }
    }

    // Updates the speed indicator from the "progress" value of a message
    private static class ProgressHandler extends Handler {
        /**
         * The activity is held weakly, so pending messages never keep a destroyed activity in
         * memory; handleMessage then does nothing.
         */
        private WeakReference activityRef;

        public ProgressHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void attachActivity(MainActivity activity) {
            // The old reference is cleared before the new activity replaces it, after a
            // recreation.
            this.activityRef.clear();
            this.activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message message) {
            MainActivity mainActivity = (MainActivity)this.activityRef.get();
            if (mainActivity != null) {
                BaseBundle bundle = message.getData();
                SpeedIndicator speedIndicator = mainActivity.findViewById(R.id.speed_indicator);
                // A missing "progress" key reads as -1 and is ignored; only values of 0 or more
                // reach the indicator.
                int progress = bundle.getInt("progress", -1);
                if (progress >= 0 && speedIndicator != null)
                    speedIndicator.setProgress(progress);
            }
        }
    }

}
