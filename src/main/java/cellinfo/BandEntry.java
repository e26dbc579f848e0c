package cellinfo;

/**
 * Utility representation of a band/channel entry.
 */
public class BandEntry {
    private int bandNumber;
    private double dlFreqMhz;
    private int arfcnStart;
    private int arfcnEnd;
    private double ulFreqMhz;
    private int[] bandwidths;
    private int bandMhz;
    private int bandwidth;

    /**
     * bandwidth always starts at -1 and changes only through setBandwidth.
     */
    public BandEntry(int bandNumber, double dlFreqMhz, int arfcnStart, int arfcnEnd, double ulFreqMhz, int[] bandwidths, int bandMhz) {
        this.bandNumber = bandNumber;
        this.dlFreqMhz = dlFreqMhz;
        this.arfcnStart = arfcnStart;
        this.arfcnEnd = arfcnEnd;
        this.ulFreqMhz = ulFreqMhz;
        this.bandwidths = bandwidths;
        this.bandMhz = bandMhz;
        this.bandwidth = -1;
    }

    /**
     * Every field is -1 or null. A -1 band and bandwidth fail the positivity checks in the
     * cell entries' toJson.
     */
    public BandEntry() {
        this.bandNumber = -1;
        this.dlFreqMhz = -1;
        this.arfcnStart = -1;
        this.arfcnEnd = -1;
        this.ulFreqMhz = -1;
        this.bandwidths = null;
        this.bandMhz = -1;
        this.bandwidth = -1;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public int getBandMhz() {
        return bandMhz;
    }

    public int getArfcnEnd() {
        return arfcnEnd;
    }

    public int getArfcnStart() {
        return arfcnStart;
    }

    public int getBandNumber() {
        return bandNumber;
    }

    public int[] getBandwidths() {
        return bandwidths;
    }

    public void   setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }
}
