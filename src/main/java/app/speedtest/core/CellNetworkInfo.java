/*
 * Collects device, SIM, network and radio-cell readings on Android and writes them into a
 * caller-supplied JSONObject under numeric string keys, while many of the getters also return the
 * value they store. Every member is a static method, and the TelephonyManager readers all get
 * their manager from getTelephonyManager, which binds it to the default data subscription when
 * there is one. putRadioInfo is the central path. It writes the serving signal, walks the cell
 * list to build CellEntry objects while using up a pool of bandwidths taken from
 * FireProbeApp.cellBandwidths, then adds a "radio" object and returns a connection-type code. Most
 * failures are swallowed, so keys are left unwritten or defaults or sentinels such as -100, 99 or
 * false come back.
 */
package app.speedtest.core;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cellinfo.BandEntry;
import cellinfo.CdmaCellEntry;
import cellinfo.CellBandResolver;
import cellinfo.CellEntry;
import cellinfo.GsmCellEntry;
import cellinfo.LteCellEntry;
import cellinfo.NrCellEntry;
import cellinfo.TdscdmaCellInfo;
import cellinfo.WcdmaCellInfo;

import net.velnodex.android.FireProbeApp;
import net.velnodex.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static methods, so callers use it by class name. None of the
 * methods keeps state between calls except through AppPrefs, the log files and the static fields
 * read from FireProbeApp.
 */
public abstract class CellNetworkInfo {

