/*
 * Shows speed statistics for one country: a Mapbox map highlights the country under a point, and a
 * list below ranks results for that country, either broadband or mobile. Map callbacks call
 * updateCountryLayers, which reads the country code from the rendered feature under a point and,
 * when the code changes, starts StatsLoadTask. That task fills the two per-type lists, positions
 * the camera once and hands off to StatsListTask, which picks the stats type, sorts the shared
 * sortedStats list and binds it to the ListView. updateStatsView switches the info panel between
 * its no-stats, loading and error states. Errors start a StatsRetryTimer countdown that clicks a
 * retry button when it ends, and two static handlers, rebound to each new instance in onCreate,
 * carry error and layout-switch messages to the UI thread.
 */
package net.velnodex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.speedtest.core.AppPrefs;
import app.speedtest.core.CellNetworkInfo;
import core.IconSpan;
import app.speedtest.core.NetworkUtils;
import app.speedtest.core.ResultItem;
import app.speedtest.core.ResultsAdapter;
import app.speedtest.core.SpeedApi;

/**
 * Most steps look their views up by id from activity_country_stats and skip quietly when a view is
 * missing, so renaming an id disables that step without an error.
 */
public class CountryStatsActivity extends Activity {

    /**
     * Camera target and zoom for the map. The values 91.0, 181.0 and -1.0 mark them as unset,
     * since no latitude exceeds 90, no longitude exceeds 180 and the zoom is not negative; the
     * camera is moved only when all three differ from these markers.
     */
    private double mapLat;
    private double mapLon;
    private double mapZoom;
    /**
     * Point used to pick the country before the camera has been positioned from a server response.
     * It is converted to a screen point and queried against the countries layer.
     */
    private double centerLat;
    private double centerLon;
    MapViewWithDispatch mapView;
    MapboxMap mapboxMap;
    /**
     * Becomes true the first time StatsLoadTask moves the camera. From then on updateCountryLayers
     * reads the country under the map center instead of centerLat/centerLon, and idle events
     * search only after a move gesture.
     */
    private boolean cameraPositioned;
    /**
     * Set by the first move gesture and never reset, so after any drag every idle event may start
     * a search.
     */
    private boolean mapMoved;
    private ResultsAdapter statsAdapter;
    private String countryCode;
    /**
     * Per-type results for the selected country. StatsLoadTask fills them, and they are cleared
     * after a failed load or when no country lies under the center.
     */
    private ArrayList broadbandStats;
    private ArrayList mobileStats;
    /**
     * Rows on screen. The field is static and replaced with a new list on each StatsListTask run,
     * so the adapter built from the previous run keeps its own list.
     */
    private static ArrayList sortedStats = new ArrayList<>();
    /**
     * Holds "broadband" or "mobile" and stays empty until the first StatsListTask chooses one from
     * the connection group.
     */
    private String statsType;
    private FirebaseAnalytics analytics;
    /**
     * Static flag read by the retry timer's background thread; the countdown only advances while
     * it is true.
     */
    private static boolean resumed;
    /**
     * The handlers and the retry timer are static, so they outlive one activity instance; onCreate
     * rebinds the handlers to the current instance.
     */
    private static MapErrorHandler mapErrorHandler = null;
    private static LayoutHandler layoutHandler = null;
    private static StatsRetryTimer retryTimer = null;
    /**
     * Kind of the last error shown, "map_style" or "stats", kept so onResume can restart the
     * countdown that onPause cancelled.
     */
    private String pendingError;
    /**
     * Country whose stats were last requested. The initial "error" differs from any three-letter
     * code and from the empty string, so the first search always runs; the retry button resets it
     * to this value to force a reload.
     */
    private String selectedCountry;
    /**
     * Sort settings are static, so a later instance opens with the column and direction chosen
     * last.
     */
    public static String sortKey = "download";
    public static String sortOrder = "DESC";
    private String fromDate = "";
    private String toDate = "";
    /**
     * The user's own result from the intent. Bundle.getInt yields 0 for a missing key, so the own
     * row is left out only when one of the three values is -1.
     */
    private int myDownload;
    private int myUpload;
    private int myLatency;
    Dialog webDialog;
    /**
     * Edge length of the map's center marker, derived in onCreate from the map card width.
     */
    private int crossSize = 0;

    /**
     * Sets the unset markers before onCreate reads the intent, so a start without extras leaves
     * the camera unset and the country code empty.
     */
    public CountryStatsActivity(){
        super();
        // initialize members
        mapLat = 91.0;
        mapLon = 181.0;
        mapZoom = -1.0;
        centerLat = 91.0;
        centerLon = 181.0;
        cameraPositioned = false;
        mapMoved = false;
        countryCode = "";
        broadbandStats = new ArrayList<>();
        mobileStats = new ArrayList<>();
        statsType = "";
        pendingError = "";
        selectedCountry = "error";
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so Calligraphy's font handling applies to the views
        // inflated here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox must be initialized before setContentView inflates the MapView in the layout.
        Mapbox.getInstance(this);

        setTheme(R.style.FireProbeTheme);
        setContentView(R.layout.activity_country_stats);

        // Extras carry the user's last result, an optional camera, the center of the starting
        // country and its ISO_A3 code.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            myDownload = bundle.getInt("actDownload");
            myUpload = bundle.getInt("actUpload");
            myLatency = bundle.getInt("actLatency");
            mapLat = bundle.getDouble("mapLatForCountryStats");
            mapLon = bundle.getDouble("mapLonForCountryStats");
            mapZoom = bundle.getDouble("mapZoomForCountryStats");
            centerLat = bundle.getDouble("centerLatActCountryOnly");
            centerLon = bundle.getDouble("centerLonActCountryOnly");
            countryCode = bundle.getString("ISO_A3", "");
        }

