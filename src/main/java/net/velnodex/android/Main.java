/*
 * Tab host activity. It builds three tabs backed by separate activities, sizes the header and tab
 * icons from screen height, and copies sort and server preferences into static fields for other
 * screens. It drives the consent flow, which may end in Mobile Ads initialization:
 * requestConsentInfoUpdate, then onConsentReady, then the consent form, then onConsentUpdated,
 * then initAds. It also registers one shared SignalListener with TelephonyManager. The listener
 * copies signal strength into its own fields and NR/service-state readings into FireProbeApp's
 * statics; onDestroy unregisters it. onPause and onResume record the foreground state in AppPrefs
 * and isPaused.
 */
package net.velnodex.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.speedtest.core.AppPrefs;
import app.speedtest.core.CellNetworkInfo;
import app.speedtest.core.Server;

public class Main extends TabActivity {
    /**
     * initAds uses getAndSet on this flag, so MobileAds.initialize is attempted at most once per
     * process. This holds even though onCreate and the consent callback can both call initAds.
     */
    public static final AtomicBoolean mobileAdsInitialized = new AtomicBoolean(false);
    /**
     * Set true only in onConsentUpdated. The direct canRequestAds check in onCreate calls initAds
     * without setting this flag.
     */
    public static final AtomicBoolean adsAllowed = new AtomicBoolean(false);
    /**
     * Recomputed from the UMP consent status in onCreate and again after each consent form
     * callback.
     */
    public static final AtomicBoolean consentFormRequired = new AtomicBoolean(false);
    /**
     * Loaded from the private "myPrefs" file in onCreate, so other activities can read them
     * without a Context. They are reread only when onCreate runs again.
     */
    public static String testsServer, ordering, sortOrder, ordMapStats, sortMapStats;
    private SharedPreferences prefs;
    public static ArrayList<Server> servers = new ArrayList<>();
    /**
     * onCreate seeds it with 0 for the initial start tab, and each selectTab call adds one entry.
     * Because it is static, a recreated activity appends another 0 to the existing list.
     */
    public static List<Integer> tabHistory = new ArrayList<>();
    /**
     * Created lazily by registerSignalListener and set back to null by onDestroy.
     */
    public static SignalListener signalListener;
    public static boolean isPaused = false;

    private ConsentInformation consentInfo;
    private FirebaseAnalytics analytics;

