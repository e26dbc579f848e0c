package net.velnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.speedtest.core.AppPrefs;
import app.speedtest.core.ResultItem;
import app.speedtest.core.Server;
import app.speedtest.core.SpeedTestResult;
import app.speedtest.core.ServerList;

/** The speed test on the start tab as Main hosts it, against the stand-in server: run, cancel, servers, summary. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    private Main main;
    private MainActivity tab;
    /**
     * Gauge modes in the order seen, one entry per change.
     */
    private final List<Integer> modes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        main = AppHost.launch().get();
        tab = (MainActivity) main.getCurrentActivity();
        // Idle state before each test: three servers, no server check, start text on an enabled
        // button; waits up to 60 s.
        assertTrue(AppHost.runUntil(() -> Main.servers.size() == 3 && !FireProbeApp.serverCheckRunning
                && tab.getString(R.string.startTxt).equals(AppHost.text(tab, R.id.startButton))
                && tab.findViewById(R.id.startButton).isEnabled(), 60000));
    }

    @After
    public void tearDown() {
        AppHost.stop();
        // testInProgress is static; cleared so a test ended mid-run does not carry over.
        FireProbeApp.testInProgress = false;
    }

    private boolean shown(int id) {
        return tab.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View gauge() {
        return tab.findViewById(R.id.speed_indicator);
    }

    private int mode() {
        int m = ReflectionHelpers.getField(gauge(), "mode");
        // Appends only on change, so modes holds the sequence, not every sample; a mode shorter
        // than the polling gap is not recorded.
        if (modes.isEmpty() || modes.get(modes.size() - 1) != m) modes.add(m);
        return m;
    }

    /** Presses start once the tab is idle and runs until the condition holds. */
    private void start(java.util.function.BooleanSupplier until) {
        View button = tab.findViewById(R.id.startButton);
        // The button may still be busy from the setUp check; waits up to 30 s.
        assertTrue(AppHost.runUntil(() -> button.isEnabled() && !FireProbeApp.serverCheckRunning, 30000));
        button.performClick();
        // Calling mode() in the condition records each mode change while the run is polled, for up
        // to 90 s.
        assertTrue(AppHost.runUntil(() -> mode() >= -2 && until.getAsBoolean(), 90000));
    }

    private List<String> row(int index) {
        ListView list = tab.findViewById(R.id.mapStatsList);
        // A fresh row from the adapter with no convertView, so it does not depend on the list's
        // layout.
        View row = list.getAdapter().getView(index, null, list);
        List<String> out = new ArrayList<>();
        for (int id : new int[] {R.id.mapStatsItemNameTxt, R.id.mapStatsItemDownloadTxt, R.id.mapStatsItemUploadTxt,
                R.id.mapStatsItemLatencyTxt}) {
            out.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    @Test
    public void runMeasuresPingDownloadUploadPostsStoresAndShowsSummary() throws Exception {
        List<List<String>> live = new ArrayList<>();
        int[] progress = {0};
        start(() -> {
            // Highest gauge progress seen in mode 1.
            if (mode() == 1) progress[0] = Math.max(progress[0], ReflectionHelpers.getField(gauge(), "progressValue"));
            // The row lives in the statistics list, which has no adapter until the statistics around the map
            // centre have loaded.
            if (mode() == 2 && live.isEmpty() && ((ListView) tab.findViewById(R.id.mapStatsList)).getAdapter() != null) {
                live.add(row(0));
            }
            // finishTest reloads the list after showing the summary; until then the row is the live one.
            ListView list = tab.findViewById(R.id.mapStatsList);
            return !FireProbeApp.testInProgress && shown(R.id.mapSummary) && list.getAdapter() != null
                    && "my_result_set".equals(((ResultItem) list.getAdapter().getItem(0)).getType());
        });
        // Modes seen over a full run, in this order.
        assertEquals(List.of(3, 0, 1, 2, 4), modes);
        assertTrue(progress[0] > 0);
        List<String> mine = row(0);
        if (!live.isEmpty()) {
            // The live row has download and ping already final but upload as -.
            assertEquals(List.of(tab.getString(R.string.myResultSetTxt), mine.get(1), "-", mine.get(3)), live.get(0));
        }
        assertEquals(tab.getString(R.string.myResultSetTxt), mine.get(0));
        String summary = summary();
        // Each of download, upload and ping in the row also appears on the summary card.
        for (String value : mine.subList(1, 4)) assertTrue(summary, summary.contains(value));
        assertTrue(shown(R.id.mapSummaryShareBtn) && shown(R.id.mapSummaryCopyBtn) && shown(R.id.startButton));
        assertEquals(tab.getString(R.string.testAgainTxt), AppHost.text(tab, R.id.startButton));
        // Close is hidden once the run ends.
        assertTrue(main.findViewById(R.id.close_btn).getVisibility() != View.VISIBLE);
        String posted = fetch("http://localhost:18080/result/r1");
        // The row shows the posted kbit/s in Mbit/s rounded to one decimal.
        Matcher download = Pattern.compile("download (\\d+) kbit/s").matcher(posted);
        assertTrue(posted, download.find());
        // For example, 52340 kbit/s is 52.34 Mbit/s, and a row value of 52,3 is within 0.05 of it.
        assertEquals(Double.parseDouble(mine.get(1).replace(',', '.')), Long.parseLong(download.group(1)) / 1000.0, 0.05);
        // No server was picked, so the post records auto-selection.
        assertTrue(posted, posted.contains("server auto-selected"));

        // After this run the feedback dialog is showing; No closes it and leaves ads in place.
        Dialog feedback = feedbackDialog();
        assertTrue(feedback.isShowing());
        feedback.findViewById(R.id.no_feedback_dialog_btn).performClick();
        assertFalse(feedback.isShowing());
        assertFalse(AppPrefs.isAdsRemoved(tab));

        main.findViewById(R.id.wynikiMenuBtn).performClick();
        ListView results = main.getCurrentActivity().findViewById(R.id.scoresList);
        // The finished run is the only stored result; its ping matches the row.
        assertTrue(AppHost.runUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1, 5000));
        assertEquals(mine.get(3), ((TextView) results.getAdapter().getView(0, null, results)
                .findViewById(R.id.resultItemPingTxt)).getText().toString());
    }

    @Test
    public void startWithNetworkOffToastsAndStartsNothing() {
        // With no active network, start only toasts: the button stays enabled and no test begins.
        shadowOf((ConnectivityManager) tab.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tab.findViewById(R.id.startButton).performClick();
        assertTrue(tab.findViewById(R.id.startButton).isEnabled());
        AppHost.run(2000);
        assertEquals(tab.getString(R.string.brakPolaczeniaTxt), toast());
        assertFalse(FireProbeApp.testInProgress);
        assertTrue(main.findViewById(R.id.close_btn).getVisibility() != View.VISIBLE);
    }

    @Test
    public void closeDuringDownloadStopsWorkersResetsLayoutAndRecordsNothing() throws Exception {
        start(() -> mode() == 1 && TcpDownloadTask.bytesRead > 0);
        main.findViewById(R.id.close_btn).performClick();
        // 3 s for the workers to stop, then 16 s more in which the byte count must not change.
        AppHost.run(3000);
        long read = TcpDownloadTask.bytesRead;
        AppHost.run(16000);
        assertEquals(read, TcpDownloadTask.bytesRead);
        // One more sample so modes includes the state after close; mode 2 must never have been
        // reached.
        mode();
        assertFalse(modes.contains(2));
        assertEquals(0, (int) ReflectionHelpers.getField(gauge(), "progressValue"));
        assertFalse(FireProbeApp.testInProgress);
        assertTrue(main.findViewById(R.id.close_btn).getVisibility() != View.VISIBLE);
        assertTrue(shown(R.id.startButton) && !shown(R.id.mapSummary));
        // The row is back to placeholders and nothing was stored.
        assertEquals(List.of(tab.getString(R.string.myResultTxt), "-", "-", "-"), row(0));
        ServerList db = new ServerList(tab);
        db.open();
        assertEquals(0, db.getResultCount());
        db.close();
    }

    private Dialog openPicker() {
        tab.findViewById(R.id.pickServerBtn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> rows(Dialog picker) {
        ListView list = picker.findViewById(android.R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.serverItemTitleTxt)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.serverItemDistanceTxt)).getText());
        }
        return out;
    }

    private String serverText() {
        return ReflectionHelpers.getField(gauge(), "serverText");
    }

    @Test
    public void pickerListsAutoAndServersFiltersAndThePickIsUsedByTheNextTest() {
        Dialog picker = openPicker();
        List<String> all = rows(picker);
        // Auto with an empty distance, then three servers with a whole-km distance.
        assertEquals(4, all.size());
        assertEquals("Auto|", all.get(0));
        for (String row : all.subList(1, 4)) assertTrue(row, row.matches("Stand-in \\w+\\|\\d+ km"));
        ((EditText) picker.findViewById(R.id.customListServerSearchEdt)).setText("berl");
        assertEquals(1, rows(picker).size());
        assertTrue(rows(picker).get(0).startsWith("Stand-in Berlin|"));
        ListView list = picker.findViewById(android.R.id.list);
        // Row 0 after filtering is Berlin, id 2.
        list.performItemClick(null, 0, 0);
        assertFalse(picker.isShowing());
        assertEquals("2", AppPrefs.loadServerId(tab));
        assertEquals("2", Main.testsServer);

        // The next test uses the pick; picking Paris in settings then applies to the start tab
        // too.
        startAndClose("Stand-in Berlin - Berlin, Germany");
        PreferencesActivity settings = SettingsTest.openSettings(main);
        SettingsTest.click(settings, "tests_server");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.customListServerSearchEdt)).setText("paris");
        ((ListView) d.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        main.findViewById(R.id.startMenuBtn).performClick();
        startAndClose("Stand-in Paris - Paris, France");
    }

    /** Starts a test, runs until the gauge names the server, cancels it and lets its ping stage end. */
    private void startAndClose(String server) {
        start(() -> serverText() != null && serverText().endsWith(server));
        main.findViewById(R.id.close_btn).performClick();
        AppHost.run(4000);
    }

    @Test
    public void pickedServerThatIsDownFallsBackToAuto() throws Exception {
        // Row 3 is the last server, after Auto at row 0.
        openPicker();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        String picked = Main.testsServer;
        int[] port = {0};
        for (Server s : Main.servers) {
            if (String.valueOf(s.getId()).equals(picked)) port[0] = s.getAddress().getPort();
        }
        // Closing that server's listening socket, through the private sockets list of
        // AppHost.server, takes it down.
        for (ServerSocket ss : (List<ServerSocket>) ReflectionHelpers.getField(AppHost.server, "sockets")) {
            if (ss.getLocalPort() == port[0]) ss.close();
        }
        // The port stays open until the thread blocked in accept has left it.
        assertTrue(AppHost.runUntil(() -> {
            try (Socket probe = new Socket("localhost", port[0])) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }, 5000));
        // The run falls back to auto: gauge text, toast and the stored id -1.
        startAndClose(": " + tab.getString(R.string.autoselect_txt1));
        assertEquals(tab.getString(R.string.switchToAutoTxt), toast());
        assertEquals("-1", AppPrefs.loadServerId(tab));
        assertEquals("-1", Main.testsServer);
    }

    @Test
    public void summaryShareCopyDetailsAndClose() throws Exception {
        // A feedback time one hour back keeps the feedback dialog from appearing after this run.
        AppPrefs.setFeedbackTime(tab, System.currentTimeMillis() - 3600000L);
        start(() -> !FireProbeApp.testInProgress && shown(R.id.mapSummary));
        assertNull(feedbackDialog());

        tab.findViewById(R.id.mapSummaryCopyBtn).performClick();
        // Copy puts the posted result's share URL in the clipboard.
        String url = ((ClipboardManager) tab.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertEquals("http://localhost:18080/result/r1", url);
        assertEquals(tab.getString(R.string.copiedToClipboardTxt), toast());

        tab.findViewById(R.id.mapSummaryShareBtn).performClick();
        Intent send = shadowOf((Activity) tab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share text is share_score_txt, a space, then the URL.
        assertEquals(tab.getString(R.string.share_score_txt) + " " + url, send.getStringExtra(Intent.EXTRA_TEXT));

        ListView list = tab.findViewById(R.id.mapStatsList);
        // Row 0 opens details for the same result, matched by share URL.
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf((Activity) tab).getNextStartedActivity();
        assertEquals(ScoreInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(url, ((SpeedTestResult) details.getSerializableExtra("result_item")).getShareUrl());

        // Closing the summary restores the start text and the placeholder row.
        tab.findViewById(R.id.mapSummaryCloseBtn).performClick();
        AppHost.run(500);
        assertFalse(shown(R.id.mapSummary));
        assertEquals(tab.getString(R.string.startTxt), AppHost.text(tab, R.id.startButton));
        assertEquals(List.of(tab.getString(R.string.myResultTxt), "-", "-", "-"), row(0));
    }

    @Test
    public void feedbackAfterTestRemovesAdsThenRatesInStore() {
        start(() -> !FireProbeApp.testInProgress && shown(R.id.mapSummary) && feedbackDialog() != null);
        Dialog feedback = feedbackDialog();
        // Title is usunReklamyTxt; yes removes ads, and after 300 ms noAdsDialog replaces the
        // feedback dialog.
        assertEquals(tab.getString(R.string.usunReklamyTxt), ((TextView) feedback.findViewById(R.id.feedback_dialog_title_txt)).getText().toString());
        feedback.findViewById(R.id.yes_feedback_dialog_btn).performClick();
        assertTrue(AppPrefs.isAdsRemoved(tab));
        AppHost.run(300);
        Dialog noAds = ReflectionHelpers.getField(tab, "noAdsDialog");
        assertTrue(noAds.isShowing() && !feedback.isShowing());
        noAds.findViewById(R.id.no_ads_rate_btn).performClick();
        // Rate stores -1 as feedback time and opens the store page.
        assertEquals(-1L, AppPrefs.getFeedbackTime(tab));
        assertEquals("market://details?id=net.velnodex.android",
                shadowOf((Activity) tab).getNextStartedActivity().getDataString());
        assertFalse(noAds.isShowing());
    }

    private Dialog feedbackDialog() {
        // Private field read by reflection; null when this run made no feedback dialog.
        return ReflectionHelpers.getField(tab, "feedbackDialog");
    }

    private String summary() {
        // Only direct TextView children of the card; nested groups are left out.
        StringBuilder sb = new StringBuilder();
        android.view.ViewGroup card = tab.findViewById(R.id.mapSummary);
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof TextView) sb.append(((TextView) card.getChildAt(i)).getText()).append('\n');
        }
        return sb.toString();
    }
}
