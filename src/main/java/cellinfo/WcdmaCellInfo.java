/*
 * Turns an Android WCDMA cell record into identity and signal fields and serializes them as JSON
 * or a debug string. The constructor reads lac, psc and the three signal values on every API
 * level. Only band and uarfcn wait for API level N. For cells that are not the primary server,
 * rnc, cid and ci are set to -1. toJson emits identity and signal keys only for the primary
 * serving cell and only when each value passes its range check.
 */
package cellinfo;

import android.os.Build;
import android.telephony.CellInfoWcdma;

import org.json.JSONException;
import org.json.JSONObject;

import app.speedtest.core.CellNetworkInfo;

public class WcdmaCellInfo extends CellEntry {
    private int lac;
    private int ci;
    private int rnc;
    private int cid;
    private int psc;
    private int uarfcn;
    private int rssi;
    private int rscp;
    private int ecno;
    /**
     * Unlike the TD-SCDMA variant, ci is set to -1 for non-primary cells, so toString shows -1
     * rather than 0.
     */
    public WcdmaCellInfo(String servingType, CellInfoWcdma c, int bandwidthKhz) {
        this.servingType = servingType;
        this.technology = "wcdma";
        this.bandwidth = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.band = CellBandResolver.getWcdmaBandMhz(c.getCellIdentity().getUarfcn());
        }

        if (this.servingType.equals("PrimaryServing")) {
            this.ci = c.getCellIdentity().getCid();
            // The upper bits of the combined id give rnc and the low 16 bits give cid. For
            // example, ci 1193046 gives rnc 18 and cid 13398.
            this.rnc = this.ci >> 16;
            this.cid = this.ci & 0xffff;
        } else {
            this.rnc = -1;
            this.cid = -1;
            this.ci = -1;
        }

        this.lac = c.getCellIdentity().getLac();
        this.psc = c.getCellIdentity().getPsc();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.uarfcn = c.getCellIdentity().getUarfcn();
        } else {
            this.uarfcn = -1;
        }

        // All three signal values are parsed out of the signal strength's string form, each from
        // the text after its key up to the next space.
        this.rssi = CellNetworkInfo.parseRegexInt(c.getCellSignalStrength().toString(), "ss=([^ ]*)");
        this.rscp = CellNetworkInfo.parseRegexInt(c.getCellSignalStrength().toString(), "rscp=([^ ]*)");
        this.ecno = CellNetworkInfo.parseRegexInt(c.getCellSignalStrength().toString(), "ecno=([^ ]*)");

        // A non-positive bandwidth keeps the -1 placeholder, which toJson skips.
        if (bandwidthKhz > 0) {
            this.bandwidth = bandwidthKhz;
        }
    }

    /**
     * Swallowing JSONException returns a partially filled object rather than failing. Non-primary
     * cells carry only status, type, bandwidth and band.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("status", this.servingType);
            json.putOpt("type", this.technology);
            // Only positive multiples of 10 are emitted. For example, 5000 passes but 1234 does
            // not.
            if (this.bandwidth > 0 && this.bandwidth % 10 == 0) {
                json.putOpt("bandwidth", this.bandwidth);
            }
            if (this.band > 0) {
                json.putOpt("band", this.band);
            }
            if (this.servingType.equals("PrimaryServing")) {
                // The ci must be nonzero and no larger than 2^28 - 1.
                if (this.ci >= 1 && this.ci <= 268435455) {
                    json.putOpt("ci", this.ci);
                }
                if (this.cid >= 0) {
                    json.putOpt("cid", this.cid);
                }
                if (this.rnc >= 0) {
                    json.putOpt("rnc", this.rnc);
                }
                if (this.lac >= 1 && this.lac <= 65534) {
                    json.putOpt("lac", this.lac);
                }
                // The psc must lie within 0 to 511.
                if (this.psc >= 0 && this.psc <= 511) {
                    json.putOpt("psc", this.psc);
                }
                if (this.uarfcn >= 0) {
                    json.putOpt("uarfcn", this.uarfcn);
                }
                if (this.rssi >= -113 && this.rssi <= -51) {
                    json.putOpt("rssi", this.rssi);
                }
                // The rscp window here is -119 to -25, one step narrower at each end than the
                // TD-SCDMA check.
                if (this.rscp >= -119 && this.rscp <= -25) {
                    json.putOpt("rscp", this.rscp);
                }
                // Ec/No is accepted only from -20 up to 0.
                if (this.ecno >= -20 && this.ecno <= 0) {
                    json.putOpt("ecno", this.ecno);
                }
            }
        } catch (JSONException ignored) {}
        return json;
    }

    @Override
    public String toString() {
        // Prints raw values, including placeholders that toJson would omit.
        return "status: " + servingType + " type: " + technology + " bandwidth: " + bandwidth + " band: " + band + " ci: " + ci + " cid: " + cid + " rnc: " + rnc + " lac: " + lac + " psc: " + psc + " uarfcn: " + uarfcn + " rssi: " + rssi + " rscp: " + rscp + " ecno: " + ecno;
    }
}
