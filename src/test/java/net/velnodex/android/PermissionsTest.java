package net.velnodex.android;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import app.speedtest.core.AppPrefs;

/** The permissions screen as the start tab opens it for a user without the permissions. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Cached so the second run of deniedTwiceOpensAppSettings builds a new screen from the same
     * intent without launching Main again.
     */
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** Launches Main without the permissions and builds the screen from the intent its start tab started. */
    private PermissionsActivity open() {
        if (opened == null) {
            // No permission has been granted here, so the start tab opens PermissionsActivity; the
            // assertion below fails otherwise.
            Main main = Robolectric.buildActivity(Main.class).setup().get();
            opened = shadowOf((Activity) main).getNextStartedActivity();
            assertEquals(PermissionsActivity.class.getName(), opened.getComponent().getClassName());
        }
        return Robolectric.buildActivity(PermissionsActivity.class, opened).setup().get();
    }

    /** Checks the last request and answers it, granting or denying all its permissions. */
    private static void answer(PermissionsActivity p, int code, boolean grant, String... perms) {
        PermissionsRequest r = shadowOf(p).getLastRequestedPermission();
        // Code and permission list must match exactly, in order: 1 for fine and coarse location, 2
        // for phone state.
        assertEquals(code, r.requestCode);
        assertArrayEquals(perms, r.requestedPermissions);
        // Granting in the application shadow first makes later permission checks see the grant; a
        // denial changes nothing there.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        int[] results = new int[perms.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        p.onRequestPermissionsResult(code, perms, results);
    }

    @Test
    public void asksLocationThenPhoneThenPrivacyAccepted() {
        PermissionsActivity p = open();
        p.findViewById(R.id.permissions_accept_btn).performClick();
        answer(p, 1, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Location is answered before the phone state request is read, so the order 1 then 2 is
        // enforced.
        answer(p, 2, true, READ_PHONE_STATE);
        assertEquals(View.VISIBLE, p.findViewById(R.id.permissions_privacy_content).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.permissions_content).getVisibility());
        // The first clickable span in the privacy text opens the policy in a web dialog.
        TextView txt = p.findViewById(R.id.permissions_privacy_data_txt);
        ((Spanned) txt.getText()).getSpans(0, txt.length(), ClickableSpan.class)[0].onClick(txt);
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webviewDialogWebView);
        assertEquals(p.getString(R.string.api_base_url) + "page/privacy-policy?webview=1", shadowOf(web).getLastLoadedUrl());
        // A link that no installed app handles leaves the screen as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nohandler:page"));
        // Switched back off so later starts in this test are recorded rather than checked for a
        // handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        p.findViewById(R.id.permissions_privacy_accept_btn).performClick();
        assertTrue(AppPrefs.isPrivacyAccepted(p));
        assertTrue(p.isFinishing());
    }

    @Test
    public void deniedTwiceOpensAppSettings() {
        // Privacy is accepted up front, so only the permission path is exercised.
        AppPrefs.setPrivacyAccepted(RuntimeEnvironment.getApplication(), true);
        for (int run = 1; run <= 2; run++) {
            // Each run builds a fresh screen; the denial count must carry over between them, since
            // only the second run opens settings.
            PermissionsActivity p = open();
            p.findViewById(R.id.permissions_accept_btn).performClick();
            answer(p, 1, false, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
            answer(p, 2, false, READ_PHONE_STATE);
            assertTrue(p.isFinishing());
            Intent next, settings = null;
            // Drains every started intent, as the settings one need not be first.
            while ((next = shadowOf(p).getNextStartedActivity()) != null) {
                if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction())) settings = next;
            }
            // Only the second denial opens the app details page for this package.
            assertEquals(run == 2 ? "package:net.velnodex.android" : null, settings == null ? null : settings.getDataString());
        }
    }
}
