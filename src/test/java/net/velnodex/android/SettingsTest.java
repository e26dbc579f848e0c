package net.velnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.speedtest.core.AppPrefs;

/** The settings tab as Main hosts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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

    /** Selects the settings tab by its menu button and returns its activity. */
    static PreferencesActivity openSettings(Main main) {
        // Shared with SpeedTestTest; the 100 ms run lets the tab switch settle before the current
        // activity is read.
        main.findViewById(R.id.ustawieniaMenuBtn).performClick();
        AppHost.run(100);
        return (PreferencesActivity) main.getCurrentActivity();
    }

    /** Clicks the entry with the given key in the settings list, as a tap on its row does. */
    static void click(PreferencesActivity p, String key) {
        ListView lv = p.getListView();
        ListAdapter a = lv.getAdapter();
        // Matches by key, skipping non-Preference rows; an absent entry ends in the AssertionError
        // below.
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
                lv.performItemClick(null, i, a.getItemId(i));
                AppHost.run(100);
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /** True once the start tab has the stand-in server's init answer (page URLs, servers) and is idle. */
    private boolean loaded() {
        // All three must hold: a stored page URL, more than one server, and no server check in
        // flight.
        return main.getSharedPreferences("myPrefs", 0).contains("url_methodology") && Main.servers.size() > 1
                && !FireProbeApp.serverCheckRunning;
    }

    /** The page URL stored from the server's init answer. */
    private String saved(String page) {
        // The key is url_ plus the page name, for example url_methodology.
        return main.getSharedPreferences("myPrefs", 0).getString("url_" + page, null);
    }

    private static String loadedUrl() {
        return shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webviewDialogWebView)).getLastLoadedUrl();
    }

    @Test
    public void serverDialogListsSearchesAndStoresChoice() {
        // The init answer comes over the network; waits up to 60 s.
        assertTrue(AppHost.runUntil(this::loaded, 60000));
        PreferencesActivity p = openSettings(main);
        click(p, "tests_server");
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(android.R.id.list);
        // One row per server plus one extra row.
        assertEquals(Main.servers.size() + 1, list.getAdapter().getCount());
        ((EditText) d.findViewById(R.id.customListServerSearchEdt)).setText("berlin");
        // The search matches Berlin from lower-case berlin, leaving one row.
        assertEquals(1, list.getAdapter().getCount());
        d.findViewById(R.id.customListServer).performClick();
        Intent add = shadowOf((Activity) main).getNextStartedActivity();
        // The add-server row opens the add-your-server URL from the init answer.
        assertEquals(saved("add-your-server"), add.getDataString());
        // After filtering, row 0 is Berlin; the pick is stored in prefs and in Main.testsServer,
        // and the dialog closes.
        list.performItemClick(null, 0, 0);
        String id = "" + Main.servers.stream().filter(s -> s.getName().contains("Berlin")).findFirst().get().getId();
        assertEquals(id, AppPrefs.loadServerId(p));
        assertEquals(id, Main.testsServer);
        assertFalse(d.isShowing());
    }

    @Test
    public void pagesOpenInWebDialog() {
        assertTrue(AppHost.runUntil(this::loaded, 60000));
        PreferencesActivity p = openSettings(main);
        click(p, "privacy_policy");
        // Pages load in the dialog with ?webview=1 appended to the saved URL.
        assertEquals(saved("privacy-policy") + "?webview=1", loadedUrl());
        // A link that no installed app handles leaves the settings as they are.
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webviewDialogWebView);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nohandler:page"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Dismissed so loadedUrl reads the next page's dialog.
        ShadowDialog.getLatestDialog().dismiss();
        click(p, "methodology");
        assertEquals(saved("methodology") + "?webview=1", loadedUrl());
    }

    @Test
    public void privacyOptionsFollowConsentAndBackReturnsToPreviousTab() {
        PreferencesActivity p = openSettings(main);
        // Without a consent requirement the privacy settings entry is absent.
        assertNull(p.findPreference("privacy_policy_settings"));
        Main.consentFormRequired.set(true);
        // Leaving and returning rebuilds the entries on the same activity instance p, which
        // RealTabs keeps per tab.
        main.findViewById(R.id.startMenuBtn).performClick();
        openSettings(main);
        assertNotNull(p.findPreference("privacy_policy_settings"));
        click(p, "privacy_policy_settings");
        p.onBackPressed();
        // Back from settings returns to the start tab, the one before it.
        assertEquals(0, main.getTabHost().getCurrentTab());
    }

    @Test
    public void removeAdsVotesThenRatesAndDisappears() {
        PreferencesActivity p = openSettings(main);
        click(p, "remove_ads_now");
        // Yes removes ads at once and drops the entry; the next dialog's rate button opens the
        // store page.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_feedback_dialog_btn).performClick();
        assertTrue(AppPrefs.isAdsRemoved(p));
        assertNull(p.findPreference("remove_ads_now"));
        ShadowDialog.getLatestDialog().findViewById(R.id.no_ads_rate_btn).performClick();
        assertEquals("market://details?id=net.velnodex.android", shadowOf((Activity) main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.startMenuBtn).performClick();
        // The entry stays gone after the tab is shown again.
        openSettings(main);
        assertNull(p.findPreference("remove_ads_now"));
    }
}
