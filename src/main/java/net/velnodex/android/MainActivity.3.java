package net.velnodex.android;

import a3.h_2;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.m_2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONObject;

import app.speedtest.core.AppPrefs;
import app.speedtest.core.CellNetworkInfo;
import core.CellStats;
import app.speedtest.core.NetworkUtils;
import app.speedtest.core.Server;
import core.ServerAdapter;
import core.ServerChoice;
import core.SessionInfo;
import app.speedtest.core.SpeedApi;
import app.speedtest.core.SpeedTestResult;

/**
 * Screen that runs one speed test: ping, then download (with later stages driven from elsewhere),
 * then submits the result and shows the summary. Most of its state is static, so it is shared by
 * every instance of this activity.
 */
public class MainActivity extends Activity {

    /**
     * Values read from the radio in startTest and again in finishTest; finishTest's values are the
     * ones used in the score and the summary.
     */
    private static int cellSignal;
    private static int pingIntervalMs;
    private static int networkGeneration;
    private static String lastErrorMessage;
    private static int cellSlotA;
    private static int cellSlotB;
    private static int pingSamples;
    private static int adRequestCount;
    private static int maxRetries;
    private static int dlSampleCount;
    private static int bonusLevel;
    public static boolean adPending = false;
    /**
     * 3600000 ms is one hour; checkFeedbackDialog multiplies it by 24 to get 86400000 ms, one day.
     */
    private static int oneHourMs = 3600000;
    private static SpeedHandler speedHandler;
    private static ProgressTimer mapStateTask;
    private static DataRefresher dataRefresher;
    private static HintTimer downloadTask;
    private int connectionCount;
    private int connectionCount2;
    private int pingCount;
    private int retryCount;
    private int sampleCount;
    private long bytesPerSecond;
    private long bytesSent;
    private int maxThreads;
    private int dlSamples;
    private long lastPingTime2;
    private String lastIp2;
    private String ipAddress;
    private String lastCity;
    Dialog dialog3;
    private com.google.android.gms.ads.nativead.a_2 nativeAd;
    private c5.b_2 locationProvider;
    private String downSpeedText;
    private String downloadText;
    private String lastCountry;
    private String serverName;
    private boolean downloadDone;
    private String statusText;
    private boolean hasResult;
    private SessionInfo sessionInfo;
    private boolean downloadDone2;
    m_2 mapboxMap;
    private boolean uploadDone;
    private boolean pingDone;
    private int downloadSpeed;
    private int uploadSpeed;
    private CellStats downloadStats = new CellStats();
    private CellStats paramsA = new CellStats();
    JSONObject resultJson = new JSONObject();
    // 181/91 mark a position that is not known yet
    double longitude = 181.0;
    double latitude = 91.0;
    double accuracy = 0.0;
    int pendingSamples = 0;
    private int flaggedCount = 0;
    private SpeedTestResult resultRecord = null;
    private double mapDistance = 0.0;
    private double mapCenterLat = 0.0;
    private double mapCenterLng = 0.0;
    private double mapZoom = 0.0;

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
                    // on screen is not replaced. The template becomes visible only in h() further
                    // down.
                    if (adView != null && adView.getVisibility() != View.VISIBLE) {
                        adView.setEnabled(true);

                        new com.google.android.gms.ads.b_2.a_2(MainActivity.this, "ca-app-pub-0000000000000000/0000000000")
                                .b(new com.google.android.gms.ads.nativead.a_2.c_2() {
                                    @Override
                                    public void a(com.google.android.gms.ads.nativead.a_2 nativeAdnew) {

                                        // The ad can arrive after the activity is gone or is being
                                        // recreated. It is released at once so that a dead view
                                        // does not hold it.
                                        if (isDestroyed() || isFinishing() || isChangingConfigurations()) {

                                            nativeAdnew.a();

                                            return;
                                        }

                                        // The previous ad is released before the new one is kept,
                                        // so at most one native ad is held by this activity.
                                        if (nativeAd != null) {
                                            nativeAd.a();
                                        }

                                        nativeAd = nativeAdnew;

                                        // Set template
                                        y2.a_2 styles = new y2.a_2.a_3().b(new ColorDrawable(Color.WHITE)).a();
                                        adView.setStyles(styles);

                                        // Set native ad
                                        adView.setNativeAd(nativeAdnew);

                                    }
                                })
                                .c(new a3.c_2() {
                                    @Override
                                    public void o() {
                                    }

                                    @Override
                                    public void e(h_2 adError) {
                                    }

                                    @Override
                                    public void d() {
                                    }

                                    @Override
                                    public void h() {
                                        adView.setVisibility(View.VISIBLE);
                                    }
                                })
                                .a()
                                .a(new com.google.android.gms.ads.c_2.a_2().g());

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
            postUiText("debugInfoTxt2", "↓ " + downSpeedText + "    ↑ " + lastCountry);
        }

