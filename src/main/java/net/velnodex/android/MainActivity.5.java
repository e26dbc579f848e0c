package net.velnodex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import app.speedtest.core.AppPrefs;
import app.speedtest.core.CellNetworkInfo;
import core.IconSpan;
import app.speedtest.core.NetworkUtils;
import app.speedtest.core.Server;
import app.speedtest.core.ServerList;

public class MainActivity extends Activity {

    private static CancelableTimer cancelTimer;

    private boolean uploadDone;
    private static int bonusLevel;
    private ServerList locationProvider2;
    JSONObject resultJson = new JSONObject();
    double longitude = 181;
    double latitude = 91;
    double accuracy = 0;
    int pendingSamples = 0;
    private int flaggedCount = 0;
    private static int pingIntervalMs;
    private int uploadSpeed;
    private int downloadSpeed;
    private String ipAddress;
    private boolean locationFixed = false;
    private long lastFixTime = 0;
    private int fixCount = 0;
    private int connectionCount;

    Dialog dialog1;
    Dialog consentDialog;
    Dialog dialog3;
    Dialog dialog4;

    int currentScreen = 999;
    private long bytesSent;
    private long bytesPerSecond;
    private String serverName;
    private String downloadText;
    private String lastCity;
    private static boolean testRunning;

    private static SpeedHandler speedHandler;

    MapboxMap mapboxMap;

    private int locationHintState = 0;
    private int retryCount;
    private String errorMessage = "";
    static LocationRetryTimer currentTask;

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
        // Mode 4 removes the vertical offset by fixCount, so the hint sits at its base top margin.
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
            lp.setMargins(0, FireProbeApp.dpToPx(14) + (fixCount * offset), FireProbeApp.dpToPx(15) + fixCount, 0);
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
            lp2.height = fixCount;
            lp2.width = FireProbeApp.dpToPx(10);
            lp2.gravity = 53;
            lp2.setMargins(0, (offset * fixCount) + FireProbeApp.dpToPx(15), FireProbeApp.dpToPx(10) + fixCount, 0);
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
        if (!(mapCross == null || mapboxMap == null || mapboxMap.getCameraPosition() == null || FireProbeApp.cacheReady)) {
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

        // Scrolls to the top once per fix, only while the camera animates and more than 2 seconds
        // (2e9 ns) have passed since lastFixTime; locationFixed stops it firing again.
        if (shouldScroll && !locationFixed && cameraAnimating && ((double) (System.nanoTime() - lastFixTime)) > Math.pow(10.0d, 9.0d) * 2.0d) {
            locationFixed = true;
            sendScrollMessage("scrollToTopPosition", "do");
        }
    }

