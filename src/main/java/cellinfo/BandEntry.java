package cellinfo;

/**
 * Utility representation of a band/channel entry.
 */
public class BandEntry {
    private int cellId;
    private double latitude;
    private int minDbm;
    private int maxDbm;
    private double longitude;
    private int[] bands;
    private int channel;
    private int timingAdvance;

    /**
     * timingAdvance always starts at -1 and changes only through setTimingAdvance.
     */
    public BandEntry(int cellId, double latitude, int minDbm, int maxDbm, double longitude, int[] bands, int channel) {
        this.cellId = cellId;
        this.latitude = latitude;
        this.minDbm = minDbm;
        this.maxDbm = maxDbm;
        this.longitude = longitude;
        this.bands = bands;
        this.channel = channel;
        this.timingAdvance = -1;
    }

    /**
     * Every field is -1 or null. A -1 channel and timing advance fail the positivity checks in the
     * cell entries' toJson.
     */
    public BandEntry() {
        this.cellId = -1;
        this.latitude = -1;
        this.minDbm = -1;
        this.maxDbm = -1;
        this.longitude = -1;
        this.bands = null;
        this.channel = -1;
        this.timingAdvance = -1;
    }

    public int getTimingAdvance() {
        return timingAdvance;
    }

    public int getChannel() {
        return channel;
    }

    /**
     * Stored as an int and widened to double.
     */
    public double  getMaxDbm() {
        return maxDbm;
    }

    public double  getMinDbm() {
        return minDbm;
    }

    public int getCellId() {
        return cellId;
    }

    public int[] getBands() {
        return bands;
    }

    public void   setTimingAdvance(int timingAdvance) {
        this.timingAdvance = timingAdvance;
    }
}
