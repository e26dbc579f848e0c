package net.velnodex.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.speedtest.core.CellNetworkInfo;
import app.speedtest.core.Server;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.mapbox.mapboxsdk.maps.m_2;

import d4.g_2;

import h5.f_2;
import h5.i_2;
import h5.k_2;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static int idleTimeoutMs = 3000;
    static int activeTimeoutMs = 15000;
    private static FeedbackHandler uiHandler = null;

    private String connectionType = "";
    private String connectionInfo;

    private String newThreadCount;
    private String lastCountry;
    private int downloadSpeed;
    private int uploadSpeed;

    private long bytesPerSecond;
    private long bytesSent;
    private int pingCount;
    private int maxThreads;
    private int retryCount;
    private int connectionCount;
    private int sampleCount;

    private boolean pingDone;
    private boolean uploadDone;
    private boolean hasResult;

    Dialog dialog4;

    m_2 mapboxMap;

    private c5.b_2 locationProvider;
    JSONObject resultJson = new JSONObject();
    double longitude = 181.0d, latitude = 91.0d;
    double accuracy = 0.0d;
    double altitude = -999.0d;
    double elapsedSeconds = -1.0d;
    double eastBound = -1.0d;
    double northBound = -1.0d;
    double defaultZoom = -1.0d;
    long fixAgeMillis = 0;
    int fixSource = -3;
    int pendingSamples = 0;
    int accuracyLevel = -1;
    int currentScreen = 999;
    boolean cameraAnimating = false;
    private static  long lastUpdateTime = 0;
    static long lastFixTimeMillis = 0;

    static LocationRetryTimer currentTask;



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
        final Runnable RUNNABLE = new Runnable() {
            public void run() {
                TestConfig.stopped = false;
                TestConfig.refresh();

                MainActivity.this.sendDoubleMessage("mode", 2.0d);
                MainActivity.this.sendScrollMessage("value_txt", "...");
                MainActivity.this.sendScrollMessage("unit_txt", MainActivity.this.getResources().getString(R.string.mbpsTxt));
                MainActivity.this.sendScrollMessage("debugInfoTxt1", " ");
                MainActivity.this.sendDoubleMessage("angle", 0.0d);
                MainActivity.this.sendIntMessage("progress", 0);
                Server server;

                List sockets = new ArrayList();
                ArrayList threadsArr = new ArrayList();
                // Starts the initial workers. A slot whose server is null or has an empty host is
                // skipped, so fewer than minThreads may run.
                for (int i = 0; i < TestConfig.minThreads; i++) {
                    Server server2 = MainActivity.this.selectServer(MainActivity.this.maxThreads);
                    boolean ok = false;
                    if (server2 != null && !TextUtils.isEmpty(server2.getEndpoint().getHost())) {
                        ok = true;
                    }
                    if (ok) {
                        // The worker id is maxThreads + 1, and maxThreads only increases once the
                        // thread has started, so ids stay unique and in order.
                        sockets.add(new TestConfig(server2, MainActivity.this.maxThreads + 1, MainActivity.this.getApplicationContext(), 0));
                        threadsArr.add(new Thread((Runnable) sockets.get(sockets.size() - 1)));
                        ((Thread) threadsArr.get(threadsArr.size() - 1)).start();
                        MainActivity.this.maxThreads = MainActivity.this.maxThreads + 1;
                    }
                }
                double timeStart = (double) System.nanoTime();
                // wait up to 15 s for the first uploaded bytes
                while (TestConfig.bytesUploaded == 0
                        && ((double) System.nanoTime()) - timeStart < Math.pow(10.0d, 9.0d) * 15.0d) {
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
                        TestConfig.estimatedLoad = ((TestConfig.speed * Math.pow(10.0d, 3.0d)) / 8.0d) * ((double) Math.min(MainActivity.this.connectionCount <= 0 ? 20 : MainActivity.this.connectionCount, 100)) / 1024.0d;
                        // Target threads is minThreads plus one per loadPerThread of estimated
                        // load. The extra is capped so the target never goes above
                        // TestConfig.maxThreads.
                        TestConfig.targetThreads = TestConfig.minThreads + Math.min((int) Math.floor(TestConfig.estimatedLoad / TestConfig.loadPerThread), TestConfig.maxThreads - TestConfig.minThreads);
                        // Only grows the pool; threads are never removed when throughput drops.
                        // maxThreads here is the count of threads already started, and it also
                        // serves as the id passed to the next TestConfig.
                        if (TestConfig.targetThreads > MainActivity.this.maxThreads) {
                            TestConfig.threadsToAdd = TestConfig.targetThreads - MainActivity.this.maxThreads;
                            for (int i = 0; i < TestConfig.threadsToAdd; i++) {
                                server = MainActivity.this.selectServer(MainActivity.this.maxThreads);
                                boolean ok = false;
                                if (server != null && !TextUtils.isEmpty(server.getEndpoint().getHost())) {
                                    ok = true;
                                }
                                if (ok) {
                                    sockets.add(new TestConfig(server, MainActivity.this.maxThreads + 1, MainActivity.this.getApplicationContext(), 0));
                                    threadsArr.add(new Thread((Runnable) sockets.get(sockets.size() - 1)));
                                    ((Thread) threadsArr.get(threadsArr.size() - 1)).start();
                                    MainActivity.this.maxThreads = MainActivity.this.maxThreads + 1;
                                }
                            }
                        }
                        // Average upload rate in bits per nanosecond times 1000, so the unit is
                        // kilobits per second. For example, 12,500,000 bytes in 10 s gives
                        // 100,000,000 bits / 1e10 ns * 1000 = 10,000. Later steps multiply by 1000
                        // again and then divide by 1000 to show megabits.
                        TestConfig.speed = ((((double) TestConfig.bytesUploaded) * 8.0d) / ((double) (System.nanoTime() - TestConfig.startTime))) * Math.pow(10.0d, 3.0d);
                        MainActivity.this.hasResult = true;
                        if (FireProbeApp.debugLogging) {
                            Log.e("upload", ">>> threads: " + MainActivity.this.maxThreads + ", target threads: " + TestConfig.targetThreads);
                        }
                    }
                }
                // Workers are finished on every path, including a stopped or failed test. This
                // happens before TestConfig.stopped is checked.
                MainActivity.this.finishListeners(sockets);
                if (FireProbeApp.debugLogging) {
                    Log.e("socket upload", "socket upload MAIN finished");
                }
                // When the test was stopped from outside, no result is stored and prepareResults
                // is not reached.
                if (!TestConfig.stopped) {
                    MainActivity.this.lastCountry = "t: " + MainActivity.this.maxThreads;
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
                        MainActivity.this.sendScrollMessage("value_txt", df.format(uploadBps / 1000.0d));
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
                    MainActivity.this.sendScrollMessage("msListAdapter", "upload");
                    // Marks the run as finished so the next test starts from a reset flag at its
                    // own start.
                    TestConfig.stopped = true;
                    try {
                        // Holds the final value on screen for 2 s before the debug line clears and
                        // results are prepared.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    MainActivity.this.sendScrollMessage("debugInfoTxt1", " ");
                    if (FireProbeApp.cacheReady) {
                        MainActivity.this.prepareResults();
                    }
                }
            }
        };

        new Thread(RUNNABLE).start();
    }

    /**
     * Shows a URL in a dialog. The WebView stays hidden until the first page finishes loading, and
     * any load error closes the dialog.
     */
    private void showWebDialog(String stringUrl) {
        dialog4 = new Dialog(MainActivity.this);
        dialog4.requestWindowFeature(Window.FEATURE_NO_TITLE);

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
                    dialog4.dismiss();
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

                                             dialog4.dismiss();
                                         }
                                     }
            );

            webView.loadUrl(stringUrl);
        }

        dialog4.setCancelable(true);
        dialog4.setCanceledOnTouchOutside(true);
        dialog4.setContentView(dialogView);

        // Showing a dialog on a finishing activity can throw, so the window is only sized and
        // shown while the activity is alive.
        if (!MainActivity.this.isFinishing()) {
            dialog4.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog width is the screen width less 4% of screen height, and its height is 82%
            // of screen height.
            dialog4.getWindow().setLayout(
                    Main.getScreenWidth(MainActivity.this) - Main.getScreenHeight(MainActivity.this) * 4 / 100,
                    Main.getScreenHeight(MainActivity.this) * 82 / 100);
            dialog4.show();
        }
    }

    /**
     * Gets a location fix: first the cached last location, then a fresh single fix with a timeout.
     * eventSource 1 or 2 chooses which analytics event is logged, and only when singleUpdate is
     * true. Speed fields are reset first so an old fix cannot leave stale values.
     */
    private void requestLocation(boolean showSettingsUi, boolean showPermissionUi, boolean singleUpdate, int eventSource) {
        boolean hasFinePermission = androidx.core.content.a_2.a(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarsePermission = androidx.core.content.a_2.a(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        eastBound = -1.0d;
        northBound = -1.0d;
        defaultZoom = -1.0d;

        if (hasFinePermission || hasCoarsePermission) {
            if (showSettingsUi) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // The location settings prompt is only offered when both GPS and network providers
                // are off.
                if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    LocationRequest locReq = new LocationRequest()
                            .v0(102);

                    LocationSettingsRequest.a_2 builder = new LocationSettingsRequest.a_2()
                            .a(locReq);

                    c5.e_2.b(this)
                            .a(builder.b())
                            .b(new f_2<c5.f_2>() {
                                @Override
                                public void a(k_2<c5.f_2> completedTask) {
                                    try {
                                        completedTask.n(d4.b_2.class);
                                    } catch (d4.b_2 exception) {
                                        // Status 6 means the user can resolve it through a system
                                        // dialog, and the request code shows whether this was a
                                        // single update. Status 8502 cannot be resolved in place,
                                        // so system location settings are opened.
                                        switch (exception.b()) {
                                            case 6:
                                                try {
                                                    ((g_2) exception).c(MainActivity.this, singleUpdate ? 54275 : 154275);
                                                    return;
                                                } catch (IntentSender.SendIntentException | ClassCastException e) {
                                                    return;
                                                }
                                            case 8502:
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
                locationProvider.e().f(this, new h5.h_2() {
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
                            accuracy = (double) location.getAccuracy();
                            int sdkVersion = Build.VERSION.SDK_INT;
                            // Fix age in seconds, from the elapsed-realtime clock, so wall-clock
                            // changes do not affect it.
                            elapsedSeconds = ((double) (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())) / 1000000000.0d;
                            altitude = location.getAltitude();
                            pendingSamples = MainActivity.this.locationProviderType(location.getProvider());
                            fixSource = 2;
                            accuracyLevel = location.isFromMockProvider() ? 1 : 0;
                            // Speed is kept only when the cached fix is under 60 s old; otherwise
                            // it is stored as -1. getSpeed is m/s, and * 3.6 converts to km/h, so
                            // 10 m/s becomes 36 km/h.
                            eastBound = ((double) (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())) / 1000000000.0d;
                            if (eastBound < 60.0d) {
                                northBound = ((double) location.getSpeed()) * 3.6d;
                                // Speed accuracy is only read on API 26 and above, and stays -1 on
                                // older versions.
                                if (sdkVersion >= 26) {
                                    defaultZoom = ((double) location.getSpeedAccuracyMetersPerSecond()) * 3.6d;
                                }
                            } else {
                                northBound = -1.0d;
                                defaultZoom = -1.0d;
                            }
                            // A cached fix counts as age 0 and source 2, while a fresh fix below
                            // uses source -1 and the measured wait time.
                            fixAgeMillis = 0;
                            if (resultJson != null) {
                                try {
                                    resultJson.put("36", fixAgeMillis);
                                    resultJson.put("37", elapsedSeconds);
                                    resultJson.put("53", fixSource);
                                    resultJson.put("64", accuracyLevel);
                                    resultJson.put("308", altitude);
                                    resultJson.put("317", northBound);
                                    resultJson.put("319", defaultZoom);
                                    resultJson.put("37b", eastBound);
                                } catch (JSONException e) {
                                }
                            }
                            if (singleUpdate) {
                                MainActivity.this.updateLocationHint(0);
                                currentScreen = 0;
                                currentTask = new LocationRetryTimer(500, 1000, MainActivity.this, 0);
                            }
                        }
                    }

                    @Override
                    public void b(Object result) {
                        onResult((Location) result);
                    }
                });

                CurrentLocationRequest request2 = new CurrentLocationRequest.a_2()
                        .b(cameraAnimating ? activeTimeoutMs : idleTimeoutMs)
                        .c(0).a();

                // Marks when the fresh request started, so the result can record how long the fix
                // took.
                lastUpdateTime = System.currentTimeMillis();

                // This cancellation token never reports a cancellation, so the request ends only
                // by result, timeout or failure.
                locationProvider.c(request2, new h5.a_2() {
                    @Override
                    public boolean a() {
                        return false;
                    }

                    @Override
                    public h5.a_2 b(i_2 listener) {
                        return null;
                    }
                }).f(this, new h5.h_2() {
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
                            accuracy = (double) location.getAccuracy();
                            elapsedSeconds = ((double) (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())) / 1000000000.0d;
                            altitude = location.getAltitude();
                            pendingSamples = MainActivity.this.locationProviderType(location.getProvider());
                            fixSource = -1;
                            accuracyLevel = location.isFromMockProvider() ? 1 : 0;
                            long elapsedSystemTimeMs = System.currentTimeMillis();
                            // Time from the request to the fix in wall-clock ms. The speed fields
                            // are not recomputed here, so they keep the values set by the
                            // cached-fix callback or the reset above.
                            fixAgeMillis = elapsedSystemTimeMs - lastUpdateTime;
                            lastFixTimeMillis = elapsedSystemTimeMs;
                            if (resultJson != null) {
                                try {
                                    resultJson.put("36", fixAgeMillis);
                                    resultJson.put("37", elapsedSeconds);
                                    resultJson.put("53", fixSource);
                                    resultJson.put("64", accuracyLevel);
                                    resultJson.put("308", altitude);
                                    resultJson.put("317", northBound);
                                    resultJson.put("319", defaultZoom);
                                    resultJson.put("37b", eastBound);
                                } catch (JSONException ignored) {
                                }
                            }
                            if (singleUpdate) {
                                MainActivity.this.updateLocationHint(0);
                                currentScreen = 1;
                                currentTask = new LocationRetryTimer(500, 1000, MainActivity.this, 1);
                            }
                        } else {
                            if (eventSource > 0 && singleUpdate) {
                                if (eventSource == 1) {
                                    MainActivity.this.logItemViewOnce("yan_location_start_err1");
                                } else if (eventSource == 2) {
                                    MainActivity.this.logItemViewOnce("yan_location_center_err1");
                                }
                            }

                            checkLocationPermission(singleUpdate);
                        }
                    }

                    @Override
                    public void b(Object result) {
                        onResult((Location) result);
                    }
                })
                        .d(new h5.g_2() {
                            @Override
                            public void e(Exception e) {
                                if (eventSource > 0 && singleUpdate) {
                                    if (eventSource == 1) {
                                        MainActivity.this.logItemViewOnce("yan_location_start_err2");
                                    } else if (eventSource == 2) {
                                        MainActivity.this.logItemViewOnce("yan_location_center_err2");
                                    }
                                }

                                checkLocationPermission(singleUpdate);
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

                checkLocationPermission(singleUpdate);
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
                permissionsIntent.addFlags(65536);
                startActivityForResult(permissionsIntent, 54274);
            } else {
                if (singleUpdate) {
                    currentScreen = -4;
                    currentTask = new LocationRetryTimer(500, 1000, this, -4);
                }
            }
        }
    }
}
