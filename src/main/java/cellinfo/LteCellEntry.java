/*
 * Builds an LTE cell entry from a CellInfoLte plus a BandEntry and serializes it to JSON. The band
 * in MHz always comes from the BandEntry. Bandwidth comes from the BandEntry unless the rule for
 * primary cells applies. Each platform reading is taken only on API levels that provide it; older
 * levels get a -1 or -999 value that lies outside toJson's ranges. ci, cid and enb are filled in
 * and written only for PrimaryServing; the remaining keys are written for every entry that passes
 * its range check.
 */
package cellinfo;

import android.os.Build;
import android.telephony.CellInfoLte;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cell entry for an LTE connection.
 */
public class LteCellEntry extends CellEntry {
    // <editor-fold desc="--- Private Variables --- ">
    private int[] bands;
    private int ci;
    private int cid;
    private int enb;
    private int pci;
    private int earfcn;
    private int rssi;
    private int rsrp;
    private int rsrq;
    // </editor-fold>
    // <editor-fold desc="--- Constructors --- ">
    public LteCellEntry(String servingType, CellInfoLte cellInfoLte, BandEntry bandEntry){
        super();
        this.servingType = servingType;
        this.technology = "lte";
        // Primary cells on API 28+ take bandwidth from the cell identity. All others take
        // bandEntry's bandwidth, which stays -1 unless it was set.
        if(servingType.equals("PrimaryServing")) {
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.O_MR1) {
                this.bandwidth = cellInfoLte.getCellIdentity().getBandwidth();
            }else {
                this.bandwidth = bandEntry.getBandwidth();
            }
        }else {
            this.bandwidth = bandEntry.getBandwidth();
        }
        // band is the BandEntry's MHz value, and toJson writes it only when it is positive.
        this.band = bandEntry.getBandMhz();

        // getBands is read only on API 30+. An empty array leaves bands at its default null, the
        // same as on older devices, so band_numbers is written only when at least one band number
        // was reported.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            int[] bands = cellInfoLte.getCellIdentity().getBands();
            if (bands.length>0) {
                this.bands = bands;
            }
        }else {
            this.bands = null;
        }

        //Only populate ci, cid, and enb if a primary serving cell
        if (this.servingType.equals("PrimaryServing")) {
            // ci is split into enb, which is everything above the low 8 bits, and cid, which is
            // the low 8 bits. For example, ci 1000 gives enb = 1000 >> 8 = 3 and cid = 1000 - 768
            // = 232.
            ci = cellInfoLte.getCellIdentity().getCi();
            enb = this.ci>>8;
            cid = this.ci - (256*enb);
        }else {
            // Non-primary entries get -1 for all three values. toJson skips these keys for them in
            // any case.
            this.ci = -1;
            this.enb = -1;
            this.cid = -1;
        }
        this.pci = cellInfoLte.getCellIdentity().getPci();
        // earfcn is read only above API 23; older devices get -1, which fails toJson's
        // non-negative check.
        this.earfcn = (Build.VERSION.SDK_INT>Build.VERSION_CODES.M)?cellInfoLte.getCellIdentity().getEarfcn():-1;

        // Readings the API level cannot supply get -999, which is below every lower bound in
        // toJson, so those keys are dropped. rssi needs API 29+, while rsrp and rsrq need API 26+.
        this.rssi = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?cellInfoLte.getCellSignalStrength().getRssi() : -999;
        this.rsrp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?cellInfoLte.getCellSignalStrength().getRsrp() : -999;
        this.rsrq = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?cellInfoLte.getCellSignalStrength().getRsrq() : -999;
    }

    @Override
    public String getServingType(){return this.servingType;}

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
            // band_numbers keeps the order in which getBands reported the bands.
            if (this.bands != null && this.bands.length>0) {
                JSONArray array = new JSONArray();
                for (int band : this.bands) {
                    array.put(band);
                }
                json.putOpt("band_numbers", array);
            }
            if (this.servingType.equals("PrimaryServing")) {
                // ci must lie between 1 and 268435454, so a ci of 0 is never written.
                if (this.ci >= 1 && this.ci <= 268435454) {
                    json.putOpt("ci", this.ci);
                }
                // cid and enb have only lower bounds, so they can be written even when ci failed
                // its own range check.
                if (this.cid >= 0) {
                    json.putOpt("cid", this.cid);
                }
                if (this.enb >= 0) {
                    json.putOpt("enb", this.enb);
                }
            }
            // From pci onward, keys are written for every serving type, not only PrimaryServing.
            if (this.pci >= 0 && this.pci <= 503) {
                json.putOpt("pci", this.pci);
            }
            if (this.earfcn >= 0) {
                json.putOpt("earfcn", this.earfcn);
            }
            if (this.rssi >= -113 && this.rssi <= -51) {
                json.putOpt("rssi", this.rssi);
            }
            if (this.rsrp >= -140 && this.rsrp <= -40) {
                json.putOpt("rsrp", this.rsrp);
            }
            if (this.rsrq >= -20 && this.rsrq <= -3) {
                json.putOpt("rsrq", this.rsrq);
            }
        }catch (JSONException ex) {}

        // A JSONException is dropped, and the keys added before it remain.
        return json;
    }

    public String toString(){
        // Prints every field unfiltered, including the -1 and -999 defaults.
        return "status: "+servingType +
                " type: "+technology+
                " bandwidth: "+bandwidth +
                " band: "+band +
                " ci: "+ci +
                " cid: "+cid+
                " enb: "+enb+
                " pci: "+pci+
                " earfcn: "+earfcn+
                " rssi: "+rssi +
                " rsrp: "+rsrp +
                " rsrq: "+rsrq;
    }
}
