package net.velnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.speedtest.core.CellNetworkInfo;

/** The logs screen, opened from the settings tab's logs entry in debug mode. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private static final String BACKGROUND = "velnodex_background_tests_logfile.txt", MESH = "velnodex_mesh_logfile.txt";
    private Main main;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        main = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void showsReloadsClearsAndRefreshesLogFiles() {
        PreferencesActivity p = SettingsTest.openSettings(main);
        // The logs entry is absent until debug logging is on.
        assertNull(p.findPreference("logs_preference"));
        FireProbeApp.debugLogging = true;
        CellNetworkInfo.appendLog(main, "first line", BACKGROUND);
        CellNetworkInfo.appendLog(main, "second line", BACKGROUND);
        CellNetworkInfo.appendLog(main, "mesh line", MESH);
        // Settings are left through the start tab and opened again, so the logs entry is built
        // with debug logging now on.
        main.findViewById(R.id.startMenuBtn).performClick();
        SettingsTest.openSettings(main);
        SettingsTest.click(p, "logs_preference");
        Intent intent = shadowOf((Activity) main).getNextStartedActivity();
        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class, intent).setup().get();
        assertEquals(BACKGROUND, AppHost.text(logs, R.id.logs_header_txt));
        String shown = AppHost.text(logs, R.id.logs_edittext);
        // Each line is prefixed "dd.dd.dd hh:mm:ss | " and ends with a newline.
        assertTrue(shown, shown.matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d \\| first line\n.* \\| second line\n"));
        // Reload moves on to the next log file, here the mesh log.
        logs.findViewById(R.id.logs_reload_btn).performClick();
        assertEquals(MESH, AppHost.text(logs, R.id.logs_header_txt));
        assertTrue(AppHost.text(logs, R.id.logs_edittext).endsWith("| mesh line\n"));
        CellNetworkInfo.appendLog(main, "later line", MESH);
        // A line appended while the screen is open shows up within 5 s without pressing reload.
        assertTrue(AppHost.runUntil(() -> AppHost.text(logs, R.id.logs_edittext).endsWith("| later line\n"), 5000));
        logs.findViewById(R.id.logs_clear_btn).performClick();
        // Clear empties only the file on screen (mesh). The background log keeps its content.
        assertEquals("", AppHost.text(logs, R.id.logs_edittext));
        assertEquals(0, main.getFileStreamPath(MESH).length());
        assertTrue(main.getFileStreamPath(BACKGROUND).length() > 0);
    }
}
