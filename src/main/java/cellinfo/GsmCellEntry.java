/*
 * Reads a GSM cell's identity and signal values once, when the entry is built, and serializes them
 * to JSON. Band, BSIC and ARFCN are read only above API 23; otherwise they keep a -1 value that
 * toJson drops. status and type are always written. Identity and signal keys are written only for
 * PrimaryServing and only when each passes its range check.
 */
package cellinfo;

import android.os.Build;
import android.telephony.CellInfoGsm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cell entry for a GSM connection.
 */
public class GsmCellEntry extends CellEntry {
    // <editor-fold desc="--- Private Variables --- ">
    private int cid;
    private int lac;
    private int bsic;
    private int arfcn;
    private int rssi;
    // </editor-fold>

    // <editor-fold desc="--- Constructors --- ">
    public GsmCellEntry(String servingType, CellInfoGsm cellInfoGsm, int bandwidthKhz){
        super();
        this.servingType = servingType;
        this.technology = "gsm";
        this.bandwidth = -1;

        // Above API 23 the band comes from CellBandResolver, looked up from the ARFCN. On older
        // devices band keeps the superclass default of -1, so toJson omits it.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
            band = CellBandResolver.getGsmBandMhz(cellInfoGsm.getCellIdentity().getArfcn());
        }

        cid = cellInfoGsm.getCellIdentity().getCid();
        lac = cellInfoGsm.getCellIdentity().getLac();
        // bsic and arfcn are read only above API 23. Older devices get -1, which fails the bsic
        // range of 0 to 63 and the non-negative check on arfcn in toJson.
        bsic = (Build.VERSION.SDK_INT>Build.VERSION_CODES.M)?cellInfoGsm.getCellIdentity().getBsic():-1;
        arfcn = (Build.VERSION.SDK_INT>Build.VERSION_CODES.M)?cellInfoGsm.getCellIdentity().getArfcn():-1;
        rssi = cellInfoGsm.getCellSignalStrength().getDbm();


        // Only a positive bandwidth replaces the -1 default.
        if (bandwidthKhz>0) {
            this.bandwidth = bandwidthKhz;
        }
    }
    // </editor-fold>

    @Override
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.putOpt("status", this.servingType);
            json.putOpt("type", this.technology);
            if (this.bandwidth > 0 && this.bandwidth % 10 == 0) {
                json.putOpt("bandwidth", this.bandwidth);
            }
            if (this.band > 0) {
                json.putOpt("band", this.band);
            }
            // Only a PrimaryServing entry gets cid, lac, bsic, arfcn and rssi. Any other entry
            // carries only status, type, bandwidth and band.
            if (this.servingType.equals("PrimaryServing")) {
                if (this.cid >= 1 && this.cid <= 65534) {
                    json.putOpt("cid", this.cid);
                }
                if (this.lac >= 1 && this.lac <= 65534) {
                    json.putOpt("lac", this.lac);
                }
                if (this.bsic >= 0 && this.bsic <= 63) {
                    json.putOpt("bsic", this.bsic);
                }
                // arfcn has only a lower bound, so any non-negative value is written.
                if (this.arfcn >= 0) {
                    json.putOpt("arfcn", this.arfcn);
                }
                // rssi is the getDbm reading, kept from -113 to -40 inclusive. For example, -112
                // is written and -39 is not.
                if (this.rssi >= -113 && this.rssi <= -40) {
                    json.putOpt("rssi", this.rssi);
                }
            }
        }catch (JSONException ex) {}

        // A JSONException is dropped, and the object keeps whatever keys were added before it.
        return json;
    }

    public String toString(){
        return "status: "+servingType +
                " type: "+technology+
                " bandwidth: "+bandwidth +
                " band: "+band +
                " cid: "+cid+
                " lac: "+lac+
                " bsic: "+bsic+
                " arfcn: "+arfcn+
                " rssi: "+rssi ;
    }
}
