/*
 * Builds a 5G NR cell entry and serializes it to JSON. The first constructor reads identity values
 * from a CellInfoNr and takes bandwidth and band from a BandEntry. The second constructor has only
 * a signal-strength object, so every identity value stays at -1. Readings the API level cannot
 * provide get -1 or -999, which fall outside toJson's ranges. Unlike LTE, toJson applies no
 * PrimaryServing condition: every entry writes each key whose value passes its range.
 */
package cellinfo;

import android.os.Build;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrengthNr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cell entry for a 5G NR connection.
 */
public class NrCellEntry extends CellEntry {
    // <editor-fold desc="--- Private Variables --- ">
    private int[] bands;
    /**
     * nci is a long because its accepted maximum, 68719476735, does not fit in an int.
     */
    private long nci;
    private int nrarfcn;
    private int pci;
    private int csiRsrp;
    private int csiRsrq;
    private int csiSinr;
    private int ssRsrp;
    private int ssRsrq;
    private int ssSinr;
    // </editor-fold>

    // <editor-fold desc="--- Constructors --- ">
    public NrCellEntry(String servingType, CellInfoNr cellInfoNr, BandEntry bandEntry){
        super();
        this.servingType = servingType;
        this.technology = "nr";
        // Bandwidth and band both come from bandEntry for every serving type; nothing reads them
        // from the cell identity.
        this.bandwidth = bandEntry.getBandwidth();
        this.band = bandEntry.getBandMhz();

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            // The casts are needed because CellInfoNr returns the general CellIdentity and
            // CellSignalStrength types. getBands is read only on API 30+, and an empty array
            // leaves bands null.
            int[] bands = ((CellIdentityNr) cellInfoNr.getCellIdentity()).getBands();
            if (bands.length>0) {
                this.bands = bands;
            }
        }else {
            this.bands = null;
        }

        // nci, nrarfcn and pci are read only on API 29+. Below that they are -1, which toJson
        // drops by range.
        this.nci = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)?((CellIdentityNr) cellInfoNr.getCellIdentity()).getNci():-1;
        this.nrarfcn = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)?((CellIdentityNr) cellInfoNr.getCellIdentity()).getNrarfcn():-1;
        this.pci = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)?((CellIdentityNr) cellInfoNr.getCellIdentity()).getPci():-1;

        // Each signal reading needs API 29+; otherwise it is set to -999, which is below every
        // lower bound in toJson.
        this.csiRsrp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?((CellSignalStrengthNr)cellInfoNr.getCellSignalStrength()).getCsiRsrp() : -999;
        this.csiRsrq = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?((CellSignalStrengthNr)cellInfoNr.getCellSignalStrength()).getCsiRsrq() : -999;
        this.csiSinr = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?((CellSignalStrengthNr)cellInfoNr.getCellSignalStrength()).getCsiSinr() : -999;
        this.ssRsrp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?((CellSignalStrengthNr)cellInfoNr.getCellSignalStrength()).getSsRsrp() : -999;
        this.ssRsrq = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?((CellSignalStrengthNr)cellInfoNr.getCellSignalStrength()).getSsRsrq() : -999;
        this.ssSinr = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?((CellSignalStrengthNr)cellInfoNr.getCellSignalStrength()).getSsSinr() : -999;
    }

    /**
     * Builds an entry with no identity: bandwidth, band, nci, nrarfcn and pci are -1, and bands
     * stays null. toJson then writes only status, type and whichever signal readings pass their
     * ranges.
     */
    public NrCellEntry(String servingType, CellSignalStrengthNr cellSignalStrengthNr){
        super();
        this.servingType = servingType;
        this.technology = "nr";
        this.bandwidth = -1;
        this.band = -1;

        this.nci = -1;
        this.nrarfcn =-1;
        this.pci = -1;

        this.csiRsrp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?cellSignalStrengthNr.getCsiRsrp() : -999;
        this.csiRsrq = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?cellSignalStrengthNr.getCsiRsrq() : -999;
        this.csiSinr = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?cellSignalStrengthNr.getCsiSinr() : -999;
        this.ssRsrp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?cellSignalStrengthNr.getSsRsrp() : -999;
        this.ssRsrq = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?cellSignalStrengthNr.getSsRsrq() : -999;
        this.ssSinr = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)?cellSignalStrengthNr.getSsSinr() : -999;

    }
    @Override
    public String getServingType(){return this.servingType;}

    @Override
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.putOpt("status", this.servingType);
            json.putOpt("type", this.technology);
            // Bandwidth must be positive and a multiple of 10. The -1 bandwidth from an unset
            // BandEntry is skipped.
            if (this.bandwidth > 0 && this.bandwidth % 10 == 0) {
                json.putOpt("bandwidth", this.bandwidth);
            }
            if (this.band > 0) {
                json.putOpt("band", this.band);
            }
            if (this.bands != null && this.bands.length>0) {
                JSONArray array = new JSONArray();
                for (int band : this.bands) {
                    array.put(band);
                }
                json.putOpt("band_numbers", array);
            }

            // nci must lie between 1 and 68719476735 inclusive, so 0 and the -1 default are left
            // out.
            if (this.nci >= 1 && this.nci <= 68719476735L) {
                json.putOpt("nci", this.nci);
            }
            if (this.nrarfcn >= 0) {
                json.putOpt("nrarfcn", this.nrarfcn);
            }
            // pci is accepted from 0 to 1007, a wider range than LTE's 0 to 503.
            if (this.pci >= 0 && this.pci <= 1007) {
                json.putOpt("pci", this.pci);
            }
            if (this.csiRsrp >= -140 && this.csiRsrp <= -44) {
                json.putOpt("csi_rsrp", this.csiRsrp);
            }
            if (this.csiRsrq >= -20 && this.csiRsrq <= -3) {
                json.putOpt("csi_rsrq", this.csiRsrq);
            }
            // csi_sinr is capped at 23 while ss_sinr is capped at 40. For example, a reading of 30
            // is written only as ss_sinr.
            if (this.csiSinr >= -23 && this.csiSinr <= 23) {
                json.putOpt("csi_sinr", this.csiSinr);
            }
            if (this.ssRsrp >= -140 && this.ssRsrp <= -44) {
                json.putOpt("ss_rsrp", this.ssRsrp);
            }
            if (this.ssRsrq >= -20 && this.ssRsrq <= -3) {
                json.putOpt("ss_rsrq", this.ssRsrq);
            }
            if (this.ssSinr >= -23 && this.ssSinr <= 40) {
                json.putOpt("ss_sinr", this.ssSinr);
            }
        }catch (JSONException ex) {}

        // A JSONException is dropped, and the object keeps whatever keys were added before it.
        return json;
    }

    public String toString(){
        // Prints every field unfiltered, including the -1 and -999 defaults.
        return "status: "+servingType +
                " type: "+technology+
                " bandwidth: "+bandwidth +
                " band: "+band +
                " nci: "+nci +
                " nrarfcn: "+nrarfcn +
                " pci: "+pci +
                " csi_rsrp: "+csiRsrp +
                " csi_rsrq: "+csiRsrq +
                " csi_sinr: "+csiSinr +
                " ss_rsrp: "+ssRsrp +
                " ss_rsrq: "+ssRsrq +
                " ss_sinr: "+ssSinr;
    }
}
