package net.velnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.speedtest.core.AppPrefs;
import app.speedtest.core.ResultItem;
import app.speedtest.core.Server;
import app.speedtest.core.SpeedApi;

/**
 * The start tab's own jobs with Main hosting it, on a phone in Poland (network country "pl", so the map opens on
 * Warsaw), against the stand-in server holding mobile and broadband results of two ISPs near Warsaw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTabTest {
    /**
     * The user's own row always comes first with -999, and the ISP rows follow from the highest
     * download down.
     */
    private static final List<String> MOBILE = List.of("My result -999", "Vistula Fibre 30000", "Spree Mobilfunk 15000");
    private Main main;
    private MainActivity tab;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        // These lists are static and would otherwise carry servers and tab history over from an
        // earlier test.
        Main.servers.clear();
        Main.tabHistory.clear();
        // This is set before launch because the map's opening view is taken from this country.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService("phone")).setNetworkCountryIso("pl");
        // The results are posted before launch so that the first load already finds them.
        SpeedApi.requestInit("PL", "1", "net.velnodex.android", "dev-m", "3", "en");
        SpeedApi.postMobileResult("dev-m", "20", "2", "30000", "9000", false, true, 21.01, 52.23, 10, 1, "{}", 5, 52.23, 21.01, 10);
        SpeedApi.postMobileResult("dev-b", "10", "1", "80000", "40000", false, true, 21.01, 52.23, 10, 1, "{}", 5, 52.23, 21.01, 10);
        AppHost.post("127.0.0.2", "api/init", "device=dev-n&conn=3");
        AppHost.post("127.0.0.2", "api/result", "device=dev-n&download=15000&upload=5000&ping=40&lat=52.23&lon=21.01");
        AppHost.post("127.0.0.2", "api/result", "device=dev-c&download=60000&upload=20000&ping=15&lat=52.23&lon=21.01");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private boolean ready() {
        Button start = tab.findViewById(R.id.startButton);
        // Exactly three servers, and the button enabled with its start label rather than the
        // loading label.
        return Main.servers.size() == 3 && start.isEnabled() && start.getText().toString().equals(tab.getString(R.string.startTxt));
    }

    private void open() {
        main = AppHost.launch().get();
        tab = (MainActivity) main.getCurrentActivity();
        // More than one row means at least one ISP row besides the user's own.
        assertTrue(AppHost.runUntil(() -> ready() && rows().size() > 1, 40000));
    }

    private List<String> rows() {
        ListView list = tab.findViewById(R.id.mapStatsList);
        List<String> out = new ArrayList<>();
        // Reads adapter items rather than child views, so rows scrolled off screen still count. A
        // hidden list or a missing adapter gives an empty list.
        for (int i = 0; list.getVisibility() == View.VISIBLE && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ResultItem item = (ResultItem) list.getAdapter().getItem(i);
            out.add(item.getName() + " " + item.getDownload());
        }
        return out;
    }

    private void tap(int id) {
        tab.findViewById(id).performClick();
        // Lets the work started by the click run for 300 ms before the caller checks the outcome.
        AppHost.run(300);
    }

    private boolean cameraAt(double lat, double lon, double zoom) {
        CameraPosition c = tab.mapboxMap.getCameraPosition();
        // The position may be off by up to 1e-3 degrees, but the zoom must match exactly.
        return Math.abs(c.target.getLatitude() - lat) < 1e-3 && Math.abs(c.target.getLongitude() - lon) < 1e-3 && c.zoom == zoom;
    }

    @Test
    public void initialLoadRanksServersMovesMapToAnsweredViewAndFillsStatistics() {
        open();
        // After ranking, this server is third of the three.
        assertEquals("Stand-in Paris", Main.servers.get(2).getName());
        // This is the opening view for network country "pl".
        assertTrue(cameraAt(52.2297, 21.0122, 5.5));
        // The gauge keeps its bounds when it is detached and attached again.
        View gauge = tab.findViewById(R.id.speed_indicator);
        ViewGroup parent = (ViewGroup) gauge.getParent();
        int index = parent.indexOfChild(gauge), padding = gauge.getPaddingTop();
        parent.removeView(gauge);
        parent.addView(gauge, index);
        assertEquals(padding, gauge.getPaddingTop());
        assertEquals("http://localhost:18080/page/how-to-use-velnodex", AppPrefs.getPageUrl(tab, "how-to-use-velnodex"));
        assertEquals(MOBILE, rows());
    }

    @Test
    public void statisticsSwitchTypeSortByTitleAndCountryButtonOpensCountryStatistics() {
        open();
        tap(R.id.broadbandBtn);
        // Broadband shows the second set of downloads, and the user's row stays first.
        assertEquals(List.of("My result -999", "Vistula Fibre 80000", "Spree Mobilfunk 60000"), rows());
        // Tapping the download title sorts ascending, 60000 before 80000, and saves the direction.
        tap(R.id.mapStatsTitleDownload);
        assertEquals(List.of("My result -999", "Spree Mobilfunk 60000", "Vistula Fibre 80000"), rows());
        assertEquals("ASC", tab.getSharedPreferences("myPrefs", 0).getString("sortMapStats", ""));
        tap(R.id.mapStatsTitleIsp);
        assertEquals("Vistula Fibre 80000", rows().get(1));
        assertEquals("isp", tab.getSharedPreferences("myPrefs", 0).getString("ordMapStats", ""));
        ImageButton country = tab.findViewById(R.id.countryStatsBtn);
        assertEquals(View.VISIBLE, country.getVisibility());
        assertTrue(country.getDrawable() instanceof BitmapDrawable);
        country.performClick();
        // getNextStartedActivity also removes the intent, so a later call will not return it
        // again.
        Intent intent = shadowOf((Activity) tab).getNextStartedActivity();
        assertEquals(CountryStatsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("POL", intent.getStringExtra("ISO_A3"));
        assertEquals(52.2297, intent.getDoubleExtra("centerLatActCountryOnly", 0), 1e-4);
        // The intent carries zoom 5.0, while the start map sits at 5.5.
        assertEquals(5.0, intent.getDoubleExtra("mapZoomForCountryStats", 0), 1e-9);
    }

    @Test
    public void searchSuggestsPlacesAndTapMovesMapButTwoLettersSuggestNothing() {
        open();
        EditText search = tab.findViewById(R.id.searchGeoMapEdt);
        // Three letters are enough to get suggestions. Here they fill the first and third slots
        // and leave the second hidden.
        search.setText("ars");
        View first = tab.findViewById(R.id.searchGeoMapItem1), last = tab.findViewById(R.id.searchGeoMapItem3);
        assertTrue(AppHost.runUntil(() -> last.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.searchGeoMapItem2).getVisibility());
        assertEquals("Warszawa", AppHost.text(tab, R.id.searchGeoMapItemTitle1));
        assertEquals("Marseille", AppHost.text(tab, R.id.searchGeoMapItemTitle3));
        last.performClick();
        assertTrue(AppHost.runUntil(() -> cameraAt(43.2965, 5.3698, 11.5), 5000));
        // Choosing a suggestion clears the field.
        assertEquals("", search.getText().toString());
        search.setText("ar");
        // The check uses a fixed wait because, with only two letters, no event follows to wait
        // for.
        AppHost.run(1500);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.GONE, last.getVisibility());
    }

    @Test
    public void centreOnMeMovesMapToTheFixAndWithoutPermissionOpensPermissionsScreen() {
        open();
        LocationManager lm = (LocationManager) tab.getSystemService("location");
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ImageButton centre = tab.findViewById(R.id.centerUserBtn);
        centre.performClick();
        AppHost.run(300);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.0647);
        fix.setLongitude(19.945);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        // The map moves only once a fix arrives after the tap.
        assertTrue(AppHost.runUntil(() -> cameraAt(50.0647, 19.945, 11.5), 10000));
        assertTrue(AppHost.runUntil(() -> shadowOf(centre.getDrawable()).getCreatedFromResId() == R.drawable.user_center_act, 5000));

        // With both location permissions denied, the tap starts the permissions screen for a
        // result instead of moving the map.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        centre.performClick();
        assertEquals(54274, shadowOf((Activity) tab).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void stoppedServerShowsErrorScreenCountingDownAndRetryBringsStartTabBack() throws Exception {
        // This test does not use open(), since the server is stopped before the start tab is
        // ready. It waits only for the map style.
        main = AppHost.launch().get();
        tab = (MainActivity) main.getCurrentActivity();
        assertTrue(AppHost.runUntil(() -> tab.mapboxMap != null && tab.mapboxMap.getStyle() != null, 15000));
        AppHost.stopServer();
        View error = tab.findViewById(R.id.errorAppLayout);
        assertTrue(AppHost.runUntil(() -> error.getVisibility() == View.VISIBLE
                && AppHost.text(tab, R.id.app_error_txt).matches("(?s).*try again in \\d seconds.*"), 30000));
        assertEquals(View.GONE, tab.findViewById(R.id.normalAppLayout).getVisibility());
        // Starts the same server object again, and the retry then has to bring the tab back to
        // ready.
        AppHost.server.start();
        assertTrue(AppHost.runUntil(() -> error.getVisibility() == View.GONE && ready(), 40000));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.normalAppLayout).getVisibility());
    }

    @Test
    public void helpOpensHowToUsePageAndLegalTextCarriesItsLink() {
        open();
        tap(R.id.userHelpTxtBottom3);
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webviewDialogWebView);
        assertEquals("http://localhost:18080/page/how-to-use-velnodex?webview=1", shadowOf(web).getLastLoadedUrl());
        TextView legal = tab.findViewById(R.id.legalTxt);
        URLSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.length(), URLSpan.class);
        // Fails with an index error if the legal text holds no URLSpan.
        assertEquals("https://www.openstreetmap.org/copyright", links[0].getURL());
        assertTrue(legal.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void adSlotShowsPlaceholderAdAndStaysHiddenOnceAdsAreRemoved() {
        open();
        ViewGroup ad = tab.findViewById(R.id.main_ad);
        assertTrue(AppHost.runUntil(() -> ad.getVisibility() == View.VISIBLE && ad.getChildCount() == 1, 5000));
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
        AppPrefs.setAdsRemoved(tab, true);
        // Leaving the start tab and coming back makes it apply the ads setting again. The 4000 ms
        // wait allows for that.
        main.findViewById(R.id.wynikiMenuBtn).performClick();
        AppHost.run(300);
        main.findViewById(R.id.startMenuBtn).performClick();
        AppHost.run(4000);
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void networkChangeReloadsTheStartData() {
        open();
        Button start = tab.findViewById(R.id.startButton);
        // A new active network makes the button show the loading label before it becomes ready
        // again.
        shadowOf((ConnectivityManager) tab.getSystemService("connectivity")).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AppHost.runUntil(() -> start.getText().toString().equals(tab.getString(R.string.loadingTxt)), 5000));
        assertTrue(AppHost.runUntil(this::ready, 20000));
        assertFalse(FireProbeApp.serverCheckRunning);
    }

    @Test
    public void keepAliveHoldsAConnectionToTheTestServerOnLteOnly() throws Exception {
        open();
        AppHost.run(3000);
        // Off LTE, no keep-alive connection appears within the 3000 ms run.
        assertEquals(null, keepAliveSocket());
        shadowOf((TelephonyManager) tab.getSystemService("phone")).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(AppHost.runUntil(() -> keepAliveSocket() != null && keepAliveSocket().isConnected(), 10000));
        Socket socket = keepAliveSocket();
        AppHost.run(4000);
        // The pings in between were answered, so the connection was not replaced.
        assertTrue(socket == keepAliveSocket() && !socket.isClosed());

        // A server that stays connected but stops answering is left after the timeout, and its socket closed.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept gives up after 15000 ms with SocketTimeoutException.
            silent.setSoTimeout(15000);
            // This server goes in at index 0 because the accepts below only succeed if the
            // keep-alive connects to the first server.
            Main.servers.add(0, new Server(new JSONObject().put("id", 9).put("status", 1).put("enabled", true)
                    .put("host", "localhost").put("port", silent.getLocalPort())));
            // Closing the current socket forces a new connection.
            socket.close();
            // The second accept only returns once the unanswered first connection has been given
            // up and a new one made.
            try (Socket first = silent.accept(); Socket second = silent.accept()) {
                first.setSoTimeout(5000);
                // readAllBytes returns only when the client closes. If it never does, the 5000 ms
                // read timeout fails the test.
                assertEquals("Z\n", new String(first.getInputStream().readAllBytes(), "UTF-8"));
            }
        }
    }

    private Socket keepAliveSocket() {
        // Reads private fields by name, so renaming keepAliveTimer or socket breaks this only at
        // run time.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(MainActivity.class, "keepAliveTimer"), "socket");
    }
}
