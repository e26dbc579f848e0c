/*
 * Reads a CDMA cell's identity and signal values once, when the entry is built, and turns them
 * into a JSON object on request. toJson always writes status and type. It adds bandwidth and band
 * only when they pass their checks. The identity and signal keys are written only for a
 * PrimaryServing entry, and only when each value lies in its accepted range. toString prints every
 * field without filtering.
 */
package cellinfo;

import android.telephony.CellInfoCdma;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility target for grabbing CDMA-specific details about a cellular connection.
 */
public class CdmaCellEntry extends CellEntry {

    // <editor-fold desc="--- Private Variables --- ">
    private int systemId;
    private int networkId;
    private int basestationId;
    private int latitude;
    private int longitude;
    private int cdmaDbm;
    private int cdmaEcio;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoSnr;
    // </editor-fold>

    // <editor-fold desc=" --- Constructors --- ">
    public CdmaCellEntry(String servingType, CellInfoCdma cellInfoCdma, int bandwidthKhz){
        super();
        this.servingType = servingType;
        this.technology = "cdma";
        this.bandwidth = -1;
        // band is set to -1 and nothing in this class changes it, so toJson never writes a band
        // key for a CDMA entry.
        this.band = -1;

        // Identity and signal values are copied exactly as reported, with no checks here. All
        // filtering happens in toJson, so toString can show values that the JSON would leave out.
        systemId = cellInfoCdma.getCellIdentity().getSystemId();
        networkId = cellInfoCdma.getCellIdentity().getNetworkId();
        basestationId = cellInfoCdma.getCellIdentity().getBasestationId();
        latitude = cellInfoCdma.getCellIdentity().getLatitude();
        longitude = cellInfoCdma.getCellIdentity().getLongitude();
        cdmaDbm = cellInfoCdma.getCellSignalStrength().getCdmaDbm();
        cdmaEcio = cellInfoCdma.getCellSignalStrength().getCdmaEcio();
        evdoDbm = cellInfoCdma.getCellSignalStrength().getEvdoDbm();
        evdoEcio = cellInfoCdma.getCellSignalStrength().getEvdoEcio();
        evdoSnr = cellInfoCdma.getCellSignalStrength().getEvdoSnr();
        // Only a positive bandwidth replaces the -1 default. Zero or a negative value
        // leaves it unset.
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
            // Bandwidth must be positive and a multiple of 10. For example, 1250 is written, while
            // 1255 and the -1 default are skipped.
            if (this.bandwidth > 0 && this.bandwidth % 10 == 0) {
                json.putOpt("bandwidth", this.bandwidth);
            }
            if (this.band > 0) {
                json.putOpt("band", this.band);
            }
            // Only the primary serving cell gets identity and signal keys. Any other entry carries
            // just status, type and any valid bandwidth.
            if (this.servingType.equals("PrimaryServing")) {
                // Each bound is inclusive. A value outside its bound, such as a systemId of 0 or
                // 32768, leaves the key out instead of writing a placeholder.
                if (this.systemId >= 1 && this.systemId <= 32767) {
                    json.putOpt("sid", this.systemId);
                }
                if (this.networkId >= 0 && this.networkId <= 65535) {
                    json.putOpt("nid", this.networkId);
                }
                if (this.basestationId >= 1 && this.basestationId <= 65535) {
                    json.putOpt("bid", this.basestationId);
                }
                if (this.latitude >= -1296000 && this.latitude <= 1296000) {
                    json.putOpt("lat", this.latitude);
                }
                if (this.longitude >= -2592000 && this.longitude <= 2592000) {
                    json.putOpt("lon", this.longitude);
                }
                if (this.cdmaDbm >= -120 && this.cdmaDbm <= 0) {
                    json.putOpt("cmda_rssi", this.cdmaDbm);
                }
                if (this.cdmaEcio >= -160 && this.cdmaEcio <= 0) {
                    json.putOpt("cmda_ecio", this.cdmaEcio);
                }
                if (this.evdoDbm >= -120 && this.evdoDbm <= 0) {
                    json.putOpt("evdo_rssi", this.evdoDbm);
                }
                if (this.evdoEcio >= -160 && this.evdoEcio <= 0) {
                    json.putOpt("evdo_ecio", this.evdoEcio);
                }
                // evdo_snr is kept only for 0 through 8, so a reported 9 is dropped.
                if (this.evdoSnr >= 0 && this.evdoSnr <= 8) {
                    json.putOpt("evdo_snr", this.evdoSnr);
                }
            }
        }catch (JSONException ex) {}

        // If a put throws, the exception is dropped and the object is returned with whatever keys
        // were added before it.
        return json;
    }

    public String toString(){
        // Unlike toJson, this prints every field, including -1 defaults and out-of-range values,
        // and it does so for every serving type.
        return "status: "+servingType +
                " type: "+technology+
                " bandwidth: "+bandwidth +
                " band: "+band +
                " sid: "+systemId+
                " nid: "+networkId+
                " bid: "+basestationId+
                " lat: "+latitude +
                " lon: "+longitude +
                " cmda_rssi: "+cdmaDbm +
                " cmda_ecio: "+cdmaEcio +
                " evdo_rssi: "+evdoDbm +
                " evdo_ecio: "+evdoEcio +
                " evdo_snr: "+evdoSnr;
    }
}
