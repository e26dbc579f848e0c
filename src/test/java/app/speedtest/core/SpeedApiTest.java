package app.speedtest.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import speedserver.SpeedServer;

/** SpeedApi against the stand-in server of stubs/ (api_base_url points at it). */
@RunWith(RobolectricTestRunner.class)
public class SpeedApiTest {

    private static SpeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class, serving the files under stubs/data.
        // stoppedServerGivesNull restarts it for the tests that follow.
        server = new SpeedServer(new File("stubs/data"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void initGivesClientAndServersWithDistances() {
        String init = SpeedApi.requestInitWithMap("PL", "1", "net.velnodex.android", "device-a", "1",
                52.2297, 21.0122, 5, 10, "en", "");
        assertNotNull(init);
        // The test client reaches the server over loopback, so the server sees this address.
        assertEquals("127.0.0.1", SpeedApi.parseIp(init));
        assertEquals("Vistula Fibre", SpeedApi.parseIsp(init));
        assertTrue(SpeedApi.parseImageLink(init).endsWith("/flags/POL.png"));
        assertFalse(SpeedApi.parseUrl(init, "methodology").isEmpty());
        ArrayList<Server> servers = new ArrayList<>();
        // Unlike requestInitWithMap, this call takes longitude before latitude.
        SpeedApi.parseServers(RuntimeEnvironment.getApplication(), init, servers, 21.0122, 52.2297);
        assertEquals(3, servers.size());
        assertEquals("localhost", servers.get(0).getAddress().getHost());
        // The first server sits at the Warsaw point itself. The second is 517 away, give or take
        // 10.
        assertEquals(0, servers.get(0).getDistance(), 1);
        assertEquals(517, servers.get(1).getDistance(), 10);
    }

    @Test
    public void postedResultComesBackInMapDataAndRanking() {
        // An init from this device is sent before the result is posted.
        SpeedApi.requestInit("PL", "1", "net.velnodex.android", "device-m", "3", "en");
        String posted = SpeedApi.postMobileResult("device-m", "21", "3", "54321", "12345", false, true,
                19.945, 50.0647, 10, 1, "{}", 5, 50.0647, 19.945, 10);
        assertFalse(SpeedApi.parseResultId(posted).isEmpty());
        assertTrue(SpeedApi.parseSharingUrl(posted).contains("/result/"));

        ArrayList<ResultItem> mobile = new ArrayList<>();
        SpeedApi.parseResultList(SpeedApi.fetchMapData(50.06, 19.94, 5, "POL"), mobile, "mobile");
        assertEquals(1, mobile.size());
        assertEquals("Vistula Fibre", mobile.get(0).getName());
        // The download posted above is 54321, and it comes back through the map data.
        assertEquals(54321, mobile.get(0).getDownload());

        String ranking = SpeedApi.fetchRankingMap("en", "POL");
        assertEquals("Poland", SpeedApi.parseCountryName(ranking));
        assertFalse(SpeedApi.parseRankingRange(ranking, "from").isEmpty());
        SpeedApi.parseResultList(ranking, mobile, "mobile");
        // The same upload (12345) and latency (21) show up in the ranking list.
        assertEquals(12345, mobile.get(0).getUpload());
        assertEquals(21, mobile.get(0).getLatency());
    }

    @Test
    public void geocodeFindsKnownPlacesOnly() {
        ArrayList<GeoPlace> places = new ArrayList<>();
        SpeedApi.parseGeoFeatures(SpeedApi.geocode(10, 52.2, 21.0, "krak"), places);
        assertEquals("Kraków", places.get(0).getName());
        // The list is reused and then expected empty, so parseGeoFeatures must clear it before
        // adding matches.
        SpeedApi.parseGeoFeatures(SpeedApi.geocode(10, 52.2, 21.0, "Atlantis"), places);
        assertTrue(places.isEmpty());
    }

    @Test
    public void stoppedServerGivesNull() throws Exception {
        // The finally block restarts the shared server so later tests in the class still have it.
        server.stop();
        try {
            assertNull(SpeedApi.requestInit("PL", "1", "net.velnodex.android", "device-a", "1", "en"));
            assertNull(SpeedApi.fetchMapData(52.2, 21.0, 5, "POL"));
            assertNull(SpeedApi.geocode(10, 52.2, 21.0, "krak"));
        } finally {
            server.start();
        }
    }
}
