package net.velnodex.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.speedtest.core.AppPrefs;
import speedserver.SpeedServer;

/**
 * Hosts the app as its start does: the stand-in server of stubs/ running, the permissions granted and the privacy
 * notice accepted as a returning user has them, Main launched with its tabs, and the main looper kept running in
 * real time.
 */
public final class AppHost {
    public static SpeedServer server;

    private AppHost() {
    }

    public static void startServer() throws Exception {
        server = new SpeedServer(new File("stubs/data"));
        server.start();
    }

    public static void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Ends a test as leaving the app ends a run: pauses each activity still resumed, parents first, lets the work in
     * flight finish and the app's timers see the pause, then stops the server. The tests share one class loader, so
     * a timer or task of one test would otherwise act on the next one's activities.
     */
    public static void stop() {
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        List<Activity> resumed = new ArrayList<>(monitor.getActivitiesInStage(Stage.RESUMED));
        // false sorts before true, so activities without a parent are paused first.
        resumed.sort(Comparator.comparing(a -> a.getParent() != null));
        for (Activity a : resumed) {
            // Pausing a parent can already have paused its children, so each stage is checked
            // again.
            if (monitor.getLifecycleStageOf(a) == Stage.RESUMED) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            }
        }
        // Waits up to 10 s for a running server check to end. The 1200 ms that follow give the
        // app's timers time to see the pause.
        runUntil(() -> !FireProbeApp.serverCheckRunning, 10000);
        run(1200);
        stopServer();
    }

    public static ActivityController<Main> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        AppPrefs.setPrivacyAccepted(app, true);
        return Robolectric.buildActivity(Main.class).setup();
    }

    /** Idles the main looper in steps of real time until the condition holds or the time is up. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked after every 50 ms of looper time. The loop runs at least once
        // even with a zero timeout and returns false once the real-time deadline has passed.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // Sleeping in real time lets background threads move on between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void run(long ms) {
        // The condition never holds, so this simply idles the looper for ms of real time.
        runUntil(() -> false, ms);
    }

    /** Posts to the stand-in server as a client at the given loopback address (it tells ISPs apart by it). */
    public static void post(String from, String path, String body) throws Exception {
        // Binding the local side to `from` makes the server see that client address. Port 0 takes
        // any free local port.
        try (Socket s = new Socket(InetAddress.getByName("localhost"), 18080, InetAddress.getByName(from), 0)) {
            // Content-Length counts characters, which matches the byte count only for ASCII bodies
            // like the ones used here.
            s.getOutputStream().write(("POST /" + path + " HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded"
                    + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
            // Reading to end of stream waits until the server has handled the request and closed
            // the connection.
            s.getInputStream().readAllBytes();
        }
    }

    public static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        // Null when the id is missing or is not a TextView.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }
}