    boolean cameraAnimating = false;
    private double cameraLatitude = 91;
    private double cameraLongitude = 181;
    private double cameraBearing = -1;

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
                    if (cancelTimer != null) {
                        cancelTimer.countdownTimer.cancel();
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
                    errorMessage = "stats";
                    if (cancelTimer != null) {
                        cancelTimer.countdownTimer.cancel();
                    }
                    // Error mode replaces any running countdown with a new one for "stats"; the
                    // button stays disabled until that timer acts on it.
                    cancelTimer = new CancelableTimer(0, 1000, 10, this, "stats");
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
                sb.setSpan(new ForegroundColorSpan(-16776961), s.indexOf(getResources().getString(R.string.noStatsTxt3)), s.length() - 1, 33);
                infoTxt.setText(sb, TextView.BufferType.SPANNABLE);
                infoTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // 91, 181 and -1 are the unset markers for latitude, longitude and
                        // bearing; the camera is moved only once all three are set.
                        if (!(cameraLatitude == 91 || cameraLongitude == 181 || cameraBearing == -1)) {
                            moveCamera(cameraLatitude, cameraLongitude, cameraBearing);
                        }
                    }
                });
                btn.setVisibility(View.GONE);
                helpTxt.setVisibility(View.VISIBLE);
                if (cancelTimer != null) {
                    cancelTimer.countdownTimer.cancel();
                }
            }
        }
    }

    private void saveResult(int dlServers, int ulServers, int pingMs, int jitterMs, int distanceKm) {
        // Nothing is stored while any of download, upload or connection count still holds -1.
        if (downloadSpeed != -1 && uploadSpeed != -1 && connectionCount != -1) {
            Calendar c = Calendar.getInstance();
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(c.getTime());
            // Encoded flags: units from the argument, tens from bonusLevel, hundreds from pingIntervalMs
            int score = distanceKm + bonusLevel * 10;
            int interval = pingIntervalMs;
            // A zero or negative interval adds nothing, so it reads the same as an interval of 0
            // in the hundreds place.
            score += interval > 0 ? interval * 100 : 0;
            String netInfo = getServerLabel(false);
            // A fresh ServerList is opened per save and closed right after the insert; if
            // insertResult throws, close is not reached.
            locationProvider2 = new ServerList(getApplicationContext());
            locationProvider2.open();
            locationProvider2.insertResult(ipAddress, pingMs, jitterMs, dlServers, ulServers, dateStr, "", score, latitude, longitude, serverName, downloadText, netInfo, bytesPerSecond, bytesSent, lastCity);
            locationProvider2.close();
        }
    }

    private boolean isAnyDialogShowing() {
        return (dialog1 != null && dialog1.isShowing()) || ((consentDialog != null && consentDialog.isShowing()) || ((dialog3 != null && dialog3.isShowing()) || (dialog4 != null && dialog4.isShowing())));
    }

    private void startMeasurement() {
        logItemView("i_start");
        sendScrollMessage("scrollToTopPosition", "do");
        // Without a connection the test is not started and only the button is enabled again.
        if (NetworkUtils.isConnected(getApplicationContext())) {
            requestLocation(false, false, false, 0);
            if (Main.testsServer == null || TextUtils.isEmpty(Main.testsServer) || Main.testsServer.equals("-1")) {
                // Automatic selection proceeds only when at least one usable server is found;
                // otherwise the start button is enabled again and the user is told there is no
                // server connection.
                if (getServerList(false).size() >= 1) {
                    enableStartButton();
                    if (testRunning) {
                        beginTest();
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
            new SpeedTestTask2(new ResultCallback() {
                @Override
                public void onResult(Object status) {
                    if (status == null || !status.equals(Integer.valueOf(1))) {
                        enableStartButton();
                        AppPrefs.saveServerId(MainActivity.this, "-1");
                        Main.testsServer = "-1";
                        if (getServerList(false).size() >= 1) {
                            logItemView("switch_to_auto");
                            showToast(getResources().getString(R.string.switchToAutoTxt));
                            if (testRunning) {
                                beginTest();
                            }
                        } else {
                            logItemView("conn_err_server_switch_to_auto");
                            showToast(getResources().getString(R.string.brakPolaczeniaSerwerTxt));
                        }
                    } else {
                        enableStartButton();
                        if (testRunning) {
                            beginTest();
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

    private boolean allServersUnavailable(List<NetworkTypeHelper> results) {
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).available) {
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
        if (resultCode == 0) {
            return true;
        }
        if (apiAvailability.isUserResolvableError(resultCode)) {
            apiAvailability.getErrorDialog(this, resultCode, 10000).show();
        }
        return false;
    }

    private void runSpeedTest2(int dlServers, int ulServers, int pingMs, int jitterMs, int distanceKm) {
        // The result is saved locally before the upload task starts, so a failed upload leaves the
        // local record in place.
        saveResult(dlServers, ulServers, pingMs, jitterMs, distanceKm);
        String postData = resultJson.toString();
        new SpeedTestTask(this, longitude, latitude, accuracy, pendingSamples, dlServers, pingMs, jitterMs, postData, CellNetworkInfo.getCountryCode(getApplicationContext()), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void enableStartButton() {
        Button startBtn = (Button) findViewById(R.id.startButton);
        if (startBtn != null) {
            startBtn.setEnabled(true);
        }
    }

    private int countActiveServers() {
        int activeServers = 0;
        if (Main.selectedItems != null && Main.selectedItems.size() > 0) {
            for (int i = 0; i < Main.selectedItems.size(); i++) {
                if (((Server) Main.selectedItems.get(i)).getStatus() == 1) {
                    activeServers++;
                }
            }
        }
        return activeServers;
    }

    private void checkLocationPermission(boolean requestIfMissing) {
        // Either fine or coarse permission counts as granted, so finalHasFine can be true with
        // only coarse access.
        boolean granted =
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0
                        || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == 0;

        if (granted) {
            final boolean finalHasFine = granted;
            final boolean finalRequestIfMissing = requestIfMissing;
            long now = System.currentTimeMillis();

            new Handler(Looper.getMainLooper()).post(
                    new RouteLoadTask(this,
                            finalHasFine,
                            now,
                            finalRequestIfMissing)
            );
        } else if (requestIfMissing) {
            // Without permission and when asked, the screen is marked -3 and a retry timer is
            // stored in the shared static field, replacing any earlier one.
            currentScreen = -3;
            MainActivity.currentTask =
                    new LocationRetryTimer(500, 1000, this, -3);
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
        for (int i = 0; i < Main.selectedItems.size(); i++) {
            if (((Server) Main.selectedItems.get(i)).isEnabled()) {
                priorityServers.add((Server) Main.selectedItems.get(i));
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
            for (int i = 0; i < Main.selectedItems.size(); i++) {
                if (Integer.valueOf(((Server) Main.selectedItems.get(i)).getId()).toString().equals(target)) {
                    selected = (Server) Main.selectedItems.get(i);
                    break;
                }
            }
        }
        // Count servers that resolve to an IPv6 address
        try {
            if (InetAddress.getByName(selected.getAddress().getHost()) instanceof Inet6Address) {
                flaggedCount++;
            }
        } catch (Exception ignored) {
        }
        if (FireProbeApp.debugLogging) {
            Log.e("SERVER", "SELECTED SERVER: " + selected.getName() + " " + selected.getLabel());
        }
        return selected;
    }

}