    /**
     * Reads the default display's metrics. The header and tab sizes in onCreate are all fractions
     * of this height.
     */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }


    private void initAds() {
        // getAndSet returns the old value, so only the first caller proceeds. The flag is set
        // before initializing, so a call that throws is not retried.
        if (mobileAdsInitialized.getAndSet(true)) {
            return;
        }

        try {
            // On API 28+, WebView data directories cannot be shared between processes. Any process
            // whose name differs from the main package name therefore gets its own suffix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!Application.getProcessName().equals("net.velnodex.android")) {
                    WebView.setDataDirectorySuffix(Application.getProcessName());
                }
            }

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } catch (Exception ignore) {
        }
    }


    /**
     * The error argument is not inspected; the outcome depends only on consentInfo's current
     * state. initAds still runs at most once, thanks to its flag.
     */
    private void onConsentUpdated(FormError error) {

        if (consentInfo.canRequestAds()) {
            adsAllowed.set(true);
            initAds();
        }

        consentFormRequired.set(consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED);
    }

    private void onConsentReady() {
        // The UMP library shows the form only when one is required. Its callback reaches
        // onConsentUpdated either way.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, e -> Main.this.onConsentUpdated(e));
    }

    /**
     * A failed consent update is ignored. Ads can still start through the canRequestAds check in
     * onCreate.
     */
    private static void onConsentError(FormError error) {
    }

    /**
     * Creates the listener once and registers it for signal strength and service state.
     * Display-info events are added only on API 30+ with READ_PHONE_STATE granted; otherwise
     * FireProbeApp.overrideNetworkType keeps its -1 marker.
     */
    public static void registerSignalListener(Context context) {
        if (signalListener == null) signalListener = new SignalListener();
        TelephonyManager telephonyManager = CellNetworkInfo.getTelephonyManager(context);
        if (telephonyManager != null) {
            int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    events |= PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED;
                }
            }
            telephonyManager.listen(signalListener, events);
        }
    }

    private void logViewItem(String item) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", item);
        if (analytics != null) analytics.logEvent("view_item", bundle);
    }

    protected void attachBaseContext(Context newBase) {
        // The ViewPump wrapper lets the Calligraphy interceptor set up in FireProbeApp apply the
        // default font to views inflated here.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Indices follow the order in which onCreate adds the tabs: 0 start, 1 results, 2 settings.
     * Any other index still switches tabs but logs no analytics event.
     */
    public void selectTab(int tabIndex) {
        getTabHost().setCurrentTab(tabIndex);
        tabHistory.add(tabIndex);
        if (tabIndex == 0) logViewItem("i_start_tab");
        else if (tabIndex == 1) logViewItem("i_results_tab");
        else if (tabIndex == 2) logViewItem("i_settings_tab");
    }

    public void onCreate(Bundle savedInstanceState) {
        analytics = FirebaseAnalytics.getInstance(this);
        // Registered with the activity context before super.onCreate, so signal callbacks can
        // begin as early as possible.
        registerSignalListener(this);
        tabHistory.add(0);
        prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        testsServer = prefs.getString("tests_server", "-1");
        ordering = prefs.getString("ord", "date");
        sortOrder = prefs.getString("sort", "DESC");
        ordMapStats = prefs.getString("ordMapStats", "download");
        sortMapStats = prefs.getString("sortMapStats", "DESC");
        super.onCreate(savedInstanceState);
        setTheme(R.style.FireProbeTheme);
        setContentView(R.layout.main);
        // With readAgain false, the defaults from the preferences XML are applied only if they
        // have not been applied before, so user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        RelativeLayout headerLayout = findViewById(R.id.header_layout);
        LinearLayout headerMenu = findViewById(R.id.menu_layout);
        ImageView startTab = findViewById(R.id.startMenuBtn);
        ImageView wynikiTab = findViewById(R.id.wynikiMenuBtn);
        ImageView ustawieniaTab = findViewById(R.id.ustawieniaMenuBtn);
        ImageView closeBtn = findViewById(R.id.close_btn);
        ImageView logoImg = findViewById(R.id.logo_img);

        if (closeBtn != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(closeBtn.getLayoutParams());
            // The close button is a square whose side is 7% of screen height. On a 2400 px screen
            // that is 168 px. Top and bottom padding of 9/400 of the height is 54 px each, leaving
            // 60 px for the icon.
            layoutParams.height = layoutParams.width = this.getScreenHeight(this) * 7 / 100;
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeBtn.setLayoutParams(layoutParams);
            closeBtn.setPadding(0, this.getScreenHeight(this) * 9 / 400, 0, this.getScreenHeight(this) * 9 / 400);
        }

        if (headerLayout != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(headerLayout.getLayoutParams());
            // 7% of screen height, the same as the close button, logo and tab icons, so all of
            // them line up in one row height.
            layoutParams.height = this.getScreenHeight(this) * 7 / 100;
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            headerLayout.setLayoutParams(layoutParams);
        }
        if (logoImg != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(logoImg.getLayoutParams());
            layoutParams.height = this.getScreenHeight(this) * 7 / 100;
            // Keeps the logo's 654:128 aspect ratio. At a height of 168 px the width is 168 * 654
            // / 128 = 858 after integer truncation. The 2% padding is 48 px top and bottom.
            layoutParams.width = layoutParams.height * 654 / 128;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            logoImg.setLayoutParams(layoutParams);
            logoImg.setPadding(0, this.getScreenHeight(this) * 4 / 200, 0, this.getScreenHeight(this) * 4 / 200);
        }


        // Sizing runs only when all three icons exist, so the layout never ends up with only some
        // of them resized.
        if (startTab != null && wynikiTab != null && ustawieniaTab != null) {
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(startTab.getLayoutParams());
            layoutParams1.height = this.getScreenHeight(this) * 7 / 100;
            // Width 0 with weight 1 gives each of the three icons an equal third of the row.
            layoutParams1.width = 0;
            layoutParams1.weight = 1;
            startTab.setLayoutParams(layoutParams1);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(wynikiTab.getLayoutParams());
            layoutParams2.height = this.getScreenHeight(this) * 7 / 100;
            layoutParams2.width = 0;
            layoutParams2.weight = 1;
            wynikiTab.setLayoutParams(layoutParams2);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ustawieniaTab.getLayoutParams());
            layoutParams3.height = this.getScreenHeight(this) * 7 / 100;
            layoutParams3.width = 0;
            layoutParams3.weight = 1;
            ustawieniaTab.setLayoutParams(layoutParams3);

            // 28% of the icon height as top and bottom padding. With a 168 px height that is 47 px
            // each, leaving 74 px for the drawable.
            startTab.setPadding(0, layoutParams1.height * 28 / 100, 0, layoutParams1.height * 28 / 100);
            wynikiTab.setPadding(0, layoutParams2.height * 28 / 100, 0, layoutParams2.height * 28 / 100);
            ustawieniaTab.setPadding(0, layoutParams3.height * 28 / 100, 0, layoutParams3.height * 28 / 100);

        }

        FrameLayout tabContentLayout = findViewById(android.R.id.tabcontent);
        tabContentLayout.setVerticalScrollBarEnabled(false);
        tabContentLayout.setHorizontalScrollBarEnabled(false);
        Resources res = getResources();
        TabHost tabHost = getTabHost();
        tabHost.setup();

        Intent intent;

        // The order of the addTab calls fixes the tab indices used by selectTab and the click
        // handlers.
        intent = new Intent().setClass(this, MainActivity.class);
        TabHost.TabSpec spec = tabHost.newTabSpec(res.getString(R.string.startTabTxt)).setIndicator(res.getString(R.string.startTabTxt)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, ResultsActivity.class);
        spec = tabHost.newTabSpec(res.getString(R.string.wynikiTabTxt)).setIndicator(res.getString(R.string.wynikiTabTxt)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, PreferencesActivity.class);
        spec = tabHost.newTabSpec(res.getString(R.string.ustawieniaTabTxt)).setIndicator(res.getString(R.string.ustawieniaTabTxt)).setContent(intent);
        tabHost.addTab(spec);

        // Each handler selects its tab and then swaps all three drawables, so only the tapped icon
        // shows its selected image.
        startTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTab(0);
                startTab.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_meter_selected));
                wynikiTab.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_list));
                ustawieniaTab.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_settings_unselected));
            }
        });

        wynikiTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTab(1);
                startTab.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_meter));
                wynikiTab.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_list_selected));
                ustawieniaTab.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_settings_unselected));
            }
        });

        ustawieniaTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTab(2);
                startTab.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_meter));
                wynikiTab.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_list));
                ustawieniaTab.setImageDrawable(getResources().getDrawable(R.drawable.icon_bar_settings_selected));
            }
        });

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        // The update runs asynchronously: success continues in onConsentReady, failure in
        // onConsentError. The checks below run at once, before the update finishes, using whatever
        // consent state the library already holds.
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                () -> Main.this.onConsentReady(),
                e -> Main.onConsentError(e)
        );

        if (consentInfo.canRequestAds()) {
            initAds();
        }
        consentFormRequired.set(consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregisters with LISTEN_NONE and drops the static listener. If no TelephonyManager is
        // found, the listener stays set.
        if (signalListener != null) {
            TelephonyManager telephonyManager = CellNetworkInfo.getTelephonyManager(this);
            if (telephonyManager != null) {
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
                signalListener = null;
            }
        }
    }

    protected void onPause() {
        // Persists the foreground state through AppPrefs and also sets the static isPaused flag
        // for in-process readers.
        AppPrefs.setInForeground(this, false);
        isPaused = true;
        super.onPause();
    }

    public void onResume() {
        AppPrefs.setInForeground(this, true);
        isPaused = false;
        super.onResume();
    }

    /**
     * Fields hold the latest telephony callback values. The initial values (level 0, dBm and ASU
     * 99, null objects) remain until the first callback arrives.
     */
    public static class SignalListener extends PhoneStateListener {
        public int serviceState;
        public boolean manualSelection;
        public boolean roaming;
        public String operatorNumeric;
        public int signalLevel = 0;
        public int signalDbm = 99;
        public int signalAsuLevel = 99;
        public CellSignalStrength cellSignalStrength = null;
        public List cellSignalStrengths = null;



        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            // Updates overrideNetworkType only on API 30+ with READ_PHONE_STATE granted, the same
            // condition registerSignalListener uses to subscribe.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(FireProbeApp.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                super.onDisplayInfoChanged(telephonyDisplayInfo);
                FireProbeApp.overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
            }
        }

        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            manualSelection = serviceState.getIsManualSelection();
            roaming = serviceState.getRoaming();
            this.serviceState = serviceState.getState();

            // The operator code is read only if either location permission is granted. Otherwise
            // operatorNumeric keeps its previous value, which starts as null.
            if (ContextCompat.checkSelfPermission(FireProbeApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(FireProbeApp.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                operatorNumeric = serviceState.getOperatorNumeric();

            // The NR and carrier aggregation readings are taken only on API 28+. Below that,
            // FireProbeApp keeps the marker values from its constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                FireProbeApp.hwNetworkType = CellNetworkInfo.readHwNetworkType(serviceState);
                FireProbeApp.nsaState = CellNetworkInfo.readNsaState(serviceState);
                FireProbeApp.nrStateConnected = CellNetworkInfo.isNrConnectedState(serviceState);
                FireProbeApp.nrCellConnected = CellNetworkInfo.hasNrConnectedCell(serviceState);
                FireProbeApp.carrierAggregationOn = CellNetworkInfo.isCarrierAggregationOn(serviceState);
                FireProbeApp.cellBandwidths = serviceState.getCellBandwidths();
            }

        }


        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<CellSignalStrength> cellSignalStrengthList = signalStrength.getCellSignalStrengths();
                // A null or empty list returns early, so every field keeps its previous reading.
                if (cellSignalStrengthList == null || cellSignalStrengthList.isEmpty())
                    return;
                cellSignalStrengths = cellSignalStrengthList;
                // Each pass overwrites the fields, so the last entry wins. For a list [LTE, NR],
                // the NR entry's level, dBm and ASU are kept.
                for (CellSignalStrength cellSignalStrength : cellSignalStrengthList) {
                    signalLevel = cellSignalStrength.getLevel();
                    signalDbm = cellSignalStrength.getDbm();
                    signalAsuLevel = cellSignalStrength.getAsuLevel();
                    this.cellSignalStrength = cellSignalStrength;
                }
            } else {
                // Below API 29 the values come from CellNetworkInfo helpers, and
                // cellSignalStrength and cellSignalStrengths are left unchanged.
                signalLevel = CellNetworkInfo.readSignalLevel(signalStrength);
                signalDbm = CellNetworkInfo.readDbm(signalStrength);
                signalAsuLevel = CellNetworkInfo.readAsuLevel(signalStrength);
            }
        }
    }
}
