package app.speedtest.core;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * One stored test result. Speeds in kbit/s, ping/jitter in ms, 91/181 = no position, byte counts
 * -1 = unknown. The score packs the connection class (hundreds), bars (tens) and signal (units).
 */
public class SpeedTestResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String resultKey;
    private final int download;
    private final int upload;
    private final int ping;
    private final int jitter;
    private final String dateTime;
    private final String extra;
    private final int score;
    private final double latitude;
    private final double longitude;
    private final String ip;
    private final String isp;
    private final String server;
    private final long dataReceived;
    private final long dataSent;
    private final String shareUrl;

    public SpeedTestResult(int id, String resultKey, int download, int upload, int ping, int jitter, String dateTime,
                           String extra, int score, double latitude, double longitude, String ip, String isp,
                           String server, long dataReceived, long dataSent, String shareUrl) {
        this.id = id;
        this.resultKey = resultKey;
        this.download = download;
        this.upload = upload;
        this.ping = ping;
        this.jitter = jitter;
        this.dateTime = dateTime;
        this.extra = extra;
        this.score = score;
        this.latitude = latitude;
        this.longitude = longitude;
        this.ip = ip;
        this.isp = isp;
        this.server = server;
        this.dataReceived = dataReceived;
        this.dataSent = dataSent;
        this.shareUrl = shareUrl;
    }

    /**
     * Builds a new formatter on each call, because DecimalFormat instances are not thread-safe.
     * The decimal separator is always a comma, whatever the device locale.
     */
    private static DecimalFormat format(String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(symbols);
        return df;
    }

    public int getId() { return id; }
    public String getResultKey() { return resultKey; }
    public int getDownload() { return download; }
    public int getUpload() { return upload; }
    public int getPing() { return ping; }
    public int getJitter() { return jitter; }
    public String getDateTime() { return dateTime; }
    public String getIp() { return ip; }
    public String getIsp() { return isp; }
    public String getServer() { return server; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getShareUrl() { return shareUrl; }

    /** Connection class from the score: "4G" or, full, "Mobile 4G"; "-" when unknown. */
    public String getConnectionType(boolean full) {
        // Hundreds digit of the score, e.g. 452 gives level 4. Level 0, a negative score, or a
        // level past the end of LABELS shows "-".
        int level = score / 100;
        if (level < 1 || level >= NetworkUtils.LABELS.length) return "-";
        String label = NetworkUtils.LABELS[level];
        if (!full) return label;
        // Levels 1 and 6 have fixed full names; every other level is shown as mobile.
        return level == 1 ? "Wi-Fi" : level == 6 ? "Ethernet" : "Mobile " + label;
    }

    public String getLatitudeText() {
        // 91 lies outside the valid latitude range, so it can mark "no position" safely. The exact
        // comparison works because the marker is stored unchanged.
        return latitude == 91.0 ? "-" : format("0.00000").format(latitude);
    }

    public String getLongitudeText() {
        return longitude == 181.0 ? "-" : format("0.00000").format(longitude);
    }

    /** Megabytes received during the test, "-" when unknown. */
    public String getDataReceived() {
        // Any negative count means unknown, not only -1. Bytes are converted to decimal megabytes,
        // e.g. 2500000 shows "2,50".
        return dataReceived < 0 ? "-" : format("0.00").format(dataReceived / 1000000.0);
    }

    public String getDataSent() {
        return dataSent < 0 ? "-" : format("0.00").format(dataSent / 1000000.0);
    }
}
