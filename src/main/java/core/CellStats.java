package core;

import org.json.JSONException;
import org.json.JSONObject;

/** Radio snapshot taken before ("b_") or after ("a_") a test and added to the result document. */
public class CellStats {
    /**
     * primaryLevel and channel start at -1, so unset values reach the document as -1. The other
     * counters start at 0 and the flag at false.
     */
    private int primaryLevel = -1;
    private int secondaryLevel;
    private int tertiaryLevel;
    private int carrierCount;
    private int channel = -1;
    private boolean cellFlag;

    public void setPrimaryLevel(int primaryLevel) {
        this.primaryLevel = primaryLevel;
    }

    public void setSecondaryLevel(int secondaryLevel) {
        this.secondaryLevel = secondaryLevel;
    }

    public void setTertiaryLevel(int tertiaryLevel) {
        this.tertiaryLevel = tertiaryLevel;
    }

    public void setCarrierCount(int carrierCount) {
        this.carrierCount = carrierCount;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCellFlag(boolean cellFlag) {
        this.cellFlag = cellFlag;
    }

    /**
     * The prefix goes in front of each key as given, e.g. "b_" gives "b_primary_level". A null
     * document is skipped. On a JSON error, the keys written before it stay.
     */
    public void appendTo(JSONObject json, String prefix) {
        if (json == null) return;
        try {
            json.put(prefix + "primary_level", primaryLevel);
            json.put(prefix + "secondary_level", secondaryLevel);
            json.put(prefix + "tertiary_level", tertiaryLevel);
            json.put(prefix + "carrier_count", carrierCount);
            json.put(prefix + "channel", channel);
            json.put(prefix + "cell_flag", cellFlag);
        } catch (JSONException ignored) {
        }
    }
}
