package app.speedtest.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.CellInfo;

import net.velnodex.android.FireProbeApp;

import cellinfo.CellBandResolver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellNetworkInfoTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The second LTE carrier below reports bandwidth 0 and is expected to get 10000, the entry
        // here that the primary's 20000 does not use.
        FireProbeApp.cellBandwidths = new int[]{20000, 10000};
    }

    /**
     * All cells share MCC 260, CI 1000 and PCI 7. An empty band list makes the band come from the
     * EARFCN.
     */
    private static CellInfo lte(boolean registered, String mnc, int earfcn, int bandwidth) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("260").setMnc(mnc)
                        .setCi(1000).setPci(7).setEarfcn(earfcn).setBands(new int[0])
                        .setBandwidth(bandwidth).build())
                .build();
    }

    private JSONObject radio(List<CellInfo> cells, int expectedType) throws Exception {
        JSONObject jin = new JSONObject();
        // "26001" is MCC 260 plus MNC 01, so only cells built with mnc "01" belong to the SIM's
        // network.
        assertEquals(expectedType, CellNetworkInfo.putRadioInfo(app, jin, 0, 0, null, cells, "26001", null));
        return jin.getJSONObject("radio");
    }

    @Test
    public void registeredLteCellOfTheSimIsPrimaryAndASecondCarrierTakesTheOtherBandwidth() throws Exception {
        // EARFCN 1300 falls in LTE band 3 (1800 MHz) and 6300 in band 20 (800 MHz).
        JSONObject radio = radio(Arrays.asList(lte(true, "01", 1300, 20000), lte(false, "01", 6300, 0)), 10);
        JSONArray cells = radio.getJSONArray("cells");
        assertEquals("PrimaryServing", cells.getJSONObject(0).getString("status"));
        assertEquals(1800, cells.getJSONObject(0).getInt("band"));
        assertEquals(20000, cells.getJSONObject(0).getInt("bandwidth"));
        assertEquals(1000, cells.getJSONObject(0).getInt("ci"));
        assertEquals("SecondaryServing", cells.getJSONObject(1).getString("status"));
        assertEquals(800, cells.getJSONObject(1).getInt("band"));
        assertEquals(10000, cells.getJSONObject(1).getInt("bandwidth"));
        assertEquals(2, radio.getJSONObject("general").getInt("carrierCount"));
    }

    @Test
    public void channelsWithoutBandNumbersGetTheirOwnBandLabels() throws Exception {
        // An NR channel of band 1 (2140 MHz), which bands 65 and 66 overlap, is band 1's 2100 MHz.
        CellInfo nr = CellInfoNrBuilder.newBuilder().setCellConnectionStatus(CellInfo.CONNECTION_SECONDARY_SERVING)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("260").setMnc("01").setNrarfcn(428000)
                        .setBands(new int[0]).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().build()).build();
        // NR-ARFCN 428000 at 5 kHz steps is 2140 MHz.
        JSONArray cells = radio(Arrays.asList(lte(true, "01", 1300, 20000), nr), 10).getJSONArray("cells");
        assertEquals("nr", cells.getJSONObject(1).getString("type"));
        assertEquals(2100, cells.getJSONObject(1).getInt("band"));
        // 3G channels: band I of WCDMA and band A of TD-SCDMA.
        assertEquals(2100, CellBandResolver.getWcdmaBandMhz(10700));
        assertEquals(2000, CellBandResolver.getTdscdmaBandMhz(10080));
    }

    @Test
    public void cellsOfAnotherNetworkAreOnlyCandidates() throws Exception {
        // With the SIM on MNC 01, the registered MNC 02 cell is kept only as a candidate and the
        // unregistered one is dropped.
        JSONObject radio = radio(Arrays.asList(lte(true, "02", 1300, 20000), lte(false, "02", 6300, 0)), 0);
        JSONArray cells = radio.getJSONArray("cells");
        assertEquals(1, cells.length());
        assertEquals("ServingCandidate", cells.getJSONObject(0).getString("status"));
    }
}
