package app.speedtest.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellIdentityNr;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import net.velnodex.android.FireProbeApp;

/**
 * Connection state helpers. The int "radio code" some methods take is the value returned by
 * CellNetworkInfo.putRadioInfo: tens digit 1 = LTE serving cell, units digit 1 = NR signal seen.
 */
public final class NetworkUtils {
    /** Connection classes returned by getPrimaryLevel, used as the hundreds digit of a result score. */
    static final String[] LABELS = {"UNKNOWN", "WiFi", "2G", "3G", "4G", "5G", "LAN"};
    /**
     * Overwritten by each caught telephony or Wi-Fi error and read back by getLastErrorMessage.
     */
    private static String lastErrorMessage = "";

    private NetworkUtils() {
    }

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no ConnectivityManager or no active network. Callers treat null as
        // offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True while there is an active, connected data network. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnection(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Legacy ConnectivityManager type of the active network (0 mobile, 1 Wi-Fi, 9 ethernet...), -1 for none. */
    public static int getLegacyConnectionTypeCode(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /** Identity of the active network ("WIFI/", "MOBILE/LTE"...), "" when offline; used to notice changes. */
    public static String getConnectionType(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() ? info.getTypeName() + "/" + info.getSubtypeName() : "";
    }

    /**
     * TelephonyManager.NETWORK_TYPE_* of the data connection (13 LTE, 19 LTE-CA, 20 NR...). When the
     * phone reports none, an LTE serving cell in the radio code gives 13.
     */
    public static int getNetworkType(Context context, int radioCode) {
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // getDataNetworkType exists from API 24; older releases use getNetworkType. Both
                // may throw SecurityException without phone-state permission, and then the type
                // stays unknown.
                type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? tm.getDataNetworkType() : tm.getNetworkType();
            }
        } catch (SecurityException e) {
            lastErrorMessage = e.getMessage();
        }
        // A radio code of 10 or more has the LTE tens digit set, so 10 or 11 gives 13 when the
        // phone reports unknown.
        return type == TelephonyManager.NETWORK_TYPE_UNKNOWN && radioCode >= 10 ? TelephonyManager.NETWORK_TYPE_LTE : type;
    }

    /** Network type of the active connection when it is mobile, 0 (unknown) otherwise. */
    public static int getConnectionTypeCode(Context context, int radioCode) {
        return isMobileConnection(context) ? getNetworkType(context, radioCode) : TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /**
     * Class of the active connection: 1 Wi-Fi, 2..5 mobile 2G..5G (an NR signal on LTE counts as
     * 5G), 6 ethernet, -1 offline or unknown.
     */
    public static int getPrimaryLevel(Context context, int radioCode) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) return -1;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 6;
            case ConnectivityManager.TYPE_MOBILE:
                int type = getNetworkType(context, radioCode);
                // NR is checked first, so an LTE link whose radio code ends in 1 counts as 5G. An
                // unknown type with an NR signal also counts as 5G.
                if (type == TelephonyManager.NETWORK_TYPE_NR || radioCode % 10 == 1) return 5;
                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA: case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN: case TelephonyManager.NETWORK_TYPE_GSM:
                        return 2;
                    // 19 is LTE carrier aggregation. IWLAN is grouped with 4G as well.
                    case TelephonyManager.NETWORK_TYPE_LTE: case 19: case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return 4;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        // Reached only when the type is unknown and the radio code shows no LTE
                        // cell.
                        return -1;
                    default:
                        // Every other mobile type counts as 3G.
                        return 3;
                }
            default:
                return -1;
        }
    }

    /** 1 when the radio code shows an LTE serving cell, else 0. */
    public static int getSecondaryLevel(Context context, int radioCode) {
        return radioCode >= 10 ? 1 : 0;
    }

    /** 1 when the radio code shows an NR signal, else 0. */
    public static int getTertiaryLevel(Context context, int radioCode) {
        return radioCode % 10 == 1 ? 1 : 0;
    }

    /** Label of the connection class ("WiFi", "4G"...), "UNKNOWN" when offline or unknown. */
    public static String describeConnectionType(Context context, int radioCode) {
        int level = getPrimaryLevel(context, radioCode);
        // The level is -1 or 1..6, matching the LABELS indexes, so -1 maps to "UNKNOWN".
        return level > 0 ? LABELS[level] : LABELS[0];
    }

    /** 0 offline, 1 Wi-Fi / ethernet / other, 2 mobile below 4G, 3 mobile 4G or 5G. */
    public static int getConnectionGroup(Context context, int radioCode) {
        int level = getPrimaryLevel(context, radioCode);
        // A connected network that getPrimaryLevel cannot classify still gets 1 or 2. Only a
        // missing connection gives 0.
        if (level < 0) return isNetworkAvailable(context) ? (isMobileConnection(context) ? 2 : 1) : 0;
        // Ethernet (6) is grouped with Wi-Fi. Levels 4 and 5 give 3; levels 2 and 3 give 2.
        return level == 1 || level == 6 ? 1 : level >= 4 ? 3 : 2;
    }

    /** Signal level 0..4 of the active network (Wi-Fi RSSI or the mobile signal), 0 if unknown. */
    public static int getSignalLevel(Context context, int radioCode) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) return 0;
        try {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // RSSI is bucketed into five levels, 0..4.
                return wm == null ? 0 : WifiManager.calculateSignalLevel(wm.getConnectionInfo().getRssi(), 5);
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSignalStrength exists from API 28, so older releases report 0.
            SignalStrength ss = tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? tm.getSignalStrength() : null;
            return ss == null ? 0 : ss.getLevel();
        } catch (RuntimeException e) {
            lastErrorMessage = e.getMessage();
            return 0;
        }
    }

    /** Number of aggregated carriers reported by the service state, 0 if none. */
    public static int getCarrierCount(Context context) {
        // Reads the array kept in FireProbeApp.cellBandwidths; null counts as no carriers.
        int[] bandwidths = FireProbeApp.cellBandwidths;
        return bandwidths == null ? 0 : bandwidths.length;
    }

    /** Channel number (ARFCN) of the registered cell, -1 if unknown. */
    public static int getChannel(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getAllCellInfo may throw SecurityException without location permission; it is caught
            // below and gives -1.
            List<CellInfo> cells = tm == null ? null : tm.getAllCellInfo();
            if (cells != null) {
                for (CellInfo cell : cells) {
                    // Neighbour cells are skipped; the first registered cell decides.
                    if (!cell.isRegistered()) continue;
                    if (cell instanceof CellInfoLte) return ((CellInfoLte) cell).getCellIdentity().getEarfcn();
                    if (cell instanceof CellInfoWcdma) return ((CellInfoWcdma) cell).getCellIdentity().getUarfcn();
                    if (cell instanceof CellInfoGsm) return ((CellInfoGsm) cell).getCellIdentity().getArfcn();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
                        // The cast is needed because CellInfoNr.getCellIdentity returns the base
                        // CellIdentity type.
                        return ((CellIdentityNr) ((CellInfoNr) cell).getCellIdentity()).getNrarfcn();
                    }
                }
            }
        } catch (RuntimeException e) {
            lastErrorMessage = e.getMessage();
        }
        return -1;
    }

    /** Transport and bandwidth estimates of the active network, or "-" when offline. */
    public static Object getConnectionDetails(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm == null || cm.getActiveNetwork() == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        // The result is either the String "-" or a JSONObject, so callers must handle both types.
        if (nc == null) return "-";
        JSONObject details = new JSONObject();
        // put with a non-null name and a boolean or int value does not throw, so the catch only
        // meets the checked exception.
        try {
            details.put("cellular", nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
            details.put("wifi", nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
            details.put("ethernet", nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            details.put("vpn", nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            details.put("not_metered", nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            // These are the system's link estimates, not values measured by the test.
            details.put("down_kbps", nc.getLinkDownstreamBandwidthKbps());
            details.put("up_kbps", nc.getLinkUpstreamBandwidthKbps());
        } catch (JSONException ignored) {
        }
        return details;
    }

    /** Message of the last telephony error met by these helpers, "" if none. */
    public static String getLastErrorMessage(Context context) {
        // Exception messages may be null, so null is reported as "".
        return lastErrorMessage == null ? "" : lastErrorMessage;
    }
}