    /**
     * Writes the legacy CellLocation identifiers into jin, and only when fine location is granted.
     * A GSM location fills keys 15, 16 and 45 with LAC, CID and PSC. A CDMA location puts the
     * base-station latitude and longitude into key 15 as one space-joined string, the base-station
     * id into key 16 and 0 into key 45. Any other CellLocation subtype writes nothing. Any
     * exception from the telephony calls is caught by the outer handler, which leaves jin as it
     * was.
     */
    public static void putCellLocation(Context context, JSONObject jin, int cid, int psc) {
        CellLocation cellLocation = null;
        // Starts at 0 and is only replaced on the GSM branch, which is why the CDMA branch always
        // stores 0 under key 45.
        int locationPsc = 0;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if(telephonyManager!=null) {
                try {
                    // getCellLocation can return null when no location is known, and in that case
                    // nothing is written. A SecurityException or any other exception thrown here
                    // ends in the empty catch further down.
                    cellLocation = telephonyManager.getCellLocation();
                    if(cellLocation!=null) {
                        if (cellLocation instanceof GsmCellLocation) {
                            GsmCellLocation tmplocation = (GsmCellLocation) cellLocation;
                            locationPsc = tmplocation.getPsc();
                            if (jin != null) {
                                try {
                                    jin.put("15", tmplocation.getLac());
                                    jin.put("16", tmplocation.getCid());
                                    jin.put("45", locationPsc);
                                } catch (JSONException ignored) {
                                }
                            }
                        } else if (cellLocation instanceof CdmaCellLocation) {
                            CdmaCellLocation tmplocation = (CdmaCellLocation) cellLocation;
                            if (jin != null) {
                                try {
                                    // Key 15 holds a number on the GSM branch but a string here,
                                    // for example the two raw integers joined by one space.
                                    // Anything that reads key 15 has to accept both types.
                                    jin.put("15", tmplocation.getBaseStationLatitude() + " " + tmplocation.getBaseStationLongitude());
                                    jin.put("16", tmplocation.getBaseStationId());
                                    jin.put("45", locationPsc);
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads the neighbouring-cell list, but only with fine location and only up to API 29. For
     * each neighbour that matches the given cid or psc, it writes RSSI, PSC and network type into
     * keys 17, 46 and 200. The method is found by reflection on its name, so where it does not
     * exist the lookup throws NoSuchMethodException and the catch leaves jin unchanged.
     */
    public static void putNeighboringCells(Context context, JSONObject jin, int cid, int psc) {
        List<NeighboringCellInfo> listMyNeighbor = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            // Neighboring Cells
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                try {
                    // Class.forName on the runtime class name resolves the concrete manager class.
                    // getMethod then searches that class and its public supertypes for a
                    // no-argument getNeighboringCellInfo.
                    Method method = Class.forName(telephonyManager.getClass().getName()).getMethod("getNeighboringCellInfo");
                    listMyNeighbor = (List) method.invoke(telephonyManager);
                    // A null or empty list writes nothing, so the keys from an earlier call on the
                    // same jin stay as they were.
                    if (listMyNeighbor != null && !listMyNeighbor.isEmpty()) {
                        for (NeighboringCellInfo myNeighbor : listMyNeighbor) {
                            if (jin != null) {
                                // A neighbour matches on the given cid or psc. If
                                // several match, the last one written wins.
                                if (cid == myNeighbor.getCid() || psc == myNeighbor.getPsc()) {
                                    try {
                                        // These three puts run inside one try, so a JSONException
                                        // on one key skips the keys after it for this neighbour
                                        // only. The loop then goes on with the next neighbour.
                                        jin.put("17", myNeighbor.getRssi());
                                        jin.put("46", myNeighbor.getPsc());
                                        jin.put("200", myNeighbor.getNetworkType());
                                    } catch (JSONException ignored) {
                                    }
                                }
                            }
                        }
                    }
                } catch (NoSuchMethodException | ClassNotFoundException | InvocationTargetException | IllegalAccessException ignored) {
                }
            }
        }
    }

    /**
     * Prefers a hash of the ANDROID_ID secure setting, made by HashUtils.hash. When that setting
     * is null or empty it falls back to getOrCreateUuid, which returns a stored UUID once one has
     * been saved. The result is therefore either a hash or a 32-character hex UUID, depending on
     * the device.
     */
    public static String getDeviceId(Context context) {
        String deviceId = "";
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            deviceId = HashUtils.hash(androidId);
        } else {
            deviceId = CellNetworkInfo.getOrCreateUuid(context);
        }
        return deviceId;
    }

    /**
     * Looks up this app's own PackageInfo and returns its package name. If the lookup throws
     * NameNotFoundException it returns an empty string.
     */
    public static String getAppPackageName(Context context) {
        String appPackageName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appPackageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appPackageName;
    }


    /**
     * Returns the versionName from this app's PackageInfo. "-" is returned only when the package
     * lookup fails; a package with no version name returns whatever the platform stores there.
     */
    public static String getVersionName(Context context) {
        String version = "-";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    /**
     * Converts the int versionCode to a string, so a code of 42 becomes "42". When the package
     * lookup fails the default "0" is returned, so a caller cannot tell a failed lookup from a
     * real version code of zero.
     */
    public static String getVersionCode(Context context) {
        String version = "0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = Integer.valueOf(pInfo.versionCode).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    /**
     * Builds a two-character code. The first character is 1 for fine location, 3 for coarse
     * location only and 0 for neither. The second is 1 if READ_PHONE_STATE is granted and 0 if
     * not. Fine is checked first, so an app holding both location grants gets "1". Coarse only
     * plus phone state gives "31", and no grants at all gives "00".
     */
    public static String getLocationPermissionCode(Context context) {
        String code = "";
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            code += "1";
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            code += "3";
        } else {
            code += "0";
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            code += "1";
        } else {
            code += "0";
        }
        return code;
    }

    public static int getPhoneCount(Context context) {
        int phones = -1;
        // Below API 23 the slot count is not queried and -1 is returned. That value can never be a
        // real count, so callers can tell the two cases apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            phones = telephonyManager.getPhoneCount();
        }
        return phones;
    }

    /**
     * Reports power saving as on when any one of four signals says so: the platform power-save
     * flag, or one of three settings read by name. A setting counts only when its stored string is
     * exactly "1". An exception part-way through keeps the flags already read and leaves the rest
     * false. For example, isPowerSaveMode false with psm_switch "1" returns true.
     */
    public static boolean isPowerSaveOn(Context context) {
        boolean isPowerSave = false;
        boolean psmSwitch = false;
        boolean userPowerSaver = false;
        boolean lowPower = false;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isPowerSave = powerManager.isPowerSaveMode();
            // Each setting is read twice, once to test for null or empty and once to compare. This
            // avoids calling equals on a null string, and any value other than "1", such as "0" or
            // "true", counts as off.
            if (!TextUtils.isEmpty(Settings.System.getString(context.getContentResolver(), "psm_switch"))) {
                psmSwitch = Settings.System.getString(context.getContentResolver(), "psm_switch").equals("1");
            }
            if (!TextUtils.isEmpty(Settings.System.getString(context.getContentResolver(), "user_powersaver_enable"))) {
                userPowerSaver = Settings.System.getString(context.getContentResolver(), "user_powersaver_enable").equals("1");
            }
            if (!TextUtils.isEmpty(Settings.Global.getString(context.getContentResolver(), "low_power"))) {
                lowPower = Settings.Global.getString(context.getContentResolver(), "low_power").equals("1");
            }
        } catch (Exception ignored) {
        }
        return psmSwitch || userPowerSaver || isPowerSave || lowPower;
    }

    /**
     * Reads ActivityManager.MemoryInfo and stores available and total RAM in whole megabytes under
     * keys 40 and 41. When jin is null the memory is still queried but nothing is written.
     */
    public static void putMemoryInfo(Context context, JSONObject jin) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Bytes to megabytes
        long availableMegs = mi.availMem / 1048576L;
        // Integer division truncates rather than rounds, so 2,147,483,647 bytes becomes 2047 and
        // not 2048.
        long totalMegs = mi.totalMem / 1048576L;
        if (jin != null) {
            try {
                jin.put("40", availableMegs);
                jin.put("41", totalMegs);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Returns the integer in capture group 1 of the last match of regex in line, or -999 when line
     * is empty, nothing matches or no group parses. The regex needs at least one capturing group,
     * otherwise group(1) throws and the catch returns the fallback. A group that fails to parse
     * ends the scan and keeps the value already stored. For example, "a=5 a=x a=7" with "a=(\\w+)"
     * returns 5, not 7.
     */
    public static int parseRegexInt(String line, String regex) {
        int result = -999;
        try {
            if (!TextUtils.isEmpty(line)) {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(line);
                // The loop keeps going after a match, so with several matches each later parsed
                // group replaces the earlier one.
                while (matcher.find()) {
                    String group = matcher.group(1);
                    if (!TextUtils.isEmpty(group)) {
                        // parseInt throws before the assignment, so a bad group never changes
                        // result. Numbers outside the int range fail the same way.
                        result = Integer.parseInt(group);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Measures overall CPU load by sampling the aggregate first line of /proc/stat twice. The
     * calling thread is blocked for about 360 ms while it waits, so this should not run on a
     * thread that must stay responsive.
     */
    public static float getCpuUsage() {
        float cpuUsage = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                // Only IOException is caught. A first line too short for index 8, or a field that
                // is not a number, throws a runtime exception that reaches the caller.
                RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
                String load = reader.readLine();
                // Splitting on runs of spaces keeps toks[0] as the label and puts the counters
                // from toks[1] on, even where the fields are padded with more than one space.
                String[] toks = load.split(" +");
                long idle1 = Long.parseLong(toks[4]);
                long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                        + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
                try {
                    // An interrupt is swallowed, so the second sample may come sooner than 360 ms.
                    // That gives a shorter window but the same kind of ratio.
                    Thread.sleep(360);
                } catch (Exception ignored) {
                }
                // The same file handle is rewound rather than reopened, so the second readLine
                // sees the counters as they stand after the pause.
                reader.seek(0);
                load = reader.readLine();
                reader.close();
                toks = load.split(" +");
                // If neither the busy nor the idle counters moved between the samples, the later
                // division is 0 by 0 in float arithmetic. It yields NaN rather than throwing.
                long idle2 = Long.parseLong(toks[4]);
                long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                        + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
                // The counters are cumulative jiffies since boot, so only the difference between
                // two reads taken 360 ms apart gives a load figure. Busy time is fields 1, 2, 3,
                // 6, 7 and 8 after splitting on spaces, and field 4 is idle. For example, if busy
                // rises by 90 and idle by 270, usage is 90 / (90 + 270) = 0.25. The result is a
                // fraction from 0 to 1, not a percentage. It stays 0 from API 26 on, and also when
                // the file cannot be read.
                cpuUsage = (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
            } catch (IOException ignored) {
            }
        }
        return cpuUsage;
    }

    /**
     * Returns BATTERY_PROPERTY_CAPACITY exactly as the BatteryManager reports it, with no range
     * check or conversion.
     */
    public static int getBatteryPercent(Context context) {
        BatteryManager myBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return myBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * isInteractive reports whether the device is in its interactive state. That is the platform's
     * definition of "screen on" for this check.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    public static int getDataSubscriptionId(Context context) {
        // -2 is used below API 26 so that "not queried" is told apart from the platform's
        // INVALID_SUBSCRIPTION_ID, which is -1.
        int dataSubId = -2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
        }
        return dataSubId;
    }

    /**
     * Reads the byte counters kept by TrafficStats, which are totals since boot rather than
     * per-session figures, and works out the non-mobile traffic as total minus mobile. Keys 9 and
     * 10 hold total download and upload, 11 and 12 the derived Wi-Fi figures, and 13 and 14 mobile
     * download and upload.
     */
    public static void putTrafficStats(JSONObject jin) {
        long uploadMobile = TrafficStats.getMobileTxBytes();
        long downloadMobile = TrafficStats.getMobileRxBytes();
        long uploadAll = TrafficStats.getTotalTxBytes();
        long downloadAll = TrafficStats.getTotalRxBytes();

        // TrafficStats returns -1 when a counter is unsupported. If any one of the four is -1 the
        // subtraction would be meaningless, so all six keys are skipped together.
        if (uploadAll != -1 && uploadMobile != -1 && downloadAll != -1 && downloadMobile != -1) {
            // Total minus mobile counts every non-mobile interface as Wi-Fi. For example, 500 MB
            // total received and 120 MB mobile received gives 380 MB under key 11.
            long uploadWifi = uploadAll - uploadMobile;
            long downloadWifi = downloadAll - downloadMobile;
            if (jin != null) {
                try {
                    jin.put("9", downloadAll);
                    jin.put("10", uploadAll);
                    jin.put("11", downloadWifi);
                    jin.put("12", uploadWifi);
                    jin.put("13", downloadMobile);
                    jin.put("14", uploadMobile);

                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Returns the UUID kept in AppPrefs if one is stored there. Otherwise it creates one, saves it
     * and returns it, so later calls get the same value for as long as that preference holds it.
     */
    public static String getOrCreateUuid(Context context) {
        String uuid = AppPrefs.getDeviceUuid(context);
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }
        // Removing the hyphens leaves 32 lowercase hex characters. This is the same form
        // getDeviceId hands out on its fallback path.
        uuid = UUID.randomUUID().toString().replaceAll("-", "");
        AppPrefs.setDeviceUuid(context, uuid);
        return uuid;
    }

    /**
     * Turns the Wi-Fi RSSI into one of three scales, chosen by format. Format 0 gives raw dBm, 1
     * gives a linear percent from rssiToPercent, and 2 gives a platform bucket on a 0 to 100 scale
     * in steps of 5. Any other format returns 0. Only format 0 is also stored, under key 21. For
     * example, an RSSI of -70 gives -70, 60 and a multiple of 5 for formats 0, 1 and 2.
     */
    public static int getWifiSignalLevel(Context context, WifiInfo wifiInfo, int format, JSONObject jin) {
        int wifiSignal = 0;
        switch (format) {
            case 0://wifiSignalLevelRawDbm
                wifiSignal = wifiInfo.getRssi();
                break;
            case 1://wifiSignalLevelPercent
                wifiSignal = rssiToPercent(wifiInfo.getRssi());
                break;
            case 2://wifiSignalLevel5
                // With 21 levels calculateSignalLevel returns 0 to 20, and multiplying by 5 in the
                // next step spreads that over 0 to 100, for example level 13 becomes 65.
                int numberOfLevels = 21;
                wifiSignal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
                wifiSignal *= 5;
                break;
            default:
                wifiSignal = 0;
        }
        // The percent and bucket formats are only returned to the caller, so key 21 always holds
        // dBm and never a value of some other scale.
        if (format == 0 && jin != null) {
            try {
                jin.put("21", wifiSignal);
            } catch (JSONException ignored) {
            }
        }
        return wifiSignal;
    }

    // maps -100..-50 dBm linearly to 0..100
    public static int rssiToPercent(int rssi) {
        // Values at or below -100 clamp to 0 and values at or above -50 clamp to 100, so the
        // result never leaves 0 to 100.
        if (rssi <= -100) {
            return 0;
        }
        if (rssi >= -50) {
            return 100;
        }
        // Each dBm above -100 adds 2 percent, so -75 gives 50, -51 gives 98 and -99 gives 2.
        return (rssi + 100) * 2;
    }

    /**
     * Scans every network interface and address and keeps the last one that is not loopback and
     * that IpValidator accepts. The result is stored under key 24, which is written even when it
     * is empty. When several addresses qualify, the order of enumeration decides which one is
     * returned.
     */
    public static String putIpAddress(JSONObject jin) {
        String ipAddress = "";
        try {
            // An exception while enumerating stops the scan, but the address found so far is kept
            // and still written.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface inf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = inf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && IpValidator.getInstance().isValid(inetAddress.getHostAddress())) {
                        ipAddress = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        if (jin != null) {
            try {
                jin.put("24", ipAddress);
            } catch (JSONException ignored) {
            }
        }
        return ipAddress;
    }

    /**
     * Stores the user-visible Android release string, such as "14", under key 38, and only when
     * jin is present.
     */
    public static void putOsVersion(JSONObject jin) {
        if (jin != null) {
            try {
                jin.put("38", Build.VERSION.RELEASE);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Stores the registered network operator name under key 6, or an empty string when none is
     * known. When jin is non-null the key is therefore always present. The return value mirrors
     * what was written.
     */
    public static String getNetworkOperatorName(Context context, JSONObject jin) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        String networkOperatorName;
        // The getter is called twice, once for the empty test and once for the value. The name is
        // read live each time rather than cached.
        if (!TextUtils.isEmpty(telephonyManager.getNetworkOperatorName())) {
            networkOperatorName = telephonyManager.getNetworkOperatorName();
            if (jin != null) {
                try {
                    jin.put("6", networkOperatorName);
                } catch (JSONException ignored) {
                }
            }
            return networkOperatorName;
        } else {
            if (jin != null) {
                try {
                    jin.put("6", "");
                } catch (JSONException ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Same pattern as the network operator name, for the name held on the SIM: key 3 gets the name
     * or an empty string, and the same value is returned.
     */
    public static String getSimOperatorName(Context context, JSONObject jin) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        String simOperatorName;
        if (!TextUtils.isEmpty(telephonyManager.getSimOperatorName())) {
            simOperatorName = telephonyManager.getSimOperatorName();
            if (jin != null) {
                try {
                    jin.put("3", simOperatorName);
                } catch (JSONException ignored) {
                }
            }
            return simOperatorName;
        } else {
            if (jin != null) {
                try {
                    jin.put("3", "");
                } catch (JSONException ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Stores the SIM's country code under key 5, or an empty string when the SIM reports none, and
     * returns the same value.
     */
    public static String getSimCountryIso(Context context, JSONObject jin) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        String simCountryIso;
        if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
            simCountryIso = telephonyManager.getSimCountryIso();
            if (jin != null) {
                try {
                    jin.put("5", simCountryIso);
                } catch (JSONException ignored) {
                }
            }
            return simCountryIso;
        } else {
            if (jin != null) {
                try {
                    jin.put("5", "");
                } catch (JSONException ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Stores the SIM's numeric operator code, MCC followed by MNC, under key 4, or an empty string
     * when there is none, and returns the same value.
     */
    public static String getSimOperator(Context context, JSONObject jin) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        String simOperator;
        if (!TextUtils.isEmpty(telephonyManager.getSimOperator())) {
            simOperator = telephonyManager.getSimOperator();
            if (jin != null) {
                try {
                    jin.put("4", simOperator);
                } catch (JSONException ignored) {
                }
            }
            return simOperator;
        } else {
            if (jin != null) {
                try {
                    jin.put("4", "");
                } catch (JSONException ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Stores the numeric MCC plus MNC of the network currently registered on under key 7. When
     * roaming it can differ from the SIM value under key 4.
     */
    public static String getNetworkOperator(Context context, JSONObject jin) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        String networkOperator;
        if (!TextUtils.isEmpty(telephonyManager.getNetworkOperator())) {
            networkOperator = telephonyManager.getNetworkOperator();
            if (jin != null) {
                try {
                    jin.put("7", networkOperator);
                } catch (JSONException ignored) {
                }
            }
            return networkOperator;
        } else {
            if (jin != null) {
                try {
                    jin.put("7", "");
                } catch (JSONException ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Stores the registered network's country code under key 8, or an empty string when it is
     * unknown, and returns the same value.
     */
    public static String getNetworkCountryIso(Context context, JSONObject jin) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        String networkCountryIso;
        if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
            networkCountryIso = telephonyManager.getNetworkCountryIso();
            if (jin != null) {
                try {
                    jin.put("8", networkCountryIso);
                } catch (JSONException ignored) {
                }
            }
            return networkCountryIso;
        } else {
            if (jin != null) {
                try {
                    jin.put("8", "");
                } catch (JSONException ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Returns the default locale's language code, falling back to "en" only when the locale
     * reports an empty language.
     */
    public static String getLanguageCode() {
        String language = "en";
        if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
            language = Locale.getDefault().getLanguage();
        }
        return language;
    }

    /**
     * Returns the registered network's country code. Without one it returns the locale language
     * code, for example "de", which is a language rather than a country code. When both are empty
     * it returns "unknown". getCapitalCoordinates uppercases this result and uses it as a lookup
     * key.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        String countryIso = "unknown";
        if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
            countryIso = telephonyManager.getNetworkCountryIso();
        } else if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
            countryIso = Locale.getDefault().getLanguage();
        }
        return countryIso;
    }

    /**
     * Treats the app as never updated when its first-install time equals its last-update time, and
     * returns false if the package lookup fails.
     */
    public static boolean isNeverUpdated(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime ==
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException exc) {
            return false;
        }
    }

    /**
     * Stores under key 25 whatever NetworkUtils.describeConnectionType produces for the code, such
     * as the value returned by putRadioInfo.
     */
    public static void putConnectionType(Context context, JSONObject jin, int connectionType) {
        if (jin != null) {
            try {
                jin.put("25", NetworkUtils.describeConnectionType(context, connectionType));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Stores the caller's sType integer unchanged under key 27.
     */
    public static void putNetworkGeneration(JSONObject jin, int sType) {
        if (jin != null) {
            try {
                jin.put("27", sType);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Stores the caller's dBm value unchanged under key 26.
     */
    public static void putSignalDbm(JSONObject jin, int signalDbm) {
        if (jin != null) {
            try {
                jin.put("26", signalDbm);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Stores roaming as the string "1" or "0" under key 39, not as a JSON boolean. Nothing is
     * written when jin or the manager is null.
     */
    public static void putRoamingStatus(Context context, JSONObject jin) {
        TelephonyManager telephonyManager = getTelephonyManager(context);
        if (jin != null && telephonyManager != null) {
            try {
                if (telephonyManager.isNetworkRoaming()) {
                    jin.put("39", "1");
                } else {
                    jin.put("39", "0");
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Returns the MCC and MNC of the default data subscription joined into one string and writes
     * subscription details into keys 71 to 75, 77, 78, 314 and 315. It returns an empty string
     * when there is no default subscription, READ_PHONE_STATE is missing or no active info exists.
     * On Q and later the string getters keep leading zeros, so MCC 262 with MNC 01 gives "26201".
     * Before Q the int getters give "2621".
     */
    public static String getActiveSubscriptionPlmn(Context context, JSONObject jin) {
        String plmn = "";
        SubscriptionManager subscriptionManager = (SubscriptionManager)
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // getDefaultSubId tries the public default-data subscription first and reflection second,
        // and returns INVALID_SUBSCRIPTION_ID when both fail.
        int subId = getDefaultSubId(subscriptionManager);

        // Without a default subscription there is no PLMN to read.
        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SubscriptionInfo activeSubscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subId);

            if (activeSubscriptionInfo != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    plmn += activeSubscriptionInfo.getMccString();
                    plmn += activeSubscriptionInfo.getMncString();
                } else {
                    plmn += activeSubscriptionInfo.getMcc();
                    plmn += activeSubscriptionInfo.getMnc();
                }
                // The keys are written in one try, so a JSONException stops the remaining puts but
                // keeps the PLMN already built for the return value.
                if (jin != null) {
                    try {
                        jin.put("71", activeSubscriptionInfo.getCarrierName());
                        jin.put("72", activeSubscriptionInfo.getDisplayName());
                        jin.put("73", activeSubscriptionInfo.getSimSlotIndex());
                        jin.put("74", activeSubscriptionInfo.getDataRoaming());
                        jin.put("75", activeSubscriptionInfo.getCountryIso());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            jin.put("77", activeSubscriptionInfo.getMccString());
                            jin.put("78", activeSubscriptionInfo.getMncString());
                        } else {
                            jin.put("77", activeSubscriptionInfo.getMcc());
                            jin.put("78", activeSubscriptionInfo.getMnc());
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // isEmbedded and isOpportunistic are only read on the API levels that
                            // provide them. Older devices simply lack keys 314 and 315.
                            jin.put("314", activeSubscriptionInfo.isEmbedded());
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            jin.put("315", activeSubscriptionInfo.isOpportunistic());
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return plmn;
    }

    /**
     * Writes it under fieldName and returns it, or writes and returns an empty string when it is
     * null or empty. Nothing is written when jin is null or fieldName is empty, but the return
     * value is the same either way.
     */
    public static String putStringOrEmpty(String it, JSONObject jin, String fieldName) {
        if (!TextUtils.isEmpty(it)) {
            if (jin != null && !TextUtils.isEmpty(fieldName)) {
                try {
                    jin.put(fieldName, it);
                } catch (JSONException ignored) {
                }
            }
            return it;
        } else {
            if (jin != null && !TextUtils.isEmpty(fieldName)) {
                try {
                    jin.put(fieldName, "");
                } catch (JSONException ignored) {
                }
            }
        }
        return "";
    }

    /**
     * Builds the radio picture in three steps. It writes the serving signal from cs, walks the
     * cell list to overwrite those keys and collect CellEntry objects, then puts a "radio" object
     * with a "general" block and a "cells" array into jin. It returns 0, 1, 10 or 11. For example,
     * a registered LTE cell on the SIM's PLMN plus an NR cell with SS-RSRP of -95 returns 11.
     */
    public static int putRadioInfo(Context context, JSONObject jin, int cid, int psc, CellSignalStrength cs, List cellInfoList, String simPlmn, List cellSignalStrengths) {
        // 1 when the serving cell is LTE
        int networkType = 0;
        // true when the NR SS-RSRP lies within -140..-44 dBm
        boolean bNR=false;
        // These keys come from cs only on Q and later. The cell-list pass below overwrites keys 18
        // to 20 and the technology-specific keys whenever it finds a matching cell, so the list
        // wins when both are present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cs != null && jin != null) {
            if (cs instanceof CellSignalStrengthCdma) {
                CellSignalStrengthCdma tmpcs = (CellSignalStrengthCdma) cs;
                try {
                    jin.put("18", tmpcs.getDbm());
                    jin.put("19", tmpcs.getAsuLevel());
                    jin.put("20", "cdma");
                    jin.put("205", tmpcs.getCdmaDbm());
                    jin.put("206", tmpcs.getCdmaEcio());
                    jin.put("207", tmpcs.getCdmaLevel());
                    jin.put("208", tmpcs.getEvdoDbm());
                    jin.put("209", tmpcs.getEvdoEcio());
                    jin.put("210", tmpcs.getEvdoLevel());
                    jin.put("211", tmpcs.getEvdoSnr());
                    jin.put("212", tmpcs.getLevel());
                } catch (JSONException ignored) {
                }
            } else if (cs instanceof CellSignalStrengthWcdma) {
                CellSignalStrengthWcdma tmpcs = (CellSignalStrengthWcdma) cs;
                try {
                    jin.put("18", tmpcs.getDbm());
                    jin.put("19", tmpcs.getAsuLevel());
                    jin.put("20", "wcdma");
                    jin.put("218", tmpcs.getLevel());
                } catch (JSONException ignored) {
                }
            } else if (cs instanceof CellSignalStrengthGsm) {
                CellSignalStrengthGsm tmpcs = (CellSignalStrengthGsm) cs;
                try {
                    jin.put("18", tmpcs.getDbm());
                    jin.put("19", tmpcs.getAsuLevel());
                    jin.put("20", "gsm");
                    jin.put("225", tmpcs.getLevel());
                    jin.put("226", tmpcs.getTimingAdvance());
                } catch (JSONException ignored) {
                }
            } else if (cs instanceof CellSignalStrengthLte) {
                // An LTE cs alone marks the network as LTE, so the return value can be 10 or 11
                // even when no LTE cell in the list matches the SIM PLMN.
                networkType = 1;
                CellSignalStrengthLte tmpcs = (CellSignalStrengthLte) cs;
                try {
                    jin.put("18", tmpcs.getDbm());
                    jin.put("19", tmpcs.getAsuLevel());
                    jin.put("20", "lte");
                    jin.put("233", tmpcs.getLevel());
                    jin.put("234", tmpcs.getTimingAdvance());
                    jin.put("235", tmpcs.getCqi());
                    jin.put("236", tmpcs.getRsrp());
                    jin.put("237", tmpcs.getRsrq());
                    jin.put("238", tmpcs.getRssnr());
                    jin.put("271", tmpcs.getRssi());
                } catch (JSONException ignored) {
                }
            } else if (cs instanceof CellSignalStrengthTdscdma) {
                CellSignalStrengthTdscdma tmpcs = (CellSignalStrengthTdscdma) cs;
                try {
                    jin.put("18", tmpcs.getDbm());
                    jin.put("19", tmpcs.getAsuLevel());
                    jin.put("20", "tdscdma");
                    jin.put("251", tmpcs.getLevel());
                    jin.put("252", tmpcs.getAsuLevel());
                    jin.put("253", tmpcs.getDbm());
                    jin.put("254", tmpcs.getRscp());
                } catch (JSONException ignored) {
                }
            } else if (cs instanceof CellSignalStrengthNr) {
                CellSignalStrengthNr tmpcs = (CellSignalStrengthNr) cs;
                // bNR is set from the range test alone, whether or not the JSON puts below
                // succeed. An SS-RSRP of -150 or of -30 leaves it false.
                bNR = (tmpcs.getSsRsrp() >= -140 && tmpcs.getSsRsrp() <= -44);
                try {
                    jin.put("18", tmpcs.getDbm());
                    jin.put("19", tmpcs.getAsuLevel());
                    jin.put("20", "nr");
                    jin.put("262", tmpcs.getLevel());
                    jin.put("263", tmpcs.getAsuLevel());
                    jin.put("264", tmpcs.getDbm());
                    jin.put("265", tmpcs.getCsiRsrp());
                    jin.put("266", tmpcs.getCsiRsrq());
                    jin.put("267", tmpcs.getCsiSinr());
                    jin.put("268", tmpcs.getSsRsrp());
                    jin.put("269", tmpcs.getSsRsrq());
                    jin.put("270", tmpcs.getSsSinr());
                } catch (JSONException ignored) {
                }
            }
        }

        // cellList gathers the entries in list order. usedEarfcns and usedNrarfcns make sure that
        // one EARFCN or NR-ARFCN produces at most one entry when the platform reports the same
        // channel more than once.
        ArrayList<CellEntry> cellList = new ArrayList<>();
        CellBandResolver bandResolver = new CellBandResolver();
        ArrayList<Integer> cellBandwidthsAvail = new ArrayList<>();
        List<Integer> usedEarfcns = new ArrayList<>();
        List<Integer> usedNrarfcns = new ArrayList<>();

        // The pool keeps only raw bandwidths above 100 and at most 100000, so {0, 20000, 5000,
        // 200000} gives [20000, 5000]. A null or empty raw array makes the pool null, while a raw
        // array whose values all fail the filter leaves an empty list. Cells below take values out
        // of this pool as they claim them.
        if (FireProbeApp.cellBandwidths != null && FireProbeApp.cellBandwidths.length > 0) {
            for (int bwVal : FireProbeApp.cellBandwidths) {
                if (bwVal > 100 && bwVal <= 100000) {
                    cellBandwidthsAvail.add(bwVal);
                }
            }
        } else {
            cellBandwidthsAvail = null;
        }
        // PLMN is shared by all branches and overwritten by each registered cell before being
        // compared with simPlmn. A null simPlmn never equals it, so no GSM, WCDMA, LTE or TD-SCDMA
        // primary is added in that case.
        String PLMN = "";
        // Without fine location the whole cell walk is skipped. cellList stays empty and only the
        // cs-based keys and the general block are written.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            List<CellInfo> cellInfo = null;
            // A non-empty list from the caller is used as it is. Otherwise getAllCellInfo is
            // queried, which may return null; that skips the walk the same way as a missing
            // permission.
            if (cellInfoList != null && !cellInfoList.isEmpty()) {
                cellInfo = cellInfoList;
            } else {
                cellInfo = telephonyManager.getAllCellInfo();
            }
            if (cellInfo != null) {
                if (!cellInfo.isEmpty()) {
                    for (CellInfo tmpcell : cellInfo) {
                        if (tmpcell instanceof CellInfoCdma) {
                            CellInfoCdma cellinfocdma = (CellInfoCdma) tmpcell;
                            // The first registered CDMA cell becomes the primary with no PLMN
                            // comparison, and no other primary is added once one exists.
                            if (cellinfocdma.isRegistered() && !hasPrimaryServing(cellList)) {
                                int realBandwidth = -1;
                                // A single-carrier primary gets a real bandwidth only when the
                                // pool holds exactly one value. For example [10000] gives 10000,
                                // while [10000, 5000] or a null pool gives -1.
                                if (cellBandwidthsAvail != null && cellBandwidthsAvail.size() == 1) {
                                    realBandwidth = cellBandwidthsAvail.get(0);
                                }
                                cellList.add(new CdmaCellEntry("PrimaryServing", cellinfocdma, realBandwidth));
                            }
                            // Keys are written for any cell whose identity equals cid or that is
                            // registered. Because the loop goes on, the last such cell in the list
                            // decides the final values of keys 18 to 20.
                            if (jin != null && (cid == cellinfocdma.getCellIdentity().getBasestationId() ||
                                    cellinfocdma.isRegistered())) {
                                try {
                                    jin.put("18", cellinfocdma.getCellSignalStrength().getDbm());
                                    jin.put("19", cellinfocdma.getCellSignalStrength().getAsuLevel());
                                    jin.put("20", "cdma");

                                    // Key 47 gets the string "0" for CDMA, while the WCDMA and GSM
                                    // branches store their numeric PSC there.
                                    jin.put("47", "0");
                                    jin.put("201", cellinfocdma.getCellIdentity().getBasestationId());
                                    jin.put("202", cellinfocdma.getCellIdentity().getLatitude() + " " + cellinfocdma.getCellIdentity().getLongitude());
                                    jin.put("203", cellinfocdma.getCellIdentity().getNetworkId());
                                    jin.put("204", cellinfocdma.getCellIdentity().getSystemId());
                                    jin.put("205", cellinfocdma.getCellSignalStrength().getCdmaDbm());
                                    jin.put("206", cellinfocdma.getCellSignalStrength().getCdmaEcio());
                                    jin.put("207", cellinfocdma.getCellSignalStrength().getCdmaLevel());
                                    jin.put("208", cellinfocdma.getCellSignalStrength().getEvdoDbm());
                                    jin.put("209", cellinfocdma.getCellSignalStrength().getEvdoEcio());
                                    jin.put("210", cellinfocdma.getCellSignalStrength().getEvdoLevel());
                                    jin.put("211", cellinfocdma.getCellSignalStrength().getEvdoSnr());
                                    jin.put("212", cellinfocdma.getCellSignalStrength().getLevel());
                                } catch (JSONException ignored) {
                                }
                            }
                        } else if (tmpcell instanceof CellInfoWcdma) {
                            CellInfoWcdma cellinfowcdma = (CellInfoWcdma) tmpcell;
                            if (cellinfowcdma.isRegistered() && !hasPrimaryServing(cellList)) {
                                int realBandwidth = -1;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    // Below Q the int MCC and MNC are joined, so 234 and 15 give
                                    // "23415". From Q the string getters keep any leading zero in
                                    // the MNC.
                                    PLMN = cellinfowcdma.getCellIdentity().getMcc() + "" + cellinfowcdma.getCellIdentity().getMnc();
                                } else {
                                    PLMN = cellinfowcdma.getCellIdentity().getMccString() + cellinfowcdma.getCellIdentity().getMncString();
                                }
                                // A registered cell whose PLMN differs from the SIM's adds no
                                // entry, but the JSON keys below are still written for it.
                                if (PLMN.equals(simPlmn)) {
                                    if (cellBandwidthsAvail != null && cellBandwidthsAvail.size() == 1) {
                                        realBandwidth = cellBandwidthsAvail.get(0);
                                    }
                                    cellList.add(new WcdmaCellInfo("PrimaryServing", cellinfowcdma, realBandwidth));
                                }
                            }
                            // For WCDMA the cid parameter is compared with the UMTS cell id, and
                            // key 47 then takes the cell's PSC.
                            if (jin != null && (cid == cellinfowcdma.getCellIdentity().getCid() ||
                                    cellinfowcdma.isRegistered())) {
                                try {
                                    jin.put("18", cellinfowcdma.getCellSignalStrength().getDbm());
                                    jin.put("19", cellinfowcdma.getCellSignalStrength().getAsuLevel());
                                    jin.put("20", "wcdma");
                                    jin.put("47", cellinfowcdma.getCellIdentity().getPsc());
                                    jin.put("213", cellinfowcdma.getCellIdentity().getCid());
                                    jin.put("214", cellinfowcdma.getCellIdentity().getLac());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        jin.put("215", cellinfowcdma.getCellIdentity().getMccString());
                                        jin.put("216", cellinfowcdma.getCellIdentity().getMncString());
                                    } else {
                                        jin.put("215", cellinfowcdma.getCellIdentity().getMcc());
                                        jin.put("216", cellinfowcdma.getCellIdentity().getMnc());
                                    }
                                    //uarfcn
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        jin.put("217", cellinfowcdma.getCellIdentity().getUarfcn());
                                    }

                                    jin.put("218", cellinfowcdma.getCellSignalStrength().getLevel());
                                } catch (JSONException ignored) {
                                }
                            }
                        } else if (tmpcell instanceof CellInfoGsm) {
                            CellInfoGsm cellinfogsm = (CellInfoGsm) tmpcell;
                            if (cellinfogsm.isRegistered() && !hasPrimaryServing(cellList)) {
                                int realBandwidth = -1;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    // Built the same way as the WCDMA PLMN, with int getters below
                                    // Q and string getters from Q, so the result is comparable
                                    // with a simPlmn made the same way.
                                    PLMN = cellinfogsm.getCellIdentity().getMcc() + "" + cellinfogsm.getCellIdentity().getMnc();
                                } else {
                                    PLMN = cellinfogsm.getCellIdentity().getMccString() + cellinfogsm.getCellIdentity().getMncString();
                                }
                                // As with WCDMA, only a GSM cell on the SIM's PLMN becomes the
                                // primary. The bandwidth rule of one pool value or -1 is the same.
                                if (PLMN.equals(simPlmn)) {
                                    if (cellBandwidthsAvail != null && cellBandwidthsAvail.size() == 1) {
                                        realBandwidth = cellBandwidthsAvail.get(0);
                                    }
                                    cellList.add(new GsmCellEntry("PrimaryServing", cellinfogsm, realBandwidth));
                                }
                            }
                            // GSM cells match the cid parameter against the GSM cell id. Timing
                            // advance under key 226 is only read from API 26.
                            if (jin != null && (cid == cellinfogsm.getCellIdentity().getCid() ||
                                    cellinfogsm.isRegistered())) {
                                try {
                                    jin.put("18", cellinfogsm.getCellSignalStrength().getDbm());
                                    jin.put("19", cellinfogsm.getCellSignalStrength().getAsuLevel());
                                    jin.put("20", "gsm");
                                    jin.put("47", cellinfogsm.getCellIdentity().getPsc());
                                    jin.put("219", cellinfogsm.getCellIdentity().getCid());
                                    jin.put("220", cellinfogsm.getCellIdentity().getLac());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        jin.put("221", cellinfogsm.getCellIdentity().getMccString());
                                        jin.put("222", cellinfogsm.getCellIdentity().getMncString());
                                    } else {
                                        jin.put("221", cellinfogsm.getCellIdentity().getMcc());
                                        jin.put("222", cellinfogsm.getCellIdentity().getMnc());
                                    }

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        //arfcn
                                        jin.put("223", cellinfogsm.getCellIdentity().getArfcn());
                                        //bsic
                                        jin.put("224", cellinfogsm.getCellIdentity().getBsic());
                                    }
                                    jin.put("225", cellinfogsm.getCellSignalStrength().getLevel());

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        jin.put("226", cellinfogsm.getCellSignalStrength().getTimingAdvance());
                                    }
                                } catch (JSONException ignored) {
                                }
                            }
                        } else if (tmpcell instanceof CellInfoLte) {
                            CellInfoLte cellinfolte = (CellInfoLte) tmpcell;
                            // The entry logic needs getEarfcn from API 24. Below that, LTE cells
                            // still write their JSON keys but never join cellList.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // An EARFCN already taken by an earlier LTE entry is skipped, so a
                                // second report on the same channel adds nothing.
                                if (!usedEarfcns.contains(cellinfolte.getCellIdentity().getEarfcn())) {
                                    if (cellinfolte.isRegistered()) {
                                        // This branch does not check hasPrimaryServing. Each
                                        // registered LTE cell on the SIM's PLMN with a new EARFCN
                                        // is added as PrimaryServing.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                            PLMN = cellinfolte.getCellIdentity().getMcc() + "" + cellinfolte.getCellIdentity().getMnc();
                                        } else {
                                            PLMN = cellinfolte.getCellIdentity().getMccString() + cellinfolte.getCellIdentity().getMncString();
                                        }
                                        if (PLMN.equals(simPlmn)) {
                                            // findLteBand gets the current pool, so the bandwidth
                                            // it chooses depends on which values earlier cells
                                            // have already taken.
                                            cellList.add(new LteCellEntry("PrimaryServing",
                                                    cellinfolte, bandResolver.findLteBand(cellinfolte.getCellIdentity(), cellBandwidthsAvail)));
                                            if (cellBandwidthsAvail != null && !cellBandwidthsAvail.isEmpty()) {
                                                // The cell claims the bandwidth its identity reports,
                                                // which is the one LteCellEntry gives a primary cell,
                                                // from the pool, so that later secondary cells cannot match
                                                // the same reported bandwidth again. The cast to
                                                // Integer makes this remove the first equal value
                                                // instead of the element at that index, and only one
                                                // copy of a duplicated bandwidth is removed.
                                                cellBandwidthsAvail.remove((Integer) (cellinfolte.getCellIdentity().getBandwidth()));
                                            }
                                            // Recording the EARFCN only after a successful add
                                            // means a registered cell on a foreign PLMN does not
                                            // block a later cell on the same channel.
                                            usedEarfcns.add(cellinfolte.getCellIdentity().getEarfcn());
                                            networkType = 1;
                                        }
                                    } else {
                                        // Non-registered LTE cells become secondaries only when
                                        // the raw array exists and does not hold exactly one
                                        // value. The raw length is used, not the pool: raw {20000,
                                        // 50} has length 2 and passes although the pool holds only
                                        // [20000].
                                        if (FireProbeApp.cellBandwidths != null &&
                                                FireProbeApp.cellBandwidths.length != 1) {
                                            BandEntry lteBandEntry = bandResolver.findLteBand(cellinfolte.getCellIdentity(),
                                                    cellBandwidthsAvail);
                                            // A bandwidth of zero or less means no match was
                                            // found, so the cell adds no entry and keeps neither
                                            // its EARFCN nor a bandwidth.
                                            if (lteBandEntry.getBandwidth() > 0) {
                                                // A resolved bandwidth of exactly 99999 labels the
                                                // entry SecondaryServingCandidate rather than
                                                // SecondaryServing. countServingCells then leaves it
                                                // out of the count.
                                                cellList.add(new LteCellEntry(lteBandEntry.getBandwidth() != 99999 ? "SecondaryServing" : "SecondaryServingCandidate",
                                                        cellinfolte, lteBandEntry));
                                                if (cellBandwidthsAvail != null && !cellBandwidthsAvail.isEmpty()) {
                                                    // The Integer cast removes the first value equal to
                                                    // the matched bandwidth. If that value is not in the
                                                    // pool, nothing changes.
                                                    cellBandwidthsAvail.remove((Integer) (lteBandEntry.getBandwidth()));
                                                }
                                                usedEarfcns.add(cellinfolte.getCellIdentity().getEarfcn());
                                            }
                                        }
                                    }
                                }
                            }
                            // LTE cells match the cid parameter against the E-UTRAN cell identity
                            // (CI), and key 47 is fixed at "0".
                            if (jin != null && (cid == cellinfolte.getCellIdentity().getCi() ||
                                    cellinfolte.isRegistered())) {
                                try {
                                    jin.put("18", cellinfolte.getCellSignalStrength().getDbm());
                                    jin.put("19", cellinfolte.getCellSignalStrength().getAsuLevel());
                                    jin.put("20", "lte");
                                    jin.put("47", "0");

                                    jin.put("227", cellinfolte.getCellIdentity().getCi());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        jin.put("228", cellinfolte.getCellIdentity().getMccString());
                                        jin.put("229", cellinfolte.getCellIdentity().getMncString());
                                    } else {
                                        jin.put("228", cellinfolte.getCellIdentity().getMcc());
                                        jin.put("229", cellinfolte.getCellIdentity().getMnc());
                                    }
                                    jin.put("230", cellinfolte.getCellIdentity().getPci());
                                    jin.put("231", cellinfolte.getCellIdentity().getTac());

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        //earfcn
                                        jin.put("232", cellinfolte.getCellIdentity().getEarfcn());
                                    }
                                    //bandwith
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        // Key 243 is the bandwidth the cell identity reports,
                                        // independent of any value findLteBand resolved from the
                                        // pool.
                                        jin.put("243", cellinfolte.getCellIdentity().getBandwidth());
                                    }
                                    jin.put("233", cellinfolte.getCellSignalStrength().getLevel());
                                    //timing_advance
                                    jin.put("234", cellinfolte.getCellSignalStrength().getTimingAdvance());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        //cqi
                                        jin.put("235", cellinfolte.getCellSignalStrength().getCqi());
                                        //Rsrp
                                        jin.put("236", cellinfolte.getCellSignalStrength().getRsrp());
                                        //Rsrq
                                        jin.put("237", cellinfolte.getCellSignalStrength().getRsrq());
                                        //Rssnr
                                        jin.put("238", cellinfolte.getCellSignalStrength().getRssnr());
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        //Rssi
                                        jin.put("271", cellinfolte.getCellSignalStrength().getRssi());
                                    }
                                } catch (JSONException ignored) {
                                }
                            }
                        } else if (tmpcell instanceof CellInfoTdscdma) {
                            CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) tmpcell;
                            // The TD-SCDMA primary follows the one-primary rule and the
                            // single-value bandwidth rule of the CDMA, WCDMA and GSM branches.
                            if (cellInfoTdscdma.isRegistered() && !hasPrimaryServing(cellList)) {
                                // Before API 29 this stays empty, so a TD-SCDMA cell only matches
                                // when simPlmn is empty too.
                                PLMN = "";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    PLMN = cellInfoTdscdma.getCellIdentity().getMccString() + cellInfoTdscdma.getCellIdentity().getMncString();
                                }
                                if (PLMN.equals(simPlmn)) {
                                    int realBandwidth = -1;
                                    if (cellBandwidthsAvail != null && cellBandwidthsAvail.size() == 1) {
                                        realBandwidth = cellBandwidthsAvail.get(0);
                                    }
                                    cellList.add(new TdscdmaCellInfo("PrimaryServing", cellInfoTdscdma, realBandwidth));
                                }
                            }
                            if (jin != null && (cid == cellInfoTdscdma.getCellIdentity().getCid() ||
                                    cellInfoTdscdma.isRegistered())) {
                                try {
                                    jin.put("18", cellInfoTdscdma.getCellSignalStrength().getDbm());
                                    jin.put("19", cellInfoTdscdma.getCellSignalStrength().getAsuLevel());
                                    jin.put("20", "tdscdma");
                                    jin.put("47", "0");
                                    jin.put("244", cellInfoTdscdma.getCellIdentity().getCid());
                                    jin.put("245", cellInfoTdscdma.getCellIdentity().getMccString());
                                    jin.put("246", cellInfoTdscdma.getCellIdentity().getMncString());
                                    jin.put("247", cellInfoTdscdma.getCellIdentity().getCpid());
                                    jin.put("248", cellInfoTdscdma.getCellIdentity().getLac());
                                    jin.put("249", cellInfoTdscdma.getCellIdentity().getMobileNetworkOperator());
                                    jin.put("250", cellInfoTdscdma.getCellIdentity().getUarfcn());
                                    jin.put("251", cellInfoTdscdma.getCellSignalStrength().getLevel());
                                    jin.put("252", cellInfoTdscdma.getCellSignalStrength().getAsuLevel());
                                    jin.put("253", cellInfoTdscdma.getCellSignalStrength().getDbm());
                                    jin.put("254", cellInfoTdscdma.getCellSignalStrength().getRscp());
                                } catch (JSONException ignored) {
                                }
                            }
                        } else if (tmpcell instanceof CellInfoNr) {
                            CellInfoNr cellinfoNR = (CellInfoNr) tmpcell;
                            // getCellIdentity is cast to CellIdentityNr to reach the NR-ARFCN,
                            // which is read for every NR cell before any filtering.
                            int nrarfcn = ((CellIdentityNr) cellinfoNR.getCellIdentity()).getNrarfcn();
                            // Each NR-ARFCN is taken only once, and only when the bandwidth list
                            // does not hold exactly one entry.
                            if (FireProbeApp.cellBandwidths != null &&
                                    FireProbeApp.cellBandwidths.length != 1 && !usedNrarfcns.contains(nrarfcn)) {
                                // findNrBand, like findLteBand, receives the current pool, so the
                                // order of cells in the list affects which bandwidths they get.
                                BandEntry bandEntry =
                                        bandResolver.findNrBand((CellIdentityNr)
                                                        cellinfoNR.getCellIdentity(),
                                                cellBandwidthsAvail);
                                if (bandEntry.getBandwidth() > 0) {
                                    // A cell whose connection status is neither primary nor
                                    // secondary serving still uses up its bandwidth and NR-ARFCN
                                    // below, but adds no entry.
                                    if (cellinfoNR.getCellConnectionStatus() ==
                                            CellInfo.CONNECTION_PRIMARY_SERVING) {
                                        cellList.add(new NrCellEntry("PrimaryServing",
                                                cellinfoNR, bandEntry));
                                    } else {
                                        if (cellinfoNR.getCellConnectionStatus() ==
                                                CellInfo.CONNECTION_SECONDARY_SERVING) {
                                            cellList.add(new NrCellEntry("SecondaryServing",
                                                    cellinfoNR, bandEntry));
                                        }
                                    }
                                    // The matched bandwidth leaves the pool by value, as in the
                                    // LTE branch, so a later LTE or NR cell cannot claim it again.
                                    if (cellBandwidthsAvail != null && !cellBandwidthsAvail.isEmpty()) {
                                        cellBandwidthsAvail.remove((Integer) (bandEntry.getBandwidth()));
                                    }
                                    usedNrarfcns.add(nrarfcn);
                                }
                            }
                            // Unlike the other branches, NR keys are written only for registered
                            // cells. The cid parameter plays no part here.
                            if (jin != null && cellinfoNR.isRegistered()) {
                                try {
                                    // This range test can set bNR even when cs gave no NR reading,
                                    // and it never clears a bNR already set from cs.
                                    if (((CellSignalStrengthNr) cellinfoNR.getCellSignalStrength()).getSsRsrp() >= -140 &&
                                            ((CellSignalStrengthNr) cellinfoNR.getCellSignalStrength()).getSsRsrp() <= -44) {
                                        bNR = true;
                                    }
                                    jin.put("18",
                                            cellinfoNR.getCellSignalStrength().getDbm());
                                    jin.put("19",
                                            cellinfoNR.getCellSignalStrength().getAsuLevel());
                                    jin.put("20", "nr");
                                    jin.put("47", "0");
                                    jin.put("255",
                                            ((CellIdentityNr) cellinfoNR.getCellIdentity()).getNci());

                                    jin.put("256",
                                            ((CellIdentityNr) cellinfoNR.getCellIdentity()).getMccString());
                                    jin.put("257",
                                            ((CellIdentityNr) cellinfoNR.getCellIdentity()).getMncString());
                                    jin.put("258",
                                            ((CellIdentityNr) cellinfoNR.getCellIdentity()).getNrarfcn());
                                    jin.put("259",
                                            ((CellIdentityNr) cellinfoNR.getCellIdentity()).getPci());
                                    //tac
                                    jin.put("260",
                                            ((CellIdentityNr) cellinfoNR.getCellIdentity()).getTac());
                                    jin.put("261",
                                            cellinfoNR.getCellIdentity().getOperatorAlphaLong());
                                    jin.put("262",
                                            cellinfoNR.getCellSignalStrength().getLevel());
                                    jin.put("263",
                                            cellinfoNR.getCellSignalStrength().getAsuLevel());
                                    jin.put("264",
                                            cellinfoNR.getCellSignalStrength().getDbm());
                                    jin.put("265",
                                            ((CellSignalStrengthNr) cellinfoNR.getCellSignalStrength()).getCsiRsrp());
                                    jin.put("266",
                                            ((CellSignalStrengthNr) cellinfoNR.getCellSignalStrength()).getCsiRsrq());
                                    jin.put("267",
                                            ((CellSignalStrengthNr) cellinfoNR.getCellSignalStrength()).getCsiSinr());
                                    jin.put("268",
                                            ((CellSignalStrengthNr) cellinfoNR.getCellSignalStrength()).getSsRsrp());
                                    jin.put("269",
                                            ((CellSignalStrengthNr) cellinfoNR.getCellSignalStrength()).getSsRsrq());
                                    jin.put("270",
                                            ((CellSignalStrengthNr) cellinfoNR.getCellSignalStrength()).getSsSinr());
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no PrimaryServing entry, every entry is relabelled ServingCandidate, including
        // SecondaryServing and SecondaryServingCandidate ones. For example, two non-registered LTE
        // secondaries and no primary both become candidates, and countServingCells then gives 0.
        if (!hasPrimaryServing(cellList)) {
            markServingCandidates(cellList);
        }
        // The extra NR entries from cellSignalStrengths are added only when an NR cell is already
        // in the list, and they are added after the downgrade above. This means they always stay
        // SecondaryServing.
        if (containsNrCell(cellList) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                cellSignalStrengths != null &&
                !cellSignalStrengths.isEmpty()) {

            for (Object o : cellSignalStrengths) {
                // Only CellSignalStrengthNr items become entries. These entries carry the strength
                // alone, with no cell identity, and other types in the list are ignored.
                if (o instanceof CellSignalStrengthNr) {
                    cellList.add(new NrCellEntry("SecondaryServing",
                            ((CellSignalStrengthNr) o)));
                }
            }
        }

        // The reported array is built from the raw values with the same range filter as the pool,
        // so it keeps every valid bandwidth, including those that cells used up.
        JSONArray bandwidths = new JSONArray();
        if(FireProbeApp.cellBandwidths!=null &&
                FireProbeApp.cellBandwidths.length > 0) {
            for (int bwVal : FireProbeApp.cellBandwidths) {
                if (bwVal > 100 && bwVal <= 100000) {
                    bandwidths.put(bwVal);
                }
            }
        }

        // 10 is added for LTE, 1 when the NR signal is in range
        int nrSignal = bNR ? 1 : 0;
        // Examples: networkType 1 with bNR true gives 11, networkType 1 with bNR false gives 10,
        // networkType 0 with bNR true gives 1, and both off gives 0.
        int connectionType = networkType != 0 ? nrSignal + 10 : nrSignal;

        JSONObject jRadio = new JSONObject();
        JSONObject jGeneral = new JSONObject();
        JSONArray jCellArray = new JSONArray();
        // carrierCount takes the larger of the serving entries and the valid bandwidths. One
        // primary and one secondary with bandwidths [20000, 10000, 5000] gives 3, while candidates
        // add nothing to the first figure.
        try {
            //general
            jGeneral.put("carrierCount", Math.max(countServingCells(cellList),
                    bandwidths.length()));
            jGeneral.put("connectionType", NetworkUtils.describeConnectionType(context, connectionType));
            jGeneral.put("bandwidths", bandwidths);
            // ca_state and nr_state_connected are copied from static fields on FireProbeApp as
            // they stand at the moment of this call.
            jGeneral.put("ca_state", (FireProbeApp.carrierAggregationOn));
            jGeneral.put("nr_state_connected", FireProbeApp.nrStateConnected);

            // Each entry serialises itself through toJson, so the fields inside "cells" are
            // decided by the CellEntry classes and not here.
            if(!cellList.isEmpty()) {
                for (CellEntry oneCE : cellList) {
                    JSONObject jCell = oneCE.toJson();
                    jCellArray.put(jCell);
                }
            }
            jRadio.put("general", jGeneral);
            jRadio.put("cells", jCellArray);
            // The radio object is built even when jin is null and is then dropped. The returned
            // connection type is the same in both cases.
            if (jin != null) {
                jin.put("radio", jRadio);
            }
        }catch(JSONException exc) {
            //pass
        }

        return connectionType;
    }
    
    /**
     * Appends one timestamped line to a file in the app's internal files directory, but only while
     * FireProbeApp.debugLogging is on. Each call opens, writes and closes its own writer, and any
     * IOException drops that line without notice.
     */
    public static void appendLog(Context context, String text, String fileName)
    {
        if (FireProbeApp.debugLogging) {
            Calendar calendar = Calendar.getInstance();
            // The stamp uses day.month.two-digit-year and 24-hour time, formatted in the default
            // locale and followed by " | " and the text.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault());
            String dateString = format.format(calendar.getTime());
            // fileName is resolved under getFilesDir, so a name containing a path separator points
            // into a subfolder of that directory.
            File logFile = new File(context.getFilesDir(), fileName);
            if (!logFile.exists())
            {
                try
                {
                    logFile.createNewFile();
                }
                catch (IOException e)
                {
                }
            }
            // Opening the writer in append mode keeps earlier lines. An exception from append or
            // newLine skips close, and the line may be lost.
            try
            {
                //BufferedWriter for performance, true to set append to file flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(dateString + " | " + text);
                buf.newLine();
                buf.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Empties the named file by opening it without append and writing nothing, and only while
     * debugLogging is on.
     */
    public static void clearFile(Context context, String fileName)
    {
        if (FireProbeApp.debugLogging) {
            File logFile = new File(context.getFilesDir(), fileName);
            if (!logFile.exists())
            {
                try
                {
                    logFile.createNewFile();
                }
                catch (IOException e)
                {
                }
            }
            // Opening with append set to false truncates the file to zero length before the empty
            // write.
            try
            {
                //false to overwrite the file
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, false));
                buf.write("");
                buf.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Returns the whole file with every line ending in '\n', or an empty string while debugLogging
     * is off. openFileInput sits outside the try, so a missing file throws FileNotFoundException
     * to the caller.
     */
    public static String readFileText(Context context, String fileName) throws FileNotFoundException
    {
        String fileContent = "";
        if (FireProbeApp.debugLogging) {
            FileInputStream fis = context.openFileInput(fileName);
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(isr)) {
                String line = reader.readLine();
                while (line != null) {
                    // Original line endings are replaced by '\n', so a file ending in "\r\n" comes
                    // back ending in a single '\n'.
                    sb.append(line).append('\n');
                    line = reader.readLine();
                }
            } catch (IOException e) {
                // keep what was read so far
            } catch (Throwable e) {
                // keep what was read so far
            } finally {
                // Assigning in finally returns whatever was read before an IOException or other
                // Throwable, and the catches above keep it from propagating.
                fileContent = sb.toString();
            }
        }
        return fileContent;
    }

    /**
     * Reads the raw capitals resource as UTF-8 text, one '\n' per line. openRawResource is outside
     * the try, so a missing resource throws to the caller.
     */
    public static String readCapitalsResource(Context context) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.capitals);
        InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(isr)) {
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append('\n');
                line = reader.readLine();
            }
        } catch (IOException e) {
            // keep what was read so far
        } finally {
            // Returning from finally returns the text gathered so far and discards any exception
            // thrown inside the try.
            return sb.toString();
        }
    }

    // returns lat, long, zoom
    public static double[] getCapitalCoordinates(Context context) {
        // Latitude 91 and longitude 181 lie outside the valid ranges of -90 to 90 and -180 to 180.
        // They, and zoom -1, are returned unchanged whenever no capital is found.
        double lat = 91;
        double lon = 181;
        double zoom = -1;
        String countryIso = CellNetworkInfo.getCountryCode(context);
        // Uppercasing with Locale.ROOT gives the same result whatever the device language, so "de"
        // becomes "DE". The fallback "unknown" becomes "UNKNOWN" and is not expected as a key.
        countryIso = countryIso.toUpperCase(Locale.ROOT);
        try {
            String capitalsJson = CellNetworkInfo.readCapitalsResource(context);
            if (!TextUtils.isEmpty(capitalsJson)) {
                JSONObject capitals = new JSONObject(capitalsJson);
                // The resource is expected to be a JSON object keyed by country code, each value
                // holding a "capital" object with lat, lon and zoom.
                if (!capitals.isNull(countryIso)) {
                    JSONObject isoJson = capitals.optJSONObject(countryIso);
                    if (isoJson != null && !isoJson.isNull("capital")) {
                        isoJson = isoJson.optJSONObject("capital");
                        if (isoJson != null) {
                            // optDouble keeps the default for a missing or non-numeric field, so a
                            // capital with lat and lon but no zoom returns -1 for zoom.
                            lat = isoJson.optDouble("lat", lat);
                            lon = isoJson.optDouble("lon", lon);
                            zoom = isoJson.optDouble("zoom", zoom);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            //pass
        }
        return new double[]{lat, lon, zoom};
    }

    /**
     * Returns the default data subscription id. It uses the public call from API 24 and falls back
     * to a reflective getDefaultDataSubId on the manager. INVALID_SUBSCRIPTION_ID means both
     * failed.
     */
    public static int getDefaultSubId(final SubscriptionManager subscriptionManager) {
        // An invalid id from the public call also moves on to the reflective path, not only older
        // API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (dataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                return dataSubId;
            }
        }
        // subscriptionManager is dereferenced only on this path. The NullPointerException a null
        // manager would cause is not one of the caught types.
        try {
            final Method getDefaultDataSubId = Class.forName(subscriptionManager.getClass().getName())
                    .getMethod("getDefaultDataSubId");
            // The Object from invoke is unboxed to int. A non-Integer result throws
            // ClassCastException, which is not caught here.
            return (int) getDefaultDataSubId.invoke(subscriptionManager);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
    }

    /**
     * Returns one signal field as a string, chosen by format: 0 is dBm, 1 is ASU, 2 is the
     * technology name. For LTE, 3 to 7 give CQI, RSRP, RSRQ, RSSNR and RSSI, and 8 gives the
     * EARFCN in the cell-list pass only. The cell list is applied after cs, so for format 4 a cs
     * RSRP of -95 and a registered LTE cell with -97 return "-97".
     */
    public static String getSignalField(Context context, int cid, int psc, int format, CellSignalStrength cs, List cellInfoList) {
        String returnValue = "";
        // The cs pass leaves an empty string for formats its technology does not cover, for
        // example format 4 with a GSM cs.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cs != null) {
            if (cs instanceof CellSignalStrengthCdma) {
                CellSignalStrengthCdma tmpcs = (CellSignalStrengthCdma) cs;
                if (format == 0) {
                    returnValue = Integer.valueOf(tmpcs.getDbm()).toString();
                } else if (format == 1) {
                    returnValue = Integer.valueOf(tmpcs.getAsuLevel()).toString();
                } else if (format == 2) {
                    returnValue = "cdma";
                }
            } else if (cs instanceof CellSignalStrengthWcdma) {
                CellSignalStrengthWcdma tmpcs = (CellSignalStrengthWcdma) cs;
                if (format == 0) {
                    returnValue = Integer.valueOf(tmpcs.getDbm()).toString();
                } else if (format == 1) {
                    returnValue = Integer.valueOf(tmpcs.getAsuLevel()).toString();
                } else if (format == 2) {
                    returnValue = "wcdma";
                }
            } else if (cs instanceof CellSignalStrengthGsm) {
                CellSignalStrengthGsm tmpcs = (CellSignalStrengthGsm) cs;
                if (format == 0) {
                    returnValue = Integer.valueOf(tmpcs.getDbm()).toString();
                } else if (format == 1) {
                    returnValue = Integer.valueOf(tmpcs.getAsuLevel()).toString();
                } else if (format == 2) {
                    returnValue = "gsm";
                }
            } else if (cs instanceof CellSignalStrengthLte) {
                CellSignalStrengthLte tmpcs = (CellSignalStrengthLte) cs;
                if (format == 0) {
                    returnValue = Integer.valueOf(tmpcs.getDbm()).toString();
                } else if (format == 1) {
                    returnValue = Integer.valueOf(tmpcs.getAsuLevel()).toString();
                } else if (format == 2) {
                    returnValue = "lte";
                } else if (format == 3) {
                    returnValue = Integer.valueOf(tmpcs.getCqi()).toString();
                } else if (format == 4) {
                    returnValue = Integer.valueOf(tmpcs.getRsrp()).toString();
                } else if (format == 5) {
                    returnValue = Integer.valueOf(tmpcs.getRsrq()).toString();
                } else if (format == 6) {
                    returnValue = Integer.valueOf(tmpcs.getRssnr()).toString();
                } else if (format == 7) {
                    returnValue = Integer.valueOf(tmpcs.getRssi()).toString();
                }
            } else if (cs instanceof CellSignalStrengthTdscdma) {
                CellSignalStrengthTdscdma tmpcs = (CellSignalStrengthTdscdma) cs;
                if (format == 0) {
                    returnValue = Integer.valueOf(tmpcs.getDbm()).toString();
                } else if (format == 1) {
                    returnValue = Integer.valueOf(tmpcs.getAsuLevel()).toString();
                } else if (format == 2) {
                    returnValue = "tdscdma";
                }
            } else if (cs instanceof CellSignalStrengthNr) {
                CellSignalStrengthNr tmpcs = (CellSignalStrengthNr) cs;
                if (format == 0) {
                    returnValue = Integer.valueOf(tmpcs.getDbm()).toString();
                } else if (format == 1) {
                    returnValue = Integer.valueOf(tmpcs.getAsuLevel()).toString();
                } else if (format == 2) {
                    returnValue = "nr";
                }
            }
        }
        // Without fine location only the cs pass counts. With it, every matching cell overwrites
        // the result in turn, so the last match in the list decides.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            List<CellInfo> cellInfo = null;
            if (cellInfoList != null && !cellInfoList.isEmpty()) {
                cellInfo = cellInfoList;
            } else {
                cellInfo = telephonyManager.getAllCellInfo();
            }
            if (cellInfo != null) {
                if (!cellInfo.isEmpty()) {
                    for (CellInfo tmpcell : cellInfo) {
                        if (tmpcell instanceof CellInfoCdma) {
                            CellInfoCdma cellinfocdma = (CellInfoCdma) tmpcell;
                            // A matching cell with a format it does not support writes an empty
                            // string. An earlier LTE value for format 3 is therefore wiped by a
                            // later registered GSM cell.
                            if (cid == cellinfocdma.getCellIdentity().getBasestationId() ||
                                    cellinfocdma.isRegistered()) {
                                if (format == 0) {
                                    returnValue = Integer.valueOf(cellinfocdma.getCellSignalStrength().getDbm()).toString();
                                } else if (format == 1) {
                                    returnValue = Integer.valueOf(cellinfocdma.getCellSignalStrength().getAsuLevel()).toString();
                                } else if (format == 2) {
                                    returnValue = "cdma";
                                } else {
                                    returnValue = "";
                                }
                            }
                        } else if (tmpcell instanceof CellInfoWcdma) {
                            CellInfoWcdma cellinfowcdma = (CellInfoWcdma) tmpcell;
                            if (cid == cellinfowcdma.getCellIdentity().getCid() ||
                                    cellinfowcdma.isRegistered()) {
                                if (format == 0) {
                                    returnValue = Integer.valueOf(cellinfowcdma.getCellSignalStrength().getDbm()).toString();
                                } else if (format == 1) {
                                    returnValue = Integer.valueOf(cellinfowcdma.getCellSignalStrength().getAsuLevel()).toString();
                                } else if (format == 2) {
                                    returnValue = "wcdma";
                                } else {
                                    returnValue = "";
                                }
                            }
                        } else if (tmpcell instanceof CellInfoGsm) {
                            CellInfoGsm cellinfogsm = (CellInfoGsm) tmpcell;
                            if (cid == cellinfogsm.getCellIdentity().getCid() ||
                                    cellinfogsm.isRegistered()) {
                                if (format == 0) {
                                    returnValue = Integer.valueOf(cellinfogsm.getCellSignalStrength().getDbm()).toString();
                                } else if (format == 1) {
                                    returnValue = Integer.valueOf(cellinfogsm.getCellSignalStrength().getAsuLevel()).toString();
                                } else if (format == 2) {
                                    returnValue = "gsm";
                                } else {
                                    returnValue = "";
                                }
                            }
                        } else if (tmpcell instanceof CellInfoLte) {
                            CellInfoLte cellinfolte = (CellInfoLte) tmpcell;
                            if (cid == cellinfolte.getCellIdentity().getCi() ||
                                    cellinfolte.isRegistered()) {
                                if (format == 0) {
                                    returnValue = Integer.valueOf(cellinfolte.getCellSignalStrength().getDbm()).toString();
                                } else if (format == 1) {
                                    returnValue = Integer.valueOf(cellinfolte.getCellSignalStrength().getAsuLevel()).toString();
                                } else if (format == 2) {
                                    returnValue = "lte";
                                } else if (format == 3) {
                                    //cqi
                                    returnValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                            ? Integer.valueOf(cellinfolte.getCellSignalStrength().getCqi()).toString() : "";
                                } else if (format == 4) {
                                    //Rsrp
                                    returnValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                            ? Integer.valueOf(cellinfolte.getCellSignalStrength().getRsrp()).toString() : "";
                                } else if (format == 5) {
                                    //Rsrq
                                    returnValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                            ? Integer.valueOf(cellinfolte.getCellSignalStrength().getRsrq()).toString() : "";
                                } else if (format == 6) {
                                    //Rssnr
                                    returnValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                            ? Integer.valueOf(cellinfolte.getCellSignalStrength().getRssnr()).toString() : "";
                                } else if (format == 7) {
                                    //Rssi
                                    returnValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                            ? Integer.valueOf(cellinfolte.getCellSignalStrength().getRssi()).toString() : "";
                                } else if (format == 8) {
                                    //earfcn
                                    returnValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                            ? Integer.valueOf(cellinfolte.getCellIdentity().getEarfcn()).toString() : "";
                                } else {
                                    returnValue = "";
                                }
                            }
                        } else if (tmpcell instanceof CellInfoTdscdma) {
                            CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) tmpcell;
                            if (cid == cellInfoTdscdma.getCellIdentity().getCid() ||
                                    cellInfoTdscdma.isRegistered()) {
                                if (format == 0) {
                                    returnValue = Integer.valueOf(cellInfoTdscdma.getCellSignalStrength().getDbm()).toString();
                                } else if (format == 1) {
                                    returnValue = Integer.valueOf(cellInfoTdscdma.getCellSignalStrength().getAsuLevel()).toString();
                                } else if (format == 2) {
                                    returnValue = "tdscdma";
                                } else {
                                    returnValue = "";
                                }
                            }
                        } else if (tmpcell instanceof CellInfoNr) {
                            CellInfoNr cellinfoNR = (CellInfoNr) tmpcell;
                            // As in putRadioInfo, NR cells match only when registered, and the cid
                            // parameter is not compared.
                            if (cellinfoNR.isRegistered()) {
                                if (format == 0) {
                                    returnValue = Integer.valueOf(cellinfoNR.getCellSignalStrength().getDbm()).toString();
                                } else if (format == 1) {
                                    returnValue = Integer.valueOf(cellinfoNR.getCellSignalStrength().getAsuLevel()).toString();
                                } else if (format == 2) {
                                    returnValue = "nr";
                                } else {
                                    returnValue = "";
                                }
                            }
                        }
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Every TelephonyManager read in this class goes through here. On API 26 and later with a
     * valid default data subscription, the manager is bound to that subscription, so a dual-SIM
     * device reports the data SIM.
     */
    public static TelephonyManager getTelephonyManager(Context mContext) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Below API 26, or without a default data subscription, the unbound system manager is
        // returned as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int dataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (dataSubscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                telephonyManager = telephonyManager.createForSubscriptionId(dataSubscriptionId);
            }
        }
        return telephonyManager;
    }

    /**
     * Returns true as soon as one entry's serving type is exactly "PrimaryServing". A null list
     * returns false.
     */
    public static boolean hasPrimaryServing(ArrayList<CellEntry> entries) {
        if (entries != null) {
            for (CellEntry entry : entries) {
                if (entry.getServingType().equals("PrimaryServing")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts entries labelled PrimaryServing or SecondaryServing. [PrimaryServing,
     * SecondaryServingCandidate, SecondaryServing] gives 2, and a null list gives 0.
     */
    public static int countServingCells(ArrayList<CellEntry> entries) {
        if (entries != null) {
            int servingCellsInfo = 0;
            for (CellEntry cellEntry : entries) {
                if (cellEntry.getServingType().equals("PrimaryServing") ||
                        cellEntry.getServingType().equals("SecondaryServing")) {
                    servingCellsInfo++;
                }
            }
            return servingCellsInfo;
        }
        return 0;
    }

    /**
     * Overwrites every entry's label with ServingCandidate, whatever it was before. putRadioInfo
     * calls this only when no primary was found.
     */
    public static void markServingCandidates(ArrayList<CellEntry> entries) {
        if (entries != null) {
            for (CellEntry entry : entries) {
                entry.setServingType("ServingCandidate");
            }
        }
    }

    /**
     * True when any entry's getTechnology() equals "nr" exactly. putRadioInfo uses this to decide
     * whether to add the strength-only NR entries.
     */
    public static boolean containsNrCell(ArrayList<CellEntry> entries) {
        if (entries != null) {
            for (CellEntry entry : entries) {
                if (entry.getTechnology().equals("nr")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses reflection to call getAvailableServices on a NetworkRegistrationInfo object and returns
     * true when the list holds service type 2. The first method found with that name decides the
     * result. A missing class, a failed call, a null list or a null element all end in the catch
     * and return false.
     */
    public static boolean isNrAvailable(Object networkRegistrationInfo) {
        try {
            final Method[] methods = Class.forName("android.telephony.NetworkRegistrationInfo")
                    .getDeclaredMethods();
            for (Method m : methods) {
                // Only methods declared on NetworkRegistrationInfo itself are searched, and the
                // loop returns from the first one named getAvailableServices.
                if (m.getName().equals("getAvailableServices")) {
                    m.setAccessible(true);
                    Object result = m.invoke(networkRegistrationInfo);
                    List<Integer> services = (List<Integer>) result;
                    for (Integer s : services) {
                        if (s == 2) { // service type 2: data
                            return true;
                        }
                    }
                    return false;
                }
            }
        } catch (Exception exc) {
            // everything remains false
        }
        return false;
    }

    /**
     * Calls the first method declared on the ServiceState's runtime class that is named
     * getNrStatus or getNrState, and compares its int result with 3. Methods inherited from
     * superclasses are not searched. Any reflection failure returns false.
     */
    public static boolean isNrConnectedState(ServiceState serviceState) {
        try {
            final Method[] methods = Class.forName(serviceState.getClass().getName())
                    .getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("getNrStatus") || m.getName().equals("getNrState")) {
                    m.setAccessible(true);
                    Object result = m.invoke(serviceState);
                    return ((int) result) == 3;             // 3 = NR connected
                }
            }
        } catch (Exception exc) {
            // return false
        }
        return false;
    }

    /**
     * Does the same check as isNrConnectedState, but first gets the ServiceState by reflectively
     * calling getServiceState on the manager's concrete class. getDeclaredMethod throws there if
     * that class does not declare it, and the result is false.
     */
    public static boolean isNrConnectedViaManager(TelephonyManager telephonyManager) {
        try {
            final Method getService = Class.forName(telephonyManager.getClass().getName())
                    .getDeclaredMethod("getServiceState");
            Object serviceState = getService.invoke(telephonyManager);
            // Now get getNrStatus from ServiceState using reflection again
            final Method[] methods = Class.forName(serviceState.getClass().getName())
                    .getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("getNrStatus") || m.getName().equals("getNrState")) {
                    m.setAccessible(true);
                    Object result = m.invoke(serviceState);
                    return ((int) result) == 3;             // 3 = NR connected
                }
            }
        } catch (Exception exc) {
            // return false
        }
        return false;
    }

    /**
     * Returns the int from a getNsaState method declared on the ServiceState's runtime class, or
     * -100 when no such method exists or the call fails.
     */
    public static int readNsaState(ServiceState serviceState) {
        try {
            final Method[] methods = Class.forName(serviceState.getClass().getName())
                    .getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("getNsaState")) {
                    m.setAccessible(true);
                    Object result = m.invoke(serviceState);
                    return ((Integer) result).intValue();
                }
            }
            // -100 is returned both when the method is absent and when an exception occurs, so
            // callers cannot tell those two cases apart.
            return -100;
        } catch (Exception exc) {
            return -100;
        }
    }

    /**
     * Same lookup as readNsaState, starting from the manager's getServiceState found by
     * reflection, and -100 on any failure.
     */
    public static int readNsaStateFromManager(TelephonyManager telephonyManager) {
        try {
            final Method getService = Class.forName(telephonyManager.getClass().getName())
                    .getDeclaredMethod("getServiceState");
            Object serviceState = getService.invoke(telephonyManager);
            final Method[] methods = Class.forName(serviceState.getClass().getName())
                    .getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("getNsaState")) {
                    m.setAccessible(true);
                    Object result = m.invoke(serviceState);
                    return ((Integer) result).intValue();
                }
            }
            return -100;
        } catch (Exception exc) {
            return -100;
        }
    }

    /**
     * Returns true when an entry from getNetworkRegistrationInfoList both offers service type 2
     * according to isNrAvailable and contains "nrState=CONNECTED" in its toString text. The result
     * therefore depends on the exact wording of that platform string.
     */
    public static boolean hasNrConnectedCell(ServiceState serviceState) {
        try {
            final Method[] methods = Class.forName(serviceState.getClass().getName())
                    .getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("getNetworkRegistrationInfoList")) {
                    m.setAccessible(true);
                    Object result = m.invoke(serviceState);
                    List networkRegistrationInfo = (List<Object>) result;
                    // A null or empty registration list falls through to false without an
                    // exception.
                    if (networkRegistrationInfo != null && !networkRegistrationInfo.isEmpty()) {
                        for (int i = 0; i < networkRegistrationInfo.size(); i++) {
                            if (isNrAvailable(networkRegistrationInfo.get(i)) &&
                                    networkRegistrationInfo.get(i).toString() != null &&
                                    networkRegistrationInfo.get(i).toString().contains("nrState=CONNECTED")) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // return false
        }
        return false;
    }

    /**
     * Same test as hasNrConnectedCell, applied to the ServiceState fetched from the manager by
     * reflection, and false on any failure.
     */
    public static boolean hasNrConnectedCellFromManager(TelephonyManager telephonyManager) {
        try {
            final Method getService = Class.forName(telephonyManager.getClass().getName())
                    .getDeclaredMethod("getServiceState");
            Object serviceState = getService.invoke(telephonyManager);
            final Method[] methods = Class.forName(serviceState.getClass().getName())
                    .getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("getNetworkRegistrationInfoList")) {
                    m.setAccessible(true);
                    Object result = m.invoke(serviceState);
                    List networkRegistrationInfo = (List<Object>) result;
                    if (networkRegistrationInfo != null && !networkRegistrationInfo.isEmpty()) {
                        for (int i = 0; i < networkRegistrationInfo.size(); i++) {
                            if (isNrAvailable(networkRegistrationInfo.get(i)) &&
                                    networkRegistrationInfo.get(i).toString() != null &&
                                    networkRegistrationInfo.get(i).toString().contains("nrState=CONNECTED")) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // return false
        }
        return false;
    }

    /**
     * Returns the int from a getHwNetworkType method declared on the ServiceState's runtime class.
     * It returns -100 when no such method is declared there or the call fails.
     */
    public static int readHwNetworkType(ServiceState serviceState) {
        try {
            final Method[] methods = Class.forName(serviceState.getClass().getName())
                    .getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("getHwNetworkType")) {
                    m.setAccessible(true);
                    Object result = m.invoke(serviceState);
                    return ((Integer) result).intValue();
                }
            }
            return -100;
        } catch (Exception exc) {
            return -100;
        }
    }

    /**
     * Same as readHwNetworkType but reaches the ServiceState through the manager's getServiceState
     * by reflection. -100 covers every failure.
     */
    public static int readHwNetworkTypeFromManager(TelephonyManager telephonyManager) {
        try {
            final Method getService = Class.forName(telephonyManager.getClass().getName())
                    .getDeclaredMethod("getServiceState");
            Object serviceState = getService.invoke(telephonyManager);
            final Method[] methods = Class.forName(serviceState.getClass().getName())
                    .getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("getHwNetworkType")) {
                    m.setAccessible(true);
                    Object result = m.invoke(serviceState);
                    return ((Integer) result).intValue();
                }
            }
            return -100;
        } catch (Exception exc) {
            return -100;
        }
    }

    /**
     * Looks up getLevel among the public methods of SignalStrength and its supertypes and returns
     * its result, or -1 when nothing is read.
     */
    public static int readSignalLevel(SignalStrength signal) {
        int signalLevel = -1;
        try {
            // If more than one public method carries the name, each is invoked in turn and the
            // last one called wins. An overload that needs arguments makes invoke throw, which
            // ends the scan with the value read so far.
            final Method[] methods = SignalStrength.class.getMethods();

            for (Method m : methods) {
                if (m.getName().equals("getLevel")) {
                    signalLevel = (Integer) m.invoke(signal);
                }
            }
        } catch (Exception ignored) {
        }
        return signalLevel;
    }

    /**
     * Same scan as readSignalLevel for getDbm, with 99 as the value returned when the call is
     * absent or fails.
     */
    public static int readDbm(SignalStrength signal) {
        int signalDbm = 99;
        try {
            final Method[] methods = SignalStrength.class.getMethods();

            for (Method m : methods) {
                if (m.getName().equals("getDbm")) {
                    signalDbm = (Integer) m.invoke(signal);
                }
            }
        } catch (Exception ignored) {
        }
        return signalDbm;
    }

    /**
     * Same scan for getAsuLevel. The default of 99 is the value toSignalPercent maps to -1.
     */
    public static int readAsuLevel(SignalStrength signal) {
        int asu = 99;
        try {
            final Method[] methods = SignalStrength.class.getMethods();

            for (Method m : methods) {
                if (m.getName().equals("getAsuLevel")) {
                    asu = (Integer) m.invoke(signal);
                }
            }
        } catch (Exception ignored) {
        }
        return asu;
    }

    /**
     * Turns an ASU level into a percent-like figure based on the current network type. LTE adds 3,
     * so 40 gives 43. UMTS above 31 scales over 95, so 50 gives round(55 / 95 * 100) = 58. Every
     * other case scales over 31, so 15 gives round(1500 / 31) = 48.
     */
    public static int toSignalPercent(int asulevel, Context context) {
        // 99 and anything above it is treated as no reading and returns -1 before the network type
        // is queried.
        if (asulevel >= 99) {
            return -1;
        }
        try {
            int networkType = NetworkUtils.getNetworkType(context, -1);
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                // LTE
                return asulevel + 3;
            } else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
                // UMTS
                if (asulevel > 31) {
                    // Applies only to UMTS levels above 31. A UMTS level of 31 or less falls
                    // through to the scaling over 31 below.
                    return (int) Math.round((asulevel + 5) / 95.0 * 100.0);
                }
            }
            // Nothing caps this at 100, so an ASU above 31 on networks other than LTE or UMTS
            // returns more than 100. For example, 40 gives 129.
            return (int) (Math.round(asulevel * 100.0 / 31.0));
        } catch (Exception jexc) {
            return -1;
        }
    }

    /**
     * From API 24, reflectively calls getNetworkRegistrationInfoList on the ServiceState and
     * reports carrier aggregation when the list's toString contains "CarrierAggregation = true". A
     * null list, a missing method or any exception returns false.
     */
    public static boolean isCarrierAggregationOn(ServiceState serviceState) {
        final Method[] methods;
        boolean carrierAggregation = false;
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SubscriptionManager.getDefaultDataSubscriptionId();
                methods = Class.forName(serviceState.getClass().getName())
                        .getDeclaredMethods();
                for (Method m : methods) {
                    if (m.getName().equals("getNetworkRegistrationInfoList")) {
                        m.setAccessible(true);
                        List result = (List) m.invoke(serviceState);
                        if (result == null) {
                            return false;
                        }
                        // The test matches the exact text, spaces included, so any other
                        // formatting of that flag in the platform string reads as false.
                        carrierAggregation = result.toString().contains("CarrierAggregation = true");
                        return carrierAggregation;
                    }
                }
            }
        } catch (Exception exc) {
            // return false
        }
        return carrierAggregation;
    }

}
