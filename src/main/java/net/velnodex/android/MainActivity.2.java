package net.velnodex.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.speedtest.core.AppPrefs;
import app.speedtest.core.CellNetworkInfo;
import app.speedtest.core.NetworkUtils;
import app.speedtest.core.Server;
import core.SpeedStats;
import core.TestSession;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import services.ServiceClient;
import stats.DeviceStats;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static int networkGeneration;
    private static boolean testRunning;
    static int activeServerIndex;

    private static int cellSlotA;
    private static int cellSlotB;

    private static int pingSamples;
    private static int adRequestCount;
    private static int maxRetries;
    private static int dlSampleCount;

    private static FastRefreshTimer fastRefreshTimer;

    private int connectionCount;
    private int connectionCount2;
    private int ipLookupCount;
    private int pingCount;
    private int retryCount;
    private long downloadBytes;
    private long uploadBytes;
    private String statusText;
    private int maxThreads;
    private int dlSamples;
    private String lastIp;
    private String lastAddress;
    private String lastCity;
    private com.google.android.gms.ads.nativead.a_2 nativeAd;
    private FirebaseAnalytics analytics;
    private ServiceClient serviceClient;
    private String downSpeedText;
    private String lastMessage;
    private boolean downloadDone;
    private String sessionTag;
    private TestSession testSession;
    private boolean downloadDone2;
    private boolean uploadDone;
    private boolean pingDone;
    private int downloadSpeed;
    private int uploadSpeed;

    /**
     * For logging purposes.
     */
    private String versionLog = "";

    private SpeedStats downloadStats = new SpeedStats();
    private SpeedStats uploadStats = new SpeedStats();

    JSONObject resultJson = new JSONObject();

    // Valores fora do intervalo válido de coordenadas indicam que ainda não há localização
    double longitude = 181.0;
    double latitude = 91.0;
    double locationAccuracy = 0.0;
    double altitude = -999.0;
    double northBound = -1.0;
    double defaultZoom = -1.0;
    double eastBound = -1.0;
    double elapsedSeconds = -1.0;
    long bytesPerSecond = 0L;
    int fixSource = -3;
    int accuracyLevel = -1;
    private int rankingA = 0;
    private int cellCount = 0;
    private int flaggedCount = 0;
    private List<CellInfo> cellInfoList = null;

    private Set<String> activeServers = new HashSet<>();

    /**
     * Coleta dados de dispositivo, SIM, operadora, WiFi, sinal celular e conexão e os grava em
     * {@code resultJson} para envio ao servidor.
     *
     * @param logError quando {@code true}, grava também um log detalhado via CellNetworkInfo.appendLog
     */
    private void collectNetworkInfo(boolean logError) {
        // Zera os slots de célula
        MainActivity.cellSlotA = 0;
        MainActivity.cellSlotB = 0;

        // CPU usage fraction scaled to a whole percent; e.g. 0.374 becomes 37.
        adRequestCount = Math.round(CellNetworkInfo.getCpuUsage() * 100);

        if (logError) {
            CellNetworkInfo.appendLog(this, "TEST INFO", "velnodex_other_logfile.txt");
            CellNetworkInfo.appendLog(this, "servers: " + buildServersList(), "velnodex_other_logfile.txt");
            CellNetworkInfo.appendLog(this, "SIM: " + CellNetworkInfo.getDataSubscriptionId(this), "velnodex_other_logfile.txt");
            CellNetworkInfo.appendLog(this, "MCC+MNC: " + CellNetworkInfo.getNetworkOperator(this, null), "velnodex_other_logfile.txt");
        }

        // Replaces resultJson with a new object on every call, so no fields from a previous test
        // remain.
        CellNetworkInfo.getSimOperatorName(this, resultJson = new JSONObject());
        CellNetworkInfo.getSimOperator(this, resultJson);
        CellNetworkInfo.getSimCountryIso(this, resultJson);
        CellNetworkInfo.getOperatorName(this, resultJson);
        CellNetworkInfo.getNetworkOperator(this, resultJson);
        CellNetworkInfo.getNetworkCountryIso(this, resultJson);

        String activeSubscriptionPlmn;
        if (Build.VERSION.SDK_INT >= 22) {
            activeSubscriptionPlmn = CellNetworkInfo.getActiveSubscriptionPlmn(this, resultJson);
        } else {
            activeSubscriptionPlmn = "";
        }

        // Wifi capabilities.
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                CellNetworkInfo.getWifiSignalLevel(this, wifiInfo, 0, resultJson);
                CellNetworkInfo.getWifiSignalLevel(this, wifiInfo, 1, resultJson);
                CellNetworkInfo.getWifiSignalLevel(this, wifiInfo, 2, resultJson);
                if (logError) {
                    CellNetworkInfo.appendLog(this, "Wifi signal: " + CellNetworkInfo.getWifiSignalLevel(this, wifiInfo, 0, null), "velnodex_other_logfile.txt");
                }

                if (resultJson != null) {
                    try {
                        resultJson.put("58", wifiInfo.getFrequency());
                        resultJson.put("59", wifiInfo.getLinkSpeed());
                        if (Build.VERSION.SDK_INT >= 30) {
                            resultJson.put("316", wifiInfo.getWifiStandard());
                        }
                    } catch (JSONException unused) {
                    }
                }
            }
        }

        // manufacturer, model
        CellNetworkInfo.putStringOrEmpty(Build.MANUFACTURER, resultJson, "22");
        CellNetworkInfo.putStringOrEmpty(Build.MODEL, resultJson, "23");

        CellNetworkInfo.putTrafficStats(resultJson);

        // Solicita dados de sinal da rede celular
        Main.registerSignalListener(this);

        // Cell info updates on API 29+ need fine location permission; the callback is
        // asynchronous, so cellInfoList below may still hold the previous result or be null on the
        // first run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && androidx.core.content.a_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            TelephonyManager.CellInfoCallback cellInfoCallback = new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(@NonNull List<CellInfo> cellInfo) {
                    cellInfoList = cellInfo;
                }
            };
            TelephonyManager telephonyManager = CellNetworkInfo.getTelephonyManager(this);
            telephonyManager.requestCellInfoUpdate(getMainExecutor(), cellInfoCallback);
        }

        // cellSlotA and cellSlotB were reset to 0 at the start of this method, and that is the
        // value passed here.
        CellNetworkInfo.putCellLocation(this, resultJson, MainActivity.cellSlotA, MainActivity.cellSlotB);

        CellNetworkInfo.putNeighboringCells(this, resultJson, MainActivity.cellSlotA, MainActivity.cellSlotB);

        int connectionType = CellNetworkInfo.putRadioInfo(this, resultJson, MainActivity.cellSlotA, MainActivity.cellSlotB, Main.signalListener != null ? Main.signalListener.signalStrength : null, cellInfoList, activeSubscriptionPlmn, Main.signalListener != null ? Main.signalListener.serviceState : null);

        // Cada dígito indica se a respectiva fonte de dados de sinal estava disponível (1) ou não (0)
        String networkSubtype = cellInfoList != null ? "" + 1 : "" + 0;
        networkSubtype = Main.signalListener != null && Main.signalListener.signalStrength != null ? networkSubtype + 1 : networkSubtype + 0;
        if (Main.signalListener != null) {
            CellNetworkInfo.putNetworkSubtype(resultJson, Main.signalListener.signalDbm);
            CellNetworkInfo.putNetworkGeneration(resultJson, Main.signalListener.networkGeneration);
            if (logError) {
                CellNetworkInfo.appendLog(this, "Signal strength dBm: " + Main.signalListener.signalDbm, "velnodex_other_logfile.txt");
            }

            // The fallback applies only when the mobile connection type is 13 or 19.
            if (NetworkUtils.getMobileConnectionType(this, connectionType) == 13 || NetworkUtils.getMobileConnectionType(this, connectionType) == 19) {
                // Accepts dBm only in the range -150 to -10; values outside it are replaced by
                // field 4 from the cell data.
                if (Main.signalListener.signalDbm < -150 || Main.signalListener.signalDbm > -10) { // valor não parece ser correto

                    try {
                        String cellSignalDbm = CellNetworkInfo.getSignalField(this, MainActivity.cellSlotA, MainActivity.cellSlotB, 4, Main.signalListener != null ? Main.signalListener.signalStrength : null, cellInfoList);
                        TextUtils.isEmpty(cellSignalDbm);
                        // A null or non-numeric field throws here; the catch records "0" instead
                        // of "1".
                        CellNetworkInfo.putNetworkSubtype(resultJson, Integer.parseInt(cellSignalDbm));
                        networkSubtype += "1";

                        if (logError) {
                            CellNetworkInfo.appendLog(this, "Signal strength dBm (RSRP): " + cellSignalDbm, "velnodex_other_logfile.txt");
                        }
                    } catch (Exception ignored_) {
                        networkSubtype += "0";
                    }

                } else networkSubtype += "0";
            } else networkSubtype += "0";
        } else networkSubtype += "0";

        CellNetworkInfo.putConnectionType(this, resultJson, connectionType);
        CellNetworkInfo.putIpAddress(resultJson);

        CellNetworkInfo.putOsVersion(resultJson);

        CellNetworkInfo.putRoamingStatus(this, resultJson);

        CellNetworkInfo.putMemoryInfo(this, resultJson);

        if (resultJson != null) {
            try {
                resultJson.put("42", pingSamples);
                resultJson.put("43", adRequestCount);
                // Average retries per download sample; returns 0 when there are no samples, to
                // avoid dividing by zero.
                resultJson.put("44", dlSampleCount != 0 ? maxRetries / dlSampleCount : 0);

                resultJson.put("48", CellNetworkInfo.getVersionName(getApplicationContext()));

                resultJson.put("50", getServerLabel(false));

                resultJson.put("51", NetworkUtils.getMobileConnectionType(this, connectionType));
                resultJson.put("36", bytesPerSecond);
                resultJson.put("37", elapsedSeconds);

                resultJson.put("53", fixSource);
                resultJson.put("64", accuracyLevel);

                resultJson.put("56", rankingA);
                resultJson.put("57", cellCount);
                resultJson.put("60", false);
                resultJson.put("61", 0);
                resultJson.put("62", connectionCount2);
                resultJson.put("63", CellNetworkInfo.getPhoneCount2(this));
                resultJson.put("65", CellNetworkInfo.isNeverUpdated(this));

                resultJson.put("66", CellNetworkInfo.getLocationPermissionCode(this));
                resultJson.put("68", CellNetworkInfo.getOrCreateUuid(this));
                resultJson.put("69", flaggedCount > 0);

                String ipAddress = lastIp;

                resultJson.put("70", ipAddress);

                resultJson.put("79", CellNetworkInfo.getBatteryPercent(this));
                resultJson.put("80", CellNetworkInfo.isPowerSaveOn(this));
                resultJson.put("81", MainActivity.testRunning);

                resultJson.put("82", CellNetworkInfo.isScreenOn(this));

                resultJson.put("83", MainActivity.activeServerIndex);

                if (Main.signalListener != null) {
                    resultJson.put("239", Main.signalListener.value239);
                    resultJson.put("240", Main.signalListener.value240);
                    resultJson.put("241", Main.signalListener.value241);
                    resultJson.put("242", Main.signalListener.value242);
                }

                resultJson.put("appid", Integer.valueOf(1703).toString());

                resultJson.put("servers_list", buildServersList());

                // Connection types 1 and 11 are reported as code 20 in field 300; field 301 always
                // holds the plain code.
                resultJson.put("300", (connectionType == 1 || connectionType == 11 ? 20 : NetworkUtils.getConnectionTypeCode(this, connectionType)));
                resultJson.put("301", NetworkUtils.getConnectionTypeCode(this, connectionType));
                resultJson.put("302", FireProbeApp.reportValue302);
                resultJson.put("303", FireProbeApp.reportValue303);
                resultJson.put("304", FireProbeApp.reportValue304);
                resultJson.put("305", FireProbeApp.reportValue305);
                resultJson.put("306", networkGeneration);
                DeviceStats deviceStats = new DeviceStats(FireProbeApp.getAppContext());
                resultJson.put("307", deviceStats.getValue());
                resultJson.put("308", altitude);
                resultJson.put("309", networkSubtype);
                resultJson.put("310", FireProbeApp.reportValue310);

                resultJson.put("311", connectionType);
                resultJson.put("312", Build.VERSION.SDK_INT);

                resultJson.put("317", northBound);
                resultJson.put("319", defaultZoom);

                resultJson.put("37b", eastBound);

                resultJson.put("325", NetworkUtils.getLegacyConnectionTypeCode(this));

                resultJson.put("351", NetworkUtils.getConnectionDetails(this));

                if (logError) {
                    CellNetworkInfo.appendLog(this, "Connection type mobile (51): " + NetworkUtils.getMobileConnectionType(this, connectionType), "velnodex_other_logfile.txt");
                    CellNetworkInfo.appendLog(this, "Connection type numeric new (300): " + (connectionType == 1 || connectionType == 11 ? 20 : NetworkUtils.getConnectionTypeCode(this, connectionType)), "velnodex_other_logfile.txt");
                    CellNetworkInfo.appendLog(this, "Connection type numeric old (325): " + NetworkUtils.getLegacyConnectionTypeCode(this), "velnodex_other_logfile.txt");

                    if (resultJson != null) {
                        if (resultJson.optJSONObject("radio") != null) {
                            CellNetworkInfo.appendLog(this, "radioObject: " + resultJson.optJSONObject("radio").toString(), "velnodex_other_logfile.txt");
                        }
                    }

                    CellNetworkInfo.appendLog(this, "Location time 2: " + eastBound, "velnodex_other_logfile.txt");
                    CellNetworkInfo.appendLog(this, "Speed: " + northBound + " (" + defaultZoom + ")", "velnodex_other_logfile.txt");
                }

                resultJson.put("utm_source", AppPrefs.getUtmSource(this));
            } catch (JSONException unused) {
            }
        }
    }

    /**
     * Adiciona os contadores de threads de download (dlSamples e maxThreads)
     * ao JSON de resultados para envio ao servidor.
     */
    private void putSpeedCounters() {
        if (resultJson != null) {
            try {
                resultJson.put("320", dlSamples);
                resultJson.put("321", maxThreads);
            } catch (JSONException unused) {
            }
        }
    }

    private void logItemView(String subtype) {
        final Bundle bundle = new Bundle();
        bundle.putString("item_name", subtype);
        if (analytics != null) {
            analytics.logEvent("view_item", bundle);
        }
    }

    private void logItemVariantView(String subtype, int value) {
        final Bundle bundle = new Bundle();
        bundle.putString("item_name", subtype);
        bundle.putInt("item_variant", value);
        if (analytics != null) {
            analytics.logEvent("view_item", bundle);
        }
    }

    /**
     * Logs each item name at most once for the life of this activity, tracked in activeServers.
     */
    final void logItemViewOnce(String subtype) {
        if (!activeServers.contains(subtype)) {
            activeServers.add(subtype);
            final Bundle bundle = new Bundle();
            bundle.putString("item_name", subtype);
            if (analytics != null) {
                analytics.logEvent("view_item", bundle);
            }
        }
    }

    /**
     * Builds a JSON array text by concatenation from each server's toJson; an empty list yields
     * "[]".
     */
    private String buildServersList() {
        String json = "[";

        List<Server> servers = getServerList(true);

        for (int i = 0; i < servers.size(); i++) {
            if (i == 0) {
                json = json + servers.get(i).toJson();
            } else {
                json = json + "," + servers.get(i).toJson();
            }
        }

        return json + "]";
    }

    /**
     * Ajusta a altura do statsInfoPanel para preencher o espaço entre
     * {@code mapStatsList} e {@code menu_layout}.
     */
    private void adjustStatsPanelHeight() {

        ListView mapStatsList = findViewById(R.id.mapStatsList);

        // The menu layout is looked up in the parent activity, so this activity must be hosted by
        // one.
        LinearLayout menuLayout = ((LinearLayout) this.getParent().findViewById(R.id.menu_layout));
        LinearLayout statsInfoPanel = findViewById(R.id.mapStatsInfoPanel);

        ScrollView scrollView = findViewById(R.id.startLayoutScrollView);

        if (mapStatsList == null || menuLayout == null || statsInfoPanel == null || scrollView == null) return;

        int[] location = new int[2];
        mapStatsList.getLocationInWindow(location);

        int listTop = location[1];

        int[] location2 = new int[2];
        menuLayout.getLocationInWindow(location2);

        int menuTop = location2[1];

        // Height from the top of the list to the top of the menu, minus the current scroll offset.
        int availableHeight = (menuTop - listTop) - scrollView.getScrollY();

        int minHeight = FireProbeApp.dpToPx(150);

        // Garante uma altura mínima
        if (availableHeight < minHeight) availableHeight = FireProbeApp.dpToPx(150);

        if (availableHeight > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(statsInfoPanel.getLayoutParams());
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = availableHeight;
            statsInfoPanel.setLayoutParams(params);
            statsInfoPanel.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Abre o seletor de compartilhamento com o texto do resultado.
     */
    private void shareResult() {
        logItemView("i_share");

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        String shareBody = "";

        // The shared text adds lastCity only when it is non-empty; otherwise only the fixed text
        // is shared.
        if (!TextUtils.isEmpty(lastCity)) {
            shareBody = lastCity;
        }

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mojeWynikiTxt));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_score_txt) + " " + shareBody);

        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));
    }

    /**
     * Executa o teste de download em uma thread separada e, ao final, coleta os dados de rede.
     */
    private void startSpeedTest() {
        Runnable downloadRunnable = new Runnable() {
            public void run() {
                TcpDownloadTask.cancelled = false;
                TcpDownloadTask.resetCounters();

                sendDoubleMessage("mode", 1.0);
                sendScrollMessage("value_txt", "...");
                sendScrollMessage("unit_txt", getResources().getString(R.string.mbpsTxt));
                sendScrollMessage("debugInfoTxt1", " ");
                sendDoubleMessage("angle", 0.0);
                sendIntMessage("progress", 0);

                List<TcpDownloadTask> adapters = new ArrayList<>();
                List<Thread> threads = new ArrayList<>();

                // Starts the base set of download threads; dlSamples counts only the threads
                // actually started and also serves as each task's 1-based id.
                for (int i = 0; i < TcpDownloadTask.threadCount; i++) {
                    Server server = selectServer(dlSamples);

                    if (server != null && !TextUtils.isEmpty(server.getHost().getAddress())) {
                        adapters.add(new TcpDownloadTask(server, dlSamples + 1, getApplicationContext()));
                        threads.add(new Thread(adapters.get(adapters.size() - 1)));
                        threads.get(threads.size() - 1).start();
                        dlSamples++;
                    }
                }

                // Wait until the download starts
                double start = System.nanoTime();
                // Polls every 100 ms for up to 15 s (10^9 ns * 15) for the first bytes to arrive;
                // the counters are reset on each pass, so only the bytes read after the last reset
                // are seen.
                while (TcpDownloadTask.bytesRead == 0 && System.nanoTime() - start < Math.pow(10.0, 9.0) * 15.0) {
                    try {
                        TcpDownloadTask.resetCounters();
                        Thread.sleep(100);
                    } catch (InterruptedException unused) {
                    }
                }

                // Check download has started && time is left
                if (TcpDownloadTask.bytesRead > 0) {
                    // Resets once more so the measurement window starts after the connection has
                    // warmed up, not at thread start.
                    TcpDownloadTask.resetCounters();
                    while (TcpDownloadTask.hasTimeLeft()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException unused) {
                        }

                        // Aumenta o número de threads conforme a velocidade medida
                        TcpDownloadTask.speedAccumulator = TcpDownloadTask.elapsedSeconds * Math.pow(10, 3) / 8 * Math.min((connectionCount <= 0 ? 20 : connectionCount), 100) / 1024;
                        // Target thread count is the base threadCount plus one per chunkSizeKb of
                        // budget, never more than sampleSizeKb in total.
                        TcpDownloadTask.sampleCount = TcpDownloadTask.threadCount + Math.min((int) Math.floor(TcpDownloadTask.speedAccumulator / TcpDownloadTask.chunkSizeKb), TcpDownloadTask.sampleSizeKb - TcpDownloadTask.threadCount);

                        // Only ever adds threads; running threads are never stopped when the
                        // target drops.
                        if (TcpDownloadTask.sampleCount > dlSamples) {
                            TcpDownloadTask.sampleIndex = TcpDownloadTask.sampleCount - dlSamples;

                            for (int i = 0; i < TcpDownloadTask.sampleIndex; i++) {
                                Server server = selectServer(dlSamples);

                                // A server with an empty host address is skipped without
                                // incrementing dlSamples, so the loop may start fewer threads than
                                // sampleIndex asks for.
                                if (server != null && !TextUtils.isEmpty(server.getHost().getAddress())) {
                                    adapters.add(new TcpDownloadTask(server, dlSamples + 1, getApplicationContext()));
                                    threads.add(new Thread(adapters.get(adapters.size() - 1)));
                                    threads.get(threads.size() - 1).start();
                                    dlSamples++;
                                }
                            }
                        }

                        // Despite its name, elapsedSeconds holds the running rate: bits over
                        // elapsed nanoseconds, times 1000. The value is read on the next pass to
                        // size the thread count.
                        TcpDownloadTask.elapsedSeconds = TcpDownloadTask.bytesRead * 8 / (System.nanoTime() - TcpDownloadTask.startTime) * Math.pow(10, 3);

                        downloadDone = true;

                        if (FireProbeApp.isDebug) Log.e("download", ">>> threads: " + dlSamples + ", target threads: " + TcpDownloadTask.sampleCount);
                    }
                }

                finishAdapters(adapters);

                // A cancelled test skips the result, the network snapshot and the upload test.
                if (!TcpDownloadTask.cancelled) {
                    downSpeedText = "t: " + dlSamples;

                    sendIntMessage("progress", 100);

                    DecimalFormat df = new DecimalFormat("0.00");

                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                    otherSymbols.setDecimalSeparator(',');

                    df.setDecimalFormatSymbols(otherSymbols);

                    DecimalFormat thousandsPattern = new DecimalFormat("#");
                    // bps is elapsedSeconds * 1000, and is shown divided by 1000 with a comma as
                    // the decimal separator; e.g. 12.345 becomes "12,35".
                    double bps = TcpDownloadTask.elapsedSeconds * Math.pow(10, 3);

                    if (TcpDownloadTask.bytesRead > 0) {
                        downloadSpeed = Double.valueOf(bps).intValue();

                        downloadDone2 = true;

                        sendScrollMessage("value_txt", df.format(bps / 1000));

                        CellNetworkInfo.appendLog(MainActivity.this, "DOWNLOAD: " + df.format(bps / 1000) + " " + getResources().getString(R.string.mbpsTxt), "velnodex_other_logfile.txt");

                        logItemVariantView("t_download", 1);
                        downloadBytes = TcpDownloadTask.bytesRead;

                    } else {
                        downloadDone2 = true;

                        logItemVariantView("t_download_err", 1);

                        downloadSpeed = 0;
                        downloadBytes = TcpDownloadTask.bytesRead;

                        CellNetworkInfo.appendLog(MainActivity.this, "DOWNLOAD: " + downloadSpeed + " " + getResources().getString(R.string.mbpsTxt), "velnodex_other_logfile.txt");
                    }

                    sendScrollMessage("msListAdapter", "download");
                    // Sets cancelled only after finishAdapters has run and the results are
                    // recorded, once the download phase is over.
                    TcpDownloadTask.cancelled = true;

                    // Gathers the network snapshot only after the download, so resultJson reflects
                    // the state right after the transfer.
                    collectNetworkInfo(true);

                    try {
                        // Pausa de 2 segundos antes do teste de upload
                        Thread.sleep(2000);
                    } catch (InterruptedException unused) {
                    }

                    if (FireProbeApp.uploadTestEnabled) {
                        startUploadTest();
                    }
                }
            }
        };

        new Thread(downloadRunnable).start();
    }

}
