/*
 * Holds process-wide state in static fields: test flags, a set of doubling byte buffers, and radio
 * readings that Main's SignalListener writes. The constructor resets the radio fields to marker
 * values before any listener callback can run. onCreate stores the application context, reads the
 * debug logging preference and sets the default font through ViewPump. createPackets builds the
 * buffers and clearPackets drops them again.
 */
package net.velnodex.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.multidex.MultiDex;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import app.speedtest.core.AppPrefs;
import app.speedtest.core.GaugeMath;

public class FireProbeApp extends Application {
    private static Context context;
    public static int colorPrimary = 0xff121212, colorAccent = 0xff092161;
    public static byte[][] socketPackets;
    public static boolean serverCheckRunning;
    public static boolean testInProgress;
    public static boolean serverPicked;
    public static boolean uploadTestEnabled = true;
    public static boolean debugLogging;

    public static int hwNetworkType;
    public static int nsaState;
    public static boolean nrStateConnected;
    public static boolean nrCellConnected;
    public static boolean carrierAggregationOn;
    public static int[] cellBandwidths;
    public static int overrideNetworkType;

    public FireProbeApp() {
        socketPackets = null;
        serverCheckRunning = false;
        serverPicked = false;
        // -100 and -1 act as "not read yet" markers. SignalListener overwrites hwNetworkType,
        // nsaState and the NR/carrier aggregation fields only on API 28+, and overrideNetworkType
        // only on API 30+ with READ_PHONE_STATE granted. On other devices they keep these values.
        hwNetworkType = -100;
        nsaState = -100;
        nrStateConnected = false;
        nrCellConnected = false;
        carrierAggregationOn = false;
        cellBandwidths = null;
        overrideNetworkType = -1;
    }

    public static void clearPackets() {
        socketPackets = null;
        if (debugLogging)
            Log.e("socket upload", "socket upload packets clear");
    }

    /**
     * Multiplies by the system display density and truncates toward zero. For example, 10 dp at
     * density 2.75 gives 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Each packet doubles the one before it. If the generated string is one byte per character,
     * packet 0 is 16384 bytes and packet 9 is 16384 * 512 = 8,388,608 bytes. That is nearly 16 MiB
     * in total, kept until clearPackets runs.
     */
    public static void createPackets() {
        socketPackets = new byte[10][];
        // each packet is the previous one written twice
        for (int i = 0; i < socketPackets.length; i++) {
            if (i == 0) {
                socketPackets[i] = new byte[1024 * 16];
                socketPackets[i] = GaugeMath.generateString(socketPackets[i].length).getBytes();
            } else {
                socketPackets[i] = new byte[socketPackets[i - 1].length * 2];
                System.arraycopy(socketPackets[i - 1], 0, socketPackets[i], 0, socketPackets[i - 1].length);
                System.arraycopy(socketPackets[i - 1], 0, socketPackets[i], socketPackets[i - 1].length, socketPackets[i - 1].length);
            }
        }
        if (debugLogging)
            Log.e("socket upload", "socket upload packets created");
    }


    public static Context getAppContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, because the install needs the base context to be
        // attached.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getAppContext returns null until this line runs. SignalListener's permission checks
        // depend on it.
        context = getApplicationContext();
        debugLogging = AppPrefs.isDebugLogging(getApplicationContext());
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/nunitosans-regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .setPrivateFactoryInjectionEnabled(false)
                .build());
        colorPrimary = 0xff121212;
        colorAccent = 0xff092161;
    }
}
