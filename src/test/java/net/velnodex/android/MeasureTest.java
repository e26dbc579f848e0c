package net.velnodex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import app.speedtest.core.Server;
import speedserver.SpeedServer;

/** Download, upload and ping through the app's own classes against the stand-in's TCP servers. */
public class MeasureTest {

    private static SpeedServer speedServer;
    private static final ArrayList<Server> servers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Paths are relative, so the tests must run with the module root as working directory.
        speedServer = new SpeedServer(new File("stubs/data"));
        speedServer.start();
        Properties cfg = new Properties();
        try (Reader r = new FileReader("stubs/data/server.properties")) {
            cfg.load(r);
        }
        for (int i = 1; i <= 3; i++) {
            // Each server.N value is '|'-separated with the port as its fourth field; server.1 to
            // server.3 must all be present.
            String port = cfg.getProperty("server." + i).split("\\|")[3];
            servers.add(new Server(new JSONObject("{\"id\":" + i + ",\"host\":\"localhost\",\"port\":" + port + "}")));
        }
    }

    @AfterClass
    public static void stopServer() {
        speedServer.stop();
    }

    private static List<Thread> start(List<? extends Runnable> tasks) {
        List<Thread> threads = new ArrayList<>();
        for (Runnable task : tasks) {
            threads.add(new Thread(task));
            threads.get(threads.size() - 1).start();
        }
        return threads;
    }

    private static void join(List<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            // Waits at most 3 s per thread; a task still alive after that fails the test instead
            // of hanging it.
            thread.join(3000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void downloadHasRateAndCancelStopsIt() throws Exception {
        // Duration and counters are static and shared by both tasks, so they are set before any
        // thread starts.
        TcpDownloadTask.testDurationSec = 3;
        TcpDownloadTask.resetCounters();
        List<TcpDownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            tasks.add(new TcpDownloadTask(servers.get(i), i + 1, null));
        }
        List<Thread> threads = start(tasks);
        Thread.sleep(1000);
        TcpDownloadTask.speed = TcpDownloadTask.bytesRead * 8 / (System.nanoTime() - TcpDownloadTask.startTime) * Math.pow(10, 3);
        assertTrue(TcpDownloadTask.speed > 0);
        TcpDownloadTask.cancelled = true;
        // Cancelling must end the time left at once, well before the 3 s duration.
        assertFalse(TcpDownloadTask.hasTimeLeft());
        join(threads);
    }

    @Test
    public void uploadHasRate() throws Exception {
        // Static upload payload: a single zeroed 16384-byte packet.
        FireProbeApp.socketPackets = new byte[][] {new byte[16384]};
        TestConfig.durationSec = 1;
        // stopped is static; a value left true by an earlier run is cleared before the tasks
        // start.
        TestConfig.stopped = false;
        TestConfig.refresh();
        List<TestConfig> tasks = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            tasks.add(new TestConfig(servers.get(i), i + 1, null, 0));
        }
        List<Thread> threads = start(tasks);
        // Recomputes speed every 250 ms until TestConfig.isRunning() turns false; 8.0 keeps the
        // division in floating point.
        while (TestConfig.isRunning()) {
            Thread.sleep(250);
            TestConfig.speed = TestConfig.bytesUploaded * 8.0 / (System.nanoTime() - TestConfig.startTime) * Math.pow(10, 3);
        }
        assertTrue(TestConfig.speed > 0);
        // The stop flag and per-task cancel come before join, which allows each thread only 3 s.
        TestConfig.stopped = true;
        for (TestConfig task : tasks) {
            task.cancel();
        }
        join(threads);
    }

    @Test
    public void pingMeasuresEveryServer() {
        ProbeState probe = new ProbeState(servers, 0, null);
        // run() is called on this thread, so the checks below see the finished state; progress
        // ends at 100.
        probe.run();
        assertFalse(probe.running);
        assertFalse(ProbeState.failed);
        assertTrue(ProbeState.pingStats.getLatency() >= 0);
        assertTrue(ProbeState.pingStats.getJitter() >= 0);
        assertEquals(100.0, ProbeState.pingStats.getProgress(), 0.001);

        LatencyProbe latencyProbe = new LatencyProbe(servers.get(2), null);
        // Pinging the third server alone must leave it marked available.
        latencyProbe.run();
        assertFalse(latencyProbe.running);
        assertTrue(servers.get(2).isAvailable());
    }
}
