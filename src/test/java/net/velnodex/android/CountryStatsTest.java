package net.velnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.speedtest.core.AppPrefs;
import app.speedtest.core.ResultItem;
import app.speedtest.core.SpeedApi;

/**
 * The country statistics screen, opened with the nine extras the start tab's country button puts in its intent,
 * against the stand-in server holding results of two ISPs (client addresses 127.0.0.1 and 127.0.0.2).
 */
@RunWith(RobolectricTestRunner.class)
public class CountryStatsTest {
    private static final String PAGE = "how-do-we-create-the-statistics";
    /**
     * The user's result from the intent extras, then both ISPs' mobile results from Poland, by
     * download descending: 45000, 20000, 15000.
     */
    private static final String[] POLAND_MOBILE = {"My result 45000/9000/18", "Vistula Fibre 20000/8000/30",
            "Spree Mobilfunk 15000/5000/40"};

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        // The sort settings are static and would carry over from the previous test, so they are
        // reset first.
        CountryStatsActivity.sortKey = "download";
        CountryStatsActivity.sortOrder = "DESC";
        AppHost.post("127.0.0.1", "api/init", "device=m&conn=3");
        AppHost.post("127.0.0.1", "api/result", "device=f&download=60000&upload=20000&ping=12&lat=52.2&lon=21.0");
        AppHost.post("127.0.0.2", "api/result", "device=f&download=30000&upload=40000&ping=25&lat=50.1&lon=19.9");
        AppHost.post("127.0.0.1", "api/result", "device=m&download=20000&upload=8000&ping=30&lat=52.2&lon=21.0");
        AppHost.post("127.0.0.2", "api/result", "device=m&download=15000&upload=5000&ping=40&lat=52.2&lon=21.0");
        AppHost.post("127.0.0.2", "api/result", "device=f&download=50000&upload=10000&ping=15&lat=52.5&lon=13.4");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** The intent of MainActivity's country button: the user's result, the country view, the map centre and its ISO_A3. */
    private static CountryStatsActivity open(String iso, double lat, double lon) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CountryStatsActivity.class)
                .putExtra("actDownload", 45000).putExtra("actUpload", 9000).putExtra("actLatency", 18)
                .putExtra("mapLatForCountryStats", lat).putExtra("mapLonForCountryStats", lon)
                .putExtra("mapZoomForCountryStats", 6.0).putExtra("centerLatActCountryOnly", lat)
                .putExtra("centerLonActCountryOnly", lon).putExtra("ISO_A3", iso).addFlags(65536);
        return Robolectric.buildActivity(CountryStatsActivity.class, intent).setup().get();
    }

    private static CountryStatsActivity openPoland() {
        CountryStatsActivity a = open("POL", 52.2297, 21.0122);
        assertTrue(shows(a, "POLAND", POLAND_MOBILE));
        return a;
    }

    private static boolean shows(CountryStatsActivity a, String header, String... rows) {
        // Waits up to 15 s for the header and for the rows to match exactly and in order.
        return AppHost.runUntil(() -> header.equals(AppHost.text(a, R.id.country_stats_header_txt))
                && rows(a).equals(List.of(rows)), 15000);
    }

    private static List<String> rows(CountryStatsActivity a) {
        ListView list = a.findViewById(R.id.country_stats_map_stats_list);
        List<String> out = new ArrayList<>();
        // With no adapter set yet the list counts as empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ResultItem item = (ResultItem) list.getAdapter().getItem(i);
            out.add(item.getName() + " " + item.getDownload() + "/" + item.getUpload() + "/" + item.getLatency());
        }
        return out;
    }

    private static void tap(CountryStatsActivity a, int id) {
        a.findViewById(id).performClick();
        AppHost.run(300);
    }

    /** Drags the map with one finger so that the given point comes under the centre, then lets it come to rest. */
    private static void drag(CountryStatsActivity a, double lat, double lon) {
        View map = a.findViewById(R.id.country_stats_geo_map_view);
        android.graphics.PointF from = a.mapboxMap.getProjection().toScreenLocation(new LatLng(lat, lon));
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN on the point, moves, then UP. f = min(i, 9) / 9 puts the
        // finger on the centre at i = 9, so UP at i = 10 does not move it further.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 9) / 9f;
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, from.x + (cx - from.x) * f, from.y + (cy - from.y) * f, 0));
        }
    }

    @Test
    public void opensRankingOfCountryUnderCentre() {
        CountryStatsActivity a = openPoland();
        // The camera is checked at latitude 51.95 (± 0.01), not at the 52.2297 passed in the
        // intent.
        assertEquals(51.95, a.mapboxMap.getCameraPosition().target.getLatitude(), 0.01);
        assertEquals("POL", a.mapboxMap.queryRenderedFeatures(a.mapboxMap.getProjection().toScreenLocation(
                new LatLng(52.2297, 21.0122)), "act-country-layer").get(0).properties().get("ISO_A3").getAsString());
        // The date-range text holds two yyyy-MM-dd dates and ends in " .".
        assertTrue(AppHost.text(a, R.id.country_stats_user_help_txt_bottom2).matches(".* \\d{4}-\\d\\d-\\d\\d .* \\d{4}-\\d\\d-\\d\\d \\."));
    }

    @Test
    public void switchesTypeAndSortsByEachColumnFlippingDirection() {
        CountryStatsActivity a = openPoland();
        tap(a, R.id.country_stats_broadband_btn);
        // The user's result is listed under broadband too, by download descending: 60000, 45000,
        // 30000.
        assertEquals(List.of("Vistula Fibre 60000/20000/12", "My result 45000/9000/18", "Spree Mobilfunk 30000/40000/25"), rows(a));
        // The first tap sorts names ascending ("My result" first) and the second flips to
        // descending.
        tap(a, R.id.country_stats_map_stats_title_isp);
        assertTrue(rows(a).get(0).startsWith("My result"));
        tap(a, R.id.country_stats_map_stats_title_isp);
        assertTrue(rows(a).get(0).startsWith("Vistula Fibre"));
        // Each tap flips the direction, even on a new column. Upload is now ascending (9000
        // lowest), latency descending (25 highest) and download ascending (30000 lowest).
        tap(a, R.id.country_stats_map_stats_title_upload);
        assertEquals("My result 45000/9000/18", rows(a).get(0));
        tap(a, R.id.country_stats_map_stats_title_latency);
        assertEquals("Spree Mobilfunk 30000/40000/25", rows(a).get(0));
        tap(a, R.id.country_stats_map_stats_title_download);
        assertEquals("Spree Mobilfunk 30000/40000/25", rows(a).get(0));
        tap(a, R.id.country_stats_mobile_btn);
        // Switching to mobile keeps the ascending download order: 15000 first.
        assertEquals("Spree Mobilfunk 15000/5000/40", rows(a).get(0));
    }

    @Test
    public void cameraRestingOverAnotherCountryLoadsItsRanking() {
        CountryStatsActivity a = openPoland();
        drag(a, 51.0, 10.5);
        assertTrue(shows(a, "GERMANY", "Spree Mobilfunk 50000/10000/15", "My result 45000/9000/18"));
    }

    @Test
    public void failedLoadShowsRetryThatEnablesAndRetriesOnItsCountdown() throws Exception {
        CountryStatsActivity a = openPoland();
        // With the server down, loading the country the camera rests on after the drag fails.
        AppHost.stopServer();
        drag(a, 51.0, 10.5);
        View retry = a.findViewById(R.id.country_stats_map_stats_info_error_btn);
        assertTrue(AppHost.runUntil(() -> retry.getVisibility() == View.VISIBLE, 15000));
        assertFalse(retry.isEnabled());
        assertTrue(AppHost.text(a, R.id.country_stats_map_stats_info_txt).startsWith(a.getString(R.string.temporaryProblemDescriptionTxt2)));
        // The retry button enables within 8 s. The rows then load with no click, once the server
        // is back.
        assertTrue(AppHost.runUntil(retry::isEnabled, 8000));
        AppHost.server.start();
        assertTrue(shows(a, "GERMANY", "Spree Mobilfunk 50000/10000/15", "My result 45000/9000/18"));
    }

    @Test
    public void failingMapStyleShowsErrorLayoutWhoseButtonBringsMapBack() throws Exception {
        // Stopping the server before opening makes the map style fail to load. The camera still
        // takes the intent's position and zoom.
        AppHost.stopServer();
        CountryStatsActivity a = open("POL", 52.2297, 21.0122);
        View error = a.findViewById(R.id.country_stats_error_app_layout);
        assertTrue(AppHost.runUntil(() -> error.getVisibility() == View.VISIBLE, 15000));
        assertEquals(52.2297, a.mapboxMap.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(6.0, a.mapboxMap.getCameraPosition().zoom, 1e-6);
        AppHost.server.start();
        View accept = a.findViewById(R.id.country_stats_app_error_accept_btn);
        assertTrue(AppHost.runUntil(accept::isEnabled, 8000));
        accept.performClick();
        assertTrue(shows(a, "POLAND", POLAND_MOBILE));
        assertEquals(View.VISIBLE, a.findViewById(R.id.country_stats_normal_app_layout).getVisibility());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void countryWithoutResultsAndPointOverTheSeaShowNoStatistics() {
        String none = RuntimeEnvironment.getApplication().getString(R.string.noStatsTxt4);
        CountryStatsActivity france = open("FRA", 48.8566, 2.3522);
        assertTrue(AppHost.runUntil(() -> none.equals(AppHost.text(france, R.id.country_stats_map_stats_info_txt)), 15000));
        // An empty ISO_A3 with the centre over the Atlantic must also show the no-statistics text.
        CountryStatsActivity sea = open("", 45.0, -30.0);
        assertTrue(AppHost.runUntil(() -> none.equals(AppHost.text(sea, R.id.country_stats_map_stats_info_txt)), 15000));
    }

    @Test
    public void helpTextOpensStatisticsPageAndBackCloses() {
        String init = SpeedApi.requestInit("PL", "1", "net.velnodex.android", "d", "1", "en");
        // The help text opens the page URL saved in the preferences, so it is taken from an init
        // response first.
        AppPrefs.saveUrl(RuntimeEnvironment.getApplication(), SpeedApi.parseUrl(init, PAGE), PAGE);
        CountryStatsActivity a = open("POL", 52.2297, 21.0122);
        tap(a, R.id.country_stats_user_help_txt_bottom3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webviewDialogWebView);
        // The dialog loads the saved page URL with ?webview=1 added.
        assertEquals("http://localhost:18080/page/" + PAGE + "?webview=1", shadowOf(web).getLastLoadedUrl());
        tap(a, R.id.country_stats_back_btn);
        assertTrue(a.isFinishing());
    }
}