        postUiValue("angle", 0);
        postUiValue("mode", 4);

        resetGauge();

        String simMcc = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            simMcc = CellNetworkInfo.getActiveSubscriptionPlmn(this, null);
        }
        JSONObject tmp = new JSONObject();
        int radioInfo = CellNetworkInfo.putRadioInfo(this, tmp, cellSlotA, cellSlotB,
                Main.signalListener != null ? Main.signalListener.cellSignalStrength : null,
                null, simMcc,
                Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);

        // Radio readings taken after the test. downloadStats holds the readings from before the
        // test. They go into resultJson under the "b_" (before) and "a_" (after) prefixes.
        paramsA = new CellStats();
        paramsA.setPrimaryLevel(NetworkUtils.getPrimaryLevel(this, radioInfo));
        paramsA.setSecondaryLevel(NetworkUtils.getSecondaryLevel(this, radioInfo));
        paramsA.setTertiaryLevel(NetworkUtils.getTertiaryLevel(this, radioInfo));
        paramsA.setCarrierCount(NetworkUtils.getCarrierCount(this));
        paramsA.setChannel(NetworkUtils.getChannel(this));
        paramsA.setCellFlag(FireProbeApp.cellFlagB);
        downloadStats.appendTo(resultJson, "b_");
        paramsA.appendTo(resultJson, "a_");

        // These statics are overwritten with the end-of-test readings, so the score below uses the
        // radio state at the end of the test.
        cellSignal = NetworkUtils.getSignalLevel(getApplicationContext(), radioInfo);
        pingIntervalMs = NetworkUtils.getPrimaryLevel(getApplicationContext(), radioInfo);
        lastErrorMessage = NetworkUtils.getLastErrorMessage(getApplicationContext());

        // Look up the public IP and submit the result

        lastIp2 = "";

        if (NetworkUtils.hasNetwork(getApplicationContext())) {
            lastIp2 = SpeedApi.fetchIpAddress();
        }

        // -1 is the "not measured" value set in startTest. Nothing is uploaded unless download,
        // upload and ping all produced a value. A failed ping stores -2, which passes this check.
        if (downloadSpeed != -1 && uploadSpeed != -1 && connectionCount != -1) {

            if (NetworkUtils.hasNetwork(getApplicationContext())) {

                String s2StrNw;
                s2StrNw = CellNetworkInfo.getDeviceId(getApplicationContext());

                String ping2 = Integer.valueOf(connectionCount).toString();
                String jitter = Integer.valueOf(connectionCount2).toString();
                String dlSpeed = Integer.valueOf(downloadSpeed).toString();
                String ulSpeed = Integer.valueOf(uploadSpeed).toString();

                // The boolean is true unless the user picked a specific server; "-1" is the
                // auto-select id.
                String velnoDexResultString =  SpeedApi.postMobileResult(s2StrNw, ping2, jitter, dlSpeed, ulSpeed,
                        Main.testsServer == null || !Main.testsServer.equals("-1"), true,
                        longitude, latitude, accuracy, pendingSamples, resultJson.toString(),
                        mapDistance, mapCenterLat, mapCenterLng, mapZoom);

                // Both null and the literal "error" mean the upload failed. In that case ipAddress
                // and lastCity keep the empty values set by startTest.
                if (velnoDexResultString != null && !velnoDexResultString.equals("error")) {
                    ipAddress = SpeedApi.parseResultId(velnoDexResultString);
                    lastCity = SpeedApi.parseSharingUrl(velnoDexResultString);
                }
            }
        }

        // The share and copy buttons are shown only when the upload returned both a result id and
        // a sharing URL. "0" and "8" are the View.VISIBLE and View.GONE values passed as strings.
        if (!TextUtils.isEmpty(ipAddress) && !TextUtils.isEmpty(lastCity)) {
            postUiVisibility("mapSummaryShareBtn", "0");
            postUiVisibility("mapSummaryCopyBtn", "0");
        } else {
            postUiVisibility("mapSummaryShareBtn", "8");
            postUiVisibility("mapSummaryCopyBtn", "8");
        }

        showResultSummary(connectionCount, connectionCount2,
                downloadSpeed, uploadSpeed,
                cellSignal);

        // Clearing cacheReady marks the test as no longer running; startPingTest checks this flag
        // before moving on to the download stage.
        FireProbeApp.cacheReady = false;
        FireProbeApp.releaseSocketPackets();
        postUiProgress("progress", 0);
        postUiValue("angle", 0);

        postUiText("unit_txt", "");
        postUiText("value_txt", "0");
        postUiVisibility("value_txt", "8");
        postUiVisibility("unit_txt", "8");

        postUiVisibility("beforeTestLayout", "0");
        postUiVisibility("close_btn", "8");
        postUiText("startButtonRefreshText", "do");

        postUiText("mapSummary", "update");
        postUiVisibility("mapSummary", "0");
        postUiVisibility("mapSummaryButtons", "0");

        // Build the result record
        resultRecord = null;

        // Same completeness rule as the upload: without all three values resultRecord stays null.
        if (downloadSpeed != -1 && uploadSpeed != -1 && connectionCount != -1) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            String timestamp = simpleDateFormat.format(calendar.getTime());

            // Example: signal 3, bonusLevel 2 and primary level 1 give 3 + 20 + 100 = 123. The
            // primary level is added only when it is positive, so -1 adds nothing.
            int score = cellSignal + (bonusLevel * 10);
            if (pingIntervalMs > 0) {
                score = score + (pingIntervalMs * 100);
            }

            String connType2 = getSelectedServerName(false);

            resultRecord = new SpeedTestResult(
                    -1,
                    ipAddress,
                    downloadSpeed,
                    uploadSpeed,
                    connectionCount,
                    connectionCount2,
                    timestamp,
                    "",
                    score,
                    latitude,
                    longitude,
                    serverName,
                    downloadText,
                    connType2,
                    bytesPerSecond,
                    bytesSent,
                    lastCity);
        }

        new ResultsLoadTask(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Starts refreshing data after the test; startTest cancels this refresher when the next
        // run begins.
        dataRefresher = new DataRefresher(1000, 2000, this);

        checkFeedbackDialog();

        logTestEvent("t_end");
    }

    /**
     * Shows the server picker. It opens only when a server choice exists, more than one server is
     * known, and no test or socket is active.
     */
    private void showServerListDialog() {

        if (Main.testsServer != null) {
            if (Main.selectedItems != null && Main.selectedItems.size() > 1) {
                if (!FireProbeApp.socketActive && !FireProbeApp.cacheReady) {

                    // Move the selected server to the top of the list
                    if (!TextUtils.isEmpty(Main.testsServer) && !Main.testsServer.equals("-1")) {
                        Server selectedServer = null;

                        for (int i = 0; i < Main.selectedItems.size(); i++) {
                            if (Integer.valueOf(Main.selectedItems.get(i).getId()).toString().equals(Main.testsServer)) {
                                selectedServer = Main.selectedItems.get(i);
                                break;
                            }
                        }

                        if (selectedServer != null) {
                            Main.selectedItems.remove(selectedServer);
                            Main.selectedItems.add(0, selectedServer);
                        }
                    }

                    final ArrayList<ServerChoice> items = new ArrayList<ServerChoice>();

                    // The first row is always the auto-select entry with id "-1" and distance -1.
                    items.add(new ServerChoice(getResources().getString(R.string.autoselect_txt1), getResources().getString(R.string.autoselect_txt2), "-1", -1));

                    for (int i = 0; i < Main.selectedItems.size(); i++) {
                        items.add(new ServerChoice(Main.selectedItems.get(i).getName(), Main.selectedItems.get(i).getCountry(),
                                Integer.valueOf(Main.selectedItems.get(i).getId()).toString(), (int) Main.selectedItems.get(i).getDistance()));

                        if (Main.testsServer.equals(Integer.valueOf(Main.selectedItems.get(i).getId()).toString())) {
                        }
                    }

                    dialog3 = new Dialog(this);
                    dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    View view = inflater.inflate(R.layout.custom_list_dialog, null);
                    view.setBackgroundResource(R.drawable.servers_list_dialog_bg);

                    TextView mConTxt = view.findViewById(R.id.customListTitle);
                    View mConTxtB = view.findViewById(R.id.customListDividerTop);
                    if (mConTxt != null && mConTxtB != null) {
                        mConTxt.setVisibility(View.GONE);
                        mConTxtB.setVisibility(View.GONE);
                    }

                    final RelativeLayout customListServer = (RelativeLayout) view.findViewById(R.id.customListServer);
                    if (customListServer != null) {
                        customListServer.setVisibility(View.VISIBLE);
                        customListServer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    String url = AppPrefs.getStringPref(MainActivity.this, "add-your-server");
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
                    final ServerAdapter adapter = new ServerAdapter(MainActivity.this, R.layout.servers_list_item, items, Main.testsServer);
                    listView.setSelector(R.drawable.server_list_item_selector);
                    listView.setAdapter(adapter);
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The choice is saved to preferences and also set in Main.testsServer,
                            // so the next test uses it without reading preferences again.
                            AppPrefs.setSelectedServerId(MainActivity.this, items.get(position).getId());
                            Main.testsServer = items.get(position).getId();

                            dialog3.dismiss();
                        }
                    });

                    EditText autoSelectText = (EditText) view.findViewById(R.id.customListServerSearchEdt);
                    if (autoSelectText != null) {
                        autoSelectText.setVisibility(View.VISIBLE);
                        autoSelectText.setBackgroundResource(R.drawable.servers_list_bg_inact);
                        RelativeLayout.LayoutParams pMent;
                        pMent = new RelativeLayout.LayoutParams(autoSelectText.getLayoutParams());
                        pMent.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        // The search field is half the screen width.
                        pMent.width = Main.getScreenWidth(MainActivity.this) * 5 / 10;
                        pMent.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        pMent.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        pMent.setMargins(FireProbeApp.dpToPx(5), FireProbeApp.dpToPx(10), FireProbeApp.dpToPx(5), 0);
                        autoSelectText.setLayoutParams(pMent);
                        autoSelectText.addTextChangedListener(new TextWatcher() {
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

                    ImageView clockImage = (ImageView) view.findViewById(R.id.customListCloseBtn);
                    if (clockImage != null) {
                        clockImage.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams pMent = new RelativeLayout.LayoutParams(clockImage.getLayoutParams());
                        // The close button is square, with a side of 2.5% of the screen height.
                        pMent.width = pMent.height = Main.getScreenHeight(MainActivity.this) * 5 / 200;
                        pMent.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        pMent.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        pMent.setMargins(0, FireProbeApp.dpToPx(12), 0, 0);
                        clockImage.setLayoutParams(pMent);
                        clockImage.setPadding(0, Main.getScreenHeight(MainActivity.this) * 2 / 800, 0, Main.getScreenHeight(MainActivity.this) * 2 / 800);
                        clockImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog3.dismiss();
                            }
                        });
                    }
                    dialog3.setCancelable(true);
                    dialog3.setCanceledOnTouchOutside(true);
                    dialog3.setContentView(view);
                    // A Dialog cannot be shown for an activity that is finishing, so the window
                    // setup and show are skipped in that case.
                    if (!isFinishing()) {
                        dialog3.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        // Width is the screen width minus 4% of the screen height; height is 82%
                        // of the screen height.
                        dialog3.getWindow().setLayout(Main.getScreenWidth(MainActivity.this) - Main.getScreenHeight(this) * 4 / 100, 82 * Main.getScreenHeight(MainActivity.this) / 100);
                        dialog3.show();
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
        // Set first: cacheReady tells the later stages that a test is running. finishTest clears
        // it, and startPingTest stops before the download stage if it has been cleared.
        FireProbeApp.cacheReady = true;

        if (FireProbeApp.socketPackets == null) {
            FireProbeApp.allocateSocketPackets();
        }

        // Timers and the socket left over from an earlier run are stopped, so they cannot write
        // into the new run's state.
        if (downloadTask != null) {
            downloadTask.timer.cancel();
            downloadTask.closeSocket();
        }

        if (dataRefresher != null) {
            dataRefresher.timer.cancel();
        }

        // Records CPU usage as a whole percentage: for example, 0.237 becomes 24.
        pingSamples = Math.round(CellNetworkInfo.getCpuUsage() * 100);
        adRequestCount = 0;
        maxRetries = 0;
        dlSampleCount = 0;

        setTestStage(0);

        postUiText("startButtonRefreshText", "do");
        postUiText("selectedServerTxt", getResources().getString(R.string.serverPickerTxt) + ": " + getSelectedServerName(true));
        postUiVisibility("close_btn", "0");
        postUiVisibility("value_txt", "0");
        postUiVisibility("unit_txt", "0");
        postUiText("debugInfoTxt2", " ");
        postUiText("msListAdapter", "testing");
        postUiValue("layout", 0);
        postUiValue("mode", -1);

        // Fixed per-run limits: a 13000 ms socket timeout over a 13 s test, and a 9000 ms / 9 s
        // stage. Keep each ms/sec pair consistent when changing them.
        TcpDownloadTask.socketTimeoutMs = 13000;
        TcpDownloadTask.testDurationSec = 13;
        TestConfig.durationMs = 9000;
        TestConfig.durationSec = 9;
        TcpDownloadTask.sampleSizeKb = 64;

        // -1 means "not measured"; finishTest checks for it before uploading or building a record.
        downloadSpeed = -1;
        uploadSpeed = -1;
        connectionCount = -1;
        connectionCount2 = -1;
        pingCount = -1;
        retryCount = -1;
        sampleCount = -1;
        bytesPerSecond = -1;
        bytesSent = -1;
        downloadDone2 = false;
        uploadDone = false;
        pingDone = false;
        lastPingTime2 = System.currentTimeMillis() / 1000;
        ipAddress = "";
        lastCity = "";

        maxThreads = 0;
        dlSamples = 0;
        flaggedCount = 0;

        postUiProgress("progress", 0);

        TcpDownloadTask.cancelled = true;
        TestConfig.enabled = true;
        ProbeState.failed = false;

        String simMcc = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            simMcc = CellNetworkInfo.getActiveSubscriptionPlmn(this, null);
        }

        JSONObject tmp = new JSONObject();
        int radioInfo = CellNetworkInfo.putRadioInfo(this, tmp, cellSlotA, cellSlotB,
                Main.signalListener != null ? Main.signalListener.cellSignalStrength : null,
                null, simMcc,
                Main.signalListener != null ? Main.signalListener.cellSignalStrengths : null);

        if (!NetworkUtils.getConnectionTypeLabel(getApplicationContext(), true, radioInfo).equals("UNKNOWN")) {
            postUiText("connectionTypeTxt", NetworkUtils.getConnectionTypeLabel(getApplicationContext(), true, radioInfo));
            postUiText("ispTxt", downloadText);
        } else {
            postUiText("connectionTypeTxt", " ");
            postUiText("ispTxt", " ");
        }


        cellSignal = NetworkUtils.getSignalLevel(getApplicationContext(), radioInfo);
        pingIntervalMs = NetworkUtils.getPrimaryLevel(getApplicationContext(), radioInfo);
        lastErrorMessage = NetworkUtils.getLastErrorMessage(getApplicationContext());

        networkGeneration = NetworkUtils.getPrimaryLevel(getApplicationContext(), radioInfo);

        // When no primary level can be read (-1), the sample size is cut from 64 KB to 16 KB.
        if (pingIntervalMs == -1) {
            TcpDownloadTask.sampleSizeKb = 16;
        }

        logTestEvent("t_begin");

        postUiVisibility("beforeTestLayout", "8");
        postUiValue("mode", 3);
        postUiValue("angle", 0);

        postUiVisibility("speed_indicator_circle", "0");

        setResultViewsVisible(false);

        downloadStats = new CellStats();
        downloadStats.setPrimaryLevel(NetworkUtils.getPrimaryLevel(this, radioInfo));
        downloadStats.setSecondaryLevel(NetworkUtils.getSecondaryLevel(this, radioInfo));
        downloadStats.setTertiaryLevel(NetworkUtils.getTertiaryLevel(this, radioInfo));
        downloadStats.setCarrierCount(NetworkUtils.getCarrierCount(this));
        downloadStats.setChannel(NetworkUtils.getChannel(this));
        downloadStats.setCellFlag(FireProbeApp.cellFlagB);

        downSpeedText = "";
        lastCountry = "";

        downloadDone = false;
        hasResult = false;

        mapDistance = 0.0;
        mapCenterLat = 0.0;
        mapCenterLng = 0.0;
        mapZoom = 0.0;

        // Remember the visible map area for the submitted result
        if (mapboxMap != null && mapboxMap.k().target != null) {
            LatLng[] corner = mapboxMap.q().h().u.toLatLngs();
            mapDistance = searchRadiusKm(corner[0].a(), corner[0].b(), corner[1].a(), corner[1].b());
            mapCenterLat = mapboxMap.k().target.a();
            mapCenterLng = mapboxMap.k().target.b();
            mapZoom = mapboxMap.k().zoom;
        }

        mapStateTask = new ProgressTimer(100, 15, this);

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

            postUiDialog("feedbackDialog", "");
        }
    }

    /**
     * Runs the ping stage on a background thread. It waits for ProbeState to finish, for at most
     * ProbeState.maxWaitMs polled every 100 ms, stores latency and jitter, and then starts the
     * download stage if the test is still active.
     */
    private void startPingTest() {
        Runnable signThread = new Runnable() {
            @Override
            public void run() {
                try {
                    // A 1.5 s pause before probing; an interrupt only shortens it.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }

                postUiValue("mode", 0);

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
                // connectionCount stays -1.
                if(!ProbeState.failed) {
                    if (ProbeState.pingStats.getLatency() >= 0) {
                        pingDone = true;

                        postUiProgress("progress", 100);
                        logTestEventValue("t_ping", 1);

                        postUiText("value_txt", Long.valueOf(ProbeState.pingStats.getLatency()).toString());

                        connectionCount = (int) ProbeState.pingStats.getLatency();
                        connectionCount2 = (int) ProbeState.pingStats.getJitter();

                        CellNetworkInfo.appendLog(MainActivity.this, "PING/JITTER: " + Integer.valueOf(connectionCount) + "/" + connectionCount2 + getResources().getString(R.string.msTxt), "velnodex_other_logfile.txt");
                    } else {
                        pingDone = true;

                        postUiProgress("progress", 100);
                        logTestEventValue("t_ping_err", 1);

                        // -2 means the ping ran but gave no latency; it differs from -1 ("not
                        // measured"), and the test still continues to download.
                        connectionCount = -2;
                        connectionCount2 = -1;

                        CellNetworkInfo.appendLog(MainActivity.this, "PING/JITTER: " + Integer.valueOf(connectionCount) + "/" + connectionCount2 + getResources().getString(R.string.msTxt), "velnodex_other_logfile.txt");
                    }

                    postUiText("msListAdapter", "latency");

                    ProbeState.pingStats.setFinished(true);

                    try {
                        // A 2 s pause so the latency stays visible before the download stage
                        // begins.
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }

                    // Checked after the pauses because finishTest or a cancel may have cleared the
                    // flag in the meantime.
                    if (FireProbeApp.cacheReady) {
                        startDownloadTest();
                    }
                }
            }
        };

        Thread signThread2 = new Thread(signThread);
        signThread2.start();
    }

}
