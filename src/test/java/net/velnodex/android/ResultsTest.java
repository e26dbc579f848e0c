package net.velnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.speedtest.core.AppPrefs;
import app.speedtest.core.ServerList;
import app.speedtest.core.SpeedTestResult;

/** The results tab and the result details, with results stored the way MainActivity.saveResult stores them. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    /**
     * Share URL of k3, the newest row, checked at the end of the share text.
     */
    private static final String URL = "http://localhost:18080/r/k3";
    private Main main;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        ServerList db = new ServerList(org.robolectric.RuntimeEnvironment.getApplication());
        db.open();
        // Worked values for the list: download 50000 shows as 50,00, upload 10000 as 10,00, ping
        // 20 as 20; connection 401 shows as 4G, 101 as WiFi, 501 as 5G.
        db.insertResult("k1", 50000, 10000, 20, 3, "2024-03-01 08:00:00", "", 401, 52.2297, 21.0122, "10.0.0.7",
                "Fibra", "Warszawa", 62500000L, 12500000L, "http://localhost:18080/r/k1");
        db.insertResult("k2", 20000, 5000, 35, 6, "2024-03-02 09:30:00", "", 101, 91, 181, "10.0.0.8", "Kabel",
                "Poznan", 25000000L, 6250000L, "http://localhost:18080/r/k2");
        db.insertResult("k3", 80000, 15000, 12, 2, "2024-03-03 18:45:10", "", 501, 50.0614, 19.9366, "10.0.0.9",
                "Mobi", "Krakow", 100000000L, 18750000L, URL);
        db.close();
        // Launched only after the rows are stored, so the tab's first load sees all three.
        main = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private ResultsActivity openResults() {
        main.findViewById(R.id.wynikiMenuBtn).performClick();
        ResultsActivity tab = (ResultsActivity) main.getCurrentActivity();
        // The list fills asynchronously; waits up to 10 s for three bound rows.
        assertTrue(AppHost.runUntil(() -> column(tab, R.id.resultItemDownloadTxt).size() == 3, 10000));
        return tab;
    }

    /**
     * Reads only the child views laid out, which covers all rows while the list holds three.
     */
    private static List<String> column(Activity tab, int id) {
        ListView list = tab.findViewById(R.id.scoresList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private void tap(Activity tab, int... ids) {
        for (int id : ids) tab.findViewById(id).performClick();
        AppHost.run(100);
    }

    @Test
    public void listsSortsAndKeepsOrderForMain() {
        ResultsActivity tab = openResults();
        assertEquals(main.getString(R.string.wynikiTabTxt), AppHost.text(main, R.id.header_txt));
        // Default order is newest first; the date shows as day and HH:mm on two lines, seconds
        // dropped.
        assertEquals(List.of("2024-03-03\n18:45", "2024-03-02\n09:30", "2024-03-01\n08:00"),
                column(tab, R.id.resultItemDateTxt));
        assertEquals(List.of("5G", "WiFi", "4G"), column(tab, R.id.resultItemConnectionTxt));
        assertEquals(List.of("12", "35", "20"), column(tab, R.id.resultItemPingTxt));
        // Kbit/s shown in Mbit/s with two decimals and a comma: 15000 gives 15,00.
        assertEquals(List.of("15,00", "5,00", "10,00"), column(tab, R.id.resultItemUploadTxt));
        // A download title tap orders by download ascending; the ping tap after it orders by ping
        // descending.
        tap(tab, R.id.results_title_download_txt);
        assertTrue(AppHost.runUntil(() -> column(tab, R.id.resultItemDownloadTxt)
                .equals(List.of("20,00", "50,00", "80,00")), 5000));
        tap(tab, R.id.results_title_ping_txt);
        assertTrue(AppHost.runUntil(() -> column(tab, R.id.resultItemPingTxt).equals(List.of("35", "20", "12")), 5000));
        // The last ordering is saved in myPrefs as ord and sort.
        SharedPreferences prefs = main.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        assertEquals("latency", prefs.getString("ord", null));
        assertEquals("DESC", prefs.getString("sort", null));
        // Clearing the statics and launching again checks that Main reads the ordering back from
        // the preferences.
        Main.ordering = Main.sortOrder = null;
        AppHost.launch();
        assertEquals("latency", Main.ordering);
        assertEquals("DESC", Main.sortOrder);
    }

    @Test
    public void fifteenTitleTapsToggleDebugAndLogsEntryAndBackFollowsHistory() {
        // Both the stored flag and the static one start off, so the fifteenth tap is what enables
        // debug.
        AppPrefs.setDebugEnabled(main, false);
        FireProbeApp.debugLogging = false;
        ResultsActivity tab = openResults();
        int[] cycle = {R.id.results_title_date_txt, R.id.results_title_connection_txt,
                R.id.results_title_download_txt, R.id.results_title_upload_txt, R.id.results_title_ping_txt};
        // Taps count across different titles: 14 leave debug off, the 15th turns it on.
        for (int i = 0; i < 14; i++) tap(tab, cycle[i % 5]);
        assertFalse(AppPrefs.isDebugLogging(main));
        tap(tab, cycle[4]);
        assertTrue(AppPrefs.isDebugLogging(main));
        assertTrue(FireProbeApp.debugLogging);
        assertEquals("debug enabled", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
        // With debug on, settings show the logs entry.
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        PreferenceActivity settings = (PreferenceActivity) main.getCurrentActivity();
        assertNotNull(settings.findPreference("logs_preference"));
        main.findViewById(R.id.wynikiMenuBtn).performClick();
        // Another 15 taps turn it off again, and the same settings instance loses the entry.
        for (int i = 0; i < 15; i++) tap(tab, cycle[i % 5]);
        assertFalse(AppPrefs.isDebugLogging(main));
        assertEquals("debug disabled", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
        // Back from results goes to the settings tab, the one visited before it.
        tab.onBackPressed();
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertNull(settings.findPreference("logs_preference"));
    }

    @Test
    public void detailsShowResultShareAndDeleteRemovesRow() {
        ResultsActivity tab = openResults();
        ListView list = tab.findViewById(R.id.scoresList);
        // Row 0 is k3, the newest.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(tab).getNextStartedActivity();
        // The results tab's controller, from the children map in RealTabs.ChildActivities, so it
        // can be paused while details are in front and resumed after.
        ActivityController<? extends Activity> tabController = ((Map<String, ActivityController<? extends Activity>>)
                ReflectionHelpers.getField(Shadow.extract(main.getLocalActivityManager()), "children"))
                .get(main.getTabHost().getCurrentTabTag());
        tabController.pause();
        ScoreInfoActivity info = Robolectric.buildActivity(ScoreInfoActivity.class, open).setup().get();
        String data = AppHost.text(info, R.id.result_info_data_txt);
        String mbps = " " + info.getString(R.string.mbpsTxt), ms = " " + info.getString(R.string.msTxt);
        String mb = " " + info.getString(R.string.mbTxt);
        // Stored values as details lines: 80000 as 80,00, coordinates to five decimals as
        // 50,06140, bytes 100000000 as 100,00 and 18750000 as 18,75 with mbTxt, connection 501 as
        // Mobile 5G.
        assertTrue(data, Arrays.asList(data.split("\n")).containsAll(List.of("2024-03-03 18:45:10", "80,00" + mbps,
                "15,00" + mbps, "12" + ms, "2" + ms, "10.0.0.9", "Mobi", "Mobile 5G", "Krakow", "50,06140", "19,93660",
                "100,00" + mb, "18,75" + mb)));
        // The map and its marker arrive asynchronously; waits up to 10 s.
        assertTrue(AppHost.runUntil(() -> info.mapboxMap != null
                && !((List<?>) ReflectionHelpers.getField(info.mapboxMap, "markers")).isEmpty(), 10000));
        assertEquals(50.0614, ((List<com.mapbox.mapboxsdk.annotations.Marker>) ReflectionHelpers.getField(
                info.mapboxMap, "markers")).get(0).getPosition().getLatitude(), 1e-9);

        info.findViewById(R.id.result_info_share_btn).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + URL));

        info.findViewById(R.id.result_info_remove_btn).performClick();
        assertTrue(info.isFinishing());
        // Delete finishes with result code 3; handing that result to the tab and resuming it drops
        // k3, leaving k2 and k1 newest first.
        assertEquals(3, shadowOf(info).getResultCode());
        shadowOf(tab).receiveResult(open, 3, shadowOf(info).getResultIntent());
        tabController.resume();
        assertTrue(AppHost.runUntil(() -> column(tab, R.id.resultItemDownloadTxt).equals(List.of("20,00", "50,00")), 5000));
    }

    @Test
    public void unsavedResultHidesMapShareDeleteAndNoResultClosesWithTwo() {
        // Id -1 and an empty share URL; map, share and delete must all be hidden.
        SpeedTestResult mine = new SpeedTestResult(-1, "", 30000, 4000, 25, 5, "2024-03-04 12:00:00", "", 101,
                91, 181, "10.0.0.1", "Home", "Gdansk", 1000000L, 500000L, "");
        Intent intent = new Intent(null, null, main, ScoreInfoActivity.class).putExtra("result_item", mine);
        ScoreInfoActivity info = Robolectric.buildActivity(ScoreInfoActivity.class, intent).setup().get();
        assertEquals(View.GONE, info.findViewById(R.id.result_info_map_panel).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.result_info_share_btn).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.result_info_remove_btn).getVisibility());
        assertTrue(AppHost.text(info, R.id.result_info_data_txt).contains("Gdansk"));

        // The result is kept in a static field; clearing it makes a screen opened without an extra
        // find nothing and finish with code 2.
        ReflectionHelpers.setStaticField(ScoreInfoActivity.class, "result", null);
        ScoreInfoActivity none = Robolectric.buildActivity(ScoreInfoActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(2, shadowOf(none).getResultCode());
    }
}
