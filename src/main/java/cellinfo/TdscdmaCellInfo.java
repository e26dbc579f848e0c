/*
 * Turns an Android TD-SCDMA cell record into a flat set of identity and signal fields and
 * serializes them as JSON or as a debug string. The constructor reads the cell once. It fills each
 * field from the platform, or from a -1 or -999 placeholder when the API level is below Q or the
 * cell is not the primary serving cell. toJson then emits only values that fall inside their
 * accepted ranges. The range checks are what keep the placeholders out of the output.
 */
package cellinfo;

import android.os.Build;
import android.telephony.CellInfoTdscdma;

import org.json.JSONException;
import org.json.JSONObject;

import app.speedtest.core.CellNetworkInfo;

public class TdscdmaCellInfo extends CellEntry {
    private int lac;
    private int ci;
    private int rnc;
    private int cid;
    private int cpid;
    private int uarfcn;
    private int rssi;
    private int rscp;
    /**
     * Band, lac, cpid, uarfcn, rssi and rscp each need API level Q. On older levels they take
     * placeholders that toJson rejects.
     */
    public TdscdmaCellInfo(String servingType, CellInfoTdscdma c, int bandwidthKhz) {
        this.servingType = servingType;
        this.technology = "tdscdma";
        this.bandwidth = -1;

        // Below Q the band is not assigned here, so it keeps whatever CellEntry holds, and toJson
        // emits it only when it is positive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.band = CellBandResolver.getTdscdmaBandMhz(c.getCellIdentity().getUarfcn());
        }

        // Non-primary cells never assign ci, so it stays at the int default of 0. That value is
        // printed by toString but never serialized.
        if (this.servingType.equals("PrimaryServing")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.ci = c.getCellIdentity().getCid();
                // The upper bits of the combined id give rnc and the low 16 bits give cid. For
                // example, ci 1193046 (0x123456) gives rnc 18 and cid 13398.
                this.rnc = this.ci >> 16;
                this.cid = this.ci & 0xffff;
            } else {
                this.rnc = -1;
                this.cid = -1;
            }
        } else {
            this.rnc = -1;
            this.cid = -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.lac = c.getCellIdentity().getLac();
        } else {
            this.lac = -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.cpid = c.getCellIdentity().getCpid();
        } else {
            this.cpid = -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uarfcn = c.getCellIdentity().getUarfcn();
        } else {
            uarfcn = -1;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RSSI is taken from the text after "rssi=" up to the next space in the signal
            // strength's string form.
            rssi = CellNetworkInfo.parseRegexInt(c.getCellSignalStrength().toString(), "rssi=([^ ]*)");
        } else {
            rssi = -999;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rscp = c.getCellSignalStrength().getRscp();
        } else {
            rscp = -999;
        }

        // A bandwidth of zero or below leaves the -1 set at the start, which toJson skips.
        if (bandwidthKhz > 0) {
            this.bandwidth = bandwidthKhz;
        }
    }

    /**
     * Any JSONException is swallowed, so callers get whatever keys were added before the failure.
     * Non-primary cells yield only status, type, bandwidth and band.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("status", this.servingType);
            json.putOpt("type", this.technology);
            // Only positive multiples of 10 are emitted. For example, 5000 passes but 1234 is
            // dropped.
            if (this.bandwidth > 0 && this.bandwidth % 10 == 0) {
                json.putOpt("bandwidth", this.bandwidth);
            }
            if (this.band > 0) {
                json.putOpt("band", this.band);
            }
            if (this.servingType.equals("PrimaryServing")) {
                // The ci must be nonzero and fit in 28 bits; the upper limit 268435455 is 2^28 -
                // 1.
                if (this.ci >= 1 && this.ci <= 268435455) {
                    json.putOpt("ci", this.ci);
                }
                if (this.cid >= 0) {
                    json.putOpt("cid", this.cid);
                }
                if (this.rnc >= 0) {
                    json.putOpt("rnc", this.rnc);
                }
                // A lac of 0 or 65535 falls outside the accepted range and is left out.
                if (this.lac >= 1 && this.lac <= 65534) {
                    json.putOpt("lac", this.lac);
                }
                if (this.cpid >= 0 && this.cpid <= 127) {
                    json.putOpt("cpid", this.cpid);
                }
                if (this.uarfcn >= 0) {
                    json.putOpt("uarfcn", this.uarfcn);
                }
                // The -999 placeholder fails both signal range checks, so the fields are left out
                // below API Q.
                if (this.rssi >= -113 && this.rssi <= -51) {
                    json.putOpt("rssi", this.rssi);
                }
                if (this.rscp >= -120 && this.rscp <= -24) {
                    json.putOpt("rscp", this.rscp);
                }
            }
        } catch (JSONException ignored) {}
        return json;
    }

    @Override
    public String toString() {
        // Prints raw field values, including the -1, -999 and 0 placeholders that toJson would
        // drop.
        return "status: " + servingType + " type: " + technology + " bandwidth: " + bandwidth + " band: " + band + " ci: " + ci + " cid: " + cid + " rnc: " + rnc + " lac: " + lac + " cpid: " + cpid + " uarfcn: " + uarfcn + " rssi: " + rssi + " rscp: " + rscp;
    }
}