        // Retry for a failed stats load. Resetting selectedCountry makes the next
        // updateCountryLayers call see a changed country and start StatsLoadTask again, and the
        // countdown is stopped because the retry has already happened.
        Button errorButton = (Button) findViewById(R.id.country_stats_map_stats_info_error_btn);
        if(errorButton != null){
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedCountry = "error";
                    if(mapboxMap != null && mapboxMap.getStyle() != null) {
                        updateCountryLayers(mapboxMap.getStyle(), mapboxMap.getProjection().getVisibleRegion().latLngBounds, true);
                    }
                    if(retryTimer != null){
                        retryTimer.timer.cancel();
                    }
                }
            });
        }

        //layout views
        layoutViews();

        // create error handler
        if(mapErrorHandler == null){
            // A recreated activity rebinds the existing handler instead of building a new one, so
            // messages still reach the screen that is visible.
            mapErrorHandler = new MapErrorHandler(this);
        }
        else{
            mapErrorHandler.setActivity(this);
        }

        // create layout change handler
        if(layoutHandler == null){
            layoutHandler = new LayoutHandler(this);
        }
        else{
            layoutHandler.setActivity(this);
        }

        //get map card layout size
        CardView mapCardLayout = (CardView) findViewById(R.id.country_stats_geo_map_view_layout);
        // Reads the card size that layoutViews has just set, so this must run after it. For
        // example, on a normal screen 1080 pixels wide the card is 972 wide, crossSize is 972/11 =
        // 88, and the cross icon becomes 44 by 44 pixels.
        if(mapCardLayout != null){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mapCardLayout.getLayoutParams());
            // Large and extra-large screens use a smaller ratio because their map card is already
            // narrower.
            if(mapCardLayout.getTag().equals("large") || mapCardLayout.getTag().equals("xlarge")){
                crossSize = lp.width/13;
            }
            else{
                crossSize = lp.width/11;
            }
        }
        //update cross icon size and position
        ImageView cross = (ImageView) findViewById(R.id.country_stats_map_cross_view);
        if(cross != null){
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(cross.getLayoutParams());
            llp.height = crossSize/2;
            llp.width = crossSize/2;
            llp.gravity = Gravity.CENTER;
            cross.setLayoutParams(llp);
        }

        // The panel starts in the loading state when a network is available and in the no-stats
        // state otherwise.
        if(NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
            updateStatsView(1); // loading...
        }
        else{
            updateStatsView(0); // no stats
        }

        // calculate left margin for stats type selector button
        String statsTypeBtnSampleText1 = CountryStatsActivity.this.getResources().getString(R.string.broadbandTxt);
        String statsTypeBtnSampleText2 = CountryStatsActivity.this.getResources().getString(R.string.mobileTxt);
        int statsBtnMargin = 2 * Main.getScreenWidth(CountryStatsActivity.this) / 100;
        // Shifts the broadband button by the difference in label lengths, at 2% of the screen
        // width per character. For example, labels of 9 and 6 characters on a screen 1080 wide
        // give 21 per character and a left margin of 63 pixels; a longer mobile label gives a
        // negative margin.
        int widthDifference = (statsTypeBtnSampleText1.length() - statsTypeBtnSampleText2.length()) * statsBtnMargin;

        LinearLayout statsTypeButtons = (LinearLayout) findViewById(R.id.country_stats_select_stats_type_buttons);
        if(statsTypeButtons != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(statsTypeButtons.getLayoutParams());
            // The selector row is one twentieth of the screen height and 90% of its width, placed
            // below the map card.
            lp.height = Main.getScreenHeight(CountryStatsActivity.this) / 20;
            lp.width = 9 * Main.getScreenWidth(CountryStatsActivity.this) / 10;
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.BELOW, R.id.country_stats_geo_map_view_layout);
            lp.setMargins(0, FireProbeApp.dpToPx(8), 0, FireProbeApp.dpToPx(10));
            statsTypeButtons.setLayoutParams(lp);
            statsTypeButtons.setGravity(Gravity.CENTER);

            MapStatsTypeButtonView broadBandBtn = (MapStatsTypeButtonView) findViewById(R.id.country_stats_broadband_btn);
            if(broadBandBtn != null){
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(broadBandBtn.getLayoutParams());
                llp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Each button takes half the row width, and only the broadband button gets the
                // length-based offset.
                llp.width = lp.width/2;
                llp.setMargins(widthDifference, 0, 0, 0);
                broadBandBtn.setLayoutParams(llp);
            }

            MapStatsTypeButtonView mobileBtn = (MapStatsTypeButtonView) findViewById(R.id.country_stats_mobile_btn);
            if(mobileBtn != null){
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(mobileBtn.getLayoutParams());
                llp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                llp.width = lp.width/2;
                mobileBtn.setLayoutParams(llp);
            }

            if(broadBandBtn != null) {
                broadBandBtn.setType("broadband");
                broadBandBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The "user_action" trigger stops StatsListTask from switching to the
                        // other type when this one has no rows, so an empty type chosen by the
                        // user shows the no-stats panel.
                        statsType = "broadband";
                        StatsListTask statsListTask = new StatsListTask(CountryStatsActivity.this, "user_action");
                        statsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }

            if(mobileBtn != null) {
                mobileBtn.setType("mobile");
                mobileBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        statsType = "mobile";
                        StatsListTask statsListTask = new StatsListTask(CountryStatsActivity.this, "user_action");
                        statsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        }

        //setup header
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.country_stats_header_layout);
        if(headerLayout != null){
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(headerLayout.getLayoutParams());
            // The header is 7% of the screen height; the back button below is a square of the same
            // size with padding of 2% top and bottom.
            lp.height = 7* Main.getScreenHeight(CountryStatsActivity.this)/100;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            headerLayout.setLayoutParams(lp);
        }
        //back button
        ImageView backBtn = (ImageView) findViewById(R.id.country_stats_back_btn);
        if(backBtn != null){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(backBtn.getLayoutParams());
            lp.height = 7* Main.getScreenHeight(CountryStatsActivity.this)/100;
            lp.width = 7* Main.getScreenHeight(CountryStatsActivity.this)/100;
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            backBtn.setLayoutParams(lp);
            // The padding shrinks the back icon inside its square touch area.
            backBtn.setPadding(0, 4* Main.getScreenHeight(CountryStatsActivity.this)/200, 0, 4* Main.getScreenHeight(CountryStatsActivity.this)/200);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        //setup table headers
        TextView ispTitleTxt = (TextView) findViewById(R.id.country_stats_map_stats_title_isp);
        TextView downloadTitleTxt = (TextView) findViewById(R.id.country_stats_map_stats_title_download);
        TextView uploadTitleTxt = (TextView) findViewById(R.id.country_stats_map_stats_title_upload);
        TextView latencyTitleTxt = (TextView) findViewById(R.id.country_stats_map_stats_title_latency);

        if(ispTitleTxt != null){
            ispTitleTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every header click flips the direction, even when the column changes. With
                    // download DESC active, tapping upload gives upload ASC, and tapping it again
                    // gives upload DESC.
                    if(sortOrder.equals("DESC")){
                        sortOrder = "ASC";
                    }
                    else{
                        sortOrder = "DESC";
                    }
                    sortKey = "isp";
                    // The active sort column is shown in the accent color and the other three in
                    // the primary color.
                    if(ispTitleTxt != null && downloadTitleTxt != null && uploadTitleTxt != null && latencyTitleTxt != null){
                        ispTitleTxt.setTextColor(FireProbeApp.colorAccent);
                        downloadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                        uploadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                        latencyTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                    }
                    // Re-sorts the lists already loaded; no network request is made.
                    StatsListTask statsListTask = new CountryStatsActivity.StatsListTask(CountryStatsActivity.this);
                    statsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        if(downloadTitleTxt != null){
            downloadTitleTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sortOrder.equals("DESC")){
                        sortOrder = "ASC";
                    }
                    else{
                        sortOrder = "DESC";
                    }
                    sortKey = "download";
                    if(ispTitleTxt != null && downloadTitleTxt != null && uploadTitleTxt != null && latencyTitleTxt != null){
                        ispTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                        downloadTitleTxt.setTextColor(FireProbeApp.colorAccent);
                        uploadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                        latencyTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                    }
                    StatsListTask statsListTask = new CountryStatsActivity.StatsListTask(CountryStatsActivity.this);
                    statsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        if(uploadTitleTxt != null){
            uploadTitleTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sortOrder.equals("DESC")){
                        sortOrder = "ASC";
                    }
                    else{
                        sortOrder = "DESC";
                    }
                    sortKey = "upload";
                    if(ispTitleTxt != null && downloadTitleTxt != null && uploadTitleTxt != null && latencyTitleTxt != null){
                        ispTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                        downloadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                        uploadTitleTxt.setTextColor(FireProbeApp.colorAccent);
                        latencyTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                    }
                    StatsListTask statsListTask = new CountryStatsActivity.StatsListTask(CountryStatsActivity.this);
                    statsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        if(latencyTitleTxt != null){
            latencyTitleTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sortOrder.equals("DESC")){
                        sortOrder = "ASC";
                    }
                    else{
                        sortOrder = "DESC";
                    }
                    sortKey = "latency";
                    if(ispTitleTxt != null && downloadTitleTxt != null && uploadTitleTxt != null && latencyTitleTxt != null){
                        ispTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                        downloadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                        uploadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                        latencyTitleTxt.setTextColor(FireProbeApp.colorAccent);
                    }
                    StatsListTask statsListTask = new CountryStatsActivity.StatsListTask(CountryStatsActivity.this);
                    statsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        if(ispTitleTxt != null) {
            SpannableStringBuilder ispBuilder = new SpannableStringBuilder();
            ispBuilder.append(getResources().getString(R.string.ispTxt));
            // The bold span covers the label text only.
            ispBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")), 0, getResources().getString(R.string.ispTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ispTitleTxt.setText(ispBuilder, TextView.BufferType.SPANNABLE);
        }

        if(downloadTitleTxt != null) {
            SpannableStringBuilder downloadBuilder = new SpannableStringBuilder();
            // The bold span covers only the first line; the unit after the line break keeps the
            // default face.
            downloadBuilder.append(getResources().getString(R.string.downloadTxt)).append("\n").append(getResources().getString(R.string.mbpsTxt));
            downloadBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")), 0, getResources().getString(R.string.downloadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            downloadTitleTxt.setText(downloadBuilder, TextView.BufferType.SPANNABLE);
        }

        if(uploadTitleTxt != null) {
            SpannableStringBuilder uploadBuilder = new SpannableStringBuilder();
            uploadBuilder.append(getResources().getString(R.string.uploadTxt)).append("\n").append(getResources().getString(R.string.mbpsTxt));
            uploadBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")), 0, getResources().getString(R.string.uploadTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            uploadTitleTxt.setText(uploadBuilder, TextView.BufferType.SPANNABLE);
        }

        if(latencyTitleTxt != null) {
            SpannableStringBuilder latencyBuilder = new SpannableStringBuilder();
            latencyBuilder.append(getResources().getString(R.string.pingTxt)).append("\n").append(getResources().getString(R.string.msTxt));
            latencyBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getAssets(), "fonts/nunitosans-bold.ttf")), 0, getResources().getString(R.string.pingTxt).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            latencyTitleTxt.setText(latencyBuilder, TextView.BufferType.SPANNABLE);
        }

        // Colors follow the static sortKey, so a reopened screen highlights the column chosen
        // earlier; an unknown key leaves all four in the primary color.
        if(ispTitleTxt != null && downloadTitleTxt != null && uploadTitleTxt != null && latencyTitleTxt != null) {
            if (sortKey.equals("isp")) {
                ispTitleTxt.setTextColor(FireProbeApp.colorAccent);
                downloadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                uploadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                latencyTitleTxt.setTextColor(FireProbeApp.colorPrimary);
            } else if (sortKey.equals("download")) {
                ispTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                downloadTitleTxt.setTextColor(FireProbeApp.colorAccent);
                uploadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                latencyTitleTxt.setTextColor(FireProbeApp.colorPrimary);
            } else if (sortKey.equals("upload")) {
                ispTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                downloadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                uploadTitleTxt.setTextColor(FireProbeApp.colorAccent);
                latencyTitleTxt.setTextColor(FireProbeApp.colorPrimary);
            } else if (sortKey.equals("latency")) {
                ispTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                downloadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                uploadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                latencyTitleTxt.setTextColor(FireProbeApp.colorAccent);
            } else {
                ispTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                downloadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                uploadTitleTxt.setTextColor(FireProbeApp.colorPrimary);
                latencyTitleTxt.setTextColor(FireProbeApp.colorPrimary);
            }
        }

        // obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Logs the screen opening with the country code from the intent, or with no variant when
        // that code is empty.
        logEvent("country_open", countryCode);
    }

    /**
     * Sizes views from the screen dimensions and sets up the map with its callbacks. onCreate runs
     * it first, and the map error accept button runs it again to retry loading the map.
     */
    private void layoutViews(){

        // calculate broadband/mobile map stats panel layout
        LinearLayout mapStatsPanel = (LinearLayout) findViewById(R.id.country_stats_map_stats_panel);
        if(mapStatsPanel != null){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mapStatsPanel.getLayoutParams());
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The stats panel is 90% of the screen width and sits below the type selector row.
            lp.width = 90* Main.getScreenWidth(CountryStatsActivity.this)/100;
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.BELOW, R.id.country_stats_select_stats_type_buttons);
            mapStatsPanel.setLayoutParams(lp);
        }

        // adjust broadband/mobile map stats list layout, set divider
        ListView mapStatsList = (ListView) findViewById(R.id.country_stats_map_stats_list);
        if(mapStatsList != null){
            mapStatsList.setSelector(R.drawable.list_selector);
            mapStatsList.setDivider(getResources().getDrawable(R.drawable.item_divider));
        }

        // calculate map layout size
        CardView mapLayout = (CardView) findViewById(R.id.country_stats_geo_map_view_layout);
        if(mapLayout != null){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mapLayout.getLayoutParams());
            // The map card is a square, 70% of the screen width on large and extra-large screens
            // and 90% otherwise; on a screen 1080 wide that is 756 or 972 pixels.
            if(mapLayout.getTag().equals("large") || mapLayout.getTag().equals("xlarge")){
                // map slightly smaller on large devices
                lp.height = 70* Main.getScreenWidth(CountryStatsActivity.this)/100;
            }
            else{
                lp.height = 90* Main.getScreenWidth(CountryStatsActivity.this)/100;
            }
            lp.width = lp.height;
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            if(mapLayout.getTag().equals("large") || mapLayout.getTag().equals("xlarge")){
                lp.setMargins(0, 2* Main.getScreenWidth(CountryStatsActivity.this)/100, 0, 0);
            }
            else{
                lp.setMargins(0, 5* Main.getScreenWidth(CountryStatsActivity.this)/100, 0, 0);
            }
            mapLayout.setLayoutParams(lp);
        }

        //update map help bottom1 TxtView layout
        TextView helpTxt1 = (TextView) findViewById(R.id.country_stats_user_help_txt_bottom1);
        if(helpTxt1 != null){
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(helpTxt1.getLayoutParams());
            llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            llp.gravity = Gravity.LEFT;
            llp.setMargins(0, Main.getScreenHeight(CountryStatsActivity.this)/100, 0, Main.getScreenHeight(CountryStatsActivity.this)/100);
            helpTxt1.setLayoutParams(llp);
            // The two leading spaces make room for the icon: the span replaces the first character
            // with the square area icon.
            String description1 = "  " + CountryStatsActivity.this.getResources().getString(R.string.countriesStatsUsageHelpTxt1);
            SpannableStringBuilder ssb1 = new SpannableStringBuilder(description1);
            ssb1.setSpan(new IconSpan(this, R.drawable.square_area_icon), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            helpTxt1.setText(ssb1, TextView.BufferType.SPANNABLE);
        }

        //update map help bottom2 TxtView layout
        TextView helpTxt2 = (TextView) findViewById(R.id.country_stats_user_help_txt_bottom2);
        if(helpTxt2 != null){
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(helpTxt2.getLayoutParams());
            llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            llp.gravity = Gravity.LEFT;
            llp.setMargins(0, Main.getScreenHeight(CountryStatsActivity.this)/100, 0, Main.getScreenHeight(CountryStatsActivity.this)/100);
            helpTxt2.setLayoutParams(llp);
            String description2 = CountryStatsActivity.this.getResources().getString(R.string.usageHelpTxt4);
            helpTxt2.setText(description2);
        }

        //update map help bottom3 TxtView layout
        TextView helpTxt3 = (TextView) findViewById(R.id.country_stats_user_help_txt_bottom3);
        if(helpTxt3 != null){
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(helpTxt3.getLayoutParams());
            llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            llp.gravity = Gravity.LEFT;
            llp.setMargins(0, Main.getScreenHeight(CountryStatsActivity.this)/100, 0, Main.getScreenHeight(CountryStatsActivity.this)/100);
            helpTxt3.setLayoutParams(llp);
            String description3 = CountryStatsActivity.this.getResources().getString(R.string.countriesStatsUsageHelpTxt4);
            helpTxt3.setText(description3);
            helpTxt3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The web dialog gets the page URL with webview=1 appended.
                    String url = AppPrefs.getPageUrl(CountryStatsActivity.this, "how-do-we-create-the-statistics") + "?webview=1";
                    showWebDialog(url);
                }
            });
        }

        //update Legal info TxtView layout
        TextView legalTxt = (TextView) findViewById(R.id.country_stats_legal_txt);
        if(legalTxt != null){
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(legalTxt.getLayoutParams());
            llp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            llp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            llp.gravity = Gravity.LEFT;
            llp.setMargins(0, Main.getScreenHeight(CountryStatsActivity.this)/100, 0, Main.getScreenHeight(CountryStatsActivity.this)/100);
            legalTxt.setLayoutParams(llp);
            // The legal string holds HTML, and LinkMovementMethod makes its links respond to taps.
            legalTxt.setText(Html.fromHtml(getResources().getString(R.string.osm_legal_txt)));
            legalTxt.setMovementMethod(LinkMovementMethod.getInstance());
        }

        //update panel with information
        LinearLayout infoPanel = (LinearLayout) findViewById(R.id.country_stats_map_stats_info_panel);
        if(infoPanel != null && mapLayout != null) {
            // The info panel takes what remains of the screen height after 32% of that height, 10
            // dp and the map side. For example, at 1920 by 1080 with 10 dp = 30 pixels on a normal
            // screen: 1920 - (614 + 30 + 972) = 304 pixels. resizeInfoPanel later replaces this
            // height.
            int mapFriendlyHeight = 32* Main.getScreenHeight(CountryStatsActivity.this)/100 + FireProbeApp.dpToPx(10);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(infoPanel.getLayoutParams());
            llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            if(mapLayout.getTag().equals("large") || mapLayout.getTag().equals("xlarge")){
                // map slightly smaller on large devices
                llp.height = Main.getScreenHeight(CountryStatsActivity.this) - (mapFriendlyHeight + (70 * Main.getScreenWidth(CountryStatsActivity.this)) / 100);
            }
            else{
                llp.height = Main.getScreenHeight(CountryStatsActivity.this) - (mapFriendlyHeight + (90 * Main.getScreenWidth(CountryStatsActivity.this)) / 100);
            }
            infoPanel.setLayoutParams(llp);
            infoPanel.setGravity(Gravity.CENTER);
        }

        // configure map
        mapView = (MapViewWithDispatch) findViewById(R.id.country_stats_geo_map_view);
        if(mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final MapboxMap mapboxMap) {
                    // A camera from the intent is applied at once, but only when all three values
                    // differ from the unset markers.
                    if(mapLat != 91.0 && mapLon != 181.0 && mapZoom != -1.0){
                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(mapLat, mapLon)).zoom(mapZoom).build();
                        mapboxMap.setCameraPosition(position);
                    }
                    // Double tap zoom, rotation, tilt and the fling animations for rotation and
                    // scale are turned off, along with the compass, logo and attribution.
                    mapboxMap.getUiSettings().setDoubleTapGesturesEnabled(false);
                    mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
                    mapboxMap.getUiSettings().setTiltGesturesEnabled(false);
                    mapboxMap.getUiSettings().setRotateVelocityAnimationEnabled(false);
                    mapboxMap.getUiSettings().setScaleVelocityAnimationEnabled(false);
                    mapboxMap.getUiSettings().setCompassEnabled(false);
                    mapboxMap.getUiSettings().setLogoEnabled(false);
                    mapboxMap.getUiSettings().setAttributionEnabled(false);
                    // The map is stored before the style is set; every callback below checks it
                    // and its style for null before use.
                    CountryStatsActivity.this.mapboxMap = mapboxMap;
                    mapboxMap.setStyle("https://tiles.example/styles/default/style.json");
                    // During a drag the highlight follows the map center with performSearch false,
                    // so no request is made until the map becomes idle.
                    CountryStatsActivity.this.mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
                        @Override
                        public void onMoveBegin(MoveGestureDetector detector) {
                            mapMoved = true;
                            if(CountryStatsActivity.this.mapboxMap != null && CountryStatsActivity.this.mapboxMap.getStyle() != null) {
                                updateCountryLayers(CountryStatsActivity.this.mapboxMap.getStyle(), CountryStatsActivity.this.mapboxMap.getProjection().getVisibleRegion().latLngBounds, false);
                            }
                        }
                        @Override
                        public void onMove(MoveGestureDetector detector) {
                            if(CountryStatsActivity.this.mapboxMap != null && CountryStatsActivity.this.mapboxMap.getStyle() != null) {
                                updateCountryLayers(CountryStatsActivity.this.mapboxMap.getStyle(), CountryStatsActivity.this.mapboxMap.getProjection().getVisibleRegion().latLngBounds, false);
                            }
                        }
                        @Override
                        public void onMoveEnd(MoveGestureDetector detector) {
                            if(CountryStatsActivity.this.mapboxMap != null && CountryStatsActivity.this.mapboxMap.getStyle() != null) {
                                updateCountryLayers(CountryStatsActivity.this.mapboxMap.getStyle(), CountryStatsActivity.this.mapboxMap.getProjection().getVisibleRegion().latLngBounds, false);
                            }
                        }
                    });
                    // Draws the first highlight once the style has fully loaded, without starting
                    // a search.
                    mapboxMap.getStyle(new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(Style style) {
                            if(style.isFullyLoaded()){
                                updateCountryLayers(CountryStatsActivity.this.mapboxMap.getStyle(), CountryStatsActivity.this.mapboxMap.getProjection().getVisibleRegion().latLngBounds, false);
                            }
                        }
                    });
                }
            });
            // A failed map load goes through the error handler, which shows the full-screen error
            // layout and its countdown.
            mapView.addOnDidFailLoadingMapListener(new MapView.OnDidFailLoadingMapListener() {
                @Override
                public void onDidFailLoadingMap(String errorMessage) {
                    postErrorMessage("showError", "map_style");
                }
            });
            mapView.addOnDidBecomeIdleListener(new MapView.OnDidBecomeIdleListener() {
                @Override
                public void onDidBecomeIdle() {
                    // On the first idle event cameraPositioned is false and the intent's country
                    // code differs from "error", so stats load; after StatsLoadTask positions the
                    // camera, idle events are ignored until the user drags the map.
                    if(mapboxMap != null && mapboxMap.getStyle() != null) {
                        // Stats are searched for after a camera change only once the user has
                        // moved the map, or before the camera has been positioned from the server
                        // response.
                        if(mapMoved || cameraPositioned == false) {
                            updateCountryLayers(mapboxMap.getStyle(), mapboxMap.getProjection().getVisibleRegion().latLngBounds, true);
                        }
                    }
                }
            });
            mapView.addOnCameraDidChangeListener(new MapView.OnCameraDidChangeListener() {
                @Override
                public void onCameraDidChange(boolean movingDown) {

                }
            });
        }
    }

    /**
     * Sends a VIEW_ITEM event. The variant is added only when non-empty, so a move onto an area
     * with no country logs a change without a variant, and nothing is sent while analytics is
     * still null.
     */
    private void logEvent(String itemName, String itemVariant){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        if(!TextUtils.isEmpty(itemVariant)) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, itemVariant);
        }
        if(analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }

    /**
     * Rebuilds the country highlight and, when performSearch is true, starts a stats load if the
     * country changed. Both layers are removed first so each call adds fresh ones; the countries
     * layer is fully transparent and exists only so queryRenderedFeatures can find the polygon
     * under a screen point. Callers pass false during gestures and true when the map is idle or on
     * retry.
     */
    public void updateCountryLayers(Style style, LatLngBounds boundingBox, boolean performSearch){
        // first remove map layer
        mapboxMap.getStyle().removeLayer("countries-layer");
        mapboxMap.getStyle().removeLayer("act-country-layer");
        // After the camera has been positioned from the server, the country comes from whatever
        // lies under the map center; before that it comes from the center point passed in the
        // intent.
        if(cameraPositioned){
            // search country code under the map center
            countryCode = "";
            if (style.getSource("countries") != null
                    && style.getLayer("countries-layer") == null) {
                FillLayer countriesLayer = new FillLayer("countries-layer", "countries");
                countriesLayer.setSourceLayer("countries");
                countriesLayer.setProperties(
                        PropertyFactory.fillColor("#00BAFF")
                );
                countriesLayer.setProperties(PropertyFactory.fillOpacity(0.0F));
                style.addLayer(countriesLayer);

                // query the layer belonging to the data source using a LatLng point
                if (mapboxMap.getCameraPosition().target != null) {
                    PointF mapSelectPoint = mapboxMap.getProjection().toScreenLocation(mapboxMap.getCameraPosition().target);
                    List<Feature> features =
                            mapboxMap.queryRenderedFeatures(mapSelectPoint, "countries-layer");

                    // Only the first feature returned is used; its ISO_A3 property becomes the
                    // country code.
                    if(features.size() > 0) {
                        Feature feature = features.get(0);
                        if (feature.properties() != null && feature.properties().get("ISO_A3") != null) {
                            countryCode = feature.properties().get("ISO_A3").getAsString();
                            if (style.getSource("countries") != null
                                    && style.getLayer("act-country-layer") == null) {
                                FillLayer actCountryLayer = new FillLayer("act-country-layer", "countries");
                                actCountryLayer.setSourceLayer("countries");
                                actCountryLayer.setProperties(
                                        PropertyFactory.fillColor("#41BA7C")
                                );
                                actCountryLayer.setProperties(PropertyFactory.fillOpacity(0.5F));
                                // The filter limits the half-opaque fill to polygons whose ISO_A3
                                // matches the selected code.
                                actCountryLayer.setFilter(Expression.eq(Expression.get("ISO_A3"), Expression.literal(countryCode)));
                                style.addLayer(actCountryLayer);
                            }
                        }
                    }
                }
            }
        }
        else{
            if (style.getSource("countries") != null
                    && style.getLayer("countries-layer") == null) {
                FillLayer countriesLayer = new FillLayer("countries-layer", "countries");
                countriesLayer.setSourceLayer("countries");
                countriesLayer.setProperties(
                        PropertyFactory.fillColor("#00BAFF")
                );
                countriesLayer.setProperties(PropertyFactory.fillOpacity(0.0F));
                style.addLayer(countriesLayer);

                // 'select' the country center passed with the intent
                PointF mapSelectPoint = mapboxMap.getProjection().toScreenLocation(new LatLng(centerLat, centerLon));
                List<Feature> features =
                        mapboxMap.queryRenderedFeatures(mapSelectPoint, "countries-layer");

                if(features.size() > 0) {
                    Feature feature = features.get(0);
                    if (feature.properties() != null && feature.properties().get("ISO_A3") != null) {
                        if (style.getSource("countries") != null
                                && style.getLayer("act-country-layer") == null) {
                            FillLayer actCountryLayer = new FillLayer("act-country-layer", "countries");
                            actCountryLayer.setSourceLayer("countries");
                            actCountryLayer.setProperties(
                                    PropertyFactory.fillColor("#41BA7C")
                            );
                            actCountryLayer.setProperties(PropertyFactory.fillOpacity(0.5F));
                            actCountryLayer.setFilter(Expression.eq(Expression.get("ISO_A3"), Expression.literal(countryCode)));
                            style.addLayer(actCountryLayer);
                        }
                    }
                }
            }
        }

        // update stats on country change
        if(selectedCountry.equals(countryCode) == false){
            if(performSearch) {
                // selectedCountry changes only when searching, so a change seen during a gesture
                // is still detected at the following idle event.
                selectedCountry = countryCode;
                logEvent("country_changed", selectedCountry);
                if (selectedCountry.isEmpty() == false) {
                    // The request uses the device language code along with the country code.
                    StatsLoadTask statsLoadTask = new CountryStatsActivity.StatsLoadTask(CountryStatsActivity.this, CellNetworkInfo.getLanguageCode(), countryCode);
                    statsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // no country selected
                    mobileStats.clear();
                    broadbandStats.clear();

                    ListView mapStatsList = (ListView) findViewById(R.id.country_stats_map_stats_list);
                    LinearLayout mapStatsInfoPanel = (LinearLayout) findViewById(R.id.country_stats_map_stats_info_panel);
                    if (mapStatsList != null && mapStatsInfoPanel != null) {
                        updateStatsView(0); // no stats available
                        mapStatsList.setVisibility(View.GONE);
                        mapStatsInfoPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Fetches the ranking data for one country off the UI thread and applies it on the UI thread.
     * The activity is held through a WeakReference, and the work is dropped when it is gone.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, String> {
        private final WeakReference activityRef;
        private final String language;
        private final String countryCode;

        StatsLoadTask(CountryStatsActivity activity, String language, String cc) {
            this.activityRef = new WeakReference<CountryStatsActivity>(activity);
            this.language = language;
            countryCode = cc;
        }

        /**
         * Returns null when the activity is gone or no network is available; onPostExecute treats
         * null the same as "error".
         */
        protected String doInBackground(Void... params) {
            if(activityRef != null) {
                CountryStatsActivity activity = (CountryStatsActivity) activityRef.get();
                if (activity != null) {
                    if (NetworkUtils.isNetworkAvailable(FireProbeApp.getAppContext())) {
                        return SpeedApi.fetchRankingMap(language, countryCode);
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String result) {
            if(activityRef != null) {
                CountryStatsActivity activity = (CountryStatsActivity) activityRef.get();
                if (activity != null) {
                    // Both per-type lists are filled from the same response.
                    if (result != null && !result.equals("error")) {
                        SpeedApi.parseResultList(result, activity.mobileStats, "mobile");
                        SpeedApi.parseResultList(result, activity.broadbandStats, "broadband");

                        String countryName = SpeedApi.parseCountryName(result);
                        // The header shows the country name in upper case, or stays blank when the
                        // response has none.
                        if (TextUtils.isEmpty(countryName) == false) {
                            TextView title = (TextView) findViewById(R.id.country_stats_header_txt);
                            if (title != null) {
                                String uppercaseCountryName = countryName.toUpperCase();
                                title.setText(uppercaseCountryName);
                            }
                        } else {
                            TextView title = (TextView) findViewById(R.id.country_stats_header_txt);
                            if (title != null) {
                                title.setText("");
                            }
                        }

                        // Missing center values come back as the unset markers, which keeps the
                        // camera where it is.
                        mapLat = SpeedApi.parseCenterDouble(result, "speedmap", "lat", 91.0);
                        mapLon = SpeedApi.parseCenterDouble(result, "speedmap", "lon", 181.0);
                        mapZoom = SpeedApi.parseCenterDouble(result, "speedmap", "zoom", -1.0);
                        fromDate = SpeedApi.parseRankingRange(result, "from");
                        toDate = SpeedApi.parseRankingRange(result, "to");
                        // The camera is positioned from the server only once per instance; after
                        // that cameraPositioned switches updateCountryLayers to reading the map
                        // center.
                        if (activity.mapboxMap != null
                                && activity.cameraPositioned == false
                                && (mapLat != 91.0)
                                && (mapLon != 181.0)
                                && (mapZoom != -1.0)) {
                            activity.cameraPositioned = true;
                            CameraPosition position = new CameraPosition.Builder().target(new LatLng(mapLat, mapLon)).zoom(mapZoom).build();
                            mapboxMap.setCameraPosition(position);
                        }
                    } else { // error or null
                        activity.mobileStats.clear();
                        activity.broadbandStats.clear();
                    }

                    // A failed load shows state 2, which starts the stats countdown. The list task
                    // still runs, and its updateStatsView(0) call is ignored because the info text
                    // already holds the error message, so the error stays visible.
                    if(result == null || result.equals("error")){
                        updateStatsView(2);
                    }
                    StatsListTask statsListTask = new CountryStatsActivity.StatsListTask(activity);
                    statsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if(activityRef != null) {
                Activity activity = (Activity)activityRef.get();
                if (activity != null) {
                    ListView mapStatsList = (ListView) activity.findViewById(R.id.country_stats_map_stats_list);
                    LinearLayout mapStatsInfoPanel = (LinearLayout) activity.findViewById(R.id.country_stats_map_stats_info_panel);
                    if (mapStatsList != null && mapStatsInfoPanel != null) {
                        updateStatsView(1); // loading...
                        mapStatsList.setVisibility(View.GONE);
                        mapStatsInfoPanel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Chooses the stats type, builds and sorts sortedStats, and binds it to the ListView along
     * with type-specific help text. The one-argument form lets the type fall back to the other one
     * when its list is empty; the form with the "user_action" trigger keeps the user's choice.
     */
    public class StatsListTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference activityRef;
        private final boolean userAction;
        private final String trigger;

        public StatsListTask(CountryStatsActivity activity) {
            this.activityRef = new WeakReference<CountryStatsActivity>(activity);
            userAction = false;
            trigger = "";
        }

        public StatsListTask(CountryStatsActivity activity, String trigger) {
            this.activityRef = new WeakReference<CountryStatsActivity>(activity);
            this.userAction = false;
            this.trigger = trigger;
        }

        /**
         * The list work is posted to the main thread before doInBackground returns, so it is
         * queued ahead of onPostExecute, which binds sortedStats.
         */
        protected  Void doInBackground(Void... params) {
            if(activityRef != null) {
                CountryStatsActivity activity = (CountryStatsActivity) activityRef.get();
                if ((activity != null)) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                    // A fresh list takes the rows of the selected type; an empty or unknown type
                    // leaves it empty apart from the user's own row.
                    sortedStats = new ArrayList<>();
                    if (activity.statsType.equals("broadband")) {
                        sortedStats.addAll(broadbandStats);
                    }
                    else if (activity.statsType.equals("mobile")) {
                        sortedStats.addAll(mobileStats);
                    }
                    // The user's own result is added as a row and then sorted along with the
                    // others instead of staying pinned at the top.
                    if(activity.myDownload != -1 && activity.myUpload != -1 && activity.myLatency != -1) {
                        sortedStats.add(0, new ResultItem(CountryStatsActivity.this.getResources().getString(R.string.myResultSetTxt), activity.myDownload, activity.myUpload, activity.myLatency, "my_result_set"));
                    }
                            // Only the block matching sortKey sets a value; an unknown key or
                            // order returns 0, and because Collections.sort is stable the rows
                            // keep their insertion order.
                            Collections.sort(sortedStats, new Comparator() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    return compareItems((ResultItem) o1, (ResultItem) o2);
                                }

                                private int compareItems(ResultItem item1, ResultItem item2) {
                                    int compareValue = 0;
                                    if (activity.sortKey.equals("isp")) {
                                        if (activity.sortOrder.equals("ASC")) {
                                            // Names use String.compareTo, which is case-sensitive,
                                            // so upper-case names sort before lower-case ones in
                                            // ASC.
                                            compareValue = item1.getName().compareTo(item2.getName());
                                        } else if (activity.sortOrder.equals("DESC")) {
                                            compareValue = item2.getName().compareTo(item1.getName());
                                        }
                                    }
                                    if (activity.sortKey.equals("download")) {
                                        if (activity.sortOrder.equals("ASC")) {
                                            compareValue = Double.compare(item1.getDownload(), item2.getDownload());
                                        } else if (activity.sortOrder.equals("DESC")) {
                                            compareValue = Double.compare(item2.getDownload(), item1.getDownload());
                                        }
                                    }
                                    if (activity.sortKey.equals("upload")) {
                                        if (activity.sortOrder.equals("ASC")) {
                                            compareValue = Double.compare(item1.getUpload(), item2.getUpload());
                                        } else if (activity.sortOrder.equals("DESC")) {
                                            compareValue = Double.compare(item2.getUpload(), item1.getUpload());
                                        }
                                    }
                                    if (activity.sortKey.equals("latency")) {
                                        if (activity.sortOrder.equals("ASC")) {
                                            compareValue = Double.compare(item1.getLatency(), item2.getLatency());
                                        } else if (activity.sortOrder.equals("DESC")) {
                                            compareValue = Double.compare(item2.getLatency(), item1.getLatency());
                                        }
                                    }
                                    return compareValue;
                                }
                            });
                        }
                    });
                }
            }
            return null;
        }

        /**
         * Binds the sorted rows, then sets the help text and chooses whether the list or the info
         * panel is visible.
         */
        protected void onPostExecute(Void result) {
            if(activityRef != null) {
                CountryStatsActivity activity = (CountryStatsActivity) activityRef.get();
                if ((activity != null) && (sortedStats != null) && (sortedStats.size() >= 0)) {
                    statsAdapter = new ResultsAdapter(activity.getApplicationContext(), R.layout.map_stats_list_item, sortedStats);
                    ListView mapStatsList = (ListView) findViewById(R.id.country_stats_map_stats_list);
                    if (mapStatsList != null) {
                        mapStatsList.setAdapter(statsAdapter);
                        if(activity.statsType.equals("broadband")){
                            TextView helpTxt2 = (TextView) findViewById(R.id.country_stats_user_help_txt_bottom2);
                            if(helpTxt2 != null){
                                // The date range is appended only when both ends were parsed;
                                // otherwise the plain help text for the type is shown.
                                if(activity.fromDate.isEmpty() == false && activity.toDate.isEmpty() == false) {
                                    String description2 = getResources().getString(R.string.usageHelpTxt4) + " " + getResources().getString(R.string.countriesStatsUsageHelpTxt2) + " " + activity.fromDate + " " + getResources().getString(R.string.countriesStatsUsageHelpTxt3) + " " + activity.toDate + " .";
                                    helpTxt2.setText(description2);
                                }
                                else{
                                    String description2 = getResources().getString(R.string.usageHelpTxt4);
                                    helpTxt2.setText(description2);
                                }
                            }
                        }
                        else if(activity.statsType.equals("mobile")){
                            TextView helpTxt2 = (TextView) findViewById(R.id.country_stats_user_help_txt_bottom2);
                            if(helpTxt2 != null){
                                if(activity.fromDate.isEmpty() == false && activity.toDate.isEmpty() == false) {
                                    String description2 = getResources().getString(R.string.usageHelpTxt5) + " " + getResources().getString(R.string.countriesStatsUsageHelpTxt2) + " " + activity.fromDate + " " + getResources().getString(R.string.countriesStatsUsageHelpTxt3) + " " + activity.toDate + " .";
                                    helpTxt2.setText(description2);
                                }
                                else{
                                    String description2 = getResources().getString(R.string.usageHelpTxt5);
                                    helpTxt2.setText(description2);
                                }
                            }
                        }

                        LinearLayout mapStatsInfoPanel = (LinearLayout) findViewById(R.id.country_stats_map_stats_info_panel);
                        if (mapStatsInfoPanel != null) {
                            // Visibility depends on the source list of the type, not on
                            // sortedStats. With an empty broadband list and the user's own row
                            // present, the panel still shows the no-stats state.
                            if (activity.statsType.equals("broadband") && activity.broadbandStats != null && activity.broadbandStats.isEmpty() == false) {
                                mapStatsList.setVisibility(View.VISIBLE);
                                mapStatsInfoPanel.setVisibility(View.GONE);
                                TextView helpTxt = (TextView) findViewById(R.id.country_stats_user_help_txt_bottom1);
                                if(helpTxt != null){
                                    helpTxt.setVisibility(View.VISIBLE);
                                }
                            }
                            else if (activity.statsType.equals("mobile") && activity.mobileStats != null && activity.mobileStats.isEmpty() == false) {
                                mapStatsList.setVisibility(View.VISIBLE);
                                mapStatsInfoPanel.setVisibility(View.GONE);
                                TextView helpTxt = (TextView) findViewById(R.id.country_stats_user_help_txt_bottom1);
                                if(helpTxt != null){
                                    helpTxt.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                // Falls back to the no-stats state, which is ignored while the
                                // stats error message is shown.
                                updateStatsView(0); // no stats available
                                mapStatsList.setVisibility(View.GONE);
                                mapStatsInfoPanel.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (activityRef != null) {
                CountryStatsActivity activity = (CountryStatsActivity) activityRef.get();
                if ((activity != null)) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The first run picks mobile for connection groups 2 and 3 and
                            // broadband for every other group.
                            if (activity.statsType.length() == 0) {
                                int type = NetworkUtils.getConnectionGroup(activity, 0);
                                if (type != 3 && type != 2) {
                                    activity.statsType = "broadband";
                                } else {
                                    activity.statsType = "mobile";
                                }
                            }
                            //select stats type
                            MapStatsTypeButtonView broadbandBtn = (MapStatsTypeButtonView) activity.findViewById(R.id.country_stats_broadband_btn);
                            MapStatsTypeButtonView mobileBtn = (MapStatsTypeButtonView) activity.findViewById(R.id.country_stats_mobile_btn);
                            if (broadbandBtn != null && mobileBtn != null) {
                                // Without a user click the type falls back to the other one when
                                // its list is empty. If both are empty the switch still happens
                                // once, and the panel then shows no stats.
                                if(trigger == null || trigger.equals("user_action") == false) {
                                    if ((activity.statsType.equals("broadband")) && (activity.broadbandStats == null || activity.broadbandStats.isEmpty())) {
                                        activity.statsType = "mobile";
                                    } else if ((activity.statsType.equals("mobile")) && (activity.mobileStats == null || activity.mobileStats.isEmpty())) {
                                        activity.statsType = "broadband";
                                    }
                                }
                                // Exactly one of the two buttons is set active, matching
                                // statsType.
                                if (activity.statsType.equals("broadband")) {
                                    broadbandBtn.setState(true);
                                } else {
                                    broadbandBtn.setState(false);
                                }
                                if (activity.statsType.equals("mobile")) {
                                    mobileBtn.setState(true);
                                } else {
                                    mobileBtn.setState(false);
                                }
                                mobileBtn.setDrawInTheCenter(false);
                                broadbandBtn.setDrawInTheCenter(false);

                                // calculate left margin for stats type selector button
                                String statsTypeBtnSampleText1 = CountryStatsActivity.this.getResources().getString(R.string.broadbandTxt);
                                String statsTypeBtnSampleText2 = CountryStatsActivity.this.getResources().getString(R.string.mobileTxt);
                                int statsBtnMargin = 2 * Main.getScreenWidth(CountryStatsActivity.this) / 100;
                                int widthDifference = (statsTypeBtnSampleText1.length() - statsTypeBtnSampleText2.length()) * statsBtnMargin;
                                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(broadbandBtn.getLayoutParams());
                                llp.setMargins(widthDifference, 0, 0, 0);
                                broadbandBtn.setLayoutParams(llp);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Posts an error to mapErrorHandler as a bundle entry whose key is errorTxt and whose value is
     * errorType; the handler reads only the "showError" key.
     */
    public void postErrorMessage(String errorTxt, String errorType) {
        // post error message
        android.os.Message msg1 = mapErrorHandler.obtainMessage();
        Bundle b1 = new Bundle();
        b1.putString(errorTxt, errorType);
        msg1.setData(b1);
        mapErrorHandler.sendMessage(msg1);
    }

    /**
     * Static handler that outlives an instance and reaches the activity through a WeakReference,
     * which setActivity replaces on recreation.
     */
    private static class MapErrorHandler extends Handler {

        private WeakReference activityRef = null;

        public MapErrorHandler(CountryStatsActivity activity) {
            activityRef = new WeakReference(activity);
        }

        /**
         * The old reference is cleared before being replaced, so messages go only to the new
         * instance.
         */
        public void setActivity(CountryStatsActivity activity){
            activityRef.clear();
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            if(activityRef != null) {
                CountryStatsActivity activity = (CountryStatsActivity) activityRef.get();
                if (activity != null) {
                    // Messages without a "showError" entry are ignored.
                    String error = msg.getData().getString("showError");
                    if (error != null) {
                        // Stored so onResume can restart the countdown after a pause.
                        activity.pendingError = error;
                        Button acceptBtn = (Button) activity.findViewById(R.id.country_stats_app_error_accept_btn);
                        TextView errorMsgTxtView = (TextView) activity.findViewById(R.id.country_stats_app_error_txt);

                        if(errorMsgTxtView != null && acceptBtn != null) {
                            // For a map style failure the accept button starts disabled and a new
                            // 10-second countdown replaces any running one.
                            if(error.equals("map_style")) {
                                errorMsgTxtView.setText(Html.fromHtml("<big><big><font color='#092161'><b>" + activity.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) +  "</big></big></font></b><br><br>" + activity.getResources().getString(R.string.temporaryProblemDescriptionTxt1)));
                                acceptBtn.setEnabled(false);
                                acceptBtn.setTextColor(Color.parseColor("#092161"));
                                if(retryTimer != null){
                                    retryTimer.timer.cancel();
                                }
                                // Ten ticks one second apart, the first at once; see RetryTask for
                                // how the button is enabled and clicked.
                                retryTimer = new StatsRetryTimer(0, 1000, 10, activity, error);
                            }
                            // Accepting a map error restores the normal layout, reruns layoutViews
                            // to reload the map and stops the countdown.
                            acceptBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(error.equals("map_style")) {
                                        activity.postLayoutMessage("errorAppLayout", "8");
                                        activity.layoutViews();
                                        if(retryTimer != null){
                                            retryTimer.timer.cancel();
                                        }
                                    }
                                }
                            });
                            // Shows the full-screen error layout in place of the normal one.
                            activity.postLayoutMessage("errorAppLayout", "0");
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts down once per second on a java.util.Timer thread; every view change goes through
     * runOnUiThread.
     */
    private static class StatsRetryTimer{

        private int remainingTries = 0;
        private int totalTries = 0;
        Timer timer;
        private final WeakReference activityRef;
        private String errorKind = "";

        /**
         * Scheduling starts in the constructor, so creating the object starts the countdown at
         * once.
         */
        public StatsRetryTimer(int delay, int period, int tries, CountryStatsActivity activity, String errkind) {
            timer = new Timer();
            this.activityRef = new WeakReference<CountryStatsActivity>(activity);
            this.remainingTries = tries;
            this.totalTries = tries;
            errorKind = errkind;
            timer.scheduleAtFixedRate(new StatsRetryTimer.RetryTask(), delay, period);
        }

        private class RetryTask extends TimerTask {
            public void run() {
                if(activityRef != null) {
                    CountryStatsActivity activity = (CountryStatsActivity) activityRef.get();
                    if (activity != null) {
                        // The timer cancels itself when the activity is paused or gone; onResume
                        // starts a new one with the full count.
                        if(resumed) {
                            Button retryBtn = null;
                            TextView errorTxtView = null;
                            // "map_style" drives the full-screen error views and "stats" drives
                            // the panel's error views; any other kind finds no views and stops the
                            // timer.
                            if(errorKind.equals("map_style")) {
                                retryBtn = (Button) activity.findViewById(R.id.country_stats_app_error_accept_btn);
                                errorTxtView = (TextView) activity.findViewById(R.id.country_stats_app_error_txt);
                            }
                            else if(errorKind.equals("stats")){
                                retryBtn = (Button) activity.findViewById(R.id.country_stats_map_stats_info_error_btn);
                                errorTxtView = (TextView) activity.findViewById(R.id.country_stats_map_stats_info_txt);
                            }
                            if(errorTxtView != null && retryBtn != null) {
                                // Each tick takes one try. With 10 tries the button is enabled
                                // once remainingTries drops below 7, which happens on the fourth
                                // tick, about three seconds in.
                                --remainingTries;
                                if(remainingTries < totalTries-3) {
                                    final Button finalRetryBtn = retryBtn;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            finalRetryBtn.setEnabled(true);
                                            finalRetryBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    });
                                }
                                // While tries remain, the text shows the count using the plural
                                // resource.
                                if (remainingTries > 0) {
                                    final TextView errorTxtViewFinal = errorTxtView;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(errorKind.equals("map_style")) {
                                                String description = "<big><big><font color='#092161'><b>" + activity.getResources().getString(R.string.brakPolaczeniaShortTxt).toUpperCase(Locale.getDefault()) + "</big></big></font></b><br><br>" + activity.getResources().getString(R.string.temporaryProblemDescriptionTxt1) + "<br><br>" + activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingTries, remainingTries);
                                                errorTxtViewFinal.setText(Html.fromHtml(description));
                                            }
                                            else if(errorKind.equals("stats")){
                                                String description = activity.getResources().getString(R.string.temporaryProblemDescriptionTxt2) + "\n" + activity.getResources().getQuantityString(R.plurals.weWillTryTxt, remainingTries, remainingTries);
                                                errorTxtViewFinal.setText(description);
                                            }
                                        }
                                    });
                                } else {
                                    // countdown finished, retry automatically
                                    final Button finalRetryBtn2 = retryBtn;
                                    if(errorKind.equals("map_style") || errorKind.equals("stats")) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                finalRetryBtn2.performClick();
                                            }
                                        });
                                        timer.cancel();
                                    }
                                }
                            }
                            else{
                                timer.cancel();
                            }
                        }
                        else{
                            timer.cancel();
                        }
                    }
                    else{
                        timer.cancel();
                    }
                }
                else{
                    timer.cancel();
                }
            }
        }
    }

    /**
     * Posts a layout switch to layoutHandler as a bundle entry whose key is layoutTxt and whose
     * value is layoutId; only the "errorAppLayout" key has an effect.
     */
    public void postLayoutMessage(String layoutTxt, String layoutId) {
        // post change of app layout
        android.os.Message msg1 = layoutHandler.obtainMessage();
        Bundle b1 = new Bundle();
        b1.putString(layoutTxt, layoutId);
        msg1.setData(b1);
        layoutHandler.sendMessage(msg1);
    }

    /**
     * Static handler that swaps the normal and error layouts for the instance it is bound to.
     */
    private static class LayoutHandler extends Handler {

        private WeakReference activityRef = null;

        public LayoutHandler(CountryStatsActivity activity) {
            activityRef = new WeakReference(activity);
        }

        public void setActivity(CountryStatsActivity activity){
            activityRef.clear();
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            CountryStatsActivity activity = (CountryStatsActivity) activityRef.get();
            if (activity != null) {
                String errorAppLayout = msg.getData().getString("errorAppLayout");
                if(errorAppLayout != null && errorAppLayout.length() > 0) {
                    View normalAppLayout = activity.findViewById(R.id.country_stats_normal_app_layout);
                    View errorAppLayout1 = activity.findViewById(R.id.country_stats_error_app_layout);

                    if (normalAppLayout != null && errorAppLayout1 != null) {
                        // "0" shows the error layout and hides the normal one, "8" does the
                        // reverse, and any other value changes nothing.
                        if (errorAppLayout.equals("0")) {
                            normalAppLayout.setVisibility(View.GONE);
                            errorAppLayout1.setVisibility(View.VISIBLE);
                        } else if (errorAppLayout.equals("8")) {
                            normalAppLayout.setVisibility(View.VISIBLE);
                            errorAppLayout1.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Queued messages are removed before teardown so none are handled against a destroyed
        // instance.
        mapErrorHandler.removeCallbacksAndMessages(null);
        layoutHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        if(mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onPause() {
        // Clearing the flag and cancelling the timer stop the countdown while the screen is not
        // visible.
        resumed = false;
        if(retryTimer != null){
            retryTimer.timer.cancel();
        }
        super.onPause();
        if(mapView != null) {
            mapView.onPause();
        }
        // Turns off the transition animation when leaving this screen.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onResume() {
        // Set before the timer is created so its first tick, which runs at once, sees the activity
        // as resumed.
        resumed = true;
        RelativeLayout errorAppLayout = (RelativeLayout) findViewById(R.id.country_stats_error_app_layout);
        Button acceptBtn = (Button) findViewById(R.id.country_stats_map_stats_info_error_btn);
        // The countdown restarts only for a pending error whose view is still visible, either the
        // full error layout or the stats error button.
        if(TextUtils.isEmpty(pendingError) == false && (errorAppLayout != null && errorAppLayout.getVisibility() == View.VISIBLE || acceptBtn != null && acceptBtn.getVisibility() == View.VISIBLE)){
            retryTimer = new StatsRetryTimer(0, 1000, 10, this, pendingError);
        }
        super.onResume();
        if(mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once the window has focus, when the list's position in the window is known.
        resizeInfoPanel();
    }

    private void resizeInfoPanel(){
        ListView mapStatsList = (ListView) findViewById(R.id.country_stats_map_stats_list);
        LinearLayout infoPanel = (LinearLayout) findViewById(R.id.country_stats_map_stats_info_panel);
        ScrollView contentScrollView = (ScrollView) findViewById(R.id.country_stats_content);
        if(contentScrollView != null){
            if(mapStatsList != null && infoPanel != null) {
                int[] location = new int[2];
                mapStatsList.getLocationInWindow(location);
                // Height from the list's top to the bottom of the screen, clamped to between 150
                // and 219 dp. For example, on a screen 1920 high at 3 pixels per dp, with the list
                // at 1500 and no scroll, 420 is raised to the 450 minimum.
                int availableHeight = Main.getScreenHeight(this) - location[1] - contentScrollView.getScrollY();
                int minHeight = FireProbeApp.dpToPx(150);
                int maxHeight = FireProbeApp.dpToPx(219);
                if(availableHeight < minHeight){
                    availableHeight = minHeight;
                }
                if(availableHeight > maxHeight){
                    availableHeight = maxHeight;
                }
                if(availableHeight > 0){
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(infoPanel.getLayoutParams());
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = availableHeight;
                    infoPanel.setLayoutParams(lp);
                    infoPanel.setGravity(Gravity.CENTER);
                }
            }
        }
    }

    /**
     * Opens the given page in a dialog holding a WebView with back and close buttons. The page
     * stays hidden behind a progress bar until it finishes loading, and a load error closes the
     * dialog.
     */
    private void showWebDialog(String url){
        webDialog = new Dialog(this);
        webDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.webview_dialog, null);
        dialogView.setBackgroundResource(R.drawable.servers_list_dialog_bg);

        final WebView webView = (WebView) dialogView.findViewById(R.id.webviewDialogWebView);

        final TextView webviewDialogTitle = (TextView) dialogView.findViewById(R.id.webviewDialogTitle);
        if(webviewDialogTitle != null){
            webviewDialogTitle.setText("");
        }

        ProgressBar progressWheel = (ProgressBar) dialogView.findViewById(R.id.webviewDialogProgressBar);
        if(progressWheel != null){
            progressWheel.setVisibility(View.VISIBLE);
        }

        ImageView backBtn = (ImageView) dialogView.findViewById(R.id.webviewDialogBackBtn);
        if(backBtn != null) {
            RelativeLayout.LayoutParams backBtnLayoutParams = new RelativeLayout.LayoutParams(backBtn.getLayoutParams());
            // Back and close buttons are squares of 2.5% of the screen height in the top corners.
            backBtnLayoutParams.width = 5* Main.getScreenHeight(this)/200;
            backBtnLayoutParams.height = 5* Main.getScreenHeight(this)/200;
            backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            backBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            backBtnLayoutParams.setMargins(0, 0, 0, 0);
            backBtn.setLayoutParams(backBtnLayoutParams);
            backBtn.setPadding(0, 2* Main.getScreenHeight(this)/800, 0, Main.getScreenHeight(this)/800);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebView webView = (WebView) dialogView.findViewById(R.id.webviewDialogWebView);
                    if(webView != null){
                        webView.goBack();
                    }
                }
            });
        }

        ImageView closeBtn = (ImageView) dialogView.findViewById(R.id.webviewDialogCloseBtn);
        if(closeBtn != null) {
            closeBtn.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams closeBtnLayoutParams = new RelativeLayout.LayoutParams(closeBtn.getLayoutParams());
            closeBtnLayoutParams.width = 5* Main.getScreenHeight(this)/200;
            closeBtnLayoutParams.height = 5* Main.getScreenHeight(this)/200;
            closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeBtnLayoutParams.setMargins(0, 0, 0, 0);
            closeBtn.setLayoutParams(closeBtnLayoutParams);
            closeBtn.setPadding(0, 2* Main.getScreenHeight(this)/800, 0, 2* Main.getScreenHeight(this)/800);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webDialog.dismiss();
                }
            });
        }

        if(webView != null) {
            // Hidden until onPageFinished so a partly loaded page is not shown.
            webView.setVisibility(View.GONE);
            WebSettings webSettings = webView.getSettings();
            // Caching is off, and clearCache runs after each page, so every opening fetches the
            // page again.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    webView.setVisibility(View.VISIBLE);
                    webView.clearCache(true);
                    ImageView backBtn = (ImageView) dialogView.findViewById(R.id.webviewDialogBackBtn);
                    if(backBtn != null) {
                        // The back button appears only when the WebView has history to return to.
                        if (webView.canGoBack()) {
                            backBtn.setVisibility(View.VISIBLE);
                        } else {
                            backBtn.setVisibility(View.GONE);
                        }
                    }
                    ProgressBar progressWheel = (ProgressBar) dialogView.findViewById(R.id.webviewDialogProgressBar);
                    if (progressWheel != null) {
                        progressWheel.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    ProgressBar progressWheel = (ProgressBar) dialogView.findViewById(R.id.webviewDialogProgressBar);
                    if(progressWheel != null){
                        progressWheel.setVisibility(View.GONE);
                    }
                    // Any load error closes the dialog instead of showing an error page.
                    webDialog.dismiss();
                }
            });
            webView.loadUrl(url);
        }

        webDialog.setCancelable(true);
        webDialog.setCanceledOnTouchOutside(true);
        webDialog.setContentView(dialogView);

        // The dialog is shown only while the activity is not finishing.
        if(isFinishing() == false) {
            webDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full screen width minus 4% of the screen height, and 82% of the screen height tall.
            webDialog.getWindow().setLayout(Main.getScreenWidth(this) - 4* Main.getScreenHeight(this)/100, 82* Main.getScreenHeight(this)/100);
            webDialog.show();
        }
    }

    /**
     * Sets the stats panel state: 0 for no stats, 1 for loading, 2 for a failed load with a retry
     * countdown. Nothing happens unless every view involved exists.
     */
    private void updateStatsView(int actionId){
        TextView ispTitleTxt = (TextView) findViewById(R.id.country_stats_map_stats_title_isp);
        TextView downloadTitleTxt = (TextView) findViewById(R.id.country_stats_map_stats_title_download);
        TextView uploadTitleTxt = (TextView) findViewById(R.id.country_stats_map_stats_title_upload);
        TextView latencyTitleTxt = (TextView) findViewById(R.id.country_stats_map_stats_title_latency);
        LinearLayout mapStatsInfoPanel = (LinearLayout) findViewById(R.id.country_stats_map_stats_info_panel);
        LinearLayout mapStatsInfo = (LinearLayout) findViewById(R.id.country_stats_map_stats_info);
        TextView mapStatsInfoTxt = (TextView) findViewById(R.id.country_stats_map_stats_info_txt);
        Button errorAcceptBtn = (Button) findViewById(R.id.country_stats_map_stats_info_error_btn);
        TextView helpTxt = (TextView) findViewById(R.id.country_stats_user_help_txt_bottom1);
        TextView headerTxtView = (TextView) findViewById(R.id.country_stats_header_txt);

        if (ispTitleTxt != null && downloadTitleTxt != null && uploadTitleTxt != null && latencyTitleTxt != null && mapStatsInfoPanel != null && mapStatsInfo != null && mapStatsInfoTxt != null && errorAcceptBtn != null && helpTxt != null && headerTxtView != null) {
            // State 0 is skipped while the panel shows the stats error text, so a later no-stats
            // update does not hide a pending retry.
            if (actionId == 0 && (mapStatsInfoTxt.getText().toString().contains(getResources().getString(R.string.temporaryProblemDescriptionTxt2)) == false)) {

                ispTitleTxt.setVisibility(View.INVISIBLE);
                downloadTitleTxt.setVisibility(View.INVISIBLE);
                uploadTitleTxt.setVisibility(View.INVISIBLE);
                latencyTitleTxt.setVisibility(View.INVISIBLE);

                mapStatsInfoPanel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                mapStatsInfo.setBackgroundColor(Color.parseColor("#FFFFFF"));
                headerTxtView.setText(getResources().getString(R.string.noStatsTxt5));
                mapStatsInfoTxt.setText(getResources().getString(R.string.noStatsTxt4));
                errorAcceptBtn.setVisibility(View.GONE);
                helpTxt.setVisibility(View.VISIBLE);
                // Leaving the error state stops any countdown still running.
                if(retryTimer != null){
                    retryTimer.timer.cancel();
                }
            } else if (actionId == 1) {
                ispTitleTxt.setVisibility(View.VISIBLE);
                downloadTitleTxt.setVisibility(View.VISIBLE);
                uploadTitleTxt.setVisibility(View.VISIBLE);
                latencyTitleTxt.setVisibility(View.VISIBLE);

                mapStatsInfoPanel.setBackgroundResource(R.drawable.map_stats_info_bg);
                mapStatsInfo.setBackgroundResource(R.drawable.dialog_bg_white_bg);
                helpTxt.setVisibility(View.GONE);
                headerTxtView.setText(getResources().getString(R.string.ladowanieTxt));
                String loadingDescription = CountryStatsActivity.this.getResources().getString(R.string.ladowanieDlaTxt) + "  ";
                SpannableStringBuilder loadingDescriptionSpannableS = new SpannableStringBuilder(loadingDescription);
                loadingDescriptionSpannableS.setSpan(new IconSpan(CountryStatsActivity.this, R.drawable.square_area_icon_big), loadingDescriptionSpannableS.length() - 1, loadingDescriptionSpannableS.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                mapStatsInfoTxt.setText(loadingDescriptionSpannableS, TextView.BufferType.SPANNABLE);
                errorAcceptBtn.setVisibility(View.GONE);
                if(retryTimer != null){
                    retryTimer.timer.cancel();
                }
            } else if (actionId == 2) {
                ispTitleTxt.setVisibility(View.INVISIBLE);
                downloadTitleTxt.setVisibility(View.INVISIBLE);
                uploadTitleTxt.setVisibility(View.INVISIBLE);
                latencyTitleTxt.setVisibility(View.INVISIBLE);

                mapStatsInfoPanel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                mapStatsInfo.setBackgroundColor(Color.parseColor("#FFFFFF"));
                mapStatsInfoTxt.setText(getResources().getString(R.string.temporaryProblemDescriptionTxt2));
                errorAcceptBtn.setVisibility(View.VISIBLE);
                helpTxt.setVisibility(View.VISIBLE);
                headerTxtView.setText(getResources().getString(R.string.noStatsTxt5));
                errorAcceptBtn.setEnabled(false);
                errorAcceptBtn.setTextColor(Color.parseColor("#092161"));
                pendingError = "stats";
                if(retryTimer != null){
                    retryTimer.timer.cancel();
                }
                retryTimer = new StatsRetryTimer(0, 1000, 10, this, "stats");
            }
        }
    }
}
