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
import app.speedtest.core.SpeedTestResult;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.maps.MapView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import app.speedtest.core.CellNetworkInfo;
import app.speedtest.core.NetworkUtils;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import stats.DeviceStats;
import org.json.JSONException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import core.CellStats;
import core.ServerItem;
import core.ServerListAdapter;
import app.speedtest.core.SpeedApi;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.FrameLayout;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import java.net.Inet6Address;
import java.net.InetAddress;
import android.graphics.PointF;
import android.os.RemoteException;
import app.speedtest.core.HashUtils;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Stack;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import app.speedtest.core.GeoPlace;
import com.mapbox.mapboxsdk.Mapbox;
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import app.speedtest.core.ResultItem;
import com.bumptech.glide.Glide;
import java.util.Collections;
import java.util.Comparator;
import app.speedtest.core.GaugeMath;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class MainActivity extends Activity {
    static StatusPoller statusPoller;

    private static RetryCountdown retryCountdown;

    private static int networkGeneration;

    private static int connectionClass;

    private static int cellSignal;

    private static String lastErrorMessage;

    private static boolean activityResumed;

    static int serverListSource;

    private static int cpuLoadSum;

    private static int cpuLoadAfterDownload;

    private static int cellPsc;

    private static int cpuLoadAtStart;

    private static int cpuLoadSamples;

    private static int signalBars;

    private static int cellId;

    static long lastFixTimeMillis;

    private static long locationRequestTime;

    public static boolean adPending;

    static int idleTimeoutMs = 3000;

    static int activeTimeoutMs = 15000;

    private static int refreshIntervalMs = 60000;

    private static int cacheExpiryMs = 3600000;

    private static FeedbackHandler uiHandler;

    private static ProgressHandler progressHandler;

    private static SpeedHandler speedHandler;

    private static TextHandler textHandler;

    private static LayoutVisibilityHandler visibilityHandler;

    private static SignalLevelTimer signalLevelTimer;

    private static ProgressTimer progressTimer;

    private static DataRefresher dataRefresher;

    private static ConnectionStatusTimer connectionStatusTimer;

    private static KeepAliveTimer keepAliveTimer;

    // Items shown in the map stats list:
	private static ArrayList<ResultItem> mapStatsItems = new ArrayList<ResultItem>();

    private int latencyMs;

    private int jitterMs;

    private int liveDownload;

    private int liveUpload;

    private int liveLatency;

    private long bytesReceived;

    private long bytesSent;

    private String newThreadCount;

    private ResultsAdapter resultsAdapter;

    private int uploadThreads;

    private int downloadThreads;

    private long testStartSec;

    private String lastIp;

    private String resultId;

    private String shareUrl;

    Dialog feedbackDialog;

    Dialog noAdsDialog;

    Dialog serverListDialog;

    private NativeAd nativeAd;

    Dialog webDialog;

    private FirebaseAnalytics analytics;

    // install referrer
	private InstallReferrerClient referrerClient;

    private FusedLocationProviderClient locationProvider;

    private String uploadThreadsText;

    private String publicIp;

    private String orgName;

    private String deviceModel;

    private boolean uploadMeasuring;

    private String appBuild;

    private boolean locationRequested;

    private ServerList serverList;

    MapViewWithDispatch mapView;

    private boolean downloadMeasuring;

    MapboxMap mapboxMap;

    private boolean uploadDone;

    private boolean pingDone;

    private int downloadSpeed;

    private int uploadSpeed;

    private String connectionType = "";

    private int connectionKind = 0;

    private long lastResultTime = 0L;

    private CellStats radioBefore = new CellStats();

    JSONObject resultJson = new JSONObject();

    /**
     * 181 lies outside the longitude range of -180 to 180, so it marks "no position yet"; 91 does
     * the same for latitude.
     */
    double longitude = 181.0;

    double latitude = 91.0;

    double altitude = -999.0;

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

    private int ipv6ServerCount = 0;

    private List resultList = null;

    private ArrayList<ResultItem> broadbandList = new ArrayList<ResultItem>();

    private ArrayList<ResultItem> mobileList = new ArrayList<ResultItem>();

    private ArrayList searchResults = new ArrayList<>();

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

    boolean cameraMoved = false;

    private boolean resultsLoaded = false;

    int locationState = 999;

    private SpeedTestResult resultRecord = null;

    private double mapDistance = 0.0;

    private double mapCenterLat = 0.0;

    private double mapCenterLng = 0.0;

    private double mapZoom = 0.0;

    private String errorType = "";

    private boolean scrolledToMap = false;

    private long lastCameraMoveNanos = 0L;

    private int fixCount = 0;

    /**
     * The camera fields also start out of range, so a stored camera can be told apart from none.
     */
    private double cameraLatitude = 91.0;

    private double cameraLongitude = 181.0;

    private double cameraZoomLevel = -1.0;

    private String countryFlagUrl = "";

    private String countryIso = "";

    /**
     * 8 is View.GONE, so these views start hidden.
     */
    private int countryStatsVisibility = View.GONE;

    private int mapCrossVisibility = View.GONE;

    private double countryStatsLat = 91.0;

    private double countryStatsLon = 181.0;

    private double countryStatsZoom = -1.0;

    boolean helpShown = false;

    private Set<String> loggedItemNames = new HashSet<>();

    // Label of the server chosen in the settings, or the "auto" text when none matches
    private String getSelectedServerLabel(boolean localized) {
        // Starts as the "auto" text, either localized or the fixed "Auto"; it is returned whenever
        // no server matches.
        String label = localized ? getResources().getString(R.string.autoselect_txt1) : "Auto";
        if (Main.testsServer != null && Main.servers != null && !TextUtils.isEmpty(Main.testsServer)) {
            String selectedId = Main.testsServer;
            for (int i = 0; i < Main.servers.size(); i++) {
                // Server ids are ints while the setting is a string, so the id is turned into its
                // decimal text before comparing.
                if (Integer.valueOf(Main.servers.get(i).getId()).toString().equals(selectedId)) {
                    return Main.servers.get(i).getName() + " - " + Main.servers.get(i).getLocation();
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
                    mainAd.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Every element must be a TcpDownloadTask or the cast throws; an empty list does nothing. The
     * result is always true.
     */
    private boolean closeDownloadTasks(List tasks) {
        for (int i = 0; i < tasks.size(); i++)
            ((TcpDownloadTask) tasks.get(i)).closeSocket();
        return true;
    }

    /**
     * Every element must be a TestConfig; cancel is called on each in list order. The result is
     * always true.
     */
    private boolean cancelUploadTasks(List tasks) {
        for (int i = 0; i < tasks.size(); i++)
            ((TestConfig) tasks.get(i)).cancel();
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
            mapView.getMapAsync(new MapReadyCallback(this, mapViewLayout, mapStatsList, mapStatsInfoPanel));
            mapView.addOnDidFailLoadingMapListener(new MapView.OnDidFailLoadingMapListener() {
                public void onDidFailLoadingMap(String message) {
                    // A style loading failure is reported as a "map_style" error; the message text
                    // is not passed on.
                    MainActivity.this.sendStringMessage("showError", "map_style");
                }
            });
            // Stores the camera position once the map has settled
            mapView.addOnDidBecomeIdleListener(new MapView.OnDidBecomeIdleListener() {
                public void onDidBecomeIdle() {
                    // The camera is saved only while cameraMoved is set and the camera has a
                    // target. The coordinates are narrowed to float, and the zoom is truncated to
                    // an int, so 12.8 is stored as 12.
                    if (MainActivity.this.mapboxMap != null && MainActivity.this.mapboxMap.getCameraPosition().target != null && MainActivity.this.cameraMoved) {
                        AppPrefs.saveCameraLat(MainActivity.this, (float)(MainActivity.this.mapboxMap.getCameraPosition()).target.getLatitude());
                        AppPrefs.saveCameraLng(MainActivity.this, (float)(MainActivity.this.mapboxMap.getCameraPosition()).target.getLongitude());
                        AppPrefs.saveCameraZoom(MainActivity.this, (int)MainActivity.this.mapboxMap.getCameraPosition().zoom);
                    }
                    // The centre button is refreshed after every such event, whether or not
                    // anything was saved.
                    MainActivity.this.updateCenterButton(false);
                }
            });
            mapView.addOnCameraDidChangeListener(new MapView.OnCameraDidChangeListener() {
                public void onCameraDidChange(boolean animated) {
                    // cameraMoving is cleared first, so each movement is handled at most once even
                    // if this fires repeatedly.
                    if (MainActivity.this.cameraMoving) {
                        MainActivity.this.cameraMoving = false;
                        // The visibility value 0 is View.VISIBLE; work is skipped while the map
                        // card is hidden.
                        if (mapViewLayout != null && mapViewLayout.getVisibility() == View.VISIBLE) {
                            MainActivity.this.updateCenterButton(true);
                            // A forced camera move leaves the stats list as it is; otherwise the
                            // info panel replaces the list.
                            if (!MainActivity.this.forceCamera && mapStatsList != null && mapStatsInfoPanel != null) {
                                MainActivity.this.updateMapStats(1);
                                mapStatsList.setVisibility(View.GONE);
                                mapStatsInfoPanel.setVisibility(View.VISIBLE);
                            }
                            ImageButton imageButton = findViewById(R.id.centerUserBtn);
                            if (imageButton != null)
                                imageButton.setEnabled(true);
                            if (MainActivity.this.mapboxMap != null && MainActivity.this.mapboxMap.getStyle() != null)
                                MainActivity.this.drawSearchBounds(MainActivity.this.mapboxMap.getStyle(), MainActivity.this.mapboxMap.getProjection().getVisibleRegion().latLngBounds, !MainActivity.this.forceCamera);
                        }
                    }
                    // forceCamera applies to a single movement, so it is reset after every
                    // callback, even if cameraMoving was false.
                    MainActivity.this.forceCamera = false;
                }
            });
        }
    }
    private int ipLookupCount;
    private long downloadBytes;
    private long uploadBytes;
    private String statusText;
    private String lastAddress;
    private String downloadThreadsText;
    private String lastMessage;
    private String sessionTag;
    private boolean downloadDone;

    /**
     * For logging purposes.
     */
    private String versionLog = "";
    double locationAccuracy = 0.0;
    double speedKmh = -1.0;
    double speedAccuracyKmh = -1.0;
    double speedFixAgeSec = -1.0;
    double elapsedSeconds = -1.0;
    int fixSource = -3;
    int mockLocation = -1;
    private List<CellInfo> cellInfoList = null;

    /**
     * Coleta dados de dispositivo, SIM, operadora, WiFi, sinal celular e conexão e os grava em
     * {@code resultJson} para envio ao servidor.
     *
     * @param writeLog quando {@code true}, grava também um log detalhado via CellNetworkInfo.appendLog
     */
    private void collectNetworkInfo(boolean writeLog) {
        // Zera o id e o PSC da célula
        MainActivity.cellId = 0;
        MainActivity.cellPsc = 0;

        // CPU usage fraction scaled to a whole percent; e.g. 0.374 becomes 37.
        cpuLoadAfterDownload = Math.round(CellNetworkInfo.getCpuUsage() * 100);

        if (writeLog) {
            CellNetworkInfo.appendLog(this, "TEST INFO", "velnodex_other_logfile.txt");
            CellNetworkInfo.appendLog(this, "servers: " + buildServersList(), "velnodex_other_logfile.txt");
            CellNetworkInfo.appendLog(this, "SIM: " + CellNetworkInfo.getDataSubscriptionId(this), "velnodex_other_logfile.txt");
            CellNetworkInfo.appendLog(this, "MCC+MNC: " + CellNetworkInfo.getNetworkOperator(this, null), "velnodex_other_logfile.txt");
        }

        // Replaces resultJson with a new object on every call, so no fields from a previous test
        // remain.
        CellNetworkInfo.getSimOperatorName(this, resultJson = new JSONObject());
        CellNetworkInfo.getSimOperator(this, resultJson);
        CellNetworkInfo.getSimCountryIso(this, resultJson);
        CellNetworkInfo.getNetworkOperatorName(this, resultJson);
        CellNetworkInfo.getNetworkOperator(this, resultJson);
        CellNetworkInfo.getNetworkCountryIso(this, resultJson);

        String activeSubscriptionPlmn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            activeSubscriptionPlmn = CellNetworkInfo.getActiveSubscriptionPlmn(this, resultJson);
        } else {
            activeSubscriptionPlmn = "";
        }

        // Wifi capabilities.
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                CellNetworkInfo.getWifiSignalLevel(this, wifiInfo, 0, resultJson);
                CellNetworkInfo.getWifiSignalLevel(this, wifiInfo, 1, resultJson);
                CellNetworkInfo.getWifiSignalLevel(this, wifiInfo, 2, resultJson);
                if (writeLog) {
                    CellNetworkInfo.appendLog(this, "Wifi signal: " + CellNetworkInfo.getWifiSignalLevel(this, wifiInfo, 0, null), "velnodex_other_logfile.txt");
                }

                if (resultJson != null) {
                    try {
                        resultJson.put("58", wifiInfo.getFrequency());
                        resultJson.put("59", wifiInfo.getLinkSpeed());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            resultJson.put("316", wifiInfo.getWifiStandard());
                        }
                    } catch (JSONException unused) {
                    }
                }
            }
        }

        // manufacturer, model
        CellNetworkInfo.putStringOrEmpty(Build.MANUFACTURER, resultJson, "22");
        CellNetworkInfo.putStringOrEmpty(Build.MODEL, resultJson, "23");

        CellNetworkInfo.putTrafficStats(resultJson);

        // Solicita dados de sinal da rede celular
        Main.registerSignalListener(this);

        // Cell info updates on API 29+ need fine location permission; the callback is
        // asynchronous, so cellInfoList below may still hold the previous result or be null on the
        // first run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager.CellInfoCallback cellInfoCallback = new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(@NonNull List<CellInfo> cellInfo) {
                    cellInfoList = cellInfo;
                }
            };
            TelephonyManager telephonyManager = CellNetworkInfo.getTelephonyManager(this);
            telephonyManager.requestCellInfoUpdate(getMainExecutor(), cellInfoCallback);
        }

        // cellId and cellPsc were reset to 0 at the start of this method, and that is the
        // value passed here.
        CellNetworkInfo.putCellLocation(this, resultJson, MainActivity.cellId, MainActivity.cellPsc);

        CellNetworkInfo.putNeighboringCells(this, resultJson, MainActivity.cellId, MainActivity.cellPsc);

        int connectionType = CellNetworkInfo.putRadioInfo(this, resultJson, MainActivity.cellId, MainActivity.cellPsc, Main.signalListener != null ? Main.signalListener.cellSignalStrength : null, cellInfoList, activeSubscriptionPlmn, Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);

        // Cada dígito indica se a respectiva fonte de dados de sinal estava disponível (1) ou não (0)
        String networkSubtype = cellInfoList != null ? "" + 1 : "" + 0;
        networkSubtype = Main.signalListener != null && Main.signalListener.cellSignalStrength != null ? networkSubtype + 1 : networkSubtype + 0;
        if (Main.signalListener != null) {
            CellNetworkInfo.putSignalDbm(resultJson, Main.signalListener.signalDbm);
            CellNetworkInfo.putNetworkGeneration(resultJson, Main.signalListener.signalAsuLevel);
            if (writeLog) {
                CellNetworkInfo.appendLog(this, "Signal strength dBm: " + Main.signalListener.signalDbm, "velnodex_other_logfile.txt");
            }

            // The fallback applies only when the mobile connection type is 13 or 19.
            if (NetworkUtils.getNetworkType(this, connectionType) == 13 || NetworkUtils.getNetworkType(this, connectionType) == 19) {
                // Accepts dBm only in the range -150 to -10; values outside it are replaced by
                // field 4 from the cell data.
                if (Main.signalListener.signalDbm < -150 || Main.signalListener.signalDbm > -10) { // valor não parece ser correto

                    try {
                        String cellSignalDbm = CellNetworkInfo.getSignalField(this, MainActivity.cellId, MainActivity.cellPsc, 4, Main.signalListener != null ? Main.signalListener.cellSignalStrength : null, cellInfoList);
                        TextUtils.isEmpty(cellSignalDbm);
                        // A null or non-numeric field throws here; the catch records "0" instead
                        // of "1".
                        CellNetworkInfo.putSignalDbm(resultJson, Integer.parseInt(cellSignalDbm));
                        networkSubtype += "1";

                        if (writeLog) {
                            CellNetworkInfo.appendLog(this, "Signal strength dBm (RSRP): " + cellSignalDbm, "velnodex_other_logfile.txt");
                        }
                    } catch (Exception ignored_) {
                        networkSubtype += "0";
                    }

                } else networkSubtype += "0";
            } else networkSubtype += "0";
        } else networkSubtype += "0";

        CellNetworkInfo.putConnectionType(this, resultJson, connectionType);
        CellNetworkInfo.putIpAddress(resultJson);

        CellNetworkInfo.putOsVersion(resultJson);

        CellNetworkInfo.putRoamingStatus(this, resultJson);

        CellNetworkInfo.putMemoryInfo(this, resultJson);

        if (resultJson != null) {
            try {
                resultJson.put("42", cpuLoadAtStart);
                resultJson.put("43", cpuLoadAfterDownload);
                // Average CPU load per sample; returns 0 when there are no samples, to
                // avoid dividing by zero.
                resultJson.put("44", cpuLoadSamples != 0 ? cpuLoadSum / cpuLoadSamples : 0);

                resultJson.put("48", CellNetworkInfo.getVersionName(getApplicationContext()));

                resultJson.put("50", getSelectedServerLabel(false));

                resultJson.put("51", NetworkUtils.getNetworkType(this, connectionType));
                resultJson.put("36", fixAgeMillis);
                resultJson.put("37", elapsedSeconds);

                resultJson.put("53", fixSource);
                resultJson.put("64", mockLocation);

                resultJson.put("56", rankingA);
                resultJson.put("57", cellCount);
                resultJson.put("60", false);
                resultJson.put("61", 0);
                resultJson.put("62", jitterMs);
                resultJson.put("63", CellNetworkInfo.getPhoneCount(this));
                resultJson.put("65", CellNetworkInfo.isNeverUpdated(this));

                resultJson.put("66", CellNetworkInfo.getLocationPermissionCode(this));
                resultJson.put("68", CellNetworkInfo.getOrCreateUuid(this));
                resultJson.put("69", ipv6ServerCount > 0);

                resultJson.put("70", lastIp);

                resultJson.put("79", CellNetworkInfo.getBatteryPercent(this));
                resultJson.put("80", CellNetworkInfo.isPowerSaveOn(this));
                resultJson.put("81", MainActivity.activityResumed);

                resultJson.put("82", CellNetworkInfo.isScreenOn(this));

                resultJson.put("83", MainActivity.serverListSource);

                if (Main.signalListener != null) {
                    resultJson.put("239", Main.signalListener.serviceState);
                    resultJson.put("240", Main.signalListener.manualSelection);
                    resultJson.put("241", Main.signalListener.roaming);
                    resultJson.put("242", Main.signalListener.operatorNumeric);
                }

                resultJson.put("appid", Integer.valueOf(1703).toString());

                resultJson.put("servers_list", buildServersList());

                // Connection types 1 and 11 are reported as code 20 in field 300; field 301 always
                // holds the plain code.
                resultJson.put("300", (connectionType == 1 || connectionType == 11 ? 20 : NetworkUtils.getConnectionTypeCode(this, connectionType)));
                resultJson.put("301", NetworkUtils.getConnectionTypeCode(this, connectionType));
                resultJson.put("302", FireProbeApp.hwNetworkType);
                resultJson.put("303", FireProbeApp.nsaState);
                resultJson.put("304", FireProbeApp.nrStateConnected);
                resultJson.put("305", FireProbeApp.carrierAggregationOn);
                resultJson.put("306", networkGeneration);
                DeviceStats deviceStats = new DeviceStats(FireProbeApp.getAppContext());
                resultJson.put("307", deviceStats.getValue());
                resultJson.put("308", altitude);
                resultJson.put("309", networkSubtype);
                resultJson.put("310", FireProbeApp.overrideNetworkType);

                resultJson.put("311", connectionType);
                resultJson.put("312", Build.VERSION.SDK_INT);

                resultJson.put("317", speedKmh);
                resultJson.put("319", speedAccuracyKmh);

                resultJson.put("37b", speedFixAgeSec);

                resultJson.put("325", NetworkUtils.getLegacyConnectionTypeCode(this));

                resultJson.put("351", NetworkUtils.getConnectionDetails(this));

                if (writeLog) {
                    CellNetworkInfo.appendLog(this, "Connection type mobile (51): " + NetworkUtils.getNetworkType(this, connectionType), "velnodex_other_logfile.txt");
                    CellNetworkInfo.appendLog(this, "Connection type numeric new (300): " + (connectionType == 1 || connectionType == 11 ? 20 : NetworkUtils.getConnectionTypeCode(this, connectionType)), "velnodex_other_logfile.txt");
                    CellNetworkInfo.appendLog(this, "Connection type numeric old (325): " + NetworkUtils.getLegacyConnectionTypeCode(this), "velnodex_other_logfile.txt");

                    if (resultJson != null) {
                        if (resultJson.optJSONObject("radio") != null) {
                            CellNetworkInfo.appendLog(this, "radioObject: " + resultJson.optJSONObject("radio").toString(), "velnodex_other_logfile.txt");
                        }
                    }

                    CellNetworkInfo.appendLog(this, "Location time 2: " + speedFixAgeSec, "velnodex_other_logfile.txt");
                    CellNetworkInfo.appendLog(this, "Speed: " + speedKmh + " (" + speedAccuracyKmh + ")", "velnodex_other_logfile.txt");
                }

                resultJson.put("utm_source", AppPrefs.getUtmSource(this));
            } catch (JSONException unused) {
            }
        }
    }

    /**
     * Adiciona os contadores de threads de download e upload (downloadThreads e uploadThreads)
     * ao JSON de resultados para envio ao servidor.
     */
    private void putThreadCounts() {
        if (resultJson != null) {
            try {
                resultJson.put("320", downloadThreads);
                resultJson.put("321", uploadThreads);
            } catch (JSONException unused) {
            }
        }
    }

    private void logItemView(String subtype) {
        final Bundle bundle = new Bundle();
        bundle.putString("item_name", subtype);
        if (analytics != null) {
            analytics.logEvent("view_item", bundle);
        }
    }

    private void logItemVariantView(String subtype, int value) {
        final Bundle bundle = new Bundle();
        bundle.putString("item_name", subtype);
        bundle.putInt("item_variant", value);
        if (analytics != null) {
            analytics.logEvent("view_item", bundle);
        }
    }

    /**
     * Logs each item name at most once for the life of this activity, tracked in loggedItemNames.
     */
    final void logItemViewOnce(String subtype) {
        if (!loggedItemNames.contains(subtype)) {
            loggedItemNames.add(subtype);
            final Bundle bundle = new Bundle();
            bundle.putString("item_name", subtype);
            if (analytics != null) {
                analytics.logEvent("view_item", bundle);
            }
        }
    }

    /**
     * Builds a JSON array text by concatenation from each server's toJson; an empty list yields
     * "[]".
     */
    private String buildServersList() {
        String json = "[";

        List<Server> servers = getServerList(true);

        for (int i = 0; i < servers.size(); i++) {
            if (i == 0) {
                json = json + servers.get(i).toJson();
            } else {
                json = json + "," + servers.get(i).toJson();
            }
        }

        return json + "]";
    }

    /**
     * Ajusta a altura do statsInfoPanel para preencher o espaço entre
     * {@code mapStatsList} e {@code menu_layout}.
     */
    private void adjustStatsPanelHeight() {

        ListView mapStatsList = findViewById(R.id.mapStatsList);

        // The menu layout is looked up in the parent activity, so this activity must be hosted by
        // one.
        LinearLayout menuLayout = ((LinearLayout) this.getParent().findViewById(R.id.menu_layout));
        LinearLayout statsInfoPanel = findViewById(R.id.mapStatsInfoPanel);

        ScrollView scrollView = findViewById(R.id.startLayoutScrollView);

        if (mapStatsList == null || menuLayout == null || statsInfoPanel == null || scrollView == null) return;

        int[] location = new int[2];
        mapStatsList.getLocationInWindow(location);

        int listTop = location[1];

        int[] location2 = new int[2];
        menuLayout.getLocationInWindow(location2);

        int menuTop = location2[1];

        // Height from the top of the list to the top of the menu, minus the current scroll offset.
        int availableHeight = (menuTop - listTop) - scrollView.getScrollY();

        int minHeight = FireProbeApp.dpToPx(150);

        // Garante uma altura mínima
        if (availableHeight < minHeight) availableHeight = FireProbeApp.dpToPx(150);

        if (availableHeight > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(statsInfoPanel.getLayoutParams());
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = availableHeight;
            statsInfoPanel.setLayoutParams(params);
            statsInfoPanel.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Abre o seletor de compartilhamento com o texto do resultado.
     */
    private void shareResult() {
        logItemView("i_share");

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        String shareBody = "";

        // The shared text adds shareUrl only when it is non-empty; otherwise only the fixed text
        // is shared.
        if (!TextUtils.isEmpty(shareUrl)) {
            shareBody = shareUrl;
        }

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mojeWynikiTxt));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_score_txt) + " " + shareBody);

        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));
    }

    /**
     * Executa o teste de download em uma thread separada e, ao final, coleta os dados de rede.
     */
    private void startDownloadTest() {
        Runnable downloadRunnable = new Runnable() {
            public void run() {
                TcpDownloadTask.cancelled = false;
                TcpDownloadTask.resetCounters();

                sendDoubleMessage("mode", 1.0);
                sendTextMessage("value_txt", "...");
                sendTextMessage("unit_txt", getResources().getString(R.string.mbpsTxt));
                sendTextMessage("debugInfoTxt1", " ");
                sendDoubleMessage("angle", 0.0);
                sendIntMessage("progress", 0);

                List<TcpDownloadTask> tasks = new ArrayList<>();
                List<Thread> threads = new ArrayList<>();

                // Starts the base set of download threads; downloadThreads counts only the threads
                // actually started and also serves as each task's 1-based id.
                for (int i = 0; i < TcpDownloadTask.threadCount; i++) {
                    Server server = selectServer(downloadThreads);

                    if (server != null && !TextUtils.isEmpty(server.getAddress().getHost())) {
                        tasks.add(new TcpDownloadTask(server, downloadThreads + 1, getApplicationContext()));
                        threads.add(new Thread(tasks.get(tasks.size() - 1)));
                        threads.get(threads.size() - 1).start();
                        downloadThreads++;
                    }
                }

                // Wait until the download starts
                double start = System.nanoTime();
                // Polls every 100 ms for up to 15 s (10^9 ns * 15) for the first bytes to arrive;
                // the counters are reset on each pass, so only the bytes read after the last reset
                // are seen.
                while (TcpDownloadTask.bytesRead == 0 && System.nanoTime() - start < Math.pow(10.0, 9.0) * 15.0) {
                    try {
                        TcpDownloadTask.resetCounters();
                        Thread.sleep(100);
                    } catch (InterruptedException unused) {
                    }
                }

                // Check download has started && time is left
                if (TcpDownloadTask.bytesRead > 0) {
                    // Resets once more so the measurement window starts after the connection has
                    // warmed up, not at thread start.
                    TcpDownloadTask.resetCounters();
                    while (TcpDownloadTask.hasTimeLeft()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException unused) {
                        }

                        // Aumenta o número de threads conforme a velocidade medida
                        TcpDownloadTask.estimatedLoad = TcpDownloadTask.speed * Math.pow(10, 3) / 8 * Math.min((latencyMs <= 0 ? 20 : latencyMs), 100) / 1024;
                        // Target thread count is the base threadCount plus one per loadPerThread of
                        // budget, never more than maxThreads in total.
                        TcpDownloadTask.targetThreads = TcpDownloadTask.threadCount + Math.min((int) Math.floor(TcpDownloadTask.estimatedLoad / TcpDownloadTask.loadPerThread), TcpDownloadTask.maxThreads - TcpDownloadTask.threadCount);

                        // Only ever adds threads; running threads are never stopped when the
                        // target drops.
                        if (TcpDownloadTask.targetThreads > downloadThreads) {
                            TcpDownloadTask.threadsToAdd = TcpDownloadTask.targetThreads - downloadThreads;

                            for (int i = 0; i < TcpDownloadTask.threadsToAdd; i++) {
                                Server server = selectServer(downloadThreads);

                                // A server with an empty host address is skipped without
                                // incrementing downloadThreads, so the loop may start fewer threads than
                                // threadsToAdd asks for.
                                if (server != null && !TextUtils.isEmpty(server.getAddress().getHost())) {
                                    tasks.add(new TcpDownloadTask(server, downloadThreads + 1, getApplicationContext()));
                                    threads.add(new Thread(tasks.get(tasks.size() - 1)));
                                    threads.get(threads.size() - 1).start();
                                    downloadThreads++;
                                }
                            }
                        }

                        // speed holds the running rate: bits over
                        // elapsed nanoseconds, times 1000. The value is read on the next pass to
                        // size the thread count.
                        TcpDownloadTask.speed = TcpDownloadTask.bytesRead * 8 / (System.nanoTime() - TcpDownloadTask.startTime) * Math.pow(10, 3);

                        downloadMeasuring = true;

                        if (FireProbeApp.debugLogging) Log.e("download", ">>> threads: " + downloadThreads + ", target threads: " + TcpDownloadTask.targetThreads);
                    }
                }

                closeDownloadTasks(tasks);

                // A cancelled test skips the result, the network snapshot and the upload test.
                if (!TcpDownloadTask.cancelled) {
                    downloadThreadsText = "t: " + downloadThreads;

                    sendIntMessage("progress", 100);

                    DecimalFormat df = new DecimalFormat("0.00");

                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                    otherSymbols.setDecimalSeparator(',');

                    df.setDecimalFormatSymbols(otherSymbols);

                    DecimalFormat thousandsPattern = new DecimalFormat("#");
                    // bps is speed * 1000, and is shown divided by 1000 with a comma as
                    // the decimal separator; e.g. 12.345 becomes "12,35".
                    double bps = TcpDownloadTask.speed * Math.pow(10, 3);

                    if (TcpDownloadTask.bytesRead > 0) {
                        downloadSpeed = Double.valueOf(bps).intValue();

                        downloadDone = true;

                        sendTextMessage("value_txt", df.format(bps / 1000));

                        CellNetworkInfo.appendLog(MainActivity.this, "DOWNLOAD: " + df.format(bps / 1000) + " " + getResources().getString(R.string.mbpsTxt), "velnodex_other_logfile.txt");

                        logItemVariantView("t_download", 1);
                        bytesReceived = TcpDownloadTask.bytesRead;

                    } else {
                        downloadDone = true;

                        logItemVariantView("t_download_err", 1);

                        downloadSpeed = 0;
                        bytesReceived = TcpDownloadTask.bytesRead;

                        CellNetworkInfo.appendLog(MainActivity.this, "DOWNLOAD: " + downloadSpeed + " " + getResources().getString(R.string.mbpsTxt), "velnodex_other_logfile.txt");
                    }

                    sendTextMessage("msListAdapter", "download");
                    // Sets cancelled only after closeDownloadTasks has run and the results are
                    // recorded, once the download phase is over.
                    TcpDownloadTask.cancelled = true;

                    // Gathers the network snapshot only after the download, so resultJson reflects
                    // the state right after the transfer.
                    collectNetworkInfo(true);

                    try {
                        // Pausa de 2 segundos antes do teste de upload
                        Thread.sleep(2000);
                    } catch (InterruptedException unused) {
                    }

                    if (FireProbeApp.uploadTestEnabled) {
                        startUploadTest();
                    }
                }
            }
        };

        new Thread(downloadRunnable).start();
    }
    /**
     * 3600000 ms is one hour; checkFeedbackDialog multiplies it by 24 to get 86400000 ms, one day.
     */
    private static int oneHourMs = 3600000;
    private long lastPingTime2;
    private String lastIp2;
    private String ispName;
    private CellStats radioAfter = new CellStats();
    double accuracy = 0.0;
    int locationProviderType = 0;

    /**
     * Loads a native ad into the main_ad template, but only once the mobile ads SDK reports it is
     * initialized; otherwise nothing is requested and adPending keeps its value.
     */
    private void loadNativeAd() {

        if (Main.mobileAdsInitialized.get()) {
            adPending = false;
            final TemplateView adView = (TemplateView) findViewById(R.id.main_ad);
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A request is made only while the template is still hidden, so an ad already
                    // on screen is not replaced. The template becomes visible only in onAdLoaded() further
                    // down.
                    if (adView != null && adView.getVisibility() != View.VISIBLE) {
                        adView.setEnabled(true);

                        new AdLoader.Builder(MainActivity.this, "ca-app-pub-0000000000000000/0000000000")
                                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                                    @Override
                                    public void onNativeAdLoaded(NativeAd loadedAd) {

                                        // The ad can arrive after the activity is gone or is being
                                        // recreated. It is released at once so that a dead view
                                        // does not hold it.
                                        if (isDestroyed() || isFinishing() || isChangingConfigurations()) {

                                            loadedAd.destroy();

                                            return;
                                        }

                                        // The previous ad is released before the new one is kept,
                                        // so at most one native ad is held by this activity.
                                        if (nativeAd != null) {
                                            nativeAd.destroy();
                                        }

                                        nativeAd = loadedAd;

                                        // Set template
                                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.WHITE)).build();
                                        adView.setStyles(styles);

                                        // Set native ad
                                        adView.setNativeAd(loadedAd);

                                    }
                                })
                                .withAdListener(new AdListener() {
                                    @Override
                                    public void onAdOpened() {
                                    }

                                    @Override
                                    public void onAdFailedToLoad(LoadAdError adError) {
                                    }

                                    @Override
                                    public void onAdClosed() {
                                    }

                                    @Override
                                    public void onAdLoaded() {
                                        adView.setVisibility(View.VISIBLE);
                                    }
                                })
                                .build()
                                .loadAd(new AdRequest.Builder().build());

                    }
                }
            });
        }
    }

    /**
     * Ends a test run: it reads the radio again, submits the result when all three measurements
     * exist, and resets the gauge and the layout. It makes network calls (fetchIpAddress,
     * postMobileResult) directly on the calling thread.
     */
    private void finishTest() {
        if (FireProbeApp.debugLogging) {
            sendTextMessage("debugInfoTxt2", "↓ " + downloadThreadsText + "    ↑ " + uploadThreadsText);
        }

        sendDoubleMessage("angle", 0);
        sendDoubleMessage("mode", 4);

        resetGauge();

        String simMcc = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            simMcc = CellNetworkInfo.getActiveSubscriptionPlmn(this, null);
        }
        JSONObject tmp = new JSONObject();
        int radioInfo = CellNetworkInfo.putRadioInfo(this, tmp, cellId, cellPsc,
                Main.signalListener != null ? Main.signalListener.cellSignalStrength : null,
                null, simMcc,
                Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);

        // Radio readings taken after the test. radioBefore holds the readings from before the
        // test. They go into resultJson under the "b_" (before) and "a_" (after) prefixes.
        radioAfter = new CellStats();
        radioAfter.setPrimaryLevel(NetworkUtils.getPrimaryLevel(this, radioInfo));
        radioAfter.setSecondaryLevel(NetworkUtils.getSecondaryLevel(this, radioInfo));
        radioAfter.setTertiaryLevel(NetworkUtils.getTertiaryLevel(this, radioInfo));
        radioAfter.setCarrierCount(NetworkUtils.getCarrierCount(this));
        radioAfter.setChannel(NetworkUtils.getChannel(this));
        radioAfter.setCellFlag(FireProbeApp.nrCellConnected);
        radioBefore.appendTo(resultJson, "b_");
        radioAfter.appendTo(resultJson, "a_");

        // These statics are overwritten with the end-of-test readings, so the score below uses the
        // radio state at the end of the test.
        cellSignal = NetworkUtils.getSignalLevel(getApplicationContext(), radioInfo);
        connectionClass = NetworkUtils.getPrimaryLevel(getApplicationContext(), radioInfo);
        lastErrorMessage = NetworkUtils.getLastErrorMessage(getApplicationContext());

        // Look up the public IP and submit the result

        lastIp = "";

        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            lastIp = SpeedApi.fetchIpAddress();
        }

        // -1 is the "not measured" value set in startTest. Nothing is uploaded unless download,
        // upload and ping all produced a value. A failed ping stores -2, which passes this check.
        if (downloadSpeed != -1 && uploadSpeed != -1 && latencyMs != -1) {

            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                String deviceId;
                deviceId = CellNetworkInfo.getDeviceId(getApplicationContext());

                String ping = Integer.valueOf(latencyMs).toString();
                String jitter = Integer.valueOf(jitterMs).toString();
                String dlSpeed = Integer.valueOf(downloadSpeed).toString();
                String ulSpeed = Integer.valueOf(uploadSpeed).toString();

                // The boolean is true unless the user picked a specific server; "-1" is the
                // auto-select id, and no choice at all counts as auto-select too.
                String velnoDexResultString =  SpeedApi.postMobileResult(deviceId, ping, jitter, dlSpeed, ulSpeed,
                        Main.testsServer == null || Main.testsServer.equals("-1"), true,
                        longitude, latitude, accuracy, locationProviderType, resultJson.toString(),
                        mapDistance, mapCenterLat, mapCenterLng, mapZoom);

                // Both null and the literal "error" mean the upload failed. In that case resultId
                // and shareUrl keep the empty values set by startTest.
                if (velnoDexResultString != null && !velnoDexResultString.equals("error")) {
                    resultId = SpeedApi.parseResultId(velnoDexResultString);
                    shareUrl = SpeedApi.parseSharingUrl(velnoDexResultString);
                }
            }
        }

        // The share and copy buttons are shown only when the upload returned both a result id and
        // a sharing URL. "0" and "8" are the View.VISIBLE and View.GONE values passed as strings.
        if (!TextUtils.isEmpty(resultId) && !TextUtils.isEmpty(shareUrl)) {
            sendVisibilityMessage("mapSummaryShareBtn", "0");
            sendVisibilityMessage("mapSummaryCopyBtn", "0");
        } else {
            sendVisibilityMessage("mapSummaryShareBtn", "8");
            sendVisibilityMessage("mapSummaryCopyBtn", "8");
        }

        saveAndPostResult(latencyMs, jitterMs,
                downloadSpeed, uploadSpeed,
                cellSignal);

        // Clearing testInProgress marks the test as no longer running; startPingTest checks this flag
        // before moving on to the download stage.
        FireProbeApp.testInProgress = false;
        FireProbeApp.clearPackets();
        sendIntMessage("progress", 0);
        sendDoubleMessage("angle", 0);

        sendTextMessage("unit_txt", "");
        sendTextMessage("value_txt", "0");
        sendVisibilityMessage("value_txt", "8");
        sendVisibilityMessage("unit_txt", "8");

        sendVisibilityMessage("beforeTestLayout", "0");
        sendVisibilityMessage("close_btn", "8");
        sendTextMessage("startButtonRefreshText", "do");

        sendTextMessage("mapSummary", "update");
        sendVisibilityMessage("mapSummary", "0");
        sendVisibilityMessage("mapSummaryButtons", "0");

        // Build the result record
        resultRecord = null;

        // Same completeness rule as the upload: without all three values resultRecord stays null.
        if (downloadSpeed != -1 && uploadSpeed != -1 && latencyMs != -1) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            String timestamp = simpleDateFormat.format(calendar.getTime());

            // Example: signal 3, signalBars 2 and primary level 1 give 3 + 20 + 100 = 123. The
            // primary level is added only when it is positive, so -1 adds nothing.
            int score = cellSignal + (signalBars * 10);
            if (connectionClass > 0) {
                score = score + (connectionClass * 100);
            }

            String serverLabel = getSelectedServerLabel(false);

            resultRecord = new SpeedTestResult(
                    -1,
                    resultId,
                    downloadSpeed,
                    uploadSpeed,
                    latencyMs,
                    jitterMs,
                    timestamp,
                    "",
                    score,
                    latitude,
                    longitude,
                    publicIp,
                    ispName,
                    serverLabel,
                    bytesReceived,
                    bytesSent,
                    shareUrl);
        }

        new ResultsLoadTask(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Starts refreshing data after the test; startTest cancels this refresher when the next
        // run begins.
        dataRefresher = new DataRefresher(1000, 2000, this);

        checkFeedbackDialog();

        logItemView("t_end");
    }

    /**
     * Shows the server picker. It opens only when a server choice exists, more than one server is
     * known, and no test or server check is running.
     */
    private void showServerListDialog() {

        if (Main.testsServer != null) {
            if (Main.servers != null && Main.servers.size() > 1) {
                if (!FireProbeApp.serverCheckRunning && !FireProbeApp.testInProgress) {

                    // Move the selected server to the top of the list
                    if (!TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1")) {
                        Server selectedServer = null;

                        for (int i = 0; i < Main.servers.size(); i++) {
                            if (Integer.valueOf(Main.servers.get(i).getId()).toString().equals(Main.testsServer)) {
                                selectedServer = Main.servers.get(i);
                                break;
                            }
                        }

                        if (selectedServer != null) {
                            Main.servers.remove(selectedServer);
                            Main.servers.add(0, selectedServer);
                        }
                    }

                    final ArrayList<ServerItem> items = new ArrayList<ServerItem>();

                    // The first row is always the auto-select entry with id "-1" and distance -1.
                    items.add(new ServerItem(getResources().getString(R.string.autoselect_txt1), getResources().getString(R.string.autoselect_txt2), "-1", -1));

                    for (int i = 0; i < Main.servers.size(); i++) {
                        items.add(new ServerItem(Main.servers.get(i).getName(), Main.servers.get(i).getCountry(),
                                Integer.valueOf(Main.servers.get(i).getId()).toString(), (int) Main.servers.get(i).getDistance()));

                        if (Main.testsServer.equals(Integer.valueOf(Main.servers.get(i).getId()).toString())) {
                        }
                    }

                    serverListDialog = new Dialog(this);
                    serverListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    View view = inflater.inflate(R.layout.custom_list_dialog, null);
                    view.setBackgroundResource(R.drawable.servers_list_dialog_bg);

                    TextView titleTxt = view.findViewById(R.id.customListTitle);
                    View dividerTop = view.findViewById(R.id.customListDividerTop);
                    if (titleTxt != null && dividerTop != null) {
                        titleTxt.setVisibility(View.GONE);
                        dividerTop.setVisibility(View.GONE);
                    }

                    final RelativeLayout customListServer = (RelativeLayout) view.findViewById(R.id.customListServer);
                    if (customListServer != null) {
                        customListServer.setVisibility(View.VISIBLE);
                        customListServer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    String url = AppPrefs.getPageUrl(MainActivity.this, "add-your-server");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ignored) {
                                }
                            }
                        });
                    }

                    ImageView customListServerImg = (ImageView) view.findViewById(R.id.customListServerImg);
                    if (customListServerImg != null) {
                        Drawable drawable = getResources().getDrawable(R.drawable.plus_icon);
                        drawable.mutate().setColorFilter(0xFF092161, PorterDuff.Mode.SRC_IN);
                        customListServerImg.setImageDrawable(drawable);
                    }

                    TextView customListServerTxt = (TextView) view.findViewById(R.id.customListServerTxt);
                    if (customListServerTxt != null) {
                        customListServerTxt.setText(Html.fromHtml("<big><b>" + getResources().getString(R.string.add_server_txt1) + "</b></big><br>" + "<small>" + getResources().getString(R.string.add_server_txt2) + "</small>"));
                    }

                    ListView listView = (ListView) view.findViewById(android.R.id.list);
                    final ServerListAdapter adapter = new ServerListAdapter(MainActivity.this, R.layout.servers_list_item, items, Main.testsServer);
                    listView.setSelector(R.drawable.server_list_item_selector);
                    listView.setAdapter(adapter);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The choice is saved to preferences and also set in Main.testsServer,
                            // so the next test uses it without reading preferences again.
                            AppPrefs.setSelectedServerId(MainActivity.this, items.get(position).getValue());
                            Main.testsServer = items.get(position).getValue();

                            serverListDialog.dismiss();
                        }
                    });

                    EditText searchEdit = (EditText) view.findViewById(R.id.customListServerSearchEdt);
                    if (searchEdit != null) {
                        searchEdit.setVisibility(View.VISIBLE);
                        searchEdit.setBackgroundResource(R.drawable.servers_list_bg_inact);
                        RelativeLayout.LayoutParams params;
                        params = new RelativeLayout.LayoutParams(searchEdit.getLayoutParams());
                        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        // The search field is half the screen width.
                        params.width = Main.getScreenWidth(MainActivity.this) * 5 / 10;
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.setMargins(FireProbeApp.dpToPx(5), FireProbeApp.dpToPx(10), FireProbeApp.dpToPx(5), 0);
                        searchEdit.setLayoutParams(params);
                        searchEdit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void afterTextChanged(Editable arg0) {
                                adapter.filter(arg0);
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                        });
                    }

                    ImageView closeImage = (ImageView) view.findViewById(R.id.customListCloseBtn);
                    if (closeImage != null) {
                        closeImage.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(closeImage.getLayoutParams());
                        // The close button is square, with a side of 2.5% of the screen height.
                        params.width = params.height = Main.getScreenHeight(MainActivity.this) * 5 / 200;
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.setMargins(0, FireProbeApp.dpToPx(12), 0, 0);
                        closeImage.setLayoutParams(params);
                        closeImage.setPadding(0, Main.getScreenHeight(MainActivity.this) * 2 / 800, 0, Main.getScreenHeight(MainActivity.this) * 2 / 800);
                        closeImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                serverListDialog.dismiss();
                            }
                        });
                    }
                    serverListDialog.setCancelable(true);
                    serverListDialog.setCanceledOnTouchOutside(true);
                    serverListDialog.setContentView(view);
                    // A Dialog cannot be shown for an activity that is finishing, so the window
                    // setup and show are skipped in that case.
                    if (!isFinishing()) {
                        serverListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        // Width is the screen width minus 4% of the screen height; height is 82%
                        // of the screen height.
                        serverListDialog.getWindow().setLayout(Main.getScreenWidth(MainActivity.this) - Main.getScreenHeight(this) * 4 / 100, 82 * Main.getScreenHeight(MainActivity.this) / 100);
                        serverListDialog.show();
                    }
                }

            }
        }
    }

    /**
     * Starts a test run. It cancels earlier timers, resets every result to -1 ("not measured"),
     * takes the "before" radio readings, saves the visible map area, and starts the ping stage on
     * a new thread.
     */
    private void startTest() {
        // Set first: testInProgress tells the later stages that a test is running. finishTest clears
        // it, and startPingTest stops before the download stage if it has been cleared.
        FireProbeApp.testInProgress = true;

        if (FireProbeApp.socketPackets == null) {
            FireProbeApp.createPackets();
        }

        // Timers and the socket left over from an earlier run are stopped, so they cannot write
        // into the new run's state.
        if (keepAliveTimer != null) {
            keepAliveTimer.timer.cancel();
            keepAliveTimer.closeSocket();
        }

        if (dataRefresher != null) {
            dataRefresher.timer.cancel();
        }

        // Records CPU usage as a whole percentage: for example, 0.237 becomes 24.
        cpuLoadAtStart = Math.round(CellNetworkInfo.getCpuUsage() * 100);
        cpuLoadAfterDownload = 0;
        cpuLoadSum = 0;
        cpuLoadSamples = 0;

        updateLocationHint(0);

        sendTextMessage("startButtonRefreshText", "do");
        sendTextMessage("selectedServerTxt", getResources().getString(R.string.serverPickerTxt) + ": " + getSelectedServerLabel(true));
        sendVisibilityMessage("close_btn", "0");
        sendVisibilityMessage("value_txt", "0");
        sendVisibilityMessage("unit_txt", "0");
        sendTextMessage("debugInfoTxt2", " ");
        sendTextMessage("msListAdapter", "testing");
        sendDoubleMessage("layout", 0);
        sendDoubleMessage("mode", -1);

        // Fixed per-run limits: a 13000 ms / 13 s download test, and a 9000 ms / 9 s
        // stage. Keep each ms/sec pair consistent when changing them.
        TcpDownloadTask.testDurationMs = 13000;
        TcpDownloadTask.testDurationSec = 13;
        TestConfig.durationMs = 9000;
        TestConfig.durationSec = 9;
        TcpDownloadTask.maxThreads = 64;

        // -1 means "not measured"; finishTest checks for it before uploading or building a record.
        downloadSpeed = -1;
        uploadSpeed = -1;
        latencyMs = -1;
        jitterMs = -1;
        liveDownload = -1;
        liveUpload = -1;
        liveLatency = -1;
        bytesReceived = -1;
        bytesSent = -1;
        downloadDone = false;
        uploadDone = false;
        pingDone = false;
        testStartSec = System.currentTimeMillis() / 1000;
        resultId = "";
        shareUrl = "";

        uploadThreads = 0;
        downloadThreads = 0;
        ipv6ServerCount = 0;

        sendIntMessage("progress", 0);

        TcpDownloadTask.cancelled = true;
        TestConfig.stopped = true;
        ProbeState.failed = false;

        String simMcc = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            simMcc = CellNetworkInfo.getActiveSubscriptionPlmn(this, null);
        }

        JSONObject tmp = new JSONObject();
        int radioInfo = CellNetworkInfo.putRadioInfo(this, tmp, cellId, cellPsc,
                Main.signalListener != null ? Main.signalListener.cellSignalStrength : null,
                null, simMcc,
                Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);

        if (!NetworkUtils.describeConnectionType(getApplicationContext(), radioInfo).equals("UNKNOWN")) {
            sendTextMessage("connectionTypeTxt", NetworkUtils.describeConnectionType(getApplicationContext(), radioInfo));
            sendTextMessage("ispTxt", ispName);
        } else {
            sendTextMessage("connectionTypeTxt", " ");
            sendTextMessage("ispTxt", " ");
        }


        cellSignal = NetworkUtils.getSignalLevel(getApplicationContext(), radioInfo);
        connectionClass = NetworkUtils.getPrimaryLevel(getApplicationContext(), radioInfo);
        lastErrorMessage = NetworkUtils.getLastErrorMessage(getApplicationContext());

        networkGeneration = NetworkUtils.getPrimaryLevel(getApplicationContext(), radioInfo);

        // When no primary level can be read (-1), the thread cap is cut from 64 to 16.
        if (connectionClass == -1) {
            TcpDownloadTask.maxThreads = 16;
        }

        logItemView("t_begin");

        sendVisibilityMessage("beforeTestLayout", "8");
        sendDoubleMessage("mode", 3);
        sendDoubleMessage("angle", 0);

        sendVisibilityMessage("speed_indicator_circle", "0");

        setResultViewsVisible(false);

        radioBefore = new CellStats();
        radioBefore.setPrimaryLevel(NetworkUtils.getPrimaryLevel(this, radioInfo));
        radioBefore.setSecondaryLevel(NetworkUtils.getSecondaryLevel(this, radioInfo));
        radioBefore.setTertiaryLevel(NetworkUtils.getTertiaryLevel(this, radioInfo));
        radioBefore.setCarrierCount(NetworkUtils.getCarrierCount(this));
        radioBefore.setChannel(NetworkUtils.getChannel(this));
        radioBefore.setCellFlag(FireProbeApp.nrCellConnected);

        downloadThreadsText = "";
        uploadThreadsText = "";

        downloadMeasuring = false;
        uploadMeasuring = false;

        mapDistance = 0.0;
        mapCenterLat = 0.0;
        mapCenterLng = 0.0;
        mapZoom = 0.0;

        // Remember the visible map area for the submitted result
        if (mapboxMap != null && mapboxMap.getCameraPosition().target != null) {
            LatLng[] corner = mapboxMap.getProjection().getVisibleRegion().latLngBounds.toLatLngs();
            mapDistance = searchRadiusKm(corner[0].getLatitude(), corner[0].getLongitude(), corner[1].getLatitude(), corner[1].getLongitude());
            mapCenterLat = mapboxMap.getCameraPosition().target.getLatitude();
            mapCenterLng = mapboxMap.getCameraPosition().target.getLongitude();
            mapZoom = mapboxMap.getCameraPosition().zoom;
        }

        progressTimer = new ProgressTimer(100, 15, this);

        startPingTest();
    }

    /**
     * Shows the feedback dialog when more than 24 hours have passed since the stored time. A
     * stored value of -1 turns the dialog off for good. The time is saved before the dialog is
     * posted, so it appears at most once per day.
     */
    private void checkFeedbackDialog() {
        // Show the feedback dialog again once a day
        if ((AppPrefs.getFeedbackTime(MainActivity.this) != -1) && ((System.currentTimeMillis() - AppPrefs.getFeedbackTime(MainActivity.this)) > (oneHourMs * 24))) {
            AppPrefs.setFeedbackTime(MainActivity.this, System.currentTimeMillis());

            sendStringMessage("feedbackDialog", "");
        }
    }

    private void resetGauge() {
        sendVisibilityMessage("speed_indicator_circle", "8");
    }

    private void setResultViewsVisible(boolean visible) {
        sendVisibilityMessage("mapSummary", visible ? "0" : "8");
        sendVisibilityMessage("mapSummaryButtons", visible ? "0" : "8");
    }

    private void setConnectionType(int type) {
        connectionLabel = type == 1 ? "mobile" : "broadband";
    }

    /**
     * Runs the ping stage on a background thread. It waits for ProbeState to finish, for at most
     * ProbeState.maxWaitMs polled every 100 ms, stores latency and jitter, and then starts the
     * download stage if the test is still active.
     */
    private void startPingTest() {
        Runnable pingRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // A 1.5 s pause before probing; an interrupt only shortens it.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }

                sendDoubleMessage("mode", 0);

                ProbeState.failed = false;

                long startTime = System.currentTimeMillis();

                final ProbeState probeState = new ProbeState(getServerList(false), cellSignal, getApplicationContext());
                probeState.run();

                while(probeState.running && (System.currentTimeMillis() - startTime) < ProbeState.maxWaitMs) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }

                // If the probe failed, the chain stops here: the download stage is not started and
                // latencyMs stays -1.
                if(!ProbeState.failed) {
                    if (ProbeState.pingStats.getLatency() >= 0) {
                        pingDone = true;

                        sendIntMessage("progress", 100);
                        logItemVariantView("t_ping", 1);

                        sendTextMessage("value_txt", Long.valueOf(ProbeState.pingStats.getLatency()).toString());

                        latencyMs = ProbeState.pingStats.getLatency();
                        jitterMs = ProbeState.pingStats.getJitter();

                        CellNetworkInfo.appendLog(MainActivity.this, "PING/JITTER: " + Integer.valueOf(latencyMs) + "/" + jitterMs + getResources().getString(R.string.msTxt), "velnodex_other_logfile.txt");
                    } else {
                        pingDone = true;

                        sendIntMessage("progress", 100);
                        logItemVariantView("t_ping_err", 1);

                        // -2 means the ping ran but gave no latency; it differs from -1 ("not
                        // measured"), and the test still continues to download.
                        latencyMs = -2;
                        jitterMs = -1;

                        CellNetworkInfo.appendLog(MainActivity.this, "PING/JITTER: " + Integer.valueOf(latencyMs) + "/" + jitterMs + getResources().getString(R.string.msTxt), "velnodex_other_logfile.txt");
                    }

                    sendTextMessage("msListAdapter", "latency");

                    ProbeState.pingStats.setFinished(true);

                    try {
                        // A 2 s pause so the latency stays visible before the download stage
                        // begins.
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }

                    // Checked after the pauses because finishTest or a cancel may have cleared the
                    // flag in the meantime.
                    if (FireProbeApp.testInProgress) {
                        startDownloadTest();
                    }
                }
            }
        };

        new Thread(pingRunnable).start();
    }
    long fixAgeMillis = 0;

    static StatusPoller locationPoller;



    private void showToast(CharSequence message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_layout,
                (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.toastText);

        text.setText(message);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Runs the whole upload test on a background thread and sends UI updates through message
     * helpers, not direct view calls.
     */
    private void startUploadTest() {
        final Runnable uploadRunnable = new Runnable() {
            public void run() {
                TestConfig.stopped = false;
                TestConfig.refresh();

                MainActivity.this.sendDoubleMessage("mode", 2.0d);
                MainActivity.this.sendTextMessage("value_txt", "...");
                MainActivity.this.sendTextMessage("unit_txt", MainActivity.this.getResources().getString(R.string.mbpsTxt));
                MainActivity.this.sendTextMessage("debugInfoTxt1", " ");
                MainActivity.this.sendDoubleMessage("angle", 0.0d);
                MainActivity.this.sendIntMessage("progress", 0);
                Server server;

                List tasks = new ArrayList();
                ArrayList threadsArr = new ArrayList();
                // Starts the initial workers. A slot whose server is null or has an empty host is
                // skipped, so fewer than minThreads may run.
                for (int i = 0; i < TestConfig.minThreads; i++) {
                    Server server2 = MainActivity.this.selectServer(MainActivity.this.uploadThreads);
                    if (server2 != null && !TextUtils.isEmpty(server2.getAddress().getHost())) {
                        // The worker id is uploadThreads + 1, and uploadThreads only increases once the
                        // thread has started, so ids stay unique and in order.
                        tasks.add(new TestConfig(server2, MainActivity.this.uploadThreads + 1, MainActivity.this.getApplicationContext(), 0));
                        threadsArr.add(new Thread((Runnable) tasks.get(tasks.size() - 1)));
                        ((Thread) threadsArr.get(threadsArr.size() - 1)).start();
                        MainActivity.this.uploadThreads = MainActivity.this.uploadThreads + 1;
                    }
                }
                double timeStart = System.nanoTime();
                // wait up to 15 s for the first uploaded bytes
                while (TestConfig.bytesUploaded == 0
                        && System.nanoTime() - timeStart < Math.pow(10.0d, 9.0d) * 15.0d) {
                    try {
                        TestConfig.refresh();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                // If no byte was uploaded within the 15 s wait, the measuring loop is skipped and
                // the error branch below records a speed of 0.
                if (TestConfig.bytesUploaded > 0) {
                    TestConfig.refresh();
                    while (TestConfig.isRunning()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e3) {
                        }

                        // add worker threads as the measured throughput grows
                        TestConfig.estimatedLoad = ((TestConfig.speed * Math.pow(10.0d, 3.0d)) / 8.0d) * Math.min(MainActivity.this.latencyMs <= 0 ? 20 : MainActivity.this.latencyMs, 100) / 1024.0d;
                        // Target threads is minThreads plus one per loadPerThread of estimated
                        // load. The extra is capped so the target never goes above
                        // TestConfig.maxThreads.
                        TestConfig.targetThreads = TestConfig.minThreads + Math.min((int) Math.floor(TestConfig.estimatedLoad / TestConfig.loadPerThread), TestConfig.maxThreads - TestConfig.minThreads);
                        // Only grows the pool; threads are never removed when throughput drops.
                        // uploadThreads here is the count of threads already started, and it also
                        // serves as the id passed to the next TestConfig.
                        if (TestConfig.targetThreads > MainActivity.this.uploadThreads) {
                            TestConfig.threadsToAdd = TestConfig.targetThreads - MainActivity.this.uploadThreads;
                            for (int i = 0; i < TestConfig.threadsToAdd; i++) {
                                server = MainActivity.this.selectServer(MainActivity.this.uploadThreads);
                                if (server != null && !TextUtils.isEmpty(server.getAddress().getHost())) {
                                    tasks.add(new TestConfig(server, MainActivity.this.uploadThreads + 1, MainActivity.this.getApplicationContext(), 0));
                                    threadsArr.add(new Thread((Runnable) tasks.get(tasks.size() - 1)));
                                    ((Thread) threadsArr.get(threadsArr.size() - 1)).start();
                                    MainActivity.this.uploadThreads = MainActivity.this.uploadThreads + 1;
                                }
                            }
                        }
                        // Average upload rate in bits per nanosecond times 1000, so the unit is
                        // kilobits per second. For example, 12,500,000 bytes in 10 s gives
                        // 100,000,000 bits / 1e10 ns * 1000 = 10,000. Later steps multiply by 1000
                        // again and then divide by 1000 to show megabits.
                        TestConfig.speed = ((TestConfig.bytesUploaded * 8.0d) / (System.nanoTime() - TestConfig.startTime)) * Math.pow(10.0d, 3.0d);
                        MainActivity.this.uploadMeasuring = true;
                        if (FireProbeApp.debugLogging) {
                            Log.e("upload", ">>> threads: " + MainActivity.this.uploadThreads + ", target threads: " + TestConfig.targetThreads);
                        }
                    }
                }
                // Workers are finished on every path, including a stopped or failed test. This
                // happens before TestConfig.stopped is checked.
                MainActivity.this.cancelUploadTasks(tasks);
                if (FireProbeApp.debugLogging) {
                    Log.e("socket upload", "socket upload MAIN finished");
                }
                // When the test was stopped from outside, no result is stored and finishTest
                // is not reached.
                if (!TestConfig.stopped) {
                    MainActivity.this.uploadThreadsText = "t: " + MainActivity.this.uploadThreads;
                    MainActivity.this.sendIntMessage("progress", 100);
                    DecimalFormat df = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    // Shown values use a comma as the decimal separator, whatever the device
                    // locale.
                    symbols.setDecimalSeparator(',');
                    df.setDecimalFormatSymbols(symbols);
                    new DecimalFormat("#");
                    // Converts kbit/s to bit/s; dividing by 1000 for display then gives Mbit/s.
                    double uploadBps = TestConfig.speed * Math.pow(10.0d, 3.0d);
                    MainActivity.this.uploadSpeed = Double.valueOf(uploadBps).intValue();
                    if (TestConfig.bytesUploaded > 0) {
                        MainActivity.this.uploadDone = true;
                        MainActivity.this.sendTextMessage("value_txt", df.format(uploadBps / 1000.0d));
                        CellNetworkInfo.appendLog(MainActivity.this,"UPLOAD: " + df.format(uploadBps / 1000.0d) + " " + MainActivity.this.getResources().getString(R.string.mbpsTxt), "velnodex_other_logfile.txt");
                        MainActivity.this.logItemVariantView("t_upload", 1);
                        MainActivity.this.bytesSent = TestConfig.bytesUploaded;
                    } else {
                        MainActivity.this.uploadDone = true;
                        MainActivity.this.logItemVariantView("t_upload_err", 1);
                        MainActivity.this.uploadSpeed = 0;
                        MainActivity.this.bytesSent = TestConfig.bytesUploaded;
                        CellNetworkInfo.appendLog(MainActivity.this,"UPLOAD: " + MainActivity.this.uploadSpeed + " " + MainActivity.this.getResources().getString(R.string.mbpsTxt), "velnodex_other_logfile.txt");
                    }
                    MainActivity.this.sendTextMessage("msListAdapter", "upload");
                    // Marks the run as finished so the next test starts from a reset flag at its
                    // own start.
                    TestConfig.stopped = true;
                    try {
                        // Holds the final value on screen for 2 s before the debug line clears and
                        // results are prepared.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    MainActivity.this.sendTextMessage("debugInfoTxt1", " ");
                    if (FireProbeApp.testInProgress) {
                        MainActivity.this.putThreadCounts();
                        MainActivity.this.finishTest();
                    }
                }
            }
        };

        new Thread(uploadRunnable).start();
    }

    /**
     * Shows a URL in a dialog. The WebView stays hidden until the first page finishes loading, and
     * any load error closes the dialog.
     */
    private void showWebDialog(String stringUrl) {
        webDialog = new Dialog(MainActivity.this);
        webDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        final View dialogView = inflater.inflate(R.layout.webview_dialog, null);

        dialogView.setBackgroundResource(R.drawable.servers_list_dialog_bg);

        TextView titleTxt = dialogView.findViewById(R.id.webviewDialogTitle);
        if (titleTxt != null) {
            titleTxt.setText("");
        }

        ProgressBar progressBar = dialogView.findViewById(R.id.webviewDialogProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        ImageView backBtn = dialogView.findViewById(R.id.webviewDialogBackBtn);
        if (backBtn != null) {
            RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(backBtn.getLayoutParams());
            // Button side is 2.5% of screen height, so the controls scale with the display.
            int size = Main.getScreenHeight(MainActivity.this) * 5 / 200;
            _params.width = size;
            _params.height = size;
            _params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            _params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            _params.setMargins(0, 0, 0, 0);
            backBtn.setLayoutParams(_params);
            backBtn.setPadding(0, Main.getScreenHeight(MainActivity.this) * 2 / 800, 0, Main.getScreenHeight(MainActivity.this) / 800);
            backBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    WebView webView = (WebView) dialogView.findViewById(R.id.webviewDialogWebView);
                    if (webView != null) {
                        webView.goBack();
                    }
                }
            });
        }

        ImageView closeBtn = dialogView.findViewById(R.id.webviewDialogCloseBtn);
        if (closeBtn != null) {
            closeBtn.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams _params2 = new RelativeLayout.LayoutParams(closeBtn.getLayoutParams());
            int size = Main.getScreenHeight(MainActivity.this) * 5 / 200;
            _params2.width = size;
            _params2.height = size;
            _params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            _params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            _params2.setMargins(0, 0, 0, 0);
            closeBtn.setLayoutParams(_params2);
            closeBtn.setPadding(0, Main.getScreenHeight(MainActivity.this) * 2 / 800, 0, Main.getScreenHeight(MainActivity.this) * 2 / 800);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    webDialog.dismiss();
                }
            });
        }

        final WebView webView = (WebView) dialogView.findViewById(R.id.webviewDialogWebView);
        if (webView != null) {
            webView.setVisibility(View.GONE);
            WebSettings ws = webView.getSettings();
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
            ws.setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient() {
                                         @Override
                                         public void onPageFinished(WebView view, String url) {
                                             // The back button is visible only when there is
                                             // history to go back to, and it is rechecked after
                                             // each page load.
                                             webView.setVisibility(View.VISIBLE);
                                             webView.clearCache(true);

                                             ImageView backBtn = dialogView.findViewById(R.id.webviewDialogBackBtn);
                                             if (backBtn != null) {
                                                 if (webView.canGoBack()) {
                                                     backBtn.setVisibility(View.VISIBLE);
                                                 } else {
                                                     backBtn.setVisibility(View.GONE);
                                                 }
                                             }

                                             ProgressBar progressBar = dialogView.findViewById(R.id.webviewDialogProgressBar);
                                             if (progressBar != null) {
                                                 progressBar.setVisibility(View.GONE);
                                             }
                                         }

                                         @Override
                                         public void onReceivedError(
                                                 WebView view, int errorCode, String description, String failingUrl) {
                                             ProgressBar progressBar = dialogView.findViewById(R.id.webviewDialogProgressBar);
                                             if (progressBar != null) {
                                                 progressBar.setVisibility(View.GONE);
                                             }

                                             webDialog.dismiss();
                                         }
                                     }
            );

            webView.loadUrl(stringUrl);
        }

        webDialog.setCancelable(true);
        webDialog.setCanceledOnTouchOutside(true);
        webDialog.setContentView(dialogView);

        // Showing a dialog on a finishing activity can throw, so the window is only sized and
        // shown while the activity is alive.
        if (!MainActivity.this.isFinishing()) {
            webDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog width is the screen width less 4% of screen height, and its height is 82%
            // of screen height.
            webDialog.getWindow().setLayout(
                    Main.getScreenWidth(MainActivity.this) - Main.getScreenHeight(MainActivity.this) * 4 / 100,
                    Main.getScreenHeight(MainActivity.this) * 82 / 100);
            webDialog.show();
        }
    }

    /**
     * Gets a location fix: first the cached last location, then a fresh single fix with a timeout.
     * eventSource 1 or 2 chooses which analytics event is logged, and only when singleUpdate is
     * true. Speed fields are reset first so an old fix cannot leave stale values.
     */
    private void requestLocation(boolean showSettingsUi, boolean showPermissionUi, boolean singleUpdate, int eventSource) {
        boolean hasFinePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarsePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        speedFixAgeSec = -1.0d;
        speedKmh = -1.0d;
        speedAccuracyKmh = -1.0d;

        if (hasFinePermission || hasCoarsePermission) {
            if (showSettingsUi) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // The location settings prompt is only offered when both GPS and network providers
                // are off.
                if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    LocationRequest locReq = new LocationRequest()
                            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY);

                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                            .addLocationRequest(locReq);

                    LocationServices.getSettingsClient(this)
                            .checkLocationSettings(builder.build())
                            .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                                @Override
                                public void onComplete(Task<LocationSettingsResponse> completedTask) {
                                    try {
                                        completedTask.getResult(ApiException.class);
                                    } catch (ApiException exception) {
                                        // Status 6 means the user can resolve it through a system
                                        // dialog, and the request code shows whether this was a
                                        // single update. Status 8502 cannot be resolved in place,
                                        // so system location settings are opened.
                                        switch (exception.getStatusCode()) {
                                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                                try {
                                                    ((ResolvableApiException) exception).startResolutionForResult(MainActivity.this, singleUpdate ? 54275 : 154275);
                                                    return;
                                                } catch (IntentSender.SendIntentException | ClassCastException e) {
                                                    return;
                                                }
                                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                                Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                MainActivity.this.startActivity(locationSettingsIntent);
                                                return;
                                            default:
                                                return;
                                        }
                                    }
                                }
                            });
                }
            }
            if (locationProvider != null) {
                locationProvider.getLastLocation().addOnSuccessListener(this, new OnSuccessListener() {
                    public void onResult(Location location) {
                        if (location != null) {
                            if (eventSource > 0 && singleUpdate) {
                                if (eventSource == 1) {
                                    MainActivity.this.logItemViewOnce("yan_last_location_start_ok");
                                } else if (eventSource == 2) {
                                    MainActivity.this.logItemViewOnce("yan_last_location_center_ok");
                                }
                            }
                            longitude = location.getLongitude();
                            latitude = location.getLatitude();
                            accuracy = location.getAccuracy();
                            // Fix age in seconds, from the elapsed-realtime clock, so wall-clock
                            // changes do not affect it.
                            elapsedSeconds = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000.0d;
                            altitude = location.getAltitude();
                            locationProviderType = MainActivity.this.getLocationProviderType(location.getProvider());
                            fixSource = 2;
                            mockLocation = location.isFromMockProvider() ? 1 : 0;
                            // Speed is kept only when the cached fix is under 60 s old; otherwise
                            // it is stored as -1. getSpeed is m/s, and * 3.6 converts to km/h, so
                            // 10 m/s becomes 36 km/h.
                            speedFixAgeSec = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000.0d;
                            if (speedFixAgeSec < 60.0d) {
                                speedKmh = location.getSpeed() * 3.6d;
                                // Speed accuracy is only read on API 26 and above, and stays -1 on
                                // older versions.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    speedAccuracyKmh = location.getSpeedAccuracyMetersPerSecond() * 3.6d;
                                }
                            } else {
                                speedKmh = -1.0d;
                                speedAccuracyKmh = -1.0d;
                            }
                            // A cached fix counts as age 0 and source 2, while a fresh fix below
                            // uses source -1 and the measured wait time.
                            fixAgeMillis = 0;
                            if (resultJson != null) {
                                try {
                                    resultJson.put("36", fixAgeMillis);
                                    resultJson.put("37", elapsedSeconds);
                                    resultJson.put("53", fixSource);
                                    resultJson.put("64", mockLocation);
                                    resultJson.put("308", altitude);
                                    resultJson.put("317", speedKmh);
                                    resultJson.put("319", speedAccuracyKmh);
                                    resultJson.put("37b", speedFixAgeSec);
                                } catch (JSONException e) {
                                }
                            }
                            if (singleUpdate) {
                                MainActivity.this.updateLocationHint(0);
                                locationState = 0;
                                locationPoller = new StatusPoller(500, 1000, MainActivity.this, 0);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onResult((Location) result);
                    }
                });

                CurrentLocationRequest request2 = new CurrentLocationRequest.Builder()
                        .setDurationMillis(cameraMoved ? activeTimeoutMs : idleTimeoutMs)
                        .setMaxUpdateAgeMillis(0).build();

                // Marks when the fresh request started, so the result can record how long the fix
                // took.
                locationRequestTime = System.currentTimeMillis();

                // This cancellation token never reports a cancellation, so the request ends only
                // by result, timeout or failure.
                locationProvider.getCurrentLocation(request2, new CancellationToken() {
                    @Override
                    public boolean isCancellationRequested() {
                        return false;
                    }

                    @Override
                    public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
                        return null;
                    }
                }).addOnSuccessListener(this, new OnSuccessListener() {
                    public void onResult(Location location) {
                        if (location != null) {
                            if (eventSource > 0 && singleUpdate) {
                                if (eventSource == 1) {
                                    MainActivity.this.logItemViewOnce("yan_location_start_ok");
                                } else if (eventSource == 2) {
                                    MainActivity.this.logItemViewOnce("yan_location_center_ok");
                                }
                            }
                            longitude = location.getLongitude();
                            latitude = location.getLatitude();
                            accuracy = location.getAccuracy();
                            elapsedSeconds = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000.0d;
                            altitude = location.getAltitude();
                            locationProviderType = MainActivity.this.getLocationProviderType(location.getProvider());
                            fixSource = -1;
                            mockLocation = location.isFromMockProvider() ? 1 : 0;
                            long elapsedSystemTimeMs = System.currentTimeMillis();
                            // Time from the request to the fix in wall-clock ms. The speed fields
                            // are not recomputed here, so they keep the values set by the
                            // cached-fix callback or the reset above.
                            fixAgeMillis = elapsedSystemTimeMs - locationRequestTime;
                            lastFixTimeMillis = elapsedSystemTimeMs;
                            if (resultJson != null) {
                                try {
                                    resultJson.put("36", fixAgeMillis);
                                    resultJson.put("37", elapsedSeconds);
                                    resultJson.put("53", fixSource);
                                    resultJson.put("64", mockLocation);
                                    resultJson.put("308", altitude);
                                    resultJson.put("317", speedKmh);
                                    resultJson.put("319", speedAccuracyKmh);
                                    resultJson.put("37b", speedFixAgeSec);
                                } catch (JSONException ignored) {
                                }
                            }
                            if (singleUpdate) {
                                MainActivity.this.updateLocationHint(0);
                                locationState = 1;
                                locationPoller = new StatusPoller(500, 1000, MainActivity.this, 1);
                            }
                        } else {
                            if (eventSource > 0 && singleUpdate) {
                                if (eventSource == 1) {
                                    MainActivity.this.logItemViewOnce("yan_location_start_err1");
                                } else if (eventSource == 2) {
                                    MainActivity.this.logItemViewOnce("yan_location_center_err1");
                                }
                            }

                            requestFallbackLocation(singleUpdate);
                        }
                    }

                    @Override
                    public void onSuccess(Object result) {
                        onResult((Location) result);
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if (eventSource > 0 && singleUpdate) {
                                    if (eventSource == 1) {
                                        MainActivity.this.logItemViewOnce("yan_location_start_err2");
                                    } else if (eventSource == 2) {
                                        MainActivity.this.logItemViewOnce("yan_location_center_err2");
                                    }
                                }

                                requestFallbackLocation(singleUpdate);
                            }
                        });
            } else {
                if (eventSource > 0 && singleUpdate) {
                    if (eventSource == 1) {
                        logItemViewOnce("yan_location_start_err3");
                    } else if (eventSource == 2) {
                        logItemViewOnce("yan_location_center_err3");
                    }
                }

                requestFallbackLocation(singleUpdate);
            }
        } else {


            if (eventSource > 0 && singleUpdate) {
                if (eventSource == 1) {
                    logItemViewOnce("yan_location_start_err4");
                } else if (eventSource == 2) {
                    logItemViewOnce("yan_location_center_err4");
                }
            }

            // Without any location permission, either the permission screen is opened, or for a
            // single update a retry timer starts in state -4.
            if (showPermissionUi) {
                Intent permissionsIntent = new Intent(null, null, this, PermissionsActivity.class);
                permissionsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(permissionsIntent, 54274);
            } else {
                if (singleUpdate) {
                    locationState = -4;
                    locationPoller = new StatusPoller(500, 1000, this, -4);
                }
            }
        }
    }
    private ServerList resultStore;

    /**
     * Returns 0 for an unknown name; fused is split by which system providers are enabled, 4 for
     * both through 7 for none. Missing LocationManager counts as both disabled.
     */
    private int getLocationProviderType(String name) {
        int result = 0;
        if (name.equals("gps")) {
            result = 1;
        } else if (name.equals("network")) {
            result = 2;
        } else if (name.equals("passive")) {
            result = 3;
        } else if (name.equals("fused")) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = false;
            boolean netEnabled = false;
            if(lm != null) {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                netEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            if (gpsEnabled && netEnabled) {
                result = 4;
            } else if (gpsEnabled) {
                result = 5;
            } else if (netEnabled) {
                result = 6;
            } else {
                result = 7;
            }
        }
        return result;
    }

    final void updateLocationHint(int mode) {
        locationHintState = mode;
        int offset = 1;
        // Mode 4 removes the vertical offset by buttonSize, so the hint sits at its base top margin.
        if (mode == 4) {
            offset = 0;
        }
        RelativeLayout hint = (RelativeLayout) findViewById(R.id.locationHintLayout);
        if (hint != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(hint.getLayoutParams());
            lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            CardView mapCardView = (CardView) findViewById(R.id.geoMapViewLayout);
            if (mapCardView != null) {
                // Large and extra-large map cards use 30% of screen width; otherwise mode 3 uses
                // 70% and others 40%. getTag() must not be null here.
                if (mapCardView.getTag().equals("large") || mapCardView.getTag().equals("xlarge")) {
                    lp.width = Main.getScreenWidth(this) * 3 / 10;
                } else if (mode == 3) {
                    lp.width = Main.getScreenWidth(this) * 7 / 10;
                } else {
                    lp.width = Main.getScreenWidth(this) * 4 / 10;
                }
            }
            // 53 is Gravity.TOP | Gravity.RIGHT.
            lp.gravity = 53;
            lp.setMargins(0, FireProbeApp.dpToPx(14) + (buttonSize * offset), FireProbeApp.dpToPx(15) + buttonSize, 0);
            hint.setLayoutParams(lp);
            if (mode == 0) {
                hint.setVisibility(View.GONE);
            } else {
                hint.setVisibility(View.VISIBLE);
            }
        }

        ImageView triangle = (ImageView) findViewById(R.id.locationHintTriangleImg);
        if(triangle != null) {
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(triangle.getLayoutParams());
            lp2.height = buttonSize;
            lp2.width = FireProbeApp.dpToPx(10);
            lp2.gravity = 53;
            lp2.setMargins(0, (offset * buttonSize) + FireProbeApp.dpToPx(15), FireProbeApp.dpToPx(10) + buttonSize, 0);
            triangle.setLayoutParams(lp2);
            if (mode == 0) {
                triangle.setVisibility(View.GONE);
            } else {
                triangle.setVisibility(View.VISIBLE);
            }
        }

        ImageView closeBtn = (ImageView) findViewById(R.id.locationHintCloseBtn);
        if(closeBtn != null) {
            if (mode == 3) {
                closeBtn.setVisibility(View.VISIBLE);
            } else {
                closeBtn.setVisibility(View.GONE);
            }
        }

        TextView label = (TextView) findViewById(R.id.locationHintTxt);
        if (label != null) {
            if (mode == 0) {
                label.setText("");
            } else if (mode == 1) {
                label.setText(getResources().getString(R.string.location_hint_txt1));
            } else if (mode == 2) {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(getResources().getString(R.string.location_hint_txt2)).append("\n\n").append(getResources().getString(R.string.location_hint_txt3));
                // Only the last paragraph is coloured blue; 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                sb.setSpan(new ForegroundColorSpan(Color.BLUE), sb.length() - getResources().getString(R.string.location_hint_txt3).length(), sb.length(), 33);
                label.setText(sb, TextView.BufferType.SPANNABLE);
            } else if (mode == 3) {
                SpannableStringBuilder sb2 = new SpannableStringBuilder();
                sb2.append(getResources().getString(R.string.location_hint_txt4)).append("\n\n").append(getResources().getString(R.string.location_hint_txt5)).append("\n\n").append(getResources().getString(R.string.location_hint_txt6)).append("\n\n").append(getResources().getString(R.string.location_hint_txt7));
                sb2.setSpan(new StyleSpan(Typeface.BOLD), 0, getResources().getString(R.string.location_hint_txt4).length(), 33);
                label.setText(sb2, TextView.BufferType.SPANNABLE);
            } else if (mode == 4) {
                label.setText(getResources().getString(R.string.serverSettingsTxt));
            }
        }
    }

    public interface ResultCallback {
        void onResult(Object obj);
    }

    final void updateCenterButton(boolean shouldScroll) {
        ImageButton centerBtn = (ImageButton) findViewById(R.id.centerUserBtn);
        ImageView mapCross = (ImageView) findViewById(R.id.mapCrossView);

        // The cross is only managed while the cache is not ready; it is hidden at zoom 8 and
        // above.
        if (!(mapCross == null || mapboxMap == null || mapboxMap.getCameraPosition() == null || FireProbeApp.testInProgress)) {
            if (mapboxMap.getCameraPosition().zoom >= 8.0d) {
                mapCross.setVisibility(View.GONE);
            } else {
                mapCross.setVisibility(View.VISIBLE);
            }
        }

        // The drawable is reset each call so a running animation is stopped before the static icon
        // is set.
        if (!(centerBtn == null || mapboxMap == null || mapboxMap.getCameraPosition() == null)) {
            centerBtn.setImageDrawable(getResources().getDrawable(R.drawable.user_center_anim));
            AnimationDrawable ad = (AnimationDrawable) centerBtn.getDrawable();
            if(ad.isRunning()) {
                ad.stop();
            }
            // The button shows the active icon when the camera target is within 20 of the user's
            // position, in the units haversineDistance returns.
            if (haversineDistance(mapboxMap.getCameraPosition().target.getLatitude(), mapboxMap.getCameraPosition().target.getLongitude(), latitude, longitude) < 20.0d) {
                centerBtn.setImageDrawable(getResources().getDrawable(R.drawable.user_center_act));
            } else {
                centerBtn.setImageDrawable(getResources().getDrawable(R.drawable.user_center));
            }
        }

        // Scrolls to the top once per fix, only once the camera has moved and more than 2 seconds
        // (2e9 ns) have passed since lastCameraMoveNanos; scrolledToMap stops it firing again.
        if (shouldScroll && !scrolledToMap && cameraMoved && (System.nanoTime() - lastCameraMoveNanos) > Math.pow(10.0d, 9.0d) * 2.0d) {
            scrolledToMap = true;
            sendTextMessage("scrollToTopPosition", "do");
        }
    }

    final void updateMapStats(int mode) {
        TextView ispTitle = (TextView) findViewById(R.id.mapStatsTitleIsp);
        TextView dlTitle = (TextView) findViewById(R.id.mapStatsTitleDownload);
        TextView ulTitle = (TextView) findViewById(R.id.mapStatsTitleUpload);
        TextView pingTitle = (TextView) findViewById(R.id.mapStatsTitleLatency);
        LinearLayout infoPanel = (LinearLayout) findViewById(R.id.mapStatsInfoPanel);
        LinearLayout infoBox = (LinearLayout) findViewById(R.id.mapStatsInfo);
        TextView infoTxt = (TextView) findViewById(R.id.mapStatsInfoTxt);
        Button btn = (Button) findViewById(R.id.mapStatsInfoErrorBtn);
        TextView helpTxt = (TextView) findViewById(R.id.userHelpTxtBottom1);
        if (ispTitle != null && dlTitle != null && ulTitle != null && pingTitle != null && infoPanel != null && infoBox != null && infoTxt != null && btn != null && helpTxt != null) {
            // Mode 0 only changes the panel when it is not already showing the temporary-problem
            // text, so that error state is not replaced by the no-data view.
            if (mode != 0 || infoTxt.getText().toString().contains(getResources().getString(R.string.temporaryProblemDescriptionTxt2))) {
                SpannableStringBuilder sb;
                if (mode == 1) {
                    ispTitle.setVisibility(View.VISIBLE);
                    dlTitle.setVisibility(View.VISIBLE);
                    ulTitle.setVisibility(View.VISIBLE);
                    pingTitle.setVisibility(View.VISIBLE);
                    infoPanel.setBackgroundResource(R.drawable.map_stats_info_bg);
                    infoBox.setBackgroundResource(R.drawable.dialog_bg_white_bg);
                    helpTxt.setVisibility(View.GONE);
                    sb = new SpannableStringBuilder(getResources().getString(R.string.ladowanieDlaTxt) + "  ");
                    sb.setSpan(new IconSpan(this, R.drawable.circle_area_icon_big), sb.length() - 1, sb.length(), 18);
                    infoTxt.setText(sb, TextView.BufferType.SPANNABLE);
                    infoTxt.setOnClickListener(null);
                    btn.setVisibility(View.GONE);
                    if (retryCountdown != null) {
                        retryCountdown.countdownTimer.cancel();
                    }
                } else if (mode == 2) {
                    ispTitle.setVisibility(View.INVISIBLE);
                    dlTitle.setVisibility(View.INVISIBLE);
                    ulTitle.setVisibility(View.INVISIBLE);
                    pingTitle.setVisibility(View.INVISIBLE);
                    infoPanel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    infoBox.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    infoTxt.setText(getResources().getString(R.string.temporaryProblemDescriptionTxt2));
                    infoTxt.setOnClickListener(null);
                    btn.setVisibility(View.VISIBLE);
                    helpTxt.setVisibility(View.VISIBLE);
                    btn.setEnabled(false);
                    btn.setTextColor(Color.parseColor("#092161"));
                    errorType = "stats";
                    if (retryCountdown != null) {
                        retryCountdown.countdownTimer.cancel();
                    }
                    // Error mode replaces any running countdown with a new one for "stats"; the
                    // button stays disabled until that timer acts on it.
                    retryCountdown = new RetryCountdown(0, 1000, 10, this, "stats");
                }
            } else {
                logItemViewOnce("yan_nodata");
                ispTitle.setVisibility(View.INVISIBLE);
                dlTitle.setVisibility(View.INVISIBLE);
                ulTitle.setVisibility(View.INVISIBLE);
                pingTitle.setVisibility(View.INVISIBLE);
                infoPanel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                infoBox.setBackgroundColor(Color.parseColor("#FFFFFF"));
                String s = getResources().getString(R.string.noStatsTxt1) + "  . " + getResources().getString(R.string.noStatsTxt2) + " " + getResources().getString(R.string.noStatsTxt3) + ".";
                SpannableStringBuilder sb = new SpannableStringBuilder(s);
                // The icon replaces the character right after noStatsTxt1, which sits between the
                // two spaces in "  . ".
                sb.setSpan(new IconSpan(this, R.drawable.circle_area_icon), getResources().getString(R.string.noStatsTxt1).length() + 1, getResources().getString(R.string.noStatsTxt1).length() + 2, 18);
                // The link colour covers noStatsTxt3 up to but not including the closing period.
                sb.setSpan(new ForegroundColorSpan(Color.BLUE), s.indexOf(getResources().getString(R.string.noStatsTxt3)), s.length() - 1, 33);
                infoTxt.setText(sb, TextView.BufferType.SPANNABLE);
                infoTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // 91, 181 and -1 are the unset markers for latitude, longitude and
                        // zoom; the camera is moved only once all three are set.
                        if (!(cameraLatitude == 91 || cameraLongitude == 181 || cameraZoomLevel == -1)) {
                            moveCamera(cameraLatitude, cameraLongitude, cameraZoomLevel);
                        }
                    }
                });
                btn.setVisibility(View.GONE);
                helpTxt.setVisibility(View.VISIBLE);
                if (retryCountdown != null) {
                    retryCountdown.countdownTimer.cancel();
                }
            }
        }
    }

    private void saveResult(int ping, int jitter, int download, int upload, int signalLevel) {
        // Nothing is stored while any of download, upload or latency still holds -1.
        if (downloadSpeed != -1 && uploadSpeed != -1 && latencyMs != -1) {
            Calendar c = Calendar.getInstance();
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(c.getTime());
            // Encoded flags: units from the argument, tens from signalBars, hundreds from connectionClass
            int score = signalLevel + signalBars * 10;
            // A zero or negative connection class adds nothing, so it reads the same as a class of 0
            // in the hundreds place.
            score += connectionClass > 0 ? connectionClass * 100 : 0;
            String serverLabel = getSelectedServerLabel(false);
            // A fresh ServerList is opened per save and closed right after the insert; if
            // insertResult throws, close is not reached.
            resultStore = new ServerList(getApplicationContext());
            resultStore.open();
            resultStore.insertResult(resultId, download, upload, ping, jitter, dateStr, "", score, latitude, longitude, publicIp, ispName, serverLabel, bytesReceived, bytesSent, shareUrl);
            resultStore.close();
        }
    }

    private boolean isAnyDialogShowing() {
        return (feedbackDialog != null && feedbackDialog.isShowing()) || ((noAdsDialog != null && noAdsDialog.isShowing()) || ((serverListDialog != null && serverListDialog.isShowing()) || (webDialog != null && webDialog.isShowing())));
    }

    private void startMeasurement() {
        logItemView("i_start");
        sendTextMessage("scrollToTopPosition", "do");
        // Without a connection the test is not started and only the button is enabled again.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            requestLocation(false, false, false, 0);
            if (Main.testsServer == null || TextUtils.isEmpty(Main.testsServer) || Main.testsServer.equals("-1")) {
                // Automatic selection proceeds only when at least one usable server is found;
                // otherwise the start button is enabled again and the user is told there is no
                // server connection.
                if (getServerList(false).size() >= 1) {
                    enableStartButton();
                    if (activityResumed) {
                        startTest();
                        return;
                    }
                    return;
                }
                enableStartButton();
                logItemView("conn_err_server");
                showToast(getResources().getString(R.string.brakPolaczeniaSerwerTxt));
                return;
            }
            // A fixed server is checked in the background; any result other than Integer 1,
            // including null, resets the choice to automatic ("-1"), saves that, and retries with
            // automatic selection if servers exist.
            new ServerCheckTask(new ResultCallback() {
                @Override
                public void onResult(Object status) {
                    if (status == null || !status.equals(Integer.valueOf(1))) {
                        enableStartButton();
                        AppPrefs.setSelectedServerId(MainActivity.this, "-1");
                        Main.testsServer = "-1";
                        if (getServerList(false).size() >= 1) {
                            logItemView("switch_to_auto");
                            showToast(getResources().getString(R.string.switchToAutoTxt));
                            if (activityResumed) {
                                startTest();
                            }
                        } else {
                            logItemView("conn_err_server_switch_to_auto");
                            showToast(getResources().getString(R.string.brakPolaczeniaSerwerTxt));
                        }
                    } else {
                        enableStartButton();
                        if (activityResumed) {
                            startTest();
                        }
                    }
                }
            }, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            return;
        }
        enableStartButton();
        logItemView("conn_err_device");
        showToast(getResources().getString(R.string.brakPolaczeniaTxt));
    }

    private boolean allProbesFinished(List<LatencyProbe> results) {
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).running) {
                return false;
            }
        }
        return true;
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // 0 is ConnectionResult.SUCCESS; a resolvable error shows the system dialog with request
        // code 10000, and the method still returns false.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (apiAvailability.isUserResolvableError(resultCode)) {
            apiAvailability.getErrorDialog(this, resultCode, 10000).show();
        }
        return false;
    }

    private void saveAndPostResult(int ping, int jitter, int download, int upload, int signalLevel) {
        // The result is saved locally before the upload task starts, so a failed upload leaves the
        // local record in place.
        saveResult(ping, jitter, download, upload, signalLevel);
        new ResultPostTask(this, longitude, latitude, accuracy, locationProviderType, ping, download, upload, resultJson.toString(), CellNetworkInfo.getCountryCode(getApplicationContext()), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void enableStartButton() {
        Button startBtn = (Button) findViewById(R.id.startButton);
        if (startBtn != null) {
            startBtn.setEnabled(true);
        }
    }

    private int countActiveServers() {
        int activeServers = 0;
        if (Main.servers != null && Main.servers.size() > 0) {
            for (int i = 0; i < Main.servers.size(); i++) {
                if (Main.servers.get(i).getStatus() == 1) {
                    activeServers++;
                }
            }
        }
        return activeServers;
    }

    private void requestFallbackLocation(boolean singleUpdate) {
        // Either fine or coarse permission counts as granted, so granted can be true with
        // only coarse access.
        boolean granted =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        if (granted) {
            long now = System.currentTimeMillis();

            new Handler(Looper.getMainLooper()).post(
                    new RouteLoadTask(this,
                            granted,
                            now,
                            singleUpdate)
            );
        } else if (singleUpdate) {
            // Without permission and when asked, the location state is set to -3 and a retry timer is
            // stored in the shared static field, replacing any earlier one.
            locationState = -3;
            MainActivity.locationPoller =
                    new StatusPoller(500, 1000, this, -3);
        }
    }


    /**
     * Builds up to three candidates from slots 0 to 2, skipping null servers and those with an
     * empty host.
     */
    private ArrayList<Server> getServerList(boolean distinctOnly) {
        ArrayList<Server> uniqueServers = new ArrayList<>();
        int maxSlots = 3;
        for (int i = 0; i < maxSlots; i++) {
            // selectServer is called afresh for each check below, so every test can repeat the
            // selection and its lookup. With distinctOnly a server already in the list is skipped.
            if (!distinctOnly || !uniqueServers.contains(selectServer(i))) {
                if (selectServer(i) == null) {
                    continue;
                }
                if (TextUtils.isEmpty(selectServer(i).getAddress().getHost())) {
                    continue;
                }
                uniqueServers.add(selectServer(i));
            }
        }
        return uniqueServers;
    }

    private Server selectServer(int preferredIndex) {
        // Only indexes above 2 are reduced; 5 becomes 2. A negative index is not changed and would
        // give a negative modulo below.
        if (preferredIndex > 2) {
            preferredIndex %= 3;
        }
        ArrayList<Server> priorityServers = new ArrayList<>();
        for (int i = 0; i < Main.servers.size(); i++) {
            if (Main.servers.get(i).isEnabled()) {
                priorityServers.add(Main.servers.get(i));
            }
        }
        ArrayList<Server> enabledServers = new ArrayList<>();
        if (priorityServers.size() > 0) {
            for (int i = 0; i < priorityServers.size(); i++) {
                if (priorityServers.get(i).getStatus() == 1) {
                    enabledServers.add(priorityServers.get(i));
                }
            }
        }
        Server selected = new Server();
        // With no fixed server ("-1", empty or null) the choice rotates through enabled servers
        // with status 1 first, then through any enabled server; e.g. index 2 with two candidates
        // picks the first. If neither list has entries, an empty Server is returned.
        if (Main.testsServer == null || TextUtils.isEmpty(Main.testsServer) || Main.testsServer.equals("-1")) {
            if (enabledServers.size() > 0) {
                selected = enabledServers.get(preferredIndex % enabledServers.size());
            } else if (priorityServers.size() > 0) {
                selected = priorityServers.get(preferredIndex % priorityServers.size());
            }
        } else {
            String target = Main.testsServer;
            // A fixed server is matched by its id as a decimal string; if none matches, the empty
            // Server from above is returned.
            for (int i = 0; i < Main.servers.size(); i++) {
                if (Integer.valueOf(Main.servers.get(i).getId()).toString().equals(target)) {
                    selected = Main.servers.get(i);
                    break;
                }
            }
        }
        // Count servers that resolve to an IPv6 address
        try {
            if (InetAddress.getByName(selected.getAddress().getHost()) instanceof Inet6Address) {
                ipv6ServerCount++;
            }
        } catch (Exception ignored) {
        }
        if (FireProbeApp.debugLogging) {
            Log.e("SERVER", "SELECTED SERVER: " + selected.getName() + " " + selected.getLabel());
        }
        return selected;
    }

	public void setupReferrer ()
	{
		referrerClient = InstallReferrerClient.newBuilder(MainActivity.this).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished (int responseCode) {
				// Only response code 0 reads the referrer; the connection is closed whatever the
				// code.
				if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
					handleInstallReferrer();
				}
				referrerClient.endConnection();
			}

			@Override
			public void onInstallReferrerServiceDisconnected () {

			}
		});
	}

	/**
	 * Reads the referrer of the open client, stores a hash of the utm_source value, or "-" when
	 * the URL is empty. Only the first parameter containing utm_source is used; the loop breaks
	 * after it.
	 */
	public void handleInstallReferrer ()
	{
		try {
			ReferrerDetails response = referrerClient.getInstallReferrer();
			if (null != response) {
				String referrerUrl = response.getInstallReferrer();
				if (!TextUtils.isEmpty(referrerUrl)) {
					String referrerDecoded = URLDecoder.decode(referrerUrl, "UTF-8");
					String params[] = referrerDecoded.split("&");
					if (params.length > 0) {
						for (String v: params) {
							if (v.contains("utm_source")) {
								String source = "-";
								if (v.contains("utm_source%3D")) {
									// The value may still be percent-encoded after one decode
									// pass, so the encoded "%3D" form is checked first. The offset
									// 13 is the length of "utm_source%3D", so the substring starts
									// right after the separator.
									source = v.substring(v.indexOf("utm_source%3D") + 13);
									source = HashUtils.hash(source);
									AppPrefs.saveReferrer(FireProbeApp.getAppContext(), source);
								} else if (v.contains("utm_source=")) {
									// The offset 11 is the length of "utm_source=". A parameter
									// such as "utm_source=abc" yields "abc", which is hashed
									// before it is saved.
									source = v.substring(v.indexOf("utm_source=") + 11);
									source = HashUtils.hash(source);
									AppPrefs.saveReferrer(FireProbeApp.getAppContext(), source);
								} else {
									AppPrefs.saveReferrer(FireProbeApp.getAppContext(), "-");
								}
								break;
							}
						}
					} else {
						AppPrefs.saveReferrer(FireProbeApp.getAppContext(), "-");
					}
				} else {
					AppPrefs.saveReferrer(FireProbeApp.getAppContext(), "-");
				}

			}
		} catch (RemoteException | UnsupportedEncodingException exception) {

			return;
		}
	}


	public void moveToDefaultPosition () {
		if (latitude != 91 && longitude != 181) {
			cameraMoving = true;
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude))  // Sets the new camera position
					.zoom(11.5);
			if (null != mapboxMap) mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()), 1000);
		}
	}

	public void moveToPosition(double latitude, double longitude) {

		// The first call sends a scroll message once; later calls only move the camera.
		if (!scrolledToMap) {
			scrolledToMap = true;
			sendTextMessage("scrollToTopPosition", "do");
		}

		if (latitude != 91 && longitude != 181) {
			cameraMoving = true;
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude))  // Sets the new camera position
					.zoom(11.5);
			if (null != mapboxMap) mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()), 1000);
		}
	}

	/**
	 * Without a valid position the camera falls back to a fixed default target at zoom 11.5.
	 * forceCamera is set only on the valid branch.
	 */
	public void moveToPositionAndZoom(double latitude, double longitude, double zoom) {
		if (latitude != 91 && longitude != 181) {
			cameraMoving = true;
			cameraMoved = true;
			lastCameraMoveNanos = System.nanoTime();
			forceCamera = true;
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude))  // Sets the new camera position
					.zoom(zoom);                       // Sets the zoom
			if (null != mapboxMap) mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()), 1000);
		} else {
			cameraMoving = true;
			cameraMoved = true;
			lastCameraMoveNanos = System.nanoTime();
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(40.7127281, -74.0060152))  // Sets the new camera position
					.zoom(11.5);
			if (null != mapboxMap) mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()), 1000);
		}
	}

	public void moveCamera(double latitude, double longitude, double zoom) {
		if (latitude != 91 && longitude != 181) {
			cameraMoving = true;
			CameraPosition.Builder position = new CameraPosition.Builder()
					.target(new LatLng(latitude, longitude))  // Sets the new camera position
					.zoom(zoom);                       // Sets the zoom
			if (null != mapboxMap) mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position.build()), 1000);
		}
	}

	public void removeBoundsLayers ()
	{
		// Layer "data-bouds" must be removed before its source "geojson-source", because a style
		// source cannot be removed while a layer still uses it. drawSearchBounds relies on these
		// exact ids.
		mapboxMap.getStyle().removeLayer("data-bouds");
		mapboxMap.getStyle().removeSource("geojson-source");
	}

	/**
	 * The send methods use static handlers, which must be set before any of them is called.
	 */
	public void sendStringMessage (String key, String message) {
		Message msg = uiHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, message);
		msg.setData(bundle);
		uiHandler.sendMessage(msg);
	}

	public void sendTextMessage (String key, String message) {
		Message msg = textHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, message);
		msg.setData(bundle);
		textHandler.sendMessage(msg);
	}

	/**
	 * Does nothing once the camera has moved or before the map exists. Data is loaded only
	 * when neither a test nor a server check is running.
	 */
	public void loadInitData ()
	{
		if (!cameraMoved && mapboxMap != null) {
			if (latitude != 91 && longitude != 181) {
				cameraMoving = true;
				forceCamera = true;
				CameraPosition.Builder position = new CameraPosition.Builder()
						.target(new LatLng(latitude, longitude))  // Sets the new camera position
						.zoom(11.5);
				// The camera is set without animation, so the visible region read below already
				// reflects the new target.
				if (null != mapboxMap) mapboxMap.setCameraPosition(position.build());
			}

			if (mapboxMap != null && mapboxMap.getCameraPosition().target != null) {
				LatLngBounds bounds = mapboxMap.getProjection().getVisibleRegion().latLngBounds;
				LatLng coordinates[] = bounds.toLatLngs();
				// The radius comes from the first two corners of the visible bounds, so it follows
				// the current zoom.
				double radius = searchRadiusKm(coordinates[0].getLatitude(), coordinates[0].getLongitude(),
						coordinates[1].getLatitude(), coordinates[1].getLongitude());

				if (!FireProbeApp.testInProgress && !FireProbeApp.serverCheckRunning) {
					LoadDataTask initializeTask = new LoadDataTask(
							MainActivity.this,
							mapboxMap.getCameraPosition().target.getLatitude(),
							mapboxMap.getCameraPosition().target.getLongitude(),
							radius,
							mapboxMap.getCameraPosition().zoom);

					initializeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}
		}

	}

	public void sendIntMessage (String key, int value) {
		Message msg = progressHandler.obtainMessage();
		Bundle bundle = new Bundle();
		// Values above 100 are clamped to 100 before they reach the progress handler; negative
		// values pass unchanged.
		bundle.putInt(key, value > 100 ? 100 : value);
		msg.setData(bundle);
		progressHandler.sendMessage(msg);
	}

	public void sendDoubleMessage (String key, double value) {
		Message msg = speedHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putDouble(key, value);
		msg.setData(bundle);
		speedHandler.sendMessage(msg);
	}

	public void sendVisibilityMessage (String key, String value) {
		Message msg = visibilityHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		visibilityHandler.sendMessage(msg);
	}

	@Override
	protected void attachBaseContext (Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	// Draws the search area around the camera target and looks up the country under it
	public void drawSearchBounds (Style style, LatLngBounds bounds, boolean loadSpeedInfo) {
		// lastBoundsVersion records which bounds version was drawn, so later code can compare it
		// against boundsVersion.
		if (mapboxMap != null && mapboxMap.getCameraPosition().target != null) {
			lastBoundsVersion = boundsVersion;
			// The old search layer, its source and the country layer are removed first; adding a
			// source or layer whose id already exists in the style would fail.
			mapboxMap.getStyle().removeLayer("data-bouds");
			mapboxMap.getStyle().removeSource("geojson-source");
			mapboxMap.getStyle().removeLayer("countries-layer");
			LatLng coordinates[] = bounds.toLatLngs();
			List<List<Point>> polygon = new ArrayList<>();
			List<Point> ring = new ArrayList<>();
			double radius = searchRadiusKm(coordinates[0].getLatitude(), coordinates[0].getLongitude(),
					coordinates[1].getLatitude(), coordinates[1].getLongitude());
			// The circle points are laid out as longitude and latitude pairs, the order GeoJSON
			// Point expects.
			for (LatLng point : (Stack<LatLng>) buildCircle(mapboxMap.getCameraPosition().target.getLatitude(),
					mapboxMap.getCameraPosition().target.getLongitude(), radius)) {
				ring.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
			}
			polygon.add(ring);
			FeatureCollection collection = FeatureCollection.fromFeature(Feature.fromGeometry(Polygon.fromLngLats(polygon)));
			style.addSource(new GeoJsonSource("geojson-source", collection));
			Layer layer = new FillLayer("data-bouds", "geojson-source");
			layer.setProperties(PropertyFactory.fillColor("#00BAFF"));
			layer.setProperties(PropertyFactory.fillOpacity(0.3F));
			style.addLayer(layer);
			// countryIso is reset on each draw, so a failed lookup never leaves the previous
			// country in place.
			countryIso = "";
			if (style.getSource("countries") != null && style.getLayer("countries-layer") == null) {
				FillLayer countriesLayer = new FillLayer("countries-layer", "countries");
				countriesLayer.setSourceLayer("countries");
				countriesLayer.setProperties(PropertyFactory.fillColor("#00BAFF"));
				// An opacity of 0 keeps the country layer invisible while still letting
				// queryRenderedFeatures hit it at the screen centre.
				countriesLayer.setProperties(PropertyFactory.fillOpacity(0.0F));
				style.addLayer(countriesLayer);
				if (mapboxMap.getCameraPosition().target != null) {
					PointF center = mapboxMap.getProjection().toScreenLocation(mapboxMap.getCameraPosition().target);
					List<Feature> features = mapboxMap.queryRenderedFeatures(center, "countries-layer");
					// Only the top feature under the centre is used. An empty result leaves
					// countryIso as "".
					if (features.size() > 0) {
						Feature feature = features.get(0);
						if (feature.properties() != null && feature.properties().get("ISO_A3") != null) {
							countryIso = feature.properties().get("ISO_A3").getAsString();
						}
					}
				}
			}
			// Speed info is requested only once the camera has moved at least once.
			if (loadSpeedInfo && cameraMoved) {
				new SpeedInfoTask(MainActivity.this,
						mapboxMap.getCameraPosition().target.getLatitude(),
						mapboxMap.getCameraPosition().target.getLongitude(),
						radius,
						countryIso).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Choose what to do based on the request code

		switch (requestCode) {
			case 54274: {
				// The hint and retry timer run only when both fine and coarse location are denied.
				// With either permission granted, location is requested.
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					updateLocationHint(2);
					locationState = -6;
					// The timer is stored in a static field, so any earlier timer reference is
					// replaced rather than kept.
					MainActivity.locationPoller = new StatusPoller(500, 1000, MainActivity.this, -6);
				} else {
					updateLocationHint(0);
					if (checkPlayServices()) {
						requestLocation(true, false, true, 1);
					} else {
						requestFallbackLocation(true);
					}
				}
				break;
			}

			case 54275: {
				if (resultCode == RESULT_OK) {
					updateLocationHint(0);
					requestLocation(true, true, true,0);
				} else if (resultCode == RESULT_CANCELED) {
					updateLocationHint(2);
					locationState = -5;
					MainActivity.locationPoller = new StatusPoller(500, 1000, MainActivity.this, -5);
				}
				break;
			}

			case 154275: {
				if (resultCode == RESULT_OK) {
					updateLocationHint(0);
					requestLocation(true, true, false, 0);
				} else if (resultCode == RESULT_CANCELED) {
					// This request code, unlike 54275, starts no retry timer on cancel.
					updateLocationHint(2);
				}
				break;
			}
		}
	}
    private int latency;
    private String sharingUrl;
    double lastLongitude = 181.0;
    private int buttonSize = 0;

    /**
     * Receives progress messages and moves the speed indicator. It holds the activity only weakly,
     * so a queued message cannot keep a finished activity alive; if the activity is gone the
     * message is dropped.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference activityRef;

        public ProgressHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Points the handler at a new activity, for example after the activity is recreated, so
         * later messages update the screen that is shown now.
         */
        public void setActivity(MainActivity activity) {
            activityRef.clear();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            Activity activity = (MainActivity) activityRef.get();
            if (activity != null) {
                BaseBundle data = message.getData();
                SpeedIndicator indicator = (SpeedIndicator) activity.findViewById(net.velnodex.android.R.id.speed_indicator);
                // A message without "progress" reads as -1 and is ignored, so only values of 0 or
                // more reach the indicator.
                int progress = data.getInt("progress", -1);
                if (progress >= 0 && indicator != null) {
                    indicator.setProgress(progress);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Mapbox.getInstance(this);
        setContentView(net.velnodex.android.R.layout.start_layout);
        View adView = findViewById(net.velnodex.android.R.id.main_ad);
        if (adView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adView.getLayoutParams());
            params.height = -1;
            params.width = Main.getScreenWidth(this) * 9 / 10;
            params.setMargins(0, FireProbeApp.dpToPx(10), 0, FireProbeApp.dpToPx(10));
            adView.setLayoutParams(params);
        }
        View errorButton = findViewById(net.velnodex.android.R.id.mapStatsInfoErrorBtn);
        if (errorButton != null) {
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.logItemView("a_error_show_try_again_stats");
                    if (MainActivity.this.mapboxMap != null && MainActivity.this.mapboxMap.getStyle() != null) {
                        MainActivity.this.drawSearchBounds(MainActivity.this.mapboxMap.getStyle(), MainActivity.this.mapboxMap.getProjection().getVisibleRegion().latLngBounds, true);
                    }
                    if (MainActivity.retryCountdown != null) {
                        MainActivity.retryCountdown.countdownTimer.cancel();
                    }
                }
            });
        }
        LinearLayout searchItem1 = (LinearLayout) findViewById(net.velnodex.android.R.id.searchGeoMapItem1);
        LinearLayout searchItem2 = (LinearLayout) findViewById(net.velnodex.android.R.id.searchGeoMapItem2);
        LinearLayout searchItem3 = (LinearLayout) findViewById(net.velnodex.android.R.id.searchGeoMapItem3);
        // The three result rows are wired by slot: one result shows only in the middle row, two
        // results use the outer rows, three use all rows. Changing how rows are filled means
        // changing all three listeners together.
        if (searchItem1 != null && searchItem2 != null && searchItem3 != null) {
            // A single result sits in the middle slot, two results in the outer slots, three in all slots
            searchItem1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // With zero or one result the first row is not in use, so the click only
                    // closes the list and clears the search text.
                    if (MainActivity.this.searchResults.size() != 0 && MainActivity.this.searchResults.size() != 1) {
                        if (MainActivity.this.searchResults.size() == 2) {
                            MainActivity.this.moveToPosition(((GeoPlace) MainActivity.this.searchResults.get(0)).getLatitude(), ((GeoPlace) MainActivity.this.searchResults.get(0)).getLongitude());
                        } else if (MainActivity.this.searchResults.size() == 3) {
                            MainActivity.this.moveToPosition(((GeoPlace) MainActivity.this.searchResults.get(0)).getLatitude(), ((GeoPlace) MainActivity.this.searchResults.get(0)).getLongitude());
                        }
                    }
                    // Every row click hides all three rows, closes the keyboard and empties the
                    // search field, whether or not the map moved.
                    searchItem1.setVisibility(View.GONE);
                    searchItem2.setVisibility(View.GONE);
                    searchItem3.setVisibility(View.GONE);
                    if (MainActivity.this.findViewById(android.R.id.content) != null) {
                        ((InputMethodManager) MainActivity.this.getSystemService("input_method"))
                                .hideSoftInputFromWindow(clicked.getWindowToken(), 0);
                    }
                    TextView searchText = MainActivity.this.findViewById(net.velnodex.android.R.id.searchGeoMapEdt);
                    if (searchText != null) {
                        // Emptying the field fires afterTextChanged again, which starts one more
                        // search with an empty query.
                        searchText.setText("");
                    }
                }
            });
            searchItem2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // The middle row maps to entry 0 when there is a single result and to entry 1
                    // when there are three; with two results it is hidden, so a click there moves
                    // nothing.
                    if (MainActivity.this.searchResults.size() != 0) {
                        if (MainActivity.this.searchResults.size() == 1) {
                            MainActivity.this.moveToPosition(((GeoPlace) MainActivity.this.searchResults.get(0)).getLatitude(), ((GeoPlace) MainActivity.this.searchResults.get(0)).getLongitude());
                        } else if (MainActivity.this.searchResults.size() != 2 && MainActivity.this.searchResults.size() == 3) {
                            MainActivity.this.moveToPosition(((GeoPlace) MainActivity.this.searchResults.get(1)).getLatitude(), ((GeoPlace) MainActivity.this.searchResults.get(1)).getLongitude());
                        }
                    }
                    searchItem1.setVisibility(View.GONE);
                    searchItem2.setVisibility(View.GONE);
                    searchItem3.setVisibility(View.GONE);
                    if (MainActivity.this.findViewById(android.R.id.content) != null) {
                        ((InputMethodManager) MainActivity.this.getSystemService("input_method"))
                                .hideSoftInputFromWindow(clicked.getWindowToken(), 0);
                    }
                    TextView searchText = MainActivity.this.findViewById(net.velnodex.android.R.id.searchGeoMapEdt);
                    if (searchText != null) {
                        searchText.setText("");
                    }
                }
            });
            searchItem3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // The third row holds the second of two results or the third of three, so the
                    // entry index depends on the list size.
                    if (MainActivity.this.searchResults.size() != 0 && MainActivity.this.searchResults.size() != 1) {
                        if (MainActivity.this.searchResults.size() == 2) {
                            MainActivity.this.moveToPosition(((GeoPlace) MainActivity.this.searchResults.get(1)).getLatitude(), ((GeoPlace) MainActivity.this.searchResults.get(1)).getLongitude());
                        } else if (MainActivity.this.searchResults.size() == 3) {
                            MainActivity.this.moveToPosition(((GeoPlace) MainActivity.this.searchResults.get(2)).getLatitude(), ((GeoPlace) MainActivity.this.searchResults.get(2)).getLongitude());
                        }
                    }
                    searchItem1.setVisibility(View.GONE);
                    searchItem2.setVisibility(View.GONE);
                    searchItem3.setVisibility(View.GONE);
                    if (MainActivity.this.findViewById(android.R.id.content) != null) {
                        ((InputMethodManager) MainActivity.this.getSystemService("input_method"))
                                .hideSoftInputFromWindow(clicked.getWindowToken(), 0);
                    }
                    TextView searchText = MainActivity.this.findViewById(net.velnodex.android.R.id.searchGeoMapEdt);
                    if (searchText != null) {
                        searchText.setText("");
                    }
                }
            });
        }
        View mapLayout = findViewById(net.velnodex.android.R.id.geoMapViewLayout);
        View searchLayout = findViewById(net.velnodex.android.R.id.geoMapViewSearch);
        if (searchLayout != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(searchLayout.getLayoutParams());
            params.height = -2;
            if (mapLayout != null && (mapLayout.getTag().equals("large") || mapLayout.getTag().equals("xlarge"))) {
                params.width = Main.getScreenWidth(this) * 35 / 100;
            } else {
                params.width = Main.getScreenWidth(this) * 45 / 100;
            }
            params.setMargins(FireProbeApp.dpToPx(10), FireProbeApp.dpToPx(10), 0, 0);
            searchLayout.setLayoutParams(params);
        }
        EditText searchEdit = (EditText) findViewById(net.velnodex.android.R.id.searchGeoMapEdt);
        if (searchEdit != null) {
            searchEdit.setBackground(getResources().getDrawable(net.velnodex.android.R.drawable.button_map_rounded));
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    if (MainActivity.this.mapboxMap != null && MainActivity.this.mapboxMap.getStyle() != null) {
                        // The edit time is stored before the search starts so that other code can
                        // tell how recent the last map search input is.
                        MainActivity.this.lastMapEditNanos = System.nanoTime();
                        // An empty field counts as a finished search, so the keyboard is closed
                        // instead of waiting for more input.
                        if (editable != null && editable.length() == 0
                                && MainActivity.this.findViewById(android.R.id.content) != null) {
                            ((InputMethodManager) MainActivity.this.getSystemService("input_method"))
                                    .hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                        }
                        // The search is run around the map centre and zoom, so no search starts
                        // until the camera has a target. The zoom is cut to a whole number.
                        if (MainActivity.this.mapboxMap != null && MainActivity.this.mapboxMap.getCameraPosition().target != null) {
                            new SearchTask(MainActivity.this, MainActivity.this.mapboxMap.getCameraPosition().target.getLatitude(),
                                    MainActivity.this.mapboxMap.getCameraPosition().target.getLongitude(), (int) MainActivity.this.mapboxMap.getCameraPosition().zoom,
                                    editable.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
        }
        layoutStatsViews();
        // The handlers are static and outlive this activity. A recreated activity takes over the
        // existing handler instead of making a new one, so messages already queued still reach the
        // current screen.
        if (MainActivity.uiHandler == null) {
            MainActivity.uiHandler = new FeedbackHandler(this);
        } else {
            MainActivity.uiHandler.setActivity(this);
        }
        if (MainActivity.progressHandler == null) {
            MainActivity.progressHandler = new ProgressHandler(this);
        } else {
            MainActivity.progressHandler.setActivity(this);
        }
        if (MainActivity.speedHandler == null) {
            MainActivity.speedHandler = new SpeedHandler(this);
        } else {
            MainActivity.speedHandler.setActivity(this);
        }
        if (MainActivity.textHandler == null) {
            MainActivity.textHandler = new TextHandler(this);
        } else {
            MainActivity.textHandler.setActivity(this);
        }
        if (MainActivity.visibilityHandler == null) {
            MainActivity.visibilityHandler = new LayoutVisibilityHandler(this);
        } else {
            MainActivity.visibilityHandler.setActivity(this);
        }
        analytics = FirebaseAnalytics.getInstance(this);
        // -1 and "-" mean "not measured yet". Measured values are never negative, so code that
        // reads these fields can tell the two apart.
        downloadSpeed = -1;
        uploadSpeed = -1;
        latency = -1;
        latencyMs = -1;
        liveDownload = -1;
        liveUpload = -1;
        liveLatency = -1;
        bytesReceived = -1L;
        bytesSent = -1L;
        downloadDone = false;
        uploadDone = false;
        pingDone = false;
        this.ispName = "-";
        this.publicIp = "-";
        this.orgName = "-";
        // Set on every create, so each new instance of this screen starts with an ad pending
        // again.
        adPending = true;
        SpeedIndicator indicator = (SpeedIndicator) findViewById(net.velnodex.android.R.id.speed_indicator);
        View scrollView = findViewById(net.velnodex.android.R.id.startLayoutScrollView);
        if (indicator != null && mapLayout != null && scrollView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(indicator.getLayoutParams());
            if (!mapLayout.getTag().equals("large") && !mapLayout.getTag().equals("xlarge")) {
                params.width = Main.getScreenWidth(this) * 100 / 100;
            } else {
                params.width = Main.getScreenWidth(this) * 70 / 100;
            }
            // The indicator is made square, height equal to width, with one sixth padding on every
            // side. For example, a 1080 px wide phone screen gives a 1080 px square with 180 px
            // padding and a 32 px bar.
            indicator.setPaddingBottom((params.height = params.width) / 6);
            indicator.setPaddingTop(params.width / 6);
            indicator.setPaddingLeft(params.width / 6);
            indicator.setPaddingRight(params.width / 6);
            indicator.setBarWidth(params.width * 3 / 100);
            indicator.setBgWidth(params.width * 3 / 100);
            params.addRule(14);
            params.addRule(10);
            indicator.setBarColor(-16178847);
            int[] mapLocation = new int[2];
            mapLayout.getLocationInWindow(mapLocation);
            int[] scrollLocation = new int[2];
            scrollView.getLocationInWindow(scrollLocation);
            // The screen position of the map is corrected by the current scroll offset and then
            // made relative to the scroll view. This places the indicator over the map even when
            // the screen opens already scrolled.
            params.setMargins(0, (mapLocation[1] += scrollView.getScrollY()) - scrollLocation[1], 0, 0);
            indicator.setLayoutParams(params);
            // The indicator takes every touch, so the map below it cannot be panned through it.
            indicator.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
        }
        // buttonSize is derived from the map card's width as given in its layout, a smaller share
        // on large screens. Most of the map controls below are sized from it, so this block must
        // run before them.
        if (mapLayout != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mapLayout.getLayoutParams());
            if (!mapLayout.getTag().equals("large") && !mapLayout.getTag().equals("xlarge")) {
                // If the layout width is a match_parent or wrap_content constant (negative),
                // buttonSize comes out as zero or negative, and every control sized from it does
                // the same.
                buttonSize = params.width / 11;
            } else {
                buttonSize = params.width / 13;
            }
        }
        Button startButton = (Button) findViewById(net.velnodex.android.R.id.startButton);
        if (startButton != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(startButton.getLayoutParams());
            params.height = Main.getScreenHeight(this) / 20;
            params.width = Main.getScreenWidth(this) * 4 / 10;
            params.addRule(14);
            params.addRule(3, net.velnodex.android.R.id.geoMapViewLayout);
            // A negative top margin of half its height lets the start button overlap the lower
            // edge of the map by half.
            params.setMargins(0, -(params.height / 2), 0, 0);
            startButton.setLayoutParams(params);
        }
        View hintLayout = findViewById(net.velnodex.android.R.id.locationHintLayout);
        if (hintLayout != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(hintLayout.getLayoutParams());
            params.height = -2;
            if (mapLayout != null) {
                if (!mapLayout.getTag().equals("large") && !mapLayout.getTag().equals("xlarge")) {
                    params.width = Main.getScreenWidth(this) * 4 / 10;
                } else {
                    params.width = Main.getScreenWidth(this) * 3 / 10;
                }
            }
            params.gravity = 53;
            // The hint sits to the left of the map button column: its right margin is the column's
            // 10 dp margin, plus 5 dp, plus one button width.
            params.setMargins(0, FireProbeApp.dpToPx(14), FireProbeApp.dpToPx(15) + buttonSize, 0);
            hintLayout.setLayoutParams(params);
            hintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hint click depends on the hint state. In state 1 it behaves like the
                    // centre-on-user button, in 4 like the server picker. State 2 moves on to 3,
                    // and 3 hides the hint (state 0). Other states do nothing.
                    if (MainActivity.this.locationHintState == 1) {
                        View centerButton = MainActivity.this.findViewById(net.velnodex.android.R.id.centerUserBtn);
                        if (centerButton != null) {
                            centerButton.performClick();
                        }
                    } else if (MainActivity.this.locationHintState == 2) {
                        MainActivity.this.updateLocationHint(3);
                    } else if (MainActivity.this.locationHintState == 3) {
                        MainActivity.this.updateLocationHint(0);
                    } else if (MainActivity.this.locationHintState == 4) {
                        View pickButton = MainActivity.this.findViewById(net.velnodex.android.R.id.pickServerBtn);
                        if (pickButton != null) {
                            pickButton.performClick();
                        }
                    }
                }
            });
        }
        View hintCloseButton = findViewById(net.velnodex.android.R.id.locationHintCloseBtn);
        if (hintCloseButton != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hintCloseButton.getLayoutParams());
            params.height = FireProbeApp.dpToPx(8);
            params.width = FireProbeApp.dpToPx(8);
            params.addRule(11);
            params.addRule(10);
            params.setMargins(0, FireProbeApp.dpToPx(4), FireProbeApp.dpToPx(4), 0);
            hintCloseButton.setLayoutParams(params);
        }
        View hintTriangle = findViewById(net.velnodex.android.R.id.locationHintTriangleImg);
        if (hintTriangle != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(hintTriangle.getLayoutParams());
            params.height = buttonSize;
            params.width = FireProbeApp.dpToPx(10);
            params.gravity = 53;
            params.setMargins(0, FireProbeApp.dpToPx(15), FireProbeApp.dpToPx(10) + buttonSize, 0);
            hintTriangle.setLayoutParams(params);
        }
        // The hint starts hidden. It depends on buttonSize, so it is set only after that value is
        // known.
        updateLocationHint(0);
        View mapCross = findViewById(net.velnodex.android.R.id.mapCrossView);
        if (mapCross != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mapCross.getLayoutParams());
            params.height = buttonSize / 2;
            params.width = buttonSize / 2;
            params.gravity = 17;
            mapCross.setLayoutParams(params);
        }
        View countryStatsButton = findViewById(net.velnodex.android.R.id.countryStatsBtn);
        if (countryStatsButton != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(countryStatsButton.getLayoutParams());
            params.height = buttonSize * 15 / 10;
            params.width = buttonSize * 15 / 10;
            params.gravity = 85;
            params.setMargins(0, 0, FireProbeApp.dpToPx(10), FireProbeApp.dpToPx(10));
            countryStatsButton.setLayoutParams(params);
            countryStatsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainActivity.this.mapboxMap != null && MainActivity.this.mapboxMap.getCameraPosition().target != null) {
                        // The 91/181/-1 values mean nothing is stored yet; they are outside valid
                        // latitude and longitude. Only the first click records the camera, so
                        // later clicks send that first position as the country-stats start point
                        // and the current centre apart from it.
                        if (MainActivity.this.countryStatsLat == 91.0 && MainActivity.this.countryStatsLon == 181.0
                                && MainActivity.this.countryStatsZoom == -1.0) {
                            MainActivity.this.countryStatsLat = MainActivity.this.mapboxMap.getCameraPosition().target.getLatitude();
                            MainActivity.this.countryStatsLon = MainActivity.this.mapboxMap.getCameraPosition().target.getLongitude();
                            MainActivity.this.countryStatsZoom = MainActivity.this.mapboxMap.getCameraPosition().zoom;
                        }
                        Intent intent = new Intent(null, null, MainActivity.this, CountryStatsActivity.class);
                        intent.putExtra("actDownload", MainActivity.this.downloadSpeed);
                        intent.putExtra("actUpload", MainActivity.this.uploadSpeed);
                        intent.putExtra("actLatency", MainActivity.this.latencyMs);
                        intent.putExtra("mapLatForCountryStats", MainActivity.this.countryStatsLat);
                        intent.putExtra("mapLonForCountryStats", MainActivity.this.countryStatsLon);
                        intent.putExtra("mapZoomForCountryStats", MainActivity.this.countryStatsZoom);
                        intent.putExtra("centerLatActCountryOnly", MainActivity.this.mapboxMap.getCameraPosition().target.getLatitude());
                        intent.putExtra("centerLonActCountryOnly", MainActivity.this.mapboxMap.getCameraPosition().target.getLongitude());
                        intent.putExtra("ISO_A3", MainActivity.this.countryIso);
                        // The flag asks Android not to animate the change of screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        MainActivity.this.startActivity(intent);
                    }
                }
            });
        }
        View mapButtons = findViewById(net.velnodex.android.R.id.geoMapViewButtons);
        if (mapButtons != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mapButtons.getLayoutParams());
            params.height = -1;
            params.width = buttonSize;
            params.gravity = 53;
            params.setMargins(0, FireProbeApp.dpToPx(10), FireProbeApp.dpToPx(10), 0);
            mapButtons.setLayoutParams(params);
        }
        View pickServerButton = findViewById(net.velnodex.android.R.id.pickServerBtn);
        if (pickServerButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pickServerButton.getLayoutParams());
            params.width = params.height = buttonSize;
            params.setMargins(0, 0, 0, 0);
            pickServerButton.setLayoutParams(params);
            pickServerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening the picker by hand hides a hint that pointed to the picker.
                    if (MainActivity.this.locationHintState == 4) {
                        MainActivity.this.updateLocationHint(0);
                    }
                    MainActivity.this.showServerListDialog();
                }
            });
        }
        ImageButton centerUserButton = (ImageButton) findViewById(net.velnodex.android.R.id.centerUserBtn);
        if (centerUserButton != null) {
            // Centering stays disabled until a location is available.
            centerUserButton.setEnabled(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(centerUserButton.getLayoutParams());
            params.width = params.height = buttonSize;
            params.setMargins(0, FireProbeApp.dpToPx(5), 0, 0);
            centerUserButton.setLayoutParams(params);
            centerUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // The first centering scrolls the page to the top, so the map is seen; later
                    // presses leave the scroll where it is.
                    if (!MainActivity.this.scrolledToMap) {
                        MainActivity.this.scrolledToMap = true;
                        MainActivity.this.sendTextMessage("scrollToTopPosition", "do");
                    }
                    // The button stays disabled while it shows the animation until the location
                    // request ends, which stops repeated requests.
                    centerUserButton.setEnabled(false);
                    centerUserButton.setImageDrawable(MainActivity.this.getResources()
                            .getDrawable(net.velnodex.android.R.drawable.user_center_anim));
                    ((AnimationDrawable) centerUserButton.getDrawable()).start();
                    MainActivity.this.requestLocation(true, true, true, 2);
                }
            });
        }
        LinearLayout connectionTypeLayout = (LinearLayout) findViewById(net.velnodex.android.R.id.connectionTypeLayout);
        if (connectionTypeLayout != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(connectionTypeLayout.getLayoutParams());
            params.height = -2;
            params.width = -2;
            params.addRule(14);
            params.addRule(3, net.velnodex.android.R.id.startButton);
            params.setMargins(0, 0, 0, FireProbeApp.dpToPx(3));
            connectionTypeLayout.setLayoutParams(params);
            connectionTypeLayout.setGravity(17);
        }
        View mapSummary = findViewById(net.velnodex.android.R.id.mapSummary);
        if (mapSummary != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mapSummary.getLayoutParams());
            if (mapLayout != null && (mapLayout.getTag().equals("large") || mapLayout.getTag().equals("xlarge"))) {
                params.height = Main.getScreenHeight(this) * 8 / 100;
                params.width = Main.getScreenWidth(this) * 45 / 100;
            } else {
                params.height = Main.getScreenHeight(this) * 9 / 100;
                params.width = Main.getScreenWidth(this) * 55 / 100;
            }
            params.gravity = 81;
            if (mapLayout != null && (mapLayout.getTag().equals("large") || mapLayout.getTag().equals("xlarge"))) {
                params.setMargins(0, 0, 0, FireProbeApp.dpToPx(50));
            } else {
                params.setMargins(0, 0, 0, FireProbeApp.dpToPx(30));
            }
            mapSummary.setLayoutParams(params);
        }
        LinearLayout summaryButtons = (LinearLayout) findViewById(net.velnodex.android.R.id.mapSummaryButtons);
        if (summaryButtons != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(summaryButtons.getLayoutParams());
            params.height = -2;
            if (mapLayout != null && (mapLayout.getTag().equals("large") || mapLayout.getTag().equals("xlarge"))) {
                params.width = Main.getScreenWidth(this) * 45 / 100;
            } else {
                params.width = Main.getScreenWidth(this) * 55 / 100;
            }
            params.gravity = 81;
            if (mapLayout != null && (mapLayout.getTag().equals("large") || mapLayout.getTag().equals("xlarge"))) {
                // The button row sits above the summary box: its bottom margin is the summary's
                // height plus 10 dp more than the summary's own bottom margin.
                params.setMargins(0, 0, 0, FireProbeApp.dpToPx(60) + Main.getScreenHeight(this) * 8 / 100);
            } else {
                params.setMargins(0, 0, 0, FireProbeApp.dpToPx(40) + Main.getScreenHeight(this) * 9 / 100);
            }
            summaryButtons.setLayoutParams(params);
            summaryButtons.setGravity(5);
        }
        View summaryCloseButton = findViewById(net.velnodex.android.R.id.mapSummaryCloseBtn);
        if (summaryCloseButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(summaryCloseButton.getLayoutParams());
            params.height = buttonSize * 80 / 100;
            params.width = buttonSize * 80 / 100;
            params.setMargins(0, 0, 0, 0);
            summaryCloseButton.setLayoutParams(params);
            summaryCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.sendVisibilityMessage("connectionTypeTxt", "8");
                    MainActivity.this.sendVisibilityMessage("ispTxt", "8");
                    MainActivity.this.sendVisibilityMessage("mapSummary", "8");
                    MainActivity.this.sendVisibilityMessage("mapSummaryButtons", "8");
                    // Closing the summary clears the done flags so the start button returns to its
                    // ready state before the statistics are reloaded.
                    MainActivity.this.pingDone = false;
                    MainActivity.this.downloadDone = false;
                    MainActivity.this.uploadDone = false;
                    MainActivity.this.sendTextMessage("startButtonRefreshText", "do");
                    new ResultsLoadTask(MainActivity.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            });
        }
        View summaryShareButton = findViewById(net.velnodex.android.R.id.mapSummaryShareBtn);
        if (summaryShareButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(summaryShareButton.getLayoutParams());
            params.height = buttonSize * 80 / 100;
            params.width = buttonSize * 80 / 100;
            params.setMargins(0, 0, Main.getScreenHeight(this) / 120, 0);
            summaryShareButton.setLayoutParams(params);
            summaryShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.shareResult();
                }
            });
        }
        View summaryCopyButton = findViewById(net.velnodex.android.R.id.mapSummaryCopyBtn);
        if (summaryCopyButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(summaryCopyButton.getLayoutParams());
            params.height = buttonSize * 80 / 100;
            params.width = buttonSize * 80 / 100;
            // This right margin pushes the copy and share buttons toward the centre, using the
            // summary width of 55% of the screen. If the screen is narrow and buttonSize large it
            // can turn negative.
            params.setMargins(0, 0, Main.getScreenWidth(this) * 55 / 200 - buttonSize * 160 / 100 - Main.getScreenHeight(this) / 240, 0);
            summaryCopyButton.setLayoutParams(params);
            summaryCopyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing is copied before a test has made a sharing link.
                    if (!TextUtils.isEmpty(MainActivity.this.shareUrl)) {
                        ((ClipboardManager) MainActivity.this.getSystemService("clipboard"))
                                .setPrimaryClip(ClipData.newPlainText("sharing URL", MainActivity.this.shareUrl));
                        MainActivity.this.showToast(MainActivity.this.getResources()
                                .getString(net.velnodex.android.R.string.copiedToClipboardTxt));
                    }
                }
            });
        }
        if (NetworkUtils.isMobileConnection(FireProbeApp.getAppContext())) {
            setConnectionType(1);
        } else {
            setConnectionType(0);
        }
        String broadbandText = getResources().getString(net.velnodex.android.R.string.broadbandTxt);
        String mobileText = getResources().getString(net.velnodex.android.R.string.mobileTxt);
        // The broadband button gets a left margin of 2% of the screen width for each character by
        // which its label is longer than the mobile label. If the mobile label is longer, the
        // margin becomes negative.
        int typeButtonMargin = (broadbandText.length() - mobileText.length()) * (Main.getScreenWidth(this) * 2 / 100);
        LinearLayout statsTypeButtons = (LinearLayout) findViewById(net.velnodex.android.R.id.selectStatsTypeButtons);
        if (statsTypeButtons != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(statsTypeButtons.getLayoutParams());
            params.height = Main.getScreenHeight(this) / 20;
            params.width = Main.getScreenWidth(this) * 9 / 10;
            params.addRule(14);
            params.addRule(3, net.velnodex.android.R.id.connectionTypeLayout);
            params.setMargins(0, FireProbeApp.dpToPx(3), 0, FireProbeApp.dpToPx(5));
            statsTypeButtons.setLayoutParams(params);
            statsTypeButtons.setGravity(17);
            MapStatsTypeButtonView broadbandButton = (MapStatsTypeButtonView) findViewById(net.velnodex.android.R.id.broadbandBtn);
            if (broadbandButton != null) {
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(broadbandButton.getLayoutParams());
                buttonParams.height = -2;
                buttonParams.width = params.width / 2;
                buttonParams.setMargins(typeButtonMargin, 0, 0, 0);
                broadbandButton.setLayoutParams(buttonParams);
            }
            MapStatsTypeButtonView mobileButton = (MapStatsTypeButtonView) findViewById(net.velnodex.android.R.id.mobileBtn);
            if (mobileButton != null) {
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(mobileButton.getLayoutParams());
                buttonParams.height = -2;
                buttonParams.width = params.width / 2;
                mobileButton.setLayoutParams(buttonParams);
            }
            if (broadbandButton != null) {
                broadbandButton.setType("broadband");
                broadbandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.this.connectionLabel = "broadband";
                        new ResultsLoadTask(MainActivity.this, "user_action")
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                });
            }
            if (mobileButton != null) {
                mobileButton.setType("mobile");
                mobileButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.this.connectionLabel = "mobile";
                        new ResultsLoadTask(MainActivity.this, "user_action")
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                });
            }
        }
        if (startButton != null) {
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // The button is disabled before the measurement starts so a second tap cannot
                    // start a second one.
                    if (!MainActivity.this.isAnyDialogShowing()) {
                        startButton.setEnabled(false);
                        MainActivity.this.startMeasurement();
                    }
                }
            });
        }
        // The close button is looked up in the parent activity, so this only works when this
        // activity is hosted inside a parent.
        View closeButton = getParent().findViewById(net.velnodex.android.R.id.close_btn);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.sendVisibilityMessage("connectionTypeTxt", "8");
                    MainActivity.this.sendVisibilityMessage("ispTxt", "8");
                    MainActivity.this.sendVisibilityMessage("beforeTestLayout", "0");
                    MainActivity.this.sendVisibilityMessage("close_btn", "8");
                    MainActivity.this.sendTextMessage("debugInfoTxt1", " ");
                    MainActivity.this.sendTextMessage("debugInfoTxt2", " ");
                    MainActivity.keepAliveTimer = new KeepAliveTimer(500, 1500, MainActivity.this);
                    // The cancel flags and the reset of the shown values run only while testInProgress
                    // is set, and the flag is cleared first, so a second tap does nothing more.
                    if (FireProbeApp.testInProgress) {
                        FireProbeApp.testInProgress = false;
                        TcpDownloadTask.cancelled = true;
                        TestConfig.stopped = true;
                        ProbeState.cancelled = true;
                        MainActivity.this.pingDone = false;
                        MainActivity.this.downloadDone = false;
                        MainActivity.this.uploadDone = false;
                        MainActivity.this.sendIntMessage("progress", 0);
                        MainActivity.this.sendDoubleMessage("angle", 0.0);
                        MainActivity.this.sendTextMessage("unit_txt", "");
                        MainActivity.this.sendTextMessage("value_txt", "0");
                        MainActivity.this.sendVisibilityMessage("value_txt", "8");
                        MainActivity.this.sendVisibilityMessage("unit_txt", "8");
                        new ResultsLoadTask(MainActivity.this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        MainActivity.dataRefresher = new DataRefresher(1000, 2000, MainActivity.this);
                    }
                }
            });
        }
        TextView ispTitle = (TextView) findViewById(net.velnodex.android.R.id.mapStatsTitleIsp);
        TextView downloadTitle = (TextView) findViewById(net.velnodex.android.R.id.mapStatsTitleDownload);
        TextView uploadTitle = (TextView) findViewById(net.velnodex.android.R.id.mapStatsTitleUpload);
        TextView latencyTitle = (TextView) findViewById(net.velnodex.android.R.id.mapStatsTitleLatency);
        if (ispTitle != null) {
            ispTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // Tapping any column title flips the sort direction, even when a different
                    // column was sorted before. The order is saved to preferences and then the
                    // list is reloaded.
                    if (Main.sortMapStats.equals("DESC")) {
                        Main.sortMapStats = "ASC";
                    } else {
                        Main.sortMapStats = "DESC";
                    }
                    Main.ordMapStats = "isp";
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("sortMapStats", Main.sortMapStats);
                    editor.putString("ordMapStats", Main.ordMapStats);
                    // commit writes at once on the UI thread, so the saved order is in place
                    // before the reload starts.
                    editor.commit();
                    if (ispTitle != null && downloadTitle != null && uploadTitle != null && latencyTitle != null) {
                        ispTitle.setTextColor(FireProbeApp.colorAccent);
                        downloadTitle.setTextColor(FireProbeApp.colorPrimary);
                        uploadTitle.setTextColor(FireProbeApp.colorPrimary);
                        latencyTitle.setTextColor(FireProbeApp.colorPrimary);
                    }
                    new ResultsLoadTask(MainActivity.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            });
        }
        if (downloadTitle != null) {
            downloadTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (Main.sortMapStats.equals("DESC")) {
                        Main.sortMapStats = "ASC";
                    } else {
                        Main.sortMapStats = "DESC";
                    }
                    Main.ordMapStats = "download";
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("sortMapStats", Main.sortMapStats);
                    editor.putString("ordMapStats", Main.ordMapStats);
                    editor.commit();
                    if (ispTitle != null && downloadTitle != null && uploadTitle != null && latencyTitle != null) {
                        ispTitle.setTextColor(FireProbeApp.colorPrimary);
                        downloadTitle.setTextColor(FireProbeApp.colorAccent);
                        uploadTitle.setTextColor(FireProbeApp.colorPrimary);
                        latencyTitle.setTextColor(FireProbeApp.colorPrimary);
                    }
                    new ResultsLoadTask(MainActivity.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            });
        }
        if (uploadTitle != null) {
            uploadTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (Main.sortMapStats.equals("DESC")) {
                        Main.sortMapStats = "ASC";
                    } else {
                        Main.sortMapStats = "DESC";
                    }
                    Main.ordMapStats = "upload";
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("sortMapStats", Main.sortMapStats);
                    editor.putString("ordMapStats", Main.ordMapStats);
                    editor.commit();
                    if (ispTitle != null && downloadTitle != null && uploadTitle != null && latencyTitle != null) {
                        ispTitle.setTextColor(FireProbeApp.colorPrimary);
                        downloadTitle.setTextColor(FireProbeApp.colorPrimary);
                        uploadTitle.setTextColor(FireProbeApp.colorAccent);
                        latencyTitle.setTextColor(FireProbeApp.colorPrimary);
                    }
                    new ResultsLoadTask(MainActivity.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            });
        }
        if (latencyTitle != null) {
            latencyTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (Main.sortMapStats.equals("DESC")) {
                        Main.sortMapStats = "ASC";
                    } else {
                        Main.sortMapStats = "DESC";
                    }
                    Main.ordMapStats = "latency";
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("sortMapStats", Main.sortMapStats);
                    editor.putString("ordMapStats", Main.ordMapStats);
                    editor.commit();
                    if (ispTitle != null && downloadTitle != null && uploadTitle != null && latencyTitle != null) {
                        ispTitle.setTextColor(FireProbeApp.colorPrimary);
                        downloadTitle.setTextColor(FireProbeApp.colorPrimary);
                        uploadTitle.setTextColor(FireProbeApp.colorPrimary);
                        latencyTitle.setTextColor(FireProbeApp.colorAccent);
                    }
                    new ResultsLoadTask(MainActivity.this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            });
        }
        if (ispTitle != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getResources().getString(net.velnodex.android.R.string.ispTxt));
            // Only the title word is bold; the unit after the line break keeps the normal font.
            // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
            builder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")),
                    0, getResources().getString(net.velnodex.android.R.string.ispTxt).length(), 33);
            ispTitle.setText(builder, TextView.BufferType.SPANNABLE);
        }
        if (downloadTitle != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getResources().getString(net.velnodex.android.R.string.downloadTxt)).append("\n")
                    .append(getResources().getString(net.velnodex.android.R.string.mbpsTxt));
            builder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")),
                    0, getResources().getString(net.velnodex.android.R.string.downloadTxt).length(), 33);
            downloadTitle.setText(builder, TextView.BufferType.SPANNABLE);
        }
        if (uploadTitle != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getResources().getString(net.velnodex.android.R.string.uploadTxt)).append("\n")
                    .append(getResources().getString(net.velnodex.android.R.string.mbpsTxt));
            builder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")),
                    0, getResources().getString(net.velnodex.android.R.string.uploadTxt).length(), 33);
            uploadTitle.setText(builder, TextView.BufferType.SPANNABLE);
        }
        if (latencyTitle != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getResources().getString(net.velnodex.android.R.string.pingTxt)).append("\n")
                    .append(getResources().getString(net.velnodex.android.R.string.msTxt));
            builder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")),
                    0, getResources().getString(net.velnodex.android.R.string.pingTxt).length(), 33);
            latencyTitle.setText(builder, TextView.BufferType.SPANNABLE);
        }
        // The highlight follows the saved sort column. An unknown value leaves all titles in the
        // default colour.
        if (ispTitle != null && downloadTitle != null && uploadTitle != null && latencyTitle != null) {
            if (Main.ordMapStats.equals("isp")) {
                ispTitle.setTextColor(FireProbeApp.colorAccent);
                downloadTitle.setTextColor(FireProbeApp.colorPrimary);
                uploadTitle.setTextColor(FireProbeApp.colorPrimary);
                latencyTitle.setTextColor(FireProbeApp.colorPrimary);
            } else if (Main.ordMapStats.equals("download")) {
                ispTitle.setTextColor(FireProbeApp.colorPrimary);
                downloadTitle.setTextColor(FireProbeApp.colorAccent);
                uploadTitle.setTextColor(FireProbeApp.colorPrimary);
                latencyTitle.setTextColor(FireProbeApp.colorPrimary);
            } else if (Main.ordMapStats.equals("upload")) {
                ispTitle.setTextColor(FireProbeApp.colorPrimary);
                downloadTitle.setTextColor(FireProbeApp.colorPrimary);
                uploadTitle.setTextColor(FireProbeApp.colorAccent);
                latencyTitle.setTextColor(FireProbeApp.colorPrimary);
            } else if (Main.ordMapStats.equals("latency")) {
                ispTitle.setTextColor(FireProbeApp.colorPrimary);
                downloadTitle.setTextColor(FireProbeApp.colorPrimary);
                uploadTitle.setTextColor(FireProbeApp.colorPrimary);
                latencyTitle.setTextColor(FireProbeApp.colorAccent);
            } else {
                ispTitle.setTextColor(FireProbeApp.colorPrimary);
                downloadTitle.setTextColor(FireProbeApp.colorPrimary);
                uploadTitle.setTextColor(FireProbeApp.colorPrimary);
                latencyTitle.setTextColor(FireProbeApp.colorPrimary);
            }
        }
        sendVisibilityMessage("connectionTypeTxt", "8");
        sendVisibilityMessage("ispTxt", "8");
        // Initial settings are loaded only when none have been saved yet.
        if (TextUtils.isEmpty(AppPrefs.getUtmSource(FireProbeApp.getAppContext()))) {
            setupReferrer();
        }
        if (checkPlayServices()) {
            this.locationProvider = LocationServices.getFusedLocationProviderClient(this);
        }
        // The permission screen opens when both location permissions are missing, when phone state
        // is missing, or when access is missing. Having either fine or coarse location is enough.
        // The location request waits for that screen's result.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED || !AppPrefs.isPrivacyAccepted(this)) {
            Intent intent = new Intent(null, null, this, PermissionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, 54274);
        } else if (checkPlayServices()) {
            // With permissions granted, the location lookup starts at once if Play services are
            // present; otherwise the screen starts without location services.
            requestLocation(true, false, true, 1);
        } else {
            requestFallbackLocation(true);
        }
    }
    private int pendingCount;
    private long sessionStartTime;
    private long sessionEndTime;
    private NativeAd nativeAd2;
    private String serverHost;
    private long lastDownloadTime = 0L;
    double invalidLat = 181.0;
    private String errorConnectMsg = "";
    private boolean cameraFired = false;
    private long startLoadTime = 0L;

    @Override
    protected void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        uiHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        speedHandler.removeCallbacksAndMessages(null);
        textHandler.removeCallbacksAndMessages(null);
        visibilityHandler.removeCallbacksAndMessages(null);
        if (resultStore != null) {
            resultStore.close();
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
        // Clearing activityResumed also makes any timer task that is already scheduled cancel itself
        // on its next tick.
        activityResumed = false;
        if (retryCountdown != null) {
            retryCountdown.countdownTimer.cancel();
        }
        if (signalLevelTimer != null) {
            signalLevelTimer.timer.cancel();
        }
        if (dataRefresher != null) {
            dataRefresher.timer.cancel();
        }
        if (connectionStatusTimer != null) {
            connectionStatusTimer.timer.cancel();
        }
        // The keep-alive socket is closed here as well as the timer being cancelled, so no
        // connection is held while paused.
        if (keepAliveTimer != null) {
            keepAliveTimer.timer.cancel();
            keepAliveTimer.closeSocket();
        }
        if (locationPoller != null) {
            locationPoller.timer.cancel();
        }
        // Dialogs are dismissed and dropped so none outlive the paused window.
        if (feedbackDialog != null) {
            if (feedbackDialog.isShowing()) {
                feedbackDialog.dismiss();
            }
            feedbackDialog = null;
        }
        if (noAdsDialog != null) {
            if (noAdsDialog.isShowing()) {
                noAdsDialog.dismiss();
            }
            noAdsDialog = null;
        }
        if (serverListDialog != null) {
            if (serverListDialog.isShowing()) {
                serverListDialog.dismiss();
            }
            serverListDialog = null;
        }
        super.onPause();
        // The map view gets each lifecycle callback forwarded, as the map SDK requires.
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        activityResumed = true;
        if (cameraFired && cameraMoved) {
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

        if (!TextUtils.isEmpty(errorType) && ((errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) ||
                (errorButton != null && errorButton.getVisibility() == View.VISIBLE))) {
            retryCountdown = new RetryCountdown(0, 1000, 10, this, errorType);
        }

        // New timers are created on every resume. The static fields are overwritten, and the
        // previous instances were already cancelled in onPause.
        signalLevelTimer = new SignalLevelTimer(500, 2000, this);
        dataRefresher = new DataRefresher(1000, 2000, this);

        ImageView closeBtn = (ImageView) getParent().findViewById(R.id.close_btn);
        if (closeBtn != null) {
            closeBtn.setVisibility(View.GONE);
        }

        ImageView logoImg = (ImageView) getParent().findViewById(R.id.logo_img);
        if (logoImg != null) {
            logoImg.setVisibility(View.VISIBLE);
        }

        TextView headerTxt = (TextView) getParent().findViewById(R.id.header_txt);
        if (headerTxt != null) {
            headerTxt.setText("");
            headerTxt.setVisibility(View.GONE);
        }

        ImageView startMenuBtn = (ImageView) getParent().findViewById(R.id.startMenuBtn);
        ImageView resultsMenuBtn = (ImageView) getParent().findViewById(R.id.wynikiMenuBtn);
        ImageView settingsMenuBtn = (ImageView) getParent().findViewById(R.id.ustawieniaMenuBtn);

        if (startMenuBtn != null && resultsMenuBtn != null && settingsMenuBtn != null) {
            startMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_meter_selected));
            resultsMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_list));
            settingsMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_settings_unselected));
        }

        SpeedIndicator speedIndicator = (SpeedIndicator) findViewById(R.id.speed_indicator);
        if (speedIndicator != null) {
            if (speedIndicator.getVisibility() == View.VISIBLE) {
                sendVisibilityMessage("close_btn", "0");
            }
        }

        connectionStatusTimer = new ConnectionStatusTimer(500, 500, this);
        keepAliveTimer = new KeepAliveTimer(500, 1500, this);

        if (!FireProbeApp.testInProgress) {
            sendIntMessage("progress", 0);
            if (cameraMoved && AppPrefs.isPrivacyAccepted(FireProbeApp.getAppContext()) && !FireProbeApp.serverCheckRunning
                    && NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                String mccMnc = "";

                // The subscription PLMN lookup is only attempted on API 22 and above; older
                // devices pass an empty string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    mccMnc = CellNetworkInfo.getActiveSubscriptionPlmn(this, null);
                }

                JSONObject networkInfo = new JSONObject();
                int networkState = CellNetworkInfo.putRadioInfo(this, networkInfo, cellId, cellPsc,
                        Main.signalListener != null ? Main.signalListener.cellSignalStrength : null, null, mccMnc,
                        Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);

                // The data is reloaded when it is older than refreshIntervalMs × 15 (60000 × 15 =
                // 900000 ms, fifteen minutes), when the network id or network group has changed,
                // or when a reload is flagged. DataRefresher repeats this check without the flag.
                if ((System.currentTimeMillis() - lastDownloadTime > refreshIntervalMs * 15) ||
                        !connectionType.equals(NetworkUtils.getConnectionType(getApplicationContext())) ||
                        connectionKind != NetworkUtils.getConnectionGroup(getApplicationContext(), networkState) ||
                        AppPrefs.isReloadRequired(getApplicationContext())) {
                    // The pending flag is cleared before the load task starts, on the thread pool
                    // so loads are not queued behind other AsyncTasks.
                    AppPrefs.setReloadRequired(this, false);
                    new LoadDataTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            } else if (!NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                sendStringMessage("start_values", "ready");
            }
        }

        if (AppPrefs.isAdsRemoved(this)) {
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
        double halfAngle = Math.asin(Math.sqrt(a));
        // 6378137 m is the WGS84 equatorial radius. For example, one degree of latitude comes out
        // at about 111319 m.
        return 2 * halfAngle * 6378137.0;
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
     * through runOnUiThread. It stops once it acts, or once the activity is gone, paused, or in a
     * different location state.
     */
    static class StatusPoller {
        Timer timer;
        private final WeakReference activityRef;
        private long ticks = 0;
        private int locationState = -1;

        public StatusPoller(int delay, int interval, MainActivity activity, int state) {
            // The timer is scheduled before activityRef is assigned. That is why run() checks the
            // reference for null, and why a tick that lands in that gap cancels the timer.
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new PollTask(), delay, interval);
            this.activityRef = new WeakReference<>(activity);
            this.locationState = state;
            ticks = 0;
        }

        private class PollTask extends TimerTask {
            @Override
            public void run() {
                ticks++;
                if (StatusPoller.this.activityRef != null) {
                    MainActivity activity = (MainActivity) StatusPoller.this.activityRef.get();
                    if (activity != null) {
                        if (MainActivity.activityResumed && StatusPoller.this.locationState == activity.locationState) {
                            // The limit is counted in ticks: 15000 / 1000 = 15 once the camera
                            // has moved, otherwise 3000 / 1000 = 3. ticks is incremented before the
                            // check and compared with ==, so the limit is reached exactly once.
                            int limit = activity.cameraMoved ? activeTimeoutMs / 1000 : idleTimeoutMs / 1000;
                            // States 1 and 2, and negative states, act on the first matching
                            // tick instead of waiting for the limit.
                            if (StatusPoller.this.locationState == 1 ||
                                    StatusPoller.this.locationState == 2 ||
                                    ticks == limit ||
                                    StatusPoller.this.locationState < 0) {
                                StatusPoller.this.timer.cancel();
                                if (StatusPoller.this.locationState < 0) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // cameraMoved is read again on the UI thread,
                                            // because it may have changed since the background
                                            // check.
                                            if (!activity.cameraMoved) {
                                                activity.loadInitData();
                                            }
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.cameraMoved) {
                                                activity.loadInitData();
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
     * This periodic twin of the reload check in onResume keeps running while activityResumed stays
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
                        if (MainActivity.activityResumed) {
                            if (activity.cameraMoved && AppPrefs.isPrivacyAccepted(FireProbeApp.getAppContext())
                                    && !FireProbeApp.testInProgress && !FireProbeApp.serverCheckRunning
                                    && NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                                String plmn = "";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    plmn = CellNetworkInfo.getActiveSubscriptionPlmn(activity, null);
                                }
                                JSONObject json = new JSONObject();
                                int state = CellNetworkInfo.putRadioInfo(activity, json, MainActivity.cellId, MainActivity.cellPsc,
                                        Main.signalListener != null ? Main.signalListener.cellSignalStrength : null,
                                        null, plmn,
                                        Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);
                                if ((System.currentTimeMillis() - activity.lastDownloadTime > refreshIntervalMs * 15) ||
                                        !activity.connectionType.equals(NetworkUtils.getConnectionType(activity.getApplicationContext())) ||
                                        activity.connectionKind != NetworkUtils.getConnectionGroup(activity.getApplicationContext(), state)) {
                                    AppPrefs.setReloadRequired(activity, false);
                                    // onPreExecute touches the views, so the task starts on the UI thread.
                                    activity.runOnUiThread(() -> activity.new LoadDataTask(activity)
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]));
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
    private static class KeepAliveTimer {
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

        public KeepAliveTimer(int delay, int interval, MainActivity activity) {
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
                if (KeepAliveTimer.this.activityRef != null) {
                    MainActivity activity = (MainActivity) KeepAliveTimer.this.activityRef.get();
                    if (activity != null) {
                        // A fresh Socket is made on every attempt, after the previous one is
                        // closed. Connect failures are swallowed, and the next tick retries
                        // because the socket still is not connected.
                        closeSocket();
                        this.socket = new Socket();
                        Server srv = activity.selectServer(0);
                        if (srv != null && srv.getAddress() != null && !TextUtils.isEmpty(srv.getAddress().getHost())) {
                            float timeoutSec = AppPrefs.getConnectTimeoutSec(FireProbeApp.getAppContext());
                            // The preference is in seconds. For example, 2.5 s becomes 2500 ms for
                            // connect().
                            timeoutMs = (int) (timeoutSec * 1000.0f);
                            // The same timeout bounds the wait for a ping reply.
                            this.socket.setSoTimeout(timeoutMs);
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
                if (KeepAliveTimer.this.activityRef != null) {
                    MainActivity activity = (MainActivity) KeepAliveTimer.this.activityRef.get();
                    if (activity != null) {
                        if (MainActivity.activityResumed) {
                            if (NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                                String plmn = "";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    plmn = CellNetworkInfo.getActiveSubscriptionPlmn(activity, null);
                                }
                                JSONObject json = new JSONObject();
                                int state = CellNetworkInfo.putRadioInfo(activity, json, MainActivity.cellId, MainActivity.cellPsc,
                                        Main.signalListener != null ? Main.signalListener.cellSignalStrength : null,
                                        null, plmn,
                                        Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);
                                // Any other network type code ends the tick without touching the
                                // socket.
                                if (NetworkUtils.getNetworkType(activity, state) != 13 &&
                                        NetworkUtils.getNetworkType(activity, state) != 19 &&
                                        NetworkUtils.getNetworkType(activity, state) != 20) {
                                    return;
                                }
                                // A missing, unconnected or closed socket is reconnected instead
                                // of pinged. A failed ping also triggers a reconnect.
                                if ((KeepAliveTimer.this.socket == null) || !KeepAliveTimer.this.socket.isConnected() || KeepAliveTimer.this.socket.isClosed()) {
                                    KeepAliveTimer.this.reconnect();
                                } else {
                                    if (KeepAliveTimer.this.busy) {
                                        return;
                                    }
                                    KeepAliveTimer.this.busy = true;
                                    // A ping broken by onPause closing the socket is not
                                    // followed by a reconnect.
                                    if (!KeepAliveTimer.this.sendKeepAlive() && MainActivity.activityResumed) {
                                        KeepAliveTimer.this.reconnect();
                                    }
                                    KeepAliveTimer.this.busy = false;
                                }
                            }
                        } else {
                            // Each stop path both cancels the timer and closes the socket, so no
                            // connection outlives the timer.
                            KeepAliveTimer.this.timer.cancel();
                            KeepAliveTimer.this.closeSocket();
                        }
                    } else {
                        KeepAliveTimer.this.timer.cancel();
                        KeepAliveTimer.this.closeSocket();
                    }
                } else {
                    KeepAliveTimer.this.timer.cancel();
                    KeepAliveTimer.this.closeSocket();
                }
            }
        }
    }

    /**
     * Runs dialogs, the error panel and the start button state from Bundle keys; one message may
     * carry several keys and each present key is handled in turn. Holds the activity weakly so a
     * message still queued after the activity is destroyed does nothing.
     */
    private static class FeedbackHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public FeedbackHandler(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        /**
         * Lets a recreated activity take over the same handler; the old reference is cleared first
         * so no queued message reaches the old instance.
         */
        public void setActivity(MainActivity activity) {
            this.activityRef.clear();
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.activityRef == null) {
                return;
            }

            final MainActivity host = this.activityRef.get();
            if (host == null) {
                return;
            }

            final Bundle bundle = msg.getData();

            String showFeedback = bundle.getString("feedbackDialog");
            // The feedback and no-ads dialogs only open while activityResumed is set.
            if ((showFeedback != null) && (activityResumed)) {
                host.feedbackDialog = new Dialog(host);
                Window window = host.feedbackDialog.getWindow();

                host.feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                host.feedbackDialog.setContentView(R.layout.feedback_dialog);
                host.feedbackDialog.setCancelable(false);

                Button posBtn = (Button) host.feedbackDialog.findViewById(R
                        .id.yes_feedback_dialog_btn);

                Button negBtn = (Button) host.feedbackDialog.findViewById(R
                        .id.no_feedback_dialog_btn);

                TextView title = (TextView) host.feedbackDialog.findViewById(R
                        .id.feedback_dialog_title_txt);

                TextView text = (TextView) host.feedbackDialog.findViewById(R
                        .id.feedback_dialog_txt);

                // adPending picks the variant: once ads are pending the dialog only asks for a
                // rating, otherwise it offers ad removal first.
                if (adPending) {
                    posBtn.setText(host.getResources().getString(R.string.ocenTxt));
                    title.setText(host.getResources().getString(R.string.feedbackTitleTxt));
                    text.setVisibility(View.VISIBLE);
                    text.setText(host.getResources().getString(R.string.feedbackOnlyRateTxt));
                }else{
                    posBtn.setText(host.getResources().getString(R.string.usunBezplatnieTxt));
                    title.setText(host.getResources().getString(R.string.usunReklamyTxt));
                    text.setVisibility(View.GONE);
                }

                negBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        host.logItemView("a_vote_later");
                        host.feedbackDialog.dismiss();
                    }
                });

                posBtn.setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        host.logItemView("a_vote_do");
                        // Rate this app - Open Google Store
                        if (adPending) {
                            // A feedback time of -1 is stored once the user goes to rate.
                            AppPrefs.setFeedbackTime(host, -1L);
                            try {
                                // Tries the store app first and falls back to the web page when no
                                // activity handles the market: scheme; if neither exists the click
                                // only dismisses.
                                host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.velnodex.android")));
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.velnodex.android")));
                                } catch (ActivityNotFoundException anfe2) {
                                    // ignore
                                }
                            }
                        }else{
                            // Sets the static flag, the UI and the stored preference together,
                            // then queues the no-ads dialog through the same handler as a separate
                            // message.
                            adPending = true;
                            host.hideMainAd();
                            AppPrefs.setAdsRemoved(host, true);
                            host.sendStringMessage("noAdsDialog", "");
                        }

                        host.feedbackDialog.dismiss();
                    }
                });

                // Showing a dialog on a finishing activity can throw a window-token error, so the
                // dialog is only shown while the activity is alive.
                if (!host.isFinishing()) {
                    host.logItemView("a_vote");
                    window.setBackgroundDrawable(new
                            ColorDrawable(Color.TRANSPARENT));
                    host.feedbackDialog.show();
                }
            }

            final String errorType = bundle.getString("showError");
            if (errorType != null) {
                // errorType keeps the last reported type even when the error views are not in
                // the current layout.
                host.errorType = errorType;

                Button errorBtn = (Button) host.findViewById(R.id.app_error_accept_btn);
                TextView errorTxt = (TextView) host.findViewById(R.id.app_error_txt);

                // The three known types share the same text and flow: the button starts disabled
                // and a fresh 10-tick countdown replaces any previous one. An unknown type still
                // gets the click listener and the "shown" log but no timer.
                if ((errorTxt != null) && (errorBtn != null)) {
                    if (errorType.equals("init_connected")) {
                        errorTxt.setText(Html.fromHtml(
                                "<big><big><font color='#092161'><b>" +
                                        host.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        host.getResources().getString(R.string.temporaryProblemDescriptionTxt1))
                        );

                        errorBtn.setEnabled(false);
                        errorBtn.setTextColor(Color.parseColor("#092161"));

                        // Only one countdown runs at a time: the old timer is stopped before the
                        // static field is overwritten, otherwise two timers would both auto-click
                        // the button.
                        if (retryCountdown != null) {
                            retryCountdown.countdownTimer.cancel();
                        }

                        retryCountdown = new RetryCountdown(0, 1000, 10, host, errorType);
                    } else if (errorType.equals("init")) {
                        errorTxt.setText(Html.fromHtml(
                                "<big><big><font color='#092161'><b>" +
                                        host.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        host.getResources().getString(R.string.temporaryProblemDescriptionTxt1))
                        );

                        errorBtn.setEnabled(false);
                        errorBtn.setTextColor(Color.parseColor("#092161"));

                        if (retryCountdown != null) {
                            retryCountdown.countdownTimer.cancel();
                        }

                        retryCountdown = new RetryCountdown(0, 1000, 10, host, errorType);
                    } else if (errorType.equals("map_style")) {
                        errorTxt.setText(Html.fromHtml(
                                "<big><big><font color='#092161'><b>" +
                                        host.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        host.getResources().getString(R.string.temporaryProblemDescriptionTxt1))
                        );

                        errorBtn.setEnabled(false);
                        errorBtn.setTextColor(Color.parseColor("#092161"));

                        if (retryCountdown != null) {
                            retryCountdown.countdownTimer.cancel();
                        }

                        retryCountdown = new RetryCountdown(0, 1000, 10, host, errorType);
                    }

                    // The retry click, whether from the user or from the timer, sends event "8",
                    // restarts the failed step and stops the countdown so the timer cannot click
                    // again.
                    errorBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (errorType.equals("init_connected")) {
                                host.logItemView("a_error_show_try_again_init_connected");
                                host.sendVisibilityMessage("errorAppLayout", "8");

                                host.loadInitData();

                                if (retryCountdown != null) {
                                    retryCountdown.countdownTimer.cancel();
                                }
                            } else if (errorType.equals("init")) {
                                host.logItemView("a_error_show_try_again_init");
                                host.sendVisibilityMessage("errorAppLayout", "8");

                                host.loadInitData();

                                if (retryCountdown != null) {
                                    retryCountdown.countdownTimer.cancel();
                                }
                            } else if (errorType.equals("map_style")) {
                                host.logItemView("a_error_show_try_again");
                                host.sendVisibilityMessage("errorAppLayout", "8");

                                host.layoutStatsViews();

                                if (retryCountdown != null) {
                                    retryCountdown.countdownTimer.cancel();
                                }
                            }
                        }
                    });

                    host.logItemView("a_error_show");
                    // Event "0" marks the error panel as shown; "8" in the click handler is sent
                    // when it is dismissed for a retry.
                    host.sendVisibilityMessage("errorAppLayout", "0");
                }
            }

            String showNoAds = bundle.getString("noAdsDialog");
            if ((showNoAds != null)
                    && (activityResumed)) {
                host.noAdsDialog = new Dialog(host);
                Window window = host.noAdsDialog.getWindow();

                host.noAdsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                host.noAdsDialog.setContentView(R.layout.no_ads_dialog);
                // Unlike the feedback dialog this one can be closed with back or outside taps.
                host.noAdsDialog.setCancelable(true);

                Button posBtn = (Button) host.noAdsDialog.findViewById(R
                        .id.no_ads_rate_btn);

                if (posBtn != null) {
                    posBtn.setOnClickListener(new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            host.logItemView("a_no_ads_rate");
                            // Rate this app - Open Google Store
                            AppPrefs.setFeedbackTime(host, -1L);
                            try {
                                host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.velnodex.android")));
                            } catch (ActivityNotFoundException anfe) {
                                try {
                                    host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.velnodex.android")));
                                } catch (ActivityNotFoundException anfe2) {
                                    // ignore
                                }
                            }

                            host.noAdsDialog.dismiss();
                        }
                    });
                }

                if (!host.isFinishing()) {
                    host.logItemView("a_no_ads");
                    window.setBackgroundDrawable(new
                            ColorDrawable(android.graphics.Color.TRANSPARENT));
                    host.noAdsDialog.show();
                }
            }

            String startState = bundle.getString("start_values");
            // "testing" locks the start and server buttons; "ready" unlocks them and labels the
            // start button "test again" only when ping, download and upload have all completed.
            if ((startState != null) && (startState.equals("testing"))) {
                Button startBtn = (Button) host.findViewById(R.id.startButton);
                if (startBtn != null) {
                    startBtn.setEnabled(false);
                    startBtn.setText(host.getResources().getString(R.string.loadingTxt));
                    startBtn.setTextColor(Color.parseColor("#092161"));
                }

                ImageButton pickBtn = (ImageButton) host.findViewById(R.id.pickServerBtn);
                if (pickBtn != null) {
                    pickBtn.setEnabled(false);
                    pickBtn.setImageDrawable(host.getResources().getDrawable(R.drawable.select_server_inact));
                }
            } else if ((startState != null) && (startState.equals("ready"))) {
                Button startBtn = (Button) host.findViewById(R.id.startButton);
                if (startBtn != null) {
                    startBtn.setEnabled(true);
                    if (host.pingDone && host.downloadDone && host.uploadDone) {
                        startBtn.setText(host.getResources().getString(R.string.testAgainTxt));
                    }else{
                        startBtn.setText(host.getResources().getString(R.string.startTxt));
                    }
                    startBtn.setTextColor(Color.parseColor("#FFFFFF"));
                }

                ImageButton pickBtn = (ImageButton) host.findViewById(R.id.pickServerBtn);
                if (pickBtn != null) {
                    pickBtn.setEnabled(true);
                    pickBtn.setImageDrawable(host.getResources().getDrawable(R.drawable.select_server_act));
                }
            }
        }
    }

    /**
     * Each of "angle", "mode" and "layout" uses -1000 to mean the key is absent, so one message
     * may update any subset of them.
     */
    private static class SpeedHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public SpeedHandler(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        public void setActivity(MainActivity activity) {
            this.activityRef.clear();
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = this.activityRef.get();

            if (activity != null) {
                final Bundle bundle = msg.getData();

                double angle = bundle.getDouble("angle", -1000);

                if (angle != -1000) {
                    SpeedIndicator speedIndic = (SpeedIndicator) activity.findViewById(R.id
                            .speed_indicator);

                    if (speedIndic != null) {
                        speedIndic.setSpeedAngle(angle);
                    }
                }

                double mode = bundle.getDouble("mode", -1000);

                if (mode != -1000) {
                    SpeedIndicator speedIndic = (SpeedIndicator) activity.findViewById(R.id
                            .speed_indicator);

                    if (speedIndic != null) {
                        // The mode travels as a double and is truncated to int.
                        speedIndic.setMode((int) Double.valueOf(mode).doubleValue());
                    }
                }

                double layout = bundle.getDouble("layout", -1000);

                if (layout != -1000) {
                    SpeedIndicator speedIndic = (SpeedIndicator) activity.findViewById(R.id
                            .speed_indicator);
                    View geoMapView = (CardView) activity.findViewById(R.id.geoMapViewLayout);
                    View startLayout = (ScrollView) activity.findViewById(R.id.startLayoutScrollView);

                    if ((speedIndic != null)
                            && (geoMapView != null)
                            && (startLayout != null)) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(speedIndic.getLayoutParams());
                        // On large and xlarge layouts the dial takes 70% of the screen width,
                        // otherwise the full width. With a 1080 px screen on a large tag that is
                        // 756 px, giving 126 px padding on each side and a 22 px bar.
                        if (geoMapView.getTag().equals("large")
                                || geoMapView.getTag().equals("xlarge")) {
                            params.width = Main.getScreenWidth(activity) * 70 / 100;
                        } else {
                            params.width = Main.getScreenWidth(activity) * 100 / 100;
                        }

                        params.height = params.width;
                        speedIndic.setPaddingBottom(params.width / 6);
                        speedIndic.setPaddingTop(params.width / 6);
                        speedIndic.setPaddingLeft(params.width / 6);
                        speedIndic.setPaddingRight(params.width / 6);
                        speedIndic.setBarWidth(params.width * 3 / 100);
                        speedIndic.setBgWidth(params.width * 3 / 100);

                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        int[] geoMapLoc = new int[2];
                        geoMapView.getLocationInWindow(geoMapLoc);
                        int[] startLayoutLoc = new int[2];
                        startLayout.getLocationInWindow(startLayoutLoc);
                        // getLocationInWindow gives the scrolled position, so adding the current
                        // scrollY turns it into a content offset. The difference from the scroll
                        // view's own position then pins the dial over the map inside the scrolling
                        // content.
                        geoMapLoc[1] += startLayout.getScrollY();
                        int topMargin = geoMapLoc[1] - startLayoutLoc[1];
                        params.setMargins(0, topMargin, 0, 0);

                        speedIndic.setLayoutParams(params);
                    }
                }
            }
        }
    }

    /**
     * Drives the auto-retry countdown for an error panel: ticks every "every" ms after "after" ms,
     * enables the retry button after the first three ticks, shows the remaining count, and clicks
     * the button itself when the count reaches zero. Only one instance lives at a time in the
     * static field, so creating a new one must cancel the previous timer first.
     */
    private static class RetryCountdown {
        private final WeakReference<MainActivity> activityRef;
        Timer countdownTimer = new Timer();
        private int remainingRetries = 0;
        private int totalRetries = 0;
        private String errorType = "";

        public RetryCountdown(int after, int every, int retries,
                               MainActivity activity, String errType) {
            activityRef = new WeakReference<MainActivity>(activity);

            this.remainingRetries = retries;
            this.totalRetries = retries;
            this.errorType = errType;
            // Scheduled once the fields are set, so that the first run (after = 0) sees them.
            countdownTimer.scheduleAtFixedRate(new CountdownTask(),
                    after, every);
        }

        private class CountdownTask extends TimerTask {
            @Override
            public void run() {
                // Without a reference the timer just stops.
                if (activityRef == null) {
                    countdownTimer.cancel();
                    return;
                }

                final MainActivity activity = activityRef.get();
                if (activity == null) {
                    // MainActivity instance must have been destroyed
                    countdownTimer.cancel();
                    return;
                }

                // The countdown only runs while activityResumed is set; once it is cleared the timer
                // stops itself rather than keep touching views.
                if (!activityResumed) {
                    countdownTimer.cancel();
                    return;
                }

                final Button targetButton;
                final TextView targetText;

                if ((errorType.equals("init_connected"))
                    || (errorType.equals("init"))
                    || (errorType.equals("map_style"))) {
                    targetButton = (Button) activity.findViewById(R
                            .id.app_error_accept_btn);

                    targetText = (TextView) activity.findViewById(R
                            .id.app_error_txt);
                } else if (errorType.equals("stats")) {
                    targetButton = (Button) activity.findViewById(R
                            .id.mapStatsInfoErrorBtn);

                    targetText = (TextView) activity.findViewById(R
                            .id.mapStatsInfoTxt);
                } else {
                    targetButton = null;
                    targetText = null;
                }

                // Unknown error types and layouts without the error views both end the timer, so a
                // missing view never reaches the UI runnables below.
                if ((targetText == null)
                    || (targetButton == null)) {
                    countdownTimer.cancel();
                    return;
                }

                // With retries = 10 the first tick leaves 9, so the panel shows 9 right away and
                // the auto-click happens on the tenth tick, about ten seconds after creation with
                // a 1000 ms period.
                remainingRetries--;

                // Stays false for the first three ticks (9, 8, 7 are not below 10 - 3 = 7), so the
                // button turns clickable on the fourth tick, when remainingRetries is 6.
                if (remainingRetries
                    < (totalRetries - 3)) {
                    // This runs on the Timer thread, so every view change is posted to the UI
                    // thread; the views captured here may be detached by the time the runnable
                    // runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            targetButton.setEnabled(true);
                            targetButton.setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    });
                }

                if (remainingRetries > 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (errorType.equals("init_connected")) {
                                String html = "<big><big><font color='#092161'><b>" +
                                        activity.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        activity.getResources().getString(R.string.temporaryProblemDescriptionTxt1) +
                                        "<br><br>" +
                                        activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingRetries, remainingRetries);

                                targetText.setText(Html.fromHtml(html));
                            } else if (errorType.equals("init")) {
                                String html = "<big><big><font color='#092161'><b>" +
                                        activity.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        activity.getResources().getString(R.string.temporaryProblemDescriptionTxt1) +
                                        "<br><br>" +
                                        activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingRetries, remainingRetries);

                                targetText.setText(Html.fromHtml(html));
                            } else if (errorType.equals("map_style")) {
                                String html = "<big><big><font color='#092161'><b>" +
                                        activity.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +
                                        "</big></big></font></b><br><br>" +
                                        activity.getResources().getString(R.string.temporaryProblemDescriptionTxt1) +
                                        "<br><br>" +
                                        activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingRetries, remainingRetries);

                                targetText.setText(Html.fromHtml(html));
                            } else if (errorType.equals("stats")) {
                                String msg = activity.getResources().getString(R.string.temporaryProblemDescriptionTxt2) +
                                        "\n" +
                                        activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingRetries, remainingRetries);
                                targetText.setText(msg);
                            }
                        }
                    });
                } else {
                    // Only the four known types reach the auto-click; the check mirrors the view
                    // lookup above, which already stops the timer for any other type.
                    if ((errorType.equals("init_connected"))
                            || (errorType.equals("init"))
                            || (errorType.equals("map_style"))
                            || (errorType.equals("stats"))) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Click the 'retry' button and stop timer.
                                targetButton.performClick();
                            }
                        });

                        // Cancelled right after posting the click so the countdown fires the retry
                        // exactly once; the click handler also cancels the static timer, which may
                        // by then be a newer one.
                        countdownTimer.cancel();
                    }
                }
            }
        }
    }

    // Static nested class to prevent memory leak
    private static class TextHandler extends Handler {
        // Create weak reference to the activity
        private WeakReference activityRef;

        /**
         * Holds the activity only weakly, so a pending message does not keep a destroyed activity
         * in memory.
         */
        public TextHandler(MainActivity activity) {
            // Instantiate weak reference to the activity
            activityRef = new WeakReference(activity);
        }

        // Allow to set a new activity reference
        public void setActivity(MainActivity activity) {

            // Clear old weak reference (weak reference will not turn null automatically)
            activityRef.clear();
            // Assign new activity reference
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Try to get a strong activity reference: will turn null if activity is garbage collected
            final MainActivity activity = (MainActivity) activityRef.get();

            // Messages that arrive after the activity has been collected are silently discarded.
            if (activity != null) {

                /* Process message because we have now a strong reference to the activity */

                BaseBundle bundle=msg.getData();

                // Each bundle key is handled on its own, and several can arrive in one message.
                // Null or empty values are ignored, so a sender includes only the keys it wants to
                // change.
                String value_txt=bundle.getString("value_txt");
                if ((value_txt != null)&&(value_txt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        sp.setValueText(value_txt);
                    }
                }

                String unit_txt=bundle.getString("unit_txt");
                if ((unit_txt != null)&&(unit_txt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        sp.setUnitText(unit_txt);
                    }
                }

                String selectedServerTxt=bundle.getString("selectedServerTxt");
                if ((selectedServerTxt != null)&&(selectedServerTxt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        sp.setServerText(selectedServerTxt);
                    }
                }

                String debugInfoTxt1=bundle.getString("debugInfoTxt1");
                if ((debugInfoTxt1 != null)&&(debugInfoTxt1.length()>0)) {
                    TextView tv1 = (TextView)activity.findViewById(R.id.debugInfoTxt1);
                    if (tv1!=null) {
                        tv1.setText(""+debugInfoTxt1);
                    }
                }

                String debugInfoTxt2=bundle.getString("debugInfoTxt2");
                if ((debugInfoTxt2 != null)&&(debugInfoTxt2.length()>0)) {
                    TextView tv1 = (TextView)activity.findViewById(R.id.debugInfoTxt2);
                    if (tv1!=null) {
                        tv1.setText(""+debugInfoTxt2);
                    }
                }

                String startButtonRefreshText=bundle.getString("startButtonRefreshText");
                if ((startButtonRefreshText != null)&&(startButtonRefreshText.length()>0)) {
                    Button startBtn=(Button)activity.findViewById(R.id.startButton);
                    TextView ispTxt=(TextView) activity.findViewById(R.id.ispTxt);
                    TextView connectionTypeTxt=(TextView) activity.findViewById(R.id.connectionTypeTxt);
                    if ((startBtn!=null)&&(ispTxt!=null)&&(connectionTypeTxt!=null)) {
                        // The button shows "test again" and the inactive colours only when ping,
                        // download and upload have all finished. Any phase still pending gives the
                        // start text and active colours.
                        if ((activity.pingDone)&&(activity.downloadDone)&&(activity.uploadDone)) {
                            startBtn.setText(activity.getResources().getString(R.string.testAgainTxt));
                            ispTxt.setTextColor(Color.parseColor("#B3B3B3"));
                            connectionTypeTxt.setTextColor(Color.parseColor("#B3B3B3"));
                            connectionTypeTxt.setBackground(activity.getResources().getDrawable(R.drawable.connection_type_bg_inact));
                        } else {
                            startBtn.setText(activity.getResources().getString(R.string.startTxt));
                            ispTxt.setTextColor(Color.parseColor("#092161"));
                            connectionTypeTxt.setTextColor(Color.parseColor("#092161"));
                            connectionTypeTxt.setBackground(activity.getResources().getDrawable(R.drawable.connection_type_bg));
                        }
                    }
                }

                String scrollToTopPosition=bundle.getString("scrollToTopPosition");
                if ((scrollToTopPosition != null)&&(scrollToTopPosition.length()>0)) {
                    ScrollView scrollView = (ScrollView) activity.findViewById(R.id.startLayoutScrollView);
                    final CardView cardView = (CardView) activity.findViewById(R.id.geoMapViewLayout);
                    if ((scrollView!=null)&&(cardView!=null)) {
                        // The handler may already run on the main thread. Going through
                        // runOnUiThread still keeps the view measuring and animation on the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                int[] cardViewLocationOnScreen=new int[2];
                                cardView.getLocationInWindow(cardViewLocationOnScreen);
                                int[] scrollViewLocationOnScreen=new int[2];
                                scrollView.getLocationInWindow(scrollViewLocationOnScreen);
                                // The card's window Y plus the current scroll gives its position
                                // in the scroll content. Subtracting the scroll view's own window
                                // Y and a margin gives the target scrollY.
                                int contentY=cardViewLocationOnScreen[1]  + scrollView.getScrollY();
                                // The top margin is 5% of screen width, e.g. 54 px on a 1080
                                // px-wide screen. Cards tagged "large" or "xlarge" use 2%.
                                int margin=Main.getScreenWidth(activity)*5/100;
                                // getTag() is called without a null check, so the card must have a
                                // tag set in the layout.
                                if ((cardView!=null)&&((cardView.getTag().equals("large"))||cardView.getTag().equals("xlarge"))) {
                                    margin=Main.getScreenWidth(activity)*2/100;
                                }
                                // Scrolls smoothly over 500 ms from the current position to the
                                // target; the target is not clamped here.
                                ObjectAnimator.ofInt(scrollView, "scrollY", new int[] {scrollView.getScrollY(), contentY - scrollViewLocationOnScreen[1] - margin}).setDuration(500).start();
                            }
                        });
                    }
                }

                String scrollToStartPosition=bundle.getString("scrollToStartPosition");
                if ((scrollToStartPosition != null)&&(scrollToStartPosition.length()>0)) {
                    ScrollView scrollView = (ScrollView) activity.findViewById(R.id.startLayoutScrollView);
                    final ImageButton imageButton = (ImageButton)activity.findViewById(R.id.mapSummaryCloseBtn);
                    if ((scrollView!=null)&&(imageButton!=null)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                int[] imageButtonLocationOnScreen=new int[2];
                                imageButton.getLocationInWindow(imageButtonLocationOnScreen);
                                int[] scrollViewLocationOnScreen=new int[2];
                                scrollView.getLocationInWindow(scrollViewLocationOnScreen);
                                // Same calculation as the scroll-to-top case, but anchored on the
                                // close button, with a fixed 5% margin and no size tag check.
                                int contentY=imageButtonLocationOnScreen[1] + scrollView.getScrollY();
                                int margin=Main.getScreenWidth(activity)*5/100;
                                ObjectAnimator.ofInt(scrollView, "scrollY", new int[] {scrollView.getScrollY(), contentY - scrollViewLocationOnScreen[1] - margin}).setDuration(500).start();
                            }
                        });
                    }
                }

                String showServerSettings=bundle.getString("showServerSettings");
                // The server settings tab opens automatically at most once. The preference is set
                // before the tab is shown, so a repeated message cannot open it again.
                if ((showServerSettings != null)&&(showServerSettings.length()>0)&&!AppPrefs.isServerSettingsShown(activity)) {
                    AppPrefs.setServerSettingsShown(activity, true);
                    activity.updateLocationHint(4);
                }

                // Finds the first row with a non-empty status and updates only that row. Rows
                // whose status is null or empty are skipped, and if no row has a status the
                // message is ignored.
                String msListAdapter=bundle.getString("msListAdapter");
                if ((msListAdapter != null)&&(msListAdapter.length()>0)) {
                    int positionInList=-1;
                    if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getCount()>0)) {
                        for (int i=0; i<activity.resultsAdapter.getCount(); i++) {
                            if (!TextUtils.isEmpty(activity.resultsAdapter.getItem(i).getType())) {
                                positionInList=i;
                                break;
                            }
                        }
                    }
                    // Each key except "testing" changes the row only while its status is exactly
                    // "testing". This stops live values from overwriting a finished result.
                    if (positionInList!=-1) {
                        if (msListAdapter.equals("latency")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getType().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setLatency(activity.latencyMs);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("download")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getType().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setDownload(activity.downloadSpeed);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("upload")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getType().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setUpload(activity.uploadSpeed);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("latency_temp")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getType().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setLatency(activity.liveLatency);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("download_temp")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getType().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setDownload(activity.liveDownload);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("upload_temp")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getType().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setUpload(activity.liveUpload);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("results")) {
                            if ((activity.resultsAdapter!=null)&&(activity.resultsAdapter.getItem(positionInList).getType().equals("testing"))) {
                                activity.resultsAdapter.getItem(positionInList).setLatency(activity.latencyMs);
                                activity.resultsAdapter.getItem(positionInList).setDownload(activity.downloadSpeed);
                                activity.resultsAdapter.getItem(positionInList).setUpload(activity.uploadSpeed);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        } else if (msListAdapter.equals("testing")) {
                            if ((activity.resultsAdapter!=null)&&((activity.resultsAdapter.getItem(positionInList).getType().equals("my_result")||activity.resultsAdapter.getItem(positionInList).getType().equals("testing")||activity.resultsAdapter.getItem(positionInList).getType().equals("my_result_set")))) {
                                ResultItem ri = activity.resultsAdapter.getItem(positionInList);
                                activity.resultsAdapter.remove(ri);
                                // -999 marks "no value yet" in all three columns; the row keeps
                                // the status "testing" so later value messages will update it.
                                ResultItem riNew = new ResultItem(activity.getResources().getString(R.string.myResultSetTxt), -999, -999, -999, "testing");
                                activity.resultsAdapter.insert(riNew, 0);
                                activity.resultsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                String mapSummary=bundle.getString("mapSummary");
                if ((mapSummary != null)&&(mapSummary.length()>0)) {
                    MapSummaryView msv = (MapSummaryView)activity.findViewById(R.id.mapSummary);
                    if (msv!=null) {
                        // The decimal separator is fixed to ',' instead of following the locale,
                        // so the summary formats the same on every device.
                        DecimalFormat df = new DecimalFormat("0.0");
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setDecimalSeparator(',');
                        df.setDecimalFormatSymbols(symbols);

                        // Latency shows "-" only when negative, so 0 is printed. Speeds show "-"
                        // unless above 0. Speeds are divided by 1000 with one decimal and a comma
                        // separator, e.g. downloadSpeed 45678 gives "45,7".
                        msv.setSummaryData(activity.latencyMs>=0?Integer.valueOf(activity.latencyMs).toString():"-",
                                activity.downloadSpeed>0?df.format(activity.downloadSpeed/(float)1000):"-",
                                activity.uploadSpeed>0?df.format(activity.uploadSpeed/(float)1000):"-");
                    }
                }

                String connectionTypeTxt=bundle.getString("connectionTypeTxt");
                if ((connectionTypeTxt != null)&&(connectionTypeTxt.length()>0)) {
                    TextView textView = (TextView) activity.findViewById(R.id.connectionTypeTxt);
                    // Text updates apply only while activityResumed is set and FireProbeApp.testInProgress
                    // is true. Otherwise the message is dropped, not queued.
                    if ((textView!=null)&&(activityResumed)&&(FireProbeApp.testInProgress)) {
                        // A single space is the signal to hide the view. An empty string never
                        // gets here because of the length check above.
                        if (connectionTypeTxt.equals(" ")) {
                            textView.setVisibility(View.GONE);
                        } else {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(connectionTypeTxt);
                        }
                    }
                }

                String ispTxt=bundle.getString("ispTxt");
                if ((ispTxt != null)&&(ispTxt.length()>0)) {
                    TextView textView = (TextView) activity.findViewById(R.id.ispTxt);
                    if ((textView!=null)&&(activityResumed)&&(FireProbeApp.testInProgress)) {
                        if (ispTxt.equals(" ")) {
                            textView.setVisibility(View.GONE);
                        } else {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(ispTxt);
                        }
                    }
                }
            }
        }
    }

    // Static nested class to prevent memory leak
    private static class LayoutVisibilityHandler extends Handler {
        // Create weak reference to the activity
        private WeakReference activityRef;

        public LayoutVisibilityHandler(MainActivity activity) {
            // Instantiate weak reference to the activity
            activityRef = new WeakReference(activity);
        }

        // Allow to set a new activity reference
        public void setActivity(MainActivity activity) {

            // Clear old weak reference (weak reference will not turn null automatically)
            activityRef.clear();
            // Assign new activity reference
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Try to get a strong activity reference: will turn null if activity is garbage collected
            final MainActivity activity = (MainActivity) activityRef.get();

            if (activity != null) {

                /* Process message because we have now a strong reference to the activity */

                BaseBundle bundle=msg.getData();

                String beforeTestLayout=bundle.getString("beforeTestLayout");
                if ((beforeTestLayout != null)&&(beforeTestLayout.length()>0)) {

                    View sp=activity.findViewById(R.id.speed_indicator);
                    View mapView=activity.findViewById(R.id.geoMapViewLayout);
                    View startButton=activity.findViewById(R.id.startButton);
                    View mapDataView=activity.findViewById(R.id.geoMapViewSearch);
                    View buttonsView=activity.findViewById(R.id.geoMapViewButtons);
                    View msv=activity.findViewById(R.id.mapSummary);
                    View mapSummaryButtons=activity.findViewById(R.id.mapSummaryButtons);
                    View connectionTypeLayout=activity.findViewById(R.id.connectionTypeLayout);
                    View countryStatsBtn=activity.findViewById(R.id.countryStatsBtn);
                    View mapCrossView=activity.findViewById(R.id.mapCrossView);
                    if ((sp!=null)&&(mapView!=null)&&(startButton!=null)&&(mapDataView!=null)&&(buttonsView!=null)&&(msv!=null)&&(mapSummaryButtons!=null)&&(connectionTypeLayout!=null)&&(countryStatsBtn!=null)&&(mapCrossView!=null)) {
                        // "0" and "8" are the string forms of View.VISIBLE and View.GONE. Here "0"
                        // restores the pre-test layout and "8" switches to the in-test layout.
                        if (beforeTestLayout.equals("0")) {
                            sp.setVisibility(View.INVISIBLE);
                            startButton.setVisibility(View.VISIBLE);
                            mapView.setVisibility(View.VISIBLE);
                            mapDataView.setVisibility(View.VISIBLE);
                            buttonsView.setVisibility(View.VISIBLE);
                            // The stored visibility is re-applied one state at a time. Any value
                            // other than the three View constants leaves the button unchanged.
                            if (activity.countryStatsVisibility==View.VISIBLE) {
                                countryStatsBtn.setVisibility(View.VISIBLE);
                            } else if (activity.countryStatsVisibility==View.INVISIBLE) {
                                countryStatsBtn.setVisibility(View.INVISIBLE);
                            } else if (activity.countryStatsVisibility==View.GONE) {
                                countryStatsBtn.setVisibility(View.GONE);
                            }
                            if (activity.mapCrossVisibility==View.VISIBLE) {
                                mapCrossView.setVisibility(View.VISIBLE);
                            } else if (activity.mapCrossVisibility==View.INVISIBLE) {
                                mapCrossView.setVisibility(View.INVISIBLE);
                            } else if (activity.mapCrossVisibility==View.GONE) {
                                mapCrossView.setVisibility(View.GONE);
                            }
                            RelativeLayout.LayoutParams rp=new RelativeLayout.LayoutParams(connectionTypeLayout.getLayoutParams());
                            rp.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
                            rp.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
                            rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            rp.addRule(RelativeLayout.BELOW, R.id.startButton);
                            // Before the test the connection type block sits 10 dp below the start
                            // button. During the test the margin is 0.
                            rp.setMargins(0,FireProbeApp.dpToPx(10), 0,0);
                            connectionTypeLayout.setLayoutParams(rp);
                            // The map is re-enabled and bounds layers restored only when the map,
                            // its style and camera target are available. Otherwise the views still
                            // switch but the map is left as it was.
                            if ((activity.mapView!=null)&&(activity.mapboxMap!=null)&&(activity.mapboxMap.getStyle()!=null)) {
                                activity.mapView.setEnabled(true);
                                activity.drawSearchBounds(activity.mapboxMap.getStyle(), activity.mapboxMap.getProjection().getVisibleRegion().latLngBounds, false);
                            }
                        } else if (beforeTestLayout.equals("8")) {
                            sp.setVisibility(View.VISIBLE);
                            startButton.setVisibility(View.INVISIBLE);
                            mapView.setVisibility(View.VISIBLE);
                            mapDataView.setVisibility(View.GONE);
                            buttonsView.setVisibility(View.GONE);
                            // The cross view's current visibility is saved before it is hidden, so
                            // the "0" branch can restore it. countryStatsVisibility is not saved
                            // here, so it keeps whatever value it already had.
                            activity.mapCrossVisibility=mapCrossView.getVisibility();
                            countryStatsBtn.setVisibility(View.GONE);
                            mapCrossView.setVisibility(View.GONE);
                            msv.setVisibility(View.GONE);
                            mapSummaryButtons.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams rp=new RelativeLayout.LayoutParams(connectionTypeLayout.getLayoutParams());
                            rp.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
                            rp.width=RelativeLayout.LayoutParams.WRAP_CONTENT;
                            rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            rp.addRule(RelativeLayout.BELOW, R.id.startButton);
                            rp.setMargins(0,0, 0,0);
                            connectionTypeLayout.setLayoutParams(rp);
                            if ((activity.mapView!=null)&&(activity.mapboxMap!=null)&&(activity.mapboxMap.getStyle()!=null)) {
                                activity.mapView.setEnabled(false);
                                activity.removeBoundsLayers();
                            }
                        }
                    }
                }

                String errorAppLayout=bundle.getString("errorAppLayout");
                if ((errorAppLayout != null)&&(errorAppLayout.length()>0)) {
                    View normalAppLayout=activity.findViewById(R.id.normalAppLayout);
                    View errorLayout=activity.findViewById(R.id.errorAppLayout);
                    if ((normalAppLayout!=null)&&(errorLayout!=null)) {
                        // For this key "0" shows the error layout and hides the normal one, the
                        // reverse of what the value means elsewhere. "8" goes back to the normal
                        // layout.
                        if (errorAppLayout.equals("0")) {
                            normalAppLayout.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        } else if (errorAppLayout.equals("8")) {
                            normalAppLayout.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.GONE);
                        }
                    }
                }

                // The same "mapSummary" key means "refresh the figures" in TextHandler but a
                // visibility value here. Which handler receives the message decides the meaning.
                String mapSummaryBundle=bundle.getString("mapSummary");
                if ((mapSummaryBundle != null)&&(mapSummaryBundle.length()>0)) {
                    View msv=activity.findViewById(R.id.mapSummary);
                    if (msv!=null) {
                        // Integer.valueOf throws NumberFormatException on a non-numeric value,
                        // which would stop the rest of this message. Senders must pass a
                        // visibility constant as a number.
                        msv.setVisibility(Integer.valueOf(mapSummaryBundle));
                    }
                }

                String mapSummaryButtonsBundle=bundle.getString("mapSummaryButtons");
                if ((mapSummaryButtonsBundle != null)&&(mapSummaryButtonsBundle.length()>0)) {
                    View mapSummaryButtons=activity.findViewById(R.id.mapSummaryButtons);
                    if (mapSummaryButtons!=null) {
                        mapSummaryButtons.setVisibility(Integer.valueOf(mapSummaryButtonsBundle));
                    }
                }

                String value_txt=bundle.getString("value_txt");
                if ((value_txt != null)&&(value_txt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        // "8" clears the value text. Any other value for this key does nothing in
                        // this handler.
                        if (value_txt.equals("8")) {
                            sp.setValueText("");
                        }
                    }
                }

                String unit_txt=bundle.getString("unit_txt");
                if ((unit_txt != null)&&(unit_txt.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        if (unit_txt.equals("8")) {
                            sp.setUnitText("");
                        }
                    }
                }

                String speed_indicator_circle=bundle.getString("speed_indicator_circle");
                if ((speed_indicator_circle != null)&&(speed_indicator_circle.length()>0)) {
                    SpeedIndicator sp=(SpeedIndicator)activity.findViewById(R.id.speed_indicator);
                    if (sp!=null) {
                        if (speed_indicator_circle.equals("8")) {
                            sp.setShowCircle(false);
                        } else if (speed_indicator_circle.equals("0")) {
                            sp.setShowCircle(true);
                        }
                    }
                }

                String close_btn=bundle.getString("close_btn");
                if ((close_btn != null)&&(close_btn.length()>0)) {
                    // The close button is looked up in the parent activity's views. getParent() is
                    // used without a null check, so this key assumes the activity is embedded in a
                    // parent.
                    ImageView imageView = (ImageView)activity.getParent().findViewById(R.id.close_btn);
                    if (imageView!=null) {
                        imageView.setVisibility(Integer.valueOf(close_btn));
                    }
                }

                String mapSummaryShareBtn=bundle.getString("mapSummaryShareBtn");
                if ((mapSummaryShareBtn != null)&&(mapSummaryShareBtn.length()>0)) {
                    View mapSummaryShareBtnView=activity.findViewById(R.id.mapSummaryShareBtn);
                    if (mapSummaryShareBtnView!=null) {
                        mapSummaryShareBtnView.setVisibility(Integer.valueOf(mapSummaryShareBtn));
                    }
                }

                String mapSummaryCopyBtn=bundle.getString("mapSummaryCopyBtn");
                if ((mapSummaryCopyBtn != null)&&(mapSummaryCopyBtn.length()>0)) {
                    View mapSummaryCopyBtnView=activity.findViewById(R.id.mapSummaryCopyBtn);
                    if (mapSummaryCopyBtnView!=null) {
                        mapSummaryCopyBtnView.setVisibility(Integer.valueOf(mapSummaryCopyBtn));
                    }
                }

                // For these two keys the value is a visibility number in this handler but display
                // text in TextHandler.
                String connectionTypeTxtBundle=bundle.getString("connectionTypeTxt");
                if ((connectionTypeTxtBundle != null)&&(connectionTypeTxtBundle.length()>0)) {
                    View connectionTypeTxtView=activity.findViewById(R.id.connectionTypeTxt);
                    if (connectionTypeTxtView!=null) {
                        connectionTypeTxtView.setVisibility(Integer.valueOf(connectionTypeTxtBundle));
                    }
                }

                String ispTxtBundle=bundle.getString("ispTxt");
                if ((ispTxtBundle != null)&&(ispTxtBundle.length()>0)) {
                    View ispTxtView=activity.findViewById(R.id.ispTxt);
                    if (ispTxtView!=null) {
                        ispTxtView.setVisibility(Integer.valueOf(ispTxtBundle));
                    }
                }
            }
        }
    }
    private long startTime;
    private boolean mapReady;
    private String resultListType = "";
    private int lastConnectionGroup = -999;
    boolean compactMode = false;
    private boolean reloadOnNetworkChange = false;
    private double cameraZoom = -1.0;

    /**
     * This periodic sampler publishes a 0..5 cell or 0..3 Wi-Fi level into signalBars. The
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
                        int load = Math.round(CellNetworkInfo.getCpuUsage() * 100.0F);
                        // The load sum and sample count grow only while FireProbeApp.testInProgress is
                        // set.
                        if (FireProbeApp.testInProgress) {
                            MainActivity.cpuLoadSum += load;
                            MainActivity.cpuLoadSamples++;
                        }
                        WifiInfo connectionInfo;
                        int wifiPercent;
                        if (SignalLevelTimer.this.wifiManager != null && SignalLevelTimer.this.wifiManager.isWifiEnabled()
                                && (connectionInfo = SignalLevelTimer.this.wifiManager.getConnectionInfo()) != null) {
                            wifiPercent = CellNetworkInfo.getWifiSignalLevel(context.getApplicationContext(),
                                    connectionInfo, 1, null);
                        } else {
                            wifiPercent = -1;
                        }
                        Main.SignalListener listener = Main.signalListener;
                        int cellLevel;
                        if (listener != null) {
                            int signalPercent = CellNetworkInfo.toSignalPercent(listener.signalAsuLevel,
                                    FireProbeApp.getAppContext());
                            int level = Main.signalListener.signalLevel;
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
                        if (NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                            String plmn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                                    ? CellNetworkInfo.getActiveSubscriptionPlmn(context, null) : "";
                            JSONObject radioInfo = new JSONObject();
                            Main.SignalListener current = Main.signalListener;
                            int radioType = CellNetworkInfo.putRadioInfo(context, radioInfo, MainActivity.cellId, MainActivity.cellPsc,
                                    current != null ? current.cellSignalStrength : null, null, plmn,
                                    current != null ? current.cellSignalStrengths : null);
                            int group = NetworkUtils.getConnectionGroup(FireProbeApp.getAppContext(), radioType);
                            // Cellular groups (2 and 3) publish the cell level, and every other
                            // group publishes the Wi-Fi level. When the device is not connected,
                            // signalBars keeps its last value.
                            if (group != 3 && group != 2) {
                                MainActivity.signalBars = wifiLevel;
                            } else {
                                MainActivity.signalBars = cellLevel;
                            }
                        }
                        // The timer stops itself at the first tick after the activity is paused,
                        // or once the activity has been collected.
                        if (!MainActivity.activityResumed) {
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
                    if (Main.adsAllowed.get()) {
                        // The counter is reset only after the initial count-up has finished, so a
                        // change seen during the first five ticks is left in the flag until then.
                        ConnectionStatusTimer.this.tickCount = 4L;
                        Main.adsAllowed.set(false);
                    }
                }
                if (ConnectionStatusTimer.this.activityRef != null) {
                    MainActivity activity = (MainActivity) ConnectionStatusTimer.this.activityRef.get();
                    if (activity != null) {
                        if (MainActivity.activityResumed) {
                            if (NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                                String plmn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                                        ? CellNetworkInfo.getActiveSubscriptionPlmn(activity, null) : "";
                                JSONObject radioInfo = new JSONObject();
                                Main.SignalListener listener = Main.signalListener;
                                int radioType = CellNetworkInfo.putRadioInfo(activity, radioInfo, MainActivity.cellId, MainActivity.cellPsc,
                                        listener != null ? listener.cellSignalStrength : null, null, plmn,
                                        listener != null ? listener.cellSignalStrengths : null);
                                // The name "UNKNOWN" clears both the connection and ISP labels. A
                                // space is sent so the labels are blanked rather than emptied.
                                if (!NetworkUtils.describeConnectionType(activity, radioType).equals("UNKNOWN")) {
                                    activity.sendTextMessage("connectionTypeTxt",
                                            NetworkUtils.describeConnectionType(activity, radioType));
                                } else {
                                    activity.sendTextMessage("connectionTypeTxt", " ");
                                    activity.sendTextMessage("ispTxt", " ");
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
                                    if (!AppPrefs.isAdsRemoved(activity)) {
                                        MainActivity.adPending = true;
                                        activity.loadNativeAd();
                                    } else {
                                        activity.hideMainAd();
                                    }
                                }
                            } else {
                                activity.sendTextMessage("connectionTypeTxt", " ");
                                activity.sendTextMessage("ispTxt", " ");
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
     * values of 91/181/-1 and a zoom of 10.
     */
    public class LoadDataTask extends AsyncTask {
        private final WeakReference activityRef;
        private double lat;
        private double lon;
        private double radiusKm;
        private double zoom;

        public LoadDataTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
            lat = 91.0;
            lon = 181.0;
            radiusKm = -1.0;
            zoom = 10.0;
        }

        /**
         * This method runs on a worker thread, so every view access is posted with runOnUiThread.
         */
        protected Void loadInBackground(Void... params) {
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    String plmn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                            ? CellNetworkInfo.getActiveSubscriptionPlmn(activity, null) : "";
                    JSONObject radioInfo = new JSONObject();
                    Main.SignalListener listener = Main.signalListener;
                    activity.connectionKind = NetworkUtils.getConnectionGroup(activity,
                            CellNetworkInfo.putRadioInfo(activity, radioInfo, MainActivity.cellId, MainActivity.cellPsc,
                                    listener != null ? listener.cellSignalStrength : null, null, plmn,
                                    listener != null ? listener.cellSignalStrengths : null));
                    activity.lastDownloadTime = System.currentTimeMillis();
                    activity.connectionType = NetworkUtils.getConnectionType(activity);
                    String responseV;
                    if (NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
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
                                    lat, lon, radiusKm, zoom, langCode, activity.countryIso);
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
                        activity.resultId = responseV;
                        activity.ispName = SpeedApi.parseIsp(responseV);
                        activity.publicIp = SpeedApi.parseIp(responseV);
                        activity.orgName = SpeedApi.parseOrg(responseV);
                        if (!activity.compactMode) {
                            activity.cameraLatitude = SpeedApi.parseMapDouble(responseV, "lat", 91.0);
                            activity.cameraLongitude = SpeedApi.parseMapDouble(responseV, "lon", 181.0);
                            activity.cameraZoomLevel = SpeedApi.parseMapDouble(responseV, "zoom", -1.0);
                            activity.countryStatsLat = SpeedApi.parseCenterDouble(
                                    responseV, "speedmap_ranking", "lat", 91.0);
                            activity.countryStatsLon = SpeedApi.parseCenterDouble(
                                    responseV, "speedmap_ranking", "lon", 181.0);
                            activity.countryStatsZoom = SpeedApi.parseCenterDouble(
                                    responseV, "speedmap_ranking", "zoom", -1.0);
                            activity.countryFlagUrl = SpeedApi.parseImageLink(responseV);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageButton imgBtn = (ImageButton) activity.findViewById(R.id.countryStatsBtn);
                                    if (imgBtn != null) {
                                        if (!TextUtils.isEmpty(activity.countryFlagUrl)) {
                                            if (!FireProbeApp.testInProgress) {
                                                imgBtn.setVisibility(View.VISIBLE);
                                            }
                                            activity.countryStatsVisibility = View.VISIBLE;
                                            Glide.with(FireProbeApp.getAppContext()).load(activity.countryFlagUrl)
                                                    .listener(new RequestListener() {
                                                        @Override
                                                        public boolean onResourceReady(Object resource, Object model,
                                                                Target target, DataSource dataSource,
                                                                boolean isFirstResource) {
                                                            return applyTint((Drawable) resource, model, target,
                                                                    dataSource, isFirstResource);
                                                        }

                                                        @Override
                                                        public boolean onLoadFailed(GlideException error, Object model, Target target,
                                                                boolean isFirstResource) {
                                                            return false;
                                                        }

                                                        public boolean applyTint(Drawable drawable, Object model,
                                                                Target target, DataSource dataSource,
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
                        activity.ispName = "-";
                        activity.publicIp = "-";
                        activity.orgName = "-";
                        if (!activity.compactMode) {
                            if (NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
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
                        if (SpeedApi.parseServers(activity, responseV, Main.servers, serverLon, serverLat)) {
                            AppPrefs.setSelectedServerId(activity, "-1");
                            Main.testsServer = "-1";
                        }
                        // Index 0 marks server data taken from a fresh response. In the branch
                        // below, 1 marks a fallback to the saved server id.
                        MainActivity.serverListSource = 0;
                    } else {
                        double deviceLon = MainActivity.this.longitude;
                        double deviceLat = MainActivity.this.latitude;
                        if (Main.servers != null) {
                            // Without a response, the saved server id string is passed where the
                            // response text would normally go.
                            SpeedApi.parseServers(activity, AppPrefs.loadServerId(activity), Main.servers,
                                    deviceLon, deviceLat);
                        }
                        MainActivity.serverListSource = 1;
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
            if (activityRef != null && activityRef.get() != null) {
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
            // serverCheckRunning is set here and is not cleared anywhere in this task.
            FireProbeApp.serverCheckRunning = true;
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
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

        public LoadDataTask(MainActivity activity, double lat, double lon, double radiusKm, double zoom) {
            activityRef = new WeakReference<>(activity);
            this.lat = lat;
            this.lon = lon;
            this.radiusKm = radiusKm;
            this.zoom = zoom;
        }
    }

    /**
     * This task runs a single latency probe against the first selected server. The result is 1 if
     * the server is reachable and 0 if it is not or if the activity is gone.
     */
    public class ServerCheckTask extends AsyncTask {
        ResultCallback callback;
        private final WeakReference activityRef;

        public ServerCheckTask(ResultCallback callback, MainActivity mainActivity) {
            this.callback = callback;
            this.activityRef = new WeakReference<>(mainActivity);
        }

        protected Integer runTest(Void... params) {
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    Server server = activity.selectServer(0);
                    // The ping is set to 99999 and the available flag is cleared before
                    // probing.
                    server.setPing(99999.0);
                    server.setAvailable(false);
                    LatencyProbe latencyProbe = new LatencyProbe(server, activity);
                    new Thread(latencyProbe).start();
                    long startedAt = System.currentTimeMillis();
                    // give the probe up to three seconds
                    while (latencyProbe.running && System.currentTimeMillis() - startedAt < 3000L) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {}
                    }
                    if (server.isAvailable()) {
                        return 1;
                    }
                }
            }
            return 0;
        }

        protected void onTestFinished(Integer result) {
            // serverCheckRunning is cleared before the callback, so the callback sees the check as
            // finished.
            FireProbeApp.serverCheckRunning = false;
            this.callback.onResult(result);
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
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
            FireProbeApp.serverCheckRunning = true;
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    activity.sendStringMessage("start_values", "testing");
                }
            }
        }
    }
	private int currentDownloadSpeed;
	private String currentLabel;
	private int stepCount = 0;
	double lastCoordinate = 181.0;

	// SpeedTest progress timer class:
	private class ProgressTimer {

		/*
		* Timer object managing the animation of displaying speedTest progress:
		*/
		Timer timer;
		/**
		 * Held weakly so a pending timer does not keep a finished activity alive.
		 */
		private final WeakReference activity;
		// ProgressTimer class constructor:
		public ProgressTimer(int startTime, int refreshTime, MainActivity activityContext) {
			this.timer = new Timer();
			// The task is scheduled before the weak reference and counter are assigned, so a zero
			// start delay can run the first tick while the constructor is still finishing.
			this.timer.scheduleAtFixedRate(new ProgressTimerTask(), startTime, refreshTime);
			this.activity = new WeakReference(activityContext);
			this.counter = 0;
		}
		private long counter = 0;
		private class ProgressTimerTask extends TimerTask {
			/*
			* Task executed each time the progress timer has been triggered:
			*/


			public void run() {
				// The tick counter throttles UI updates: the gauge angle is sent every 16th tick
				// and the text readout every 7th, so with a refresh of 10 ms the angle moves every
				// 160 ms and the number every 70 ms.
				counter++;
				// Once ping has finished, each tick drives the download readout until that phase
				// ends, then the upload readout, then possibly stops the timer. Before that it
				// shows ping progress and latency.
				if(ProbeState.pingStats.isFinished() || MainActivity.this.pingDone) {

					if (!TcpDownloadTask.cancelled && !MainActivity.this.downloadDone) {

						if (TcpDownloadTask.hasTimeLeft() && MainActivity.this.downloadMeasuring) {

							if (FireProbeApp.debugLogging)
								MainActivity.this.sendTextMessage("debugInfoTxt1", "t: " + MainActivity.this.downloadThreads);

							MainActivity.this.sendIntMessage("progress", TcpDownloadTask.getProgressPercent());

							DecimalFormat df = new DecimalFormat("0.00");
							DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
							otherSymbols.setDecimalSeparator(',');
							df.setDecimalFormatSymbols(otherSymbols);

							DecimalFormat decimalFormat = new DecimalFormat("#");
							// Adds either 0 or 10 kilobits to the reading at random, so the gauge
							// jitters slightly even when the measured speed is flat.
							double noise = Math.random()< 0.5 ? 10 : 0;
							// speed is scaled by 10^3 before the gauge conversion; a value
							// of 2.5 becomes 2500 (or 2510 with the jitter).
							double currentSpeedKiloBps = TcpDownloadTask.speed*Math.pow(10,3) + noise;
							if (counter % 16 == 0)
								MainActivity.this.sendDoubleMessage("angle", GaugeMath.speedToAngle(currentSpeedKiloBps));
							if(counter%7 == 0) {
								MainActivity.this.sendTextMessage("unit_txt", MainActivity.this.getResources().getString(R.string.mbpsTxt));
								// Dividing by 1000 returns to the displayed unit, and the comma
								// separator set above renders 2510 as "2,51".
								final String value = df.format(currentSpeedKiloBps / 1000);
								MainActivity.this.sendTextMessage("value_txt", value);
								// The readout value is stored only on ticks where it is shown, so
								// it can lag the live speed by up to six ticks.
								MainActivity.this.liveDownload = (int) currentSpeedKiloBps;
							}

						}
					} else {

						// The upload branch repeats the download rendering but reads from
						// TestConfig and stores the reading in liveUpload.
						if (!TestConfig.stopped && !MainActivity.this.uploadDone) {

							if(TestConfig.isRunning() && MainActivity.this.uploadMeasuring) {

								if (FireProbeApp.debugLogging)
									MainActivity.this.sendTextMessage("debugInfoTxt1", "t: " + MainActivity.this.uploadThreads);

								MainActivity.this.sendIntMessage("progress", TestConfig.getProgressPercent());

								DecimalFormat df = new DecimalFormat("0.00");
								DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
								otherSymbols.setDecimalSeparator(',');
								df.setDecimalFormatSymbols(otherSymbols);

								DecimalFormat decimalFormat = new DecimalFormat("#");
								double noise = Math.random()< 0.5 ? 10 : 0;
								double currentSpeedKiloBps = TestConfig.speed*Math.pow(10,3) + noise;
								if (counter % 16 == 0)
									MainActivity.this.sendDoubleMessage("angle", GaugeMath.speedToAngle(currentSpeedKiloBps));
								if(counter%7 == 0) {
									MainActivity.this.sendTextMessage("unit_txt", MainActivity.this.getResources().getString(R.string.mbpsTxt));
									final String value = df.format(currentSpeedKiloBps / 1000);
									MainActivity.this.sendTextMessage("value_txt", value);
									MainActivity.this.liveUpload = (int) currentSpeedKiloBps;
								}

							}
						} else {

							// The timer is cancelled only when both transfer phases are finished
							// and testInProgress is false; otherwise it keeps ticking without updating
							// anything.
							if(!FireProbeApp.testInProgress)
								ProgressTimer.this.timer.cancel();

						}

					}

				} else {

					// Progress is converted to int by truncation, so 99.9 shows as 99.
					MainActivity.this.sendIntMessage("progress", Double.valueOf(ProbeState.pingStats.getProgress()).intValue());
					if(counter%7 == 0) {
						MainActivity.this.sendTextMessage("unit_txt", MainActivity.this.getResources().getString(R.string.msTxt));
						MainActivity.this.sendTextMessage("value_txt", Long.valueOf(ProbeState.pingStats.getLatency()).toString());
						MainActivity.this.liveLatency = ProbeState.pingStats.getLatency();
					}


				}

			}
		}

	}

	// Task posting the test report in a background thread:
	private static class ResultPostTask extends AsyncTask<Void, Void, Void> {

		private final WeakReference activity;
		private final double lon;
		private final double lat;
		private final int providerType;
		private final int ping;
		private final int download;
		private final int upload;
		private final String resultJson;
		private final String countryCode;
		private final boolean flag;
		private final double accuracy;

		ResultPostTask(MainActivity context, double lon, double lat, double accuracy, int providerType, int ping, int download, int upload, String resultJson, String countryCode, boolean flag) {

			// A weak reference lets the activity be collected while the request is in flight;
			// doInBackground then skips the request.
			activity = new WeakReference(context);
			this.lon = lon;
			this.lat = lat;
			this.accuracy = accuracy;
			this.providerType = providerType;
			this.ping = ping;
			this.download = download;
			this.upload = upload;
			this.resultJson = resultJson;
			this.countryCode = countryCode;
			this.flag = flag;

		}

		@Override
		protected Void doInBackground(Void... args) {

			if (activity != null) {

				MainActivity myActivity = (MainActivity) activity.get();

				// The request is sent only while the activity still exists and a network is
				// available; otherwise nothing is posted and no error is reported.
				if (myActivity != null && NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {

					// The fixed 1703 and 0 are passed through to the request exactly as written
					// here.
					SpeedApi.postAndroidRequest(lon, lat, accuracy, providerType, 1703, ping, download, upload, resultJson, countryCode, flag, 0, CellNetworkInfo.getDeviceId(myActivity));

				}

			}

			return null;

		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(Void result) {}

	}

	// Loads the map stats results and shows them in the list:
	public class ResultsLoadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Each constructor fixes one of two options: scrolling to the start position after
		 * loading, or a trigger code that, when "user_action", keeps the user's chosen list even
		 * if it is empty.
		 */
		private final WeakReference activity;

		private final boolean scrollToStartPosition;
		private final String externalTriggerCode;

		public ResultsLoadTask(MainActivity context) {

			activity = new WeakReference(context);
			scrollToStartPosition = false;
			externalTriggerCode = "";
		}

		public ResultsLoadTask(MainActivity context, boolean localScrollToStartPosition) {

			activity = new WeakReference(context);
			scrollToStartPosition = localScrollToStartPosition;
			externalTriggerCode = "";
		}

		public ResultsLoadTask(MainActivity context, String externalTrigger) {

			activity = new WeakReference(context);
			scrollToStartPosition = false;
			externalTriggerCode = externalTrigger;
		}

		@Override
		protected Void doInBackground(Void... args) {

			if (activity != null) {

				MainActivity myActivity = (MainActivity) activity.get();

				if (myActivity != null) {
					// The list is rebuilt on the UI thread, so the work is queued there and may
					// still be pending when onPostExecute runs.
					myActivity.runOnUiThread(new Runnable() {
						public void run() {

							// A fresh list replaces the shared static one, so an adapter built
							// earlier keeps showing its old items.
							mapStatsItems = new ArrayList<ResultItem>();

							if (myActivity.connectionLabel.equals("broadband")) {

								MainActivity.mapStatsItems.addAll(MainActivity.this.broadbandList);

							} else if (myActivity.connectionLabel.equals("mobile")) {

								MainActivity.mapStatsItems.addAll(MainActivity.this.mobileList);
							}


							// When all three phases are done, the user's full result is inserted
							// first and then sorted along with the other entries.
							if(myActivity.pingDone && myActivity.downloadDone && myActivity.uploadDone) {

								MainActivity.mapStatsItems.add(0, new ResultItem(MainActivity.this.getResources().getString(R.string.myResultSetTxt), MainActivity.this.downloadSpeed, MainActivity.this.uploadSpeed, MainActivity.this.latencyMs, "my_result_set"));
							}

							// With an unknown order key or direction, every pair compares equal
							// and the stable sort keeps insertion order.
							Collections.sort(mapStatsItems, new Comparator<ResultItem>() {
								@Override
								public int compare(ResultItem the1, ResultItem the2) {
									int retVal = 0;

									if(Main.ordMapStats.equals("isp")) {
										if(Main.sortMapStats.equals("ASC"))
											retVal = the1.getName().compareTo(the2.getName());
										else if(Main.sortMapStats.equals("DESC"))
											retVal = the2.getName().compareTo(the1.getName());
									}

									if(Main.ordMapStats.equals("download")) {
										if(Main.sortMapStats.equals("ASC"))
											retVal = Double.compare(the1.getDownload(), the2.getDownload());
										else if(Main.sortMapStats.equals("DESC"))
											retVal = Double.compare(the2.getDownload(), the1.getDownload());
									}

									if(Main.ordMapStats.equals("upload")) {
										if(Main.sortMapStats.equals("ASC"))
											retVal = Double.compare(the1.getUpload(), the2.getUpload());
										else if(Main.sortMapStats.equals("DESC"))
											retVal = Double.compare(the2.getUpload(), the1.getUpload());
									}

									if(Main.ordMapStats.equals("latency")) {
										if(Main.sortMapStats.equals("ASC"))
											retVal = Double.compare(the1.getLatency(), the2.getLatency());
										else if(Main.sortMapStats.equals("DESC"))
											retVal = Double.compare(the2.getLatency(), the1.getLatency());
									}

									return retVal;

								}
							});


							// Partial or not-yet-started results are added after sorting, so they
							// always stay at the top. -999 marks a value that has not been
							// measured yet.
							if(!myActivity.pingDone && !myActivity.downloadDone && !myActivity.uploadDone) {
								MainActivity.mapStatsItems.add(0, new ResultItem(MainActivity.this.getResources().getString(R.string.myResultTxt), -999, -999, -999, "my_result"));
							} else if(myActivity.pingDone && !myActivity.downloadDone && !myActivity.uploadDone) {
								MainActivity.mapStatsItems.add(0, new ResultItem(MainActivity.this.getResources().getString(R.string.myResultSetTxt), -999, -999, MainActivity.this.latencyMs, "testing"));
							} else if(myActivity.pingDone && myActivity.downloadDone && !myActivity.uploadDone) {
								MainActivity.mapStatsItems.add(0, new ResultItem(MainActivity.this.getResources().getString(R.string.myResultSetTxt), MainActivity.this.downloadSpeed, -999, MainActivity.this.latencyMs, "testing"));
							}

						}
					});
				}

			}

			return null;

		}

		@Override
		protected void onPreExecute() {

			if (activity != null) {

				MainActivity myActivity = (MainActivity) activity.get();

				if (myActivity != null) {

					myActivity.runOnUiThread(new Runnable() {
						public void run() {

							// The connection type is read only the first time; types 2 and 3 count
							// as mobile, and anything else counts as broadband.
							if (myActivity.connectionLabel.length() == 0) {

								final int type = NetworkUtils.getConnectionGroup(myActivity, 0);
								if (type == 3 || type == 2) {
									myActivity.connectionLabel = "mobile";
								} else {
									myActivity.connectionLabel = "broadband";
								}
								myActivity.lastConnectionKind = type;

							}

							MapStatsTypeButtonView broadbandLink = (MapStatsTypeButtonView) myActivity.findViewById(R.id.broadbandBtn);
							MapStatsTypeButtonView mobileLink = (MapStatsTypeButtonView) myActivity.findViewById(R.id.mobileBtn);

							if((broadbandLink != null) && (mobileLink != null)) {

								// Unless the user picked the tab, an empty list switches to the
								// other kind, so automatic loads prefer a tab that has data.
								if(ResultsLoadTask.this.externalTriggerCode == null || !ResultsLoadTask.this.externalTriggerCode.equals("user_action")) {
									if (myActivity.connectionLabel.equals("broadband") && (myActivity.broadbandList == null || myActivity.broadbandList.isEmpty()))
										myActivity.connectionLabel = "mobile";
									else if (myActivity.connectionLabel.equals("mobile") && (myActivity.mobileList == null || myActivity.mobileList.isEmpty()))
										myActivity.connectionLabel = "broadband";
								}

								if(myActivity.connectionLabel.equals("broadband"))
									broadbandLink.setState(true);
								else
									broadbandLink.setState(false);

								if(myActivity.connectionLabel.equals("mobile"))
									mobileLink.setState(true);
								else
									mobileLink.setState(false);

								mobileLink.setDrawInTheCenter(false);
								broadbandLink.setDrawInTheCenter(false);

								String broadbandTxt = getResources().getString(R.string.broadbandTxt);
								String mobileTxt = getResources().getString(R.string.mobileTxt);
								LinearLayout.LayoutParams broadbandViewLayoutParams = new LinearLayout.LayoutParams(broadbandLink.getLayoutParams());
								// Shifts the broadband button by 2% of the screen width for each
								// character its label is longer than the mobile label. With a
								// width of 1080 and a difference of 3, that gives 3*21 = 63 px; a
								// shorter label gives a negative margin.
								int asymmetryCorrectingLeftMargin = (broadbandTxt.length()-mobileTxt.length())*(Main.getScreenWidth(MainActivity.this)*2/100);
								broadbandViewLayoutParams.setMargins(asymmetryCorrectingLeftMargin, 0, 0, 0);
								broadbandLink.setLayoutParams(broadbandViewLayoutParams);
							}
						}
					});

				}
			}

		}

		@Override
		protected void onPostExecute(Void result) {

			if (activity != null) {

				MainActivity myActivity = (MainActivity) activity.get();

				if (myActivity != null) {

					// size() is never negative, so this only checks for null; an empty list still
					// gets an adapter.
					if (mapStatsItems != null && mapStatsItems.size() >= 0)
					{

						resultsAdapter = new ResultsAdapter(myActivity.getApplicationContext(), R.layout.map_stats_list_item, mapStatsItems);
						ListView mapStatsList = (ListView) myActivity.findViewById(R.id.mapStatsList);

						if (mapStatsList != null) {

							mapStatsList.setAdapter(resultsAdapter);

							mapStatsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

									// Row taps either start a new test from the placeholder row or
									// open details for a finished result; "testing" rows do
									// nothing.
									if(resultsAdapter.getItem(position) != null) {

										if (resultsAdapter.getItem(position).getType().equals("my_result")) {
											Button startSpeedTestBtn = (Button) myActivity.findViewById(R.id.startButton);
											if (startSpeedTestBtn != null) {
												startSpeedTestBtn.performClick();
											}
										} else if (resultsAdapter.getItem(position).getType().equals("my_result_set")
												&& myActivity.resultRecord != null) {

											// The saved result record is passed as an extra, and
											// the row is ignored until it has been set.
											Intent mainIntent = new Intent(null, null, myActivity, ScoreInfoActivity.class);
											mainIntent.putExtra("result_item", myActivity.resultRecord);
											mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

											myActivity.startActivity(mainIntent);
										}

									}

								}
							});

							if (myActivity.connectionLabel.equals("broadband")) {
								TextView userHelpTxtBottom2 = (TextView) findViewById(R.id.userHelpTxtBottom2);
								if (userHelpTxtBottom2 != null) {
									userHelpTxtBottom2.setText(getResources().getString(R.string.usageHelpTxt4));
								}
							} else if (myActivity.connectionLabel.equals("mobile")) {
								TextView userHelpTxtBottom2 = (TextView) findViewById(R.id.userHelpTxtBottom2);
								if (userHelpTxtBottom2 != null) {
									userHelpTxtBottom2.setText(getResources().getString(R.string.usageHelpTxt5));
								}
							}

							final LinearLayout mapStatsInfoPanel = (LinearLayout) myActivity.findViewById(R.id.mapStatsInfoPanel);
							if (mapStatsInfoPanel != null) {
								if (myActivity.connectionLabel.equals("broadband") && myActivity.broadbandList != null && !myActivity.broadbandList.isEmpty()) {
									mapStatsList.setVisibility(View.VISIBLE);
									mapStatsInfoPanel.setVisibility(View.GONE);
									TextView userHelpTxtTop = (TextView) findViewById(R.id.userHelpTxtBottom1);
									if (userHelpTxtTop != null)
										userHelpTxtTop.setVisibility(View.VISIBLE);
								} else if (myActivity.connectionLabel.equals("mobile") && myActivity.mobileList != null && !myActivity.mobileList.isEmpty()) {
									mapStatsList.setVisibility(View.VISIBLE);
									mapStatsInfoPanel.setVisibility(View.GONE);
									TextView userHelpTxtTop = (TextView) findViewById(R.id.userHelpTxtBottom1);
									if (userHelpTxtTop != null)
										userHelpTxtTop.setVisibility(View.VISIBLE);
								} else {
									// With no entries for the chosen kind, the list is hidden and
									// the info panel is shown instead.
									MainActivity.this.updateMapStats(0);
									mapStatsList.setVisibility(View.GONE);
									mapStatsInfoPanel.setVisibility(View.VISIBLE);
								}
							}

						}

					}

					// Set after every load that reaches a live activity, whether or not a list was
					// shown.
					myActivity.resultsLoaded = true;
					if(scrollToStartPosition)
						sendTextMessage("scrollToStartPosition", "do");

				}
			}

		}

	}

    long lastFetchNanos = 0;
    long lastRequestNanos = 0;

    double requestLat = 91;
    double requestLon = 181;
    double requestRadius = -99;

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

            boolean isOnline = NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext());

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
                        // Non-empty geocode text is parsed into searchResults; an empty or null
                        // result clears it, which hides all three rows.
                        SpeedApi.parseGeoFeatures(geocodeInfo, activity.searchResults);
                    } else {
                        activity.searchResults.clear();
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
                        if (activity.searchResults.size() == 0) {
                            searchGeoMapItem1.setVisibility(View.GONE);
                            searchGeoMapItem2.setVisibility(View.GONE);
                            searchGeoMapItem3.setVisibility(View.GONE);
                        } else if (activity.searchResults.size() == 1) {
                            searchGeoMapItem1.setVisibility(View.GONE);
                            searchGeoMapItem2.setVisibility(View.VISIBLE);
                            searchGeoMapItem3.setVisibility(View.GONE);

                            if (searchGeoMapItemTitle2 != null && searchGeoMapItemDescription2 != null) {
                                searchGeoMapItemTitle2.setText(((GeoPlace) activity.searchResults.get(0)).getName());
                                searchGeoMapItemDescription2.setText(((GeoPlace) activity.searchResults.get(0)).getDescription());
                            }
                        } else if (activity.searchResults.size() == 2) {
                            searchGeoMapItem1.setVisibility(View.VISIBLE);
                            searchGeoMapItem2.setVisibility(View.GONE);
                            searchGeoMapItem3.setVisibility(View.VISIBLE);

                            if (searchGeoMapItemTitle1 != null && searchGeoMapItemDescription1 != null) {
                                searchGeoMapItemTitle1.setText(((GeoPlace) activity.searchResults.get(0)).getName());
                                searchGeoMapItemDescription1.setText(((GeoPlace) activity.searchResults.get(0)).getDescription());
                            }
                            if (searchGeoMapItemTitle3 != null && searchGeoMapItemDescription3 != null) {
                                searchGeoMapItemTitle3.setText(((GeoPlace) activity.searchResults.get(1)).getName());
                                searchGeoMapItemDescription3.setText(((GeoPlace) activity.searchResults.get(1)).getDescription());
                            }
                        } else if (activity.searchResults.size() == 3) {
                            searchGeoMapItem1.setVisibility(View.VISIBLE);
                            searchGeoMapItem2.setVisibility(View.VISIBLE);
                            searchGeoMapItem3.setVisibility(View.VISIBLE);

                            if (searchGeoMapItemTitle1 != null && searchGeoMapItemDescription1 != null) {
                                searchGeoMapItemTitle1.setText(((GeoPlace) activity.searchResults.get(0)).getName());
                                searchGeoMapItemDescription1.setText(((GeoPlace) activity.searchResults.get(0)).getDescription());
                            }
                            if (searchGeoMapItemTitle2 != null && searchGeoMapItemDescription2 != null) {
                                searchGeoMapItemTitle2.setText(((GeoPlace) activity.searchResults.get(1)).getName());
                                searchGeoMapItemDescription2.setText(((GeoPlace) activity.searchResults.get(1)).getDescription());
                            }
                            if (searchGeoMapItemTitle3 != null && searchGeoMapItemDescription3 != null) {
                                searchGeoMapItemTitle3.setText(((GeoPlace) activity.searchResults.get(2)).getName());
                                searchGeoMapItemDescription3.setText(((GeoPlace) activity.searchResults.get(2)).getDescription());
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * Loads map speed statistics for one camera position. Overlapping instances coordinate through
     * shared activity fields, and only the newest request fetches.
     */
    private class SpeedInfoTask extends AsyncTask<Void, Void, String> {
        private final double lat;
        private final double lon;
        private final double radiusKm;
        private final String iso3;

        private final WeakReference<MainActivity> activityRef;

        SpeedInfoTask(MainActivity activity, double latitude, double longitude, double radius, String countryIso3) {
            activityRef = new WeakReference<MainActivity>(activity);
            lat = latitude;
            lon = longitude;
            radiusKm = radius;
            iso3 = countryIso3;
        }

        protected void onPreExecute() {
            Activity activity = null;
            if (activityRef != null) {

                activity = activityRef.get();


                if (activity != null) {

                    // These three fields record the most recent requested position; doInBackground
                    // compares them against this task's own values to detect that it is stale.
                    requestLat = lat;
                    requestLon = lon;
                    requestRadius = radiusKm;

                    // Also starts the one-second gate in doInBackground, so every request waits at
                    // least a second after its own start.
                    lastRequestNanos = System.nanoTime();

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
                while ((System.nanoTime() - lastFetchNanos) / Math.pow(10.0, 9.0) < 1 || (System.nanoTime() - lastRequestNanos) / Math.pow(10.0, 9.0) < 1) {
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
                    if (NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                        return "fling";
                    }

                    return "";
                }

                // The fields were set to this task's arguments in onPreExecute. A newer task
                // overwrites them, so a mismatch means a later request superseded this one and it
                // returns without fetching.
                if (activity.requestLat != lat || activity.requestLon != lon || activity.requestRadius != radiusKm) {
                    return "location_changed";
                }

                if (NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                    final String mapLocationData = SpeedApi.fetchMapData(lat, lon, radiusKm, iso3);
                    // Stamped only after a fetch returns, so the one-second wait before the next
                    // request counts from when this response arrived, not from when it was sent.
                    lastFetchNanos = System.nanoTime();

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
                        activity.cameraZoomLevel = SpeedApi.parseCapitalDouble(speedInfoJSON, "zoom", -1);

                        activity.countryStatsLat = SpeedApi.parseCenterDouble(speedInfoJSON, "speedmap", "lat", 91);
                        activity.countryStatsLon = SpeedApi.parseCenterDouble(speedInfoJSON, "speedmap", "lon", 181);
                        activity.countryStatsZoom = SpeedApi.parseCenterDouble(speedInfoJSON, "speedmap", "zoom", -1);

                        activity.countryFlagUrl = SpeedApi.parseImageLink(speedInfoJSON);

                        ImageButton countryStatsBtn = activity.findViewById(R.id.countryStatsBtn);
                        if (countryStatsBtn != null) {
                            if (!TextUtils.isEmpty(activity.countryFlagUrl)) {
                                // The button is shown immediately only when
                                // FireProbeApp.testInProgress is false; countryStatsVisibility records
                                // the intended state either way.
                                if (!FireProbeApp.testInProgress) {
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
                        new ResultsLoadTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }

    }

    /**
     * Probes the leading selected servers in parallel threads, then re-sorts Main.servers so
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
            if (Main.servers == null) {
                return 0;
            }

            // Every selected server starts as unavailable with ping 99999, so any server whose
            // probe does not answer sorts after those that do.
            for (index = 0; index < Main.servers.size(); index++) {
                Main.servers.get(index).setPing(99999.0);
                Main.servers.get(index).setAvailable(false);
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
            Collections.sort(Main.servers, c);
            index = 0;
            int maxIndex = Main.servers.size();


            List<LatencyProbe> runnables = new ArrayList<LatencyProbe>();
            List<Thread> threads = new ArrayList<Thread>();

            // Probes at most 10 servers, unless countActiveServers() exceeds 10, in which case
            // that count is used. That count must not exceed servers.size(), or get(index)
            // below throws.
            int probeLimit = 10;
            if (maxIndex > probeLimit) {
                maxIndex = probeLimit;// max threads
            }

            int activeCount = countActiveServers();
            if (activeCount > probeLimit) {
                maxIndex = activeCount;
            }

            while (index < maxIndex) {
                runnables.add(new LatencyProbe(Main.servers.get(index), activity));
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
            // Waits in 100 ms steps until allProbesFinished reports true for the probes or
            // until 3000 ms pass; threads still running after that are not stopped.
            while (!activity.allProbesFinished(runnables) && System.currentTimeMillis() - startThreadSleep < sleepTimeout) {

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


            Collections.sort(Main.servers, c);

            if (FireProbeApp.debugLogging) {


                for (index = 0; index < Main.servers.size(); index++) {

                    Server current = Main.servers.get(index);

                    StringBuilder sb = new StringBuilder();
                    sb.append("server host: ").append(current.getAddress().getHost()).append(" dist: ").append(current.getDistance()).append(" ping: ").append(current.getPing()).append(" assign: ").append(current.getAssign());
                    if (FireProbeApp.debugLogging) {
                        Log.e("server", sb.toString());
                    }

                    if (index < 5 && FireProbeApp.debugLogging) {
                        Log.e("TEST SERVER", "TEST SERVER: " + current.getCity() + " " + current.getCountry());
                    }
                }
            }

            for (index = 0; index < Main.servers.size(); index++) {
                if (Main.servers.get(index).isAvailable()) {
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
            FireProbeApp.serverCheckRunning = false;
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
