package app.speedtest.core;

/**
 * One row of the map / country statistics: an ISP with its mean download and upload (kbit/s)
 * and latency (ms), or the user's own row. -999 = not measured yet. The type is the list type
 * ("mobile"/"broadband") for server rows, or "my_result", "my_result_set", "testing".
 */
public class ResultItem {

    private final String name;
    /**
     * The measures are mutable so a row can be updated in place; name and type are fixed.
     */
    private int download;
    private int upload;
    private int latency;
    private final String type;

    /**
     * Pass -999 for any measure not taken; ResultsAdapter then shows "-".
     */
    public ResultItem(String name, int download, int upload, int latency, String type) {
        this.name = name;
        this.download = download;
        this.upload = upload;
        this.latency = latency;
        this.type = type;
    }

    public String getName() { return name; }

    public int getDownload() { return download; }

    public void setDownload(int download) { this.download = download; }

    public int getUpload() { return upload; }

    public void setUpload(int upload) { this.upload = upload; }

    public int getLatency() { return latency; }

    public void setLatency(int latency) { this.latency = latency; }

    public String getType() { return type; }
}
