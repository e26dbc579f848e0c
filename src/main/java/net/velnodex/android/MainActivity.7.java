package net.velnodex.android;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import core.AppUtils;
import app.speedtest.core.GeoPlace;
import core.LayoutManager;
import app.speedtest.core.NetworkUtils;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.m_2;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

// This activity handles the app's main screen: user interactions, the speed test, the map with its statistics,
// the server picker etc.

public class MainActivity extends Activity {
    private static CancelableTimer cancelTimer;
    public static boolean adPending;
    private static FeedbackHandler feedbackHandler;
    private static ProgressHandler progressHandler;
    private static SpeedHandler speedHandler;
    private static LocationHandler locationHandler;
    private static LayoutVisibilityHandler visibilityHandler;
    private static DataRefresher dataRefresher;
    private static HintTimer downloadTask;
    private int latency;
    private int connectionCount;
    private int pingCount;
    private int retryCount;
    private int sampleCount;
    private long bytesPerSecond;
    private long bytesSent;
    private String sharingUrl;
    private FirebaseAnalytics analytics;
    private c5.b_2 locationProvider;
    private String downloadText;
    private String serverName;
    private String connectionInfo;
    private LayoutManager layoutManager;
    private boolean downloadDone;
    m_2 mapboxMap;
    private boolean uploadDone;
    private boolean pingDone;
    private int downloadSpeed;
    private int uploadSpeed;
    double lastLongitude = 181.0;
    private ArrayList chartEntries = new ArrayList<>();
    private String connectionLabel = "";
    private int locationHintState = 0;
    private long lastMapEditNanos = 0L;
    private boolean locationFixed = false;
    private int buttonSize = 0;
    private String countryIso = "";
    private double countryStatsLat = 91.0;
    private double countryStatsLon = 181.0;
    private double countryStatsZoom = -1.0;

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
        View adView = (TemplateView) findViewById(net.velnodex.android.R.id.main_ad);
        if (adView != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adView.getLayoutParams());
            params.height = -1;
            params.width = Main.getScreenWidth(this) * 9 / 10;
            params.setMargins(0, FireProbeApp.dpToPx(10), 0, FireProbeApp.dpToPx(10));
            adView.setLayoutParams(params);
        }
        View errorButton = (Button) findViewById(net.velnodex.android.R.id.mapStatsInfoErrorBtn);
        if (errorButton != null) {
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.logItemView("a_error_show_try_again_stats");
                    m_2 map = MainActivity.this.mapboxMap;
                    if (map != null && map.r() != null) {
                        MainActivity activity = MainActivity.this;
                        activity.drawBoundsLayer(activity.mapboxMap.r(), MainActivity.this.mapboxMap.q().h().u, true);
                    }
                    if (MainActivity.cancelTimer != null) {
                        MainActivity.cancelTimer.countdownTimer.cancel();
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
                    if (MainActivity.this.chartEntries.size() != 0 && MainActivity.this.chartEntries.size() != 1) {
                        if (MainActivity.this.chartEntries.size() == 2) {
                            MainActivity activity = MainActivity.this;
                            activity.moveToPosition(((GeoPlace) activity.chartEntries.get(0)).getLatitude(), ((GeoPlace) MainActivity.this.chartEntries.get(0)).getLongitude());
                        } else if (MainActivity.this.chartEntries.size() == 3) {
                            MainActivity activity = MainActivity.this;
                            activity.moveToPosition(((GeoPlace) activity.chartEntries.get(0)).getLatitude(), ((GeoPlace) MainActivity.this.chartEntries.get(0)).getLongitude());
                        }
                    }
                    // Every row click hides all three rows, closes the keyboard and empties the
                    // search field, whether or not the map moved.
                    searchItem1.setVisibility(8);
                    searchItem2.setVisibility(8);
                    searchItem3.setVisibility(8);
                    if (MainActivity.this.findViewById(android.R.id.content) != null) {
                        ((InputMethodManager) MainActivity.this.getSystemService("input_method"))
                                .hideSoftInputFromWindow(clicked.getWindowToken(), 0);
                    }
                    TextView searchText = (EditText) MainActivity.this.findViewById(net.velnodex.android.R.id.searchGeoMapEdt);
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
                    if (MainActivity.this.chartEntries.size() != 0) {
                        if (MainActivity.this.chartEntries.size() == 1) {
                            MainActivity activity = MainActivity.this;
                            activity.moveToPosition(((GeoPlace) activity.chartEntries.get(0)).getLatitude(), ((GeoPlace) MainActivity.this.chartEntries.get(0)).getLongitude());
                        } else if (MainActivity.this.chartEntries.size() != 2 && MainActivity.this.chartEntries.size() == 3) {
                            MainActivity activity = MainActivity.this;
                            activity.moveToPosition(((GeoPlace) activity.chartEntries.get(1)).getLatitude(), ((GeoPlace) MainActivity.this.chartEntries.get(1)).getLongitude());
                        }
                    }
                    searchItem1.setVisibility(8);
                    searchItem2.setVisibility(8);
                    searchItem3.setVisibility(8);
                    if (MainActivity.this.findViewById(android.R.id.content) != null) {
                        ((InputMethodManager) MainActivity.this.getSystemService("input_method"))
                                .hideSoftInputFromWindow(clicked.getWindowToken(), 0);
                    }
                    TextView searchText = (EditText) MainActivity.this.findViewById(net.velnodex.android.R.id.searchGeoMapEdt);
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
                    if (MainActivity.this.chartEntries.size() != 0 && MainActivity.this.chartEntries.size() != 1) {
                        if (MainActivity.this.chartEntries.size() == 2) {
                            MainActivity activity = MainActivity.this;
                            activity.moveToPosition(((GeoPlace) activity.chartEntries.get(1)).getLatitude(), ((GeoPlace) MainActivity.this.chartEntries.get(1)).getLongitude());
                        } else if (MainActivity.this.chartEntries.size() == 3) {
                            MainActivity activity = MainActivity.this;
                            activity.moveToPosition(((GeoPlace) activity.chartEntries.get(2)).getLatitude(), ((GeoPlace) MainActivity.this.chartEntries.get(2)).getLongitude());
                        }
                    }
                    searchItem1.setVisibility(8);
                    searchItem2.setVisibility(8);
                    searchItem3.setVisibility(8);
                    if (MainActivity.this.findViewById(android.R.id.content) != null) {
                        ((InputMethodManager) MainActivity.this.getSystemService("input_method"))
                                .hideSoftInputFromWindow(clicked.getWindowToken(), 0);
                    }
                    TextView searchText = (EditText) MainActivity.this.findViewById(net.velnodex.android.R.id.searchGeoMapEdt);
                    if (searchText != null) {
                        searchText.setText("");
                    }
                }
            });
        }
        View mapLayout = (CardView) findViewById(net.velnodex.android.R.id.geoMapViewLayout);
        View searchLayout = (LinearLayout) findViewById(net.velnodex.android.R.id.geoMapViewSearch);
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
                    m_2 map = MainActivity.this.mapboxMap;
                    if (map != null && map.r() != null) {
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
                        m_2 currentMap = MainActivity.this.mapboxMap;
                        // The search is run around the map centre and zoom, so no search starts
                        // until the camera has a target. The zoom is cut to a whole number.
                        if (currentMap != null && currentMap.k().target != null) {
                            MainActivity activity;
                            (activity = MainActivity.this).new SearchTask(activity, activity.mapboxMap.k().target.a(),
                                    MainActivity.this.mapboxMap.k().target.b(), (int) MainActivity.this.mapboxMap.k().zoom,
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
        initLayout();
        // The handlers are static and outlive this activity. A recreated activity takes over the
        // existing handler instead of making a new one, so messages already queued still reach the
        // current screen.
        FeedbackHandler feedbackHandler = MainActivity.feedbackHandler;
        if (feedbackHandler == null) {
            MainActivity.feedbackHandler = new FeedbackHandler(this);
        } else {
            feedbackHandler.setActivity(this);
        }
        ProgressHandler progressHandler = MainActivity.progressHandler;
        if (progressHandler == null) {
            MainActivity.progressHandler = new ProgressHandler(this);
        } else {
            progressHandler.setActivity(this);
        }
        SpeedHandler speedHandler = MainActivity.speedHandler;
        if (speedHandler == null) {
            MainActivity.speedHandler = new SpeedHandler(this);
        } else {
            speedHandler.setActivity(this);
        }
        LocationHandler locationHandler = MainActivity.locationHandler;
        if (locationHandler == null) {
            MainActivity.locationHandler = new LocationHandler(this);
        } else {
            locationHandler.setActivity(this);
        }
        LayoutVisibilityHandler visibilityHandler = MainActivity.visibilityHandler;
        if (visibilityHandler == null) {
            MainActivity.visibilityHandler = new LayoutVisibilityHandler(this);
        } else {
            visibilityHandler.setActivity(this);
        }
        analytics = FirebaseAnalytics.getInstance(this);
        // -1 and "-" mean "not measured yet". Measured values are never negative, so code that
        // reads these fields can tell the two apart.
        downloadSpeed = -1;
        uploadSpeed = -1;
        latency = -1;
        connectionCount = -1;
        pingCount = -1;
        retryCount = -1;
        sampleCount = -1;
        bytesPerSecond = -1L;
        bytesSent = -1L;
        downloadDone = false;
        uploadDone = false;
        pingDone = false;
        this.downloadText = "-";
        this.serverName = "-";
        this.connectionInfo = "-";
        // Set on every create, so each new instance of this screen starts with an ad pending
        // again.
        adPending = true;
        SpeedIndicator indicator = (SpeedIndicator) findViewById(net.velnodex.android.R.id.speed_indicator);
        View scrollView = (ScrollView) findViewById(net.velnodex.android.R.id.startLayoutScrollView);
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
        View hintLayout = (RelativeLayout) findViewById(net.velnodex.android.R.id.locationHintLayout);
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
                        View centerButton = (ImageButton) MainActivity.this.findViewById(net.velnodex.android.R.id.centerUserBtn);
                        if (centerButton != null) {
                            centerButton.performClick();
                        }
                    } else if (MainActivity.this.locationHintState == 2) {
                        MainActivity.this.updateLocationHint(3);
                    } else if (MainActivity.this.locationHintState == 3) {
                        MainActivity.this.updateLocationHint(0);
                    } else if (MainActivity.this.locationHintState == 4) {
                        View pickButton = (ImageButton) MainActivity.this.findViewById(net.velnodex.android.R.id.pickServerBtn);
                        if (pickButton != null) {
                            pickButton.performClick();
                        }
                    }
                }
            });
        }
        View hintCloseButton = (ImageView) findViewById(net.velnodex.android.R.id.locationHintCloseBtn);
        if (hintCloseButton != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hintCloseButton.getLayoutParams());
            params.height = FireProbeApp.dpToPx(8);
            params.width = FireProbeApp.dpToPx(8);
            params.addRule(11);
            params.addRule(10);
            params.setMargins(0, FireProbeApp.dpToPx(4), FireProbeApp.dpToPx(4), 0);
            hintCloseButton.setLayoutParams(params);
        }
        View hintTriangle = (ImageView) findViewById(net.velnodex.android.R.id.locationHintTriangleImg);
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
        View mapCross = (ImageView) findViewById(net.velnodex.android.R.id.mapCrossView);
        if (mapCross != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mapCross.getLayoutParams());
            int size = buttonSize;
            params.height = size / 2;
            params.width = size / 2;
            params.gravity = 17;
            mapCross.setLayoutParams(params);
        }
        View countryStatsButton = (ImageButton) findViewById(net.velnodex.android.R.id.countryStatsBtn);
        if (countryStatsButton != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(countryStatsButton.getLayoutParams());
            int size = buttonSize;
            params.height = size * 15 / 10;
            params.width = size * 15 / 10;
            params.gravity = 85;
            params.setMargins(0, 0, FireProbeApp.dpToPx(10), FireProbeApp.dpToPx(10));
            countryStatsButton.setLayoutParams(params);
            countryStatsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m_2 map = MainActivity.this.mapboxMap;
                    if (map != null && map.k().target != null) {
                        // The 91/181/-1 values mean nothing is stored yet; they are outside valid
                        // latitude and longitude. Only the first click records the camera, so
                        // later clicks send that first position as the country-stats start point
                        // and the current centre apart from it.
                        if (MainActivity.this.countryStatsLat == 91.0 && MainActivity.this.countryStatsLon == 181.0
                                && MainActivity.this.countryStatsZoom == -1.0) {
                            MainActivity.this.countryStatsLat = MainActivity.this.mapboxMap.k().target.a();
                            MainActivity.this.countryStatsLon = MainActivity.this.mapboxMap.k().target.b();
                            MainActivity.this.countryStatsZoom = MainActivity.this.mapboxMap.k().zoom;
                        }
                        Intent intent = new Intent(null, null, MainActivity.this, CountryStatsActivity.class);
                        intent.putExtra("actDownload", MainActivity.this.downloadSpeed);
                        intent.putExtra("actUpload", MainActivity.this.uploadSpeed);
                        intent.putExtra("actLatency", MainActivity.this.latency);
                        intent.putExtra("mapLatForCountryStats", MainActivity.this.countryStatsLat);
                        intent.putExtra("mapLonForCountryStats", MainActivity.this.countryStatsLon);
                        intent.putExtra("mapZoomForCountryStats", MainActivity.this.countryStatsZoom);
                        intent.putExtra("centerLatActCountryOnly", MainActivity.this.mapboxMap.k().target.a());
                        intent.putExtra("centerLonActCountryOnly", MainActivity.this.mapboxMap.k().target.b());
                        intent.putExtra("ISO_A3", MainActivity.this.countryIso);
                        // The flag asks Android not to animate the change of screen.
                        intent.addFlags(65536);
                        MainActivity.this.startActivity(intent);
                    }
                }
            });
        }
        View mapButtons = (LinearLayout) findViewById(net.velnodex.android.R.id.geoMapViewButtons);
        if (mapButtons != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mapButtons.getLayoutParams());
            params.height = -1;
            params.width = buttonSize;
            params.gravity = 53;
            params.setMargins(0, FireProbeApp.dpToPx(10), FireProbeApp.dpToPx(10), 0);
            mapButtons.setLayoutParams(params);
        }
        View pickServerButton = (ImageButton) findViewById(net.velnodex.android.R.id.pickServerBtn);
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
                    MainActivity.this.showServerPicker();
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
                    if (!MainActivity.this.locationFixed) {
                        MainActivity.this.locationFixed = true;
                        MainActivity.this.sendScrollMessage("scrollToTopPosition", "do");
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
        View summaryCloseButton = (ImageButton) findViewById(net.velnodex.android.R.id.mapSummaryCloseBtn);
        if (summaryCloseButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(summaryCloseButton.getLayoutParams());
            int size = buttonSize;
            params.height = size * 80 / 100;
            params.width = size * 80 / 100;
            params.setMargins(0, 0, 0, 0);
            summaryCloseButton.setLayoutParams(params);
            summaryCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.sendEventMessage("connectionTypeTxt", "8");
                    MainActivity.this.sendEventMessage("ispTxt", "8");
                    MainActivity.this.sendEventMessage("mapSummary", "8");
                    MainActivity.this.sendEventMessage("mapSummaryButtons", "8");
                    // Closing the summary clears the done flags so the start button returns to its
                    // ready state before the statistics are reloaded.
                    MainActivity.this.pingDone = false;
                    MainActivity.this.downloadDone = false;
                    MainActivity.this.uploadDone = false;
                    MainActivity.this.sendScrollMessage("startButtonRefreshText", "do");
                    MainActivity activity;
                    (activity = MainActivity.this).new ResultsLoadTask(activity)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            });
        }
        View summaryShareButton = (ImageButton) findViewById(net.velnodex.android.R.id.mapSummaryShareBtn);
        if (summaryShareButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(summaryShareButton.getLayoutParams());
            int size = buttonSize;
            params.height = size * 80 / 100;
            params.width = size * 80 / 100;
            params.setMargins(0, 0, Main.getScreenHeight(this) / 120, 0);
            summaryShareButton.setLayoutParams(params);
            summaryShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.shareResult();
                }
            });
        }
        View summaryCopyButton = (ImageButton) findViewById(net.velnodex.android.R.id.mapSummaryCopyBtn);
        if (summaryCopyButton != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(summaryCopyButton.getLayoutParams());
            int size = buttonSize;
            params.height = size * 80 / 100;
            params.width = size * 80 / 100;
            // This right margin pushes the copy and share buttons toward the centre, using the
            // summary width of 55% of the screen. If the screen is narrow and buttonSize large it
            // can turn negative.
            params.setMargins(0, 0, Main.getScreenWidth(this) * 55 / 200 - buttonSize * 160 / 100 - Main.getScreenHeight(this) / 240, 0);
            summaryCopyButton.setLayoutParams(params);
            summaryCopyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Nothing is copied before a test has made a sharing link.
                    if (!TextUtils.isEmpty(MainActivity.this.sharingUrl)) {
                        ((ClipboardManager) MainActivity.this.getSystemService("clipboard"))
                                .setPrimaryClip(ClipData.newPlainText("sharing URL", MainActivity.this.sharingUrl));
                        MainActivity activity = MainActivity.this;
                        activity.showToast(activity.getResources()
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
                        MainActivity activity;
                        (activity = MainActivity.this).new ResultsLoadTask(activity, "user_action")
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
                        MainActivity activity;
                        (activity = MainActivity.this).new ResultsLoadTask(activity, "user_action")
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
                    if (!MainActivity.this.isStartBlocked()) {
                        startButton.setEnabled(false);
                        MainActivity.this.startMeasurement();
                    }
                }
            });
        }
        // The close button is looked up in the parent activity, so this only works when this
        // activity is hosted inside a parent.
        View closeButton = (ImageView) getParent().findViewById(net.velnodex.android.R.id.close_btn);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.sendEventMessage("connectionTypeTxt", "8");
                    MainActivity.this.sendEventMessage("ispTxt", "8");
                    MainActivity.this.sendEventMessage("beforeTestLayout", "0");
                    MainActivity.this.sendEventMessage("close_btn", "8");
                    MainActivity.this.sendScrollMessage("debugInfoTxt1", " ");
                    MainActivity.this.sendScrollMessage("debugInfoTxt2", " ");
                    MainActivity.downloadTask = new HintTimer(500, 1500, MainActivity.this);
                    // The cancel flags and the reset of the shown values run only while cacheReady
                    // is set, and the flag is cleared first, so a second tap does nothing more.
                    if (FireProbeApp.cacheReady) {
                        FireProbeApp.cacheReady = false;
                        TcpDownloadTask.cancelled = true;
                        TestConfig.cancelled = true;
                        ProbeState.cancelled = true;
                        MainActivity.this.pingDone = false;
                        MainActivity.this.downloadDone = false;
                        MainActivity.this.uploadDone = false;
                        MainActivity.this.sendIntMessage("progress", 0);
                        MainActivity.this.sendDoubleMessage("angle", 0.0);
                        MainActivity.this.sendScrollMessage("unit_txt", "");
                        MainActivity.this.sendScrollMessage("value_txt", "0");
                        MainActivity.this.sendEventMessage("value_txt", "8");
                        MainActivity.this.sendEventMessage("unit_txt", "8");
                        MainActivity activity;
                        (activity = MainActivity.this).new ResultsLoadTask(activity)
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
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("myPrefs", 0).edit();
                    editor.putString("sortMapStats", Main.sortMapStats);
                    editor.putString("ordMapStats", Main.ordMapStats);
                    // commit writes at once on the UI thread, so the saved order is in place
                    // before the reload starts.
                    editor.commit();
                    if (ispTitle != null && downloadTitle != null && uploadTitle != null && latencyTitle != null) {
                        ispTitle.setTextColor(FireProbeApp.textColorHighlight);
                        downloadTitle.setTextColor(FireProbeApp.textColorDefault);
                        uploadTitle.setTextColor(FireProbeApp.textColorDefault);
                        latencyTitle.setTextColor(FireProbeApp.textColorDefault);
                    }
                    MainActivity activity;
                    (activity = MainActivity.this).new ResultsLoadTask(activity)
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
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("myPrefs", 0).edit();
                    editor.putString("sortMapStats", Main.sortMapStats);
                    editor.putString("ordMapStats", Main.ordMapStats);
                    editor.commit();
                    if (ispTitle != null && downloadTitle != null && uploadTitle != null && latencyTitle != null) {
                        ispTitle.setTextColor(FireProbeApp.textColorDefault);
                        downloadTitle.setTextColor(FireProbeApp.textColorHighlight);
                        uploadTitle.setTextColor(FireProbeApp.textColorDefault);
                        latencyTitle.setTextColor(FireProbeApp.textColorDefault);
                    }
                    MainActivity activity;
                    (activity = MainActivity.this).new ResultsLoadTask(activity)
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
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("myPrefs", 0).edit();
                    editor.putString("sortMapStats", Main.sortMapStats);
                    editor.putString("ordMapStats", Main.ordMapStats);
                    editor.commit();
                    if (ispTitle != null && downloadTitle != null && uploadTitle != null && latencyTitle != null) {
                        ispTitle.setTextColor(FireProbeApp.textColorDefault);
                        downloadTitle.setTextColor(FireProbeApp.textColorDefault);
                        uploadTitle.setTextColor(FireProbeApp.textColorHighlight);
                        latencyTitle.setTextColor(FireProbeApp.textColorDefault);
                    }
                    MainActivity activity;
                    (activity = MainActivity.this).new ResultsLoadTask(activity)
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
                    SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("myPrefs", 0).edit();
                    editor.putString("sortMapStats", Main.sortMapStats);
                    editor.putString("ordMapStats", Main.ordMapStats);
                    editor.commit();
                    if (ispTitle != null && downloadTitle != null && uploadTitle != null && latencyTitle != null) {
                        ispTitle.setTextColor(FireProbeApp.textColorDefault);
                        downloadTitle.setTextColor(FireProbeApp.textColorDefault);
                        uploadTitle.setTextColor(FireProbeApp.textColorDefault);
                        latencyTitle.setTextColor(FireProbeApp.textColorHighlight);
                    }
                    MainActivity activity;
                    (activity = MainActivity.this).new ResultsLoadTask(activity)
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
                ispTitle.setTextColor(FireProbeApp.textColorHighlight);
                downloadTitle.setTextColor(FireProbeApp.textColorDefault);
                uploadTitle.setTextColor(FireProbeApp.textColorDefault);
                latencyTitle.setTextColor(FireProbeApp.textColorDefault);
            } else if (Main.ordMapStats.equals("download")) {
                ispTitle.setTextColor(FireProbeApp.textColorDefault);
                downloadTitle.setTextColor(FireProbeApp.textColorHighlight);
                uploadTitle.setTextColor(FireProbeApp.textColorDefault);
                latencyTitle.setTextColor(FireProbeApp.textColorDefault);
            } else if (Main.ordMapStats.equals("upload")) {
                ispTitle.setTextColor(FireProbeApp.textColorDefault);
                downloadTitle.setTextColor(FireProbeApp.textColorDefault);
                uploadTitle.setTextColor(FireProbeApp.textColorHighlight);
                latencyTitle.setTextColor(FireProbeApp.textColorDefault);
            } else if (Main.ordMapStats.equals("latency")) {
                ispTitle.setTextColor(FireProbeApp.textColorDefault);
                downloadTitle.setTextColor(FireProbeApp.textColorDefault);
                uploadTitle.setTextColor(FireProbeApp.textColorDefault);
                latencyTitle.setTextColor(FireProbeApp.textColorHighlight);
            } else {
                ispTitle.setTextColor(FireProbeApp.textColorDefault);
                downloadTitle.setTextColor(FireProbeApp.textColorDefault);
                uploadTitle.setTextColor(FireProbeApp.textColorDefault);
                latencyTitle.setTextColor(FireProbeApp.textColorDefault);
            }
        }
        sendEventMessage("connectionTypeTxt", "8");
        sendEventMessage("ispTxt", "8");
        // Initial settings are loaded only when none have been saved yet.
        if (TextUtils.isEmpty(AppUtils.readSetting(FireProbeApp.getAppContext()))) {
            loadInitialSettings();
        }
        if (checkPlayServices()) {
            this.locationProvider = c5.e_2.a(this);
        }
        // The permission screen opens when both location permissions are missing, when phone state
        // is missing, or when access is missing. Having either fine or coarse location is enough.
        // The location request waits for that screen's result.
        if (androidx.core.content.a_2.a(this, "android.permission.ACCESS_FINE_LOCATION") != 0
                && androidx.core.content.a_2.a(this, "android.permission.ACCESS_COARSE_LOCATION") != 0
                || androidx.core.content.a_2.a(this, "android.permission.READ_PHONE_STATE") != 0 || !AppUtils.hasRequiredAccess(this)) {
            Intent intent = new Intent(null, null, this, PermissionsActivity.class);
            intent.addFlags(65536);
            startActivityForResult(intent, 54274);
        } else if (checkPlayServices()) {
            // With permissions granted, the location lookup starts at once if Play services are
            // present; otherwise the screen starts without location services.
            requestLocation(true, false, true, 1);
        } else {
            startWithoutLocationServices(true);
        }
    }
}
