package net.velnodex.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import app.speedtest.core.Server;

/**
 * Ping stage: sends "PING\r\n" lines to each server and times the "PONG" answers. Latency is the
 * lowest round trip, jitter the mean change between consecutive round trips (ms). run() blocks.
 */
public class ProbeState implements Runnable {

    private static final int PINGS = 10;

    /**
     * These fields are static and shared by all instances. Progress readers use pingStats, not an
     * instance.
     */
    static boolean failed;                      // cancelled: the test stops after the ping stage
    static boolean cancelled;
    static long maxWaitMs = 10000;
    static Stats pingStats = new Stats();

    boolean running = true;
    private final ArrayList<Server> servers;

    public ProbeState(ArrayList<Server> servers, int cellSignal, Context c) {
        this.servers = servers;
        // A new stage clears a cancel left over from the previous run.
        cancelled = false;
    }

    public void run() {
        Stats stats = new Stats();
        // E.g. 3 servers expect 30 pings. An empty list still expects 1, so getProgress never
        // divides by zero.
        stats.expected = Math.max(1, servers.size() * PINGS);
        // Published before the first ping, so readers follow this run's stats from the start.
        pingStats = stats;
        for (int i = 0; i < servers.size() && !cancelled; i++) {
            Server server = servers.get(i);
            try (Socket socket = new Socket()) {
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(server.getAddress().getHost(), server.getAddress().getPort()), 3000);
                socket.setSoTimeout(3000);
                // -1 means no earlier sample, so jitter never compares round trips from different
                // servers.
                double previous = -1;
                for (int n = 0; n < PINGS && !cancelled; n++) {
                    double rtt = ping(socket);
                    stats.add(rtt, previous);
                    previous = rtt;
                }
            } catch (Exception e) {
                // Counts the server's pings as done so progress still reaches 100. If it fails
                // after 4 pings, 14 are counted, and getProgress caps the result.
                stats.done += PINGS;
            }
        }
        failed = cancelled;
        running = false;
    }

    /** One round trip on a connected socket, in ms. */
    static double ping(Socket socket) throws java.io.IOException {
        OutputStream out = socket.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // The timer starts before the write, so write and flush are part of the round trip.
        long start = System.nanoTime();
        out.write("PING\r\n".getBytes());
        out.flush();
        // Only the arrival of a line is timed; its content is not checked. A closed stream throws
        // instead of counting as an answer. A silent server times out after 3000 ms.
        if (in.readLine() == null) {
            throw new java.io.EOFException();
        }
        // Nanoseconds to ms, e.g. 12500000 gives 12.5.
        return (System.nanoTime() - start) / 1e6;
    }

    public static class Stats {
        private double min = -1;
        private double jitterSum;
        private int jitterCount;
        int done;
        int expected = 1;
        private boolean finished;

        synchronized void add(double rtt, double previous) {
            min = min < 0 ? rtt : Math.min(min, rtt);
            if (previous >= 0) {
                jitterSum += Math.abs(rtt - previous);
                jitterCount++;
            }
            done++;
        }

        /** Lowest round trip in ms, -1 when no server answered. */
        public synchronized int getLatency() { return min < 0 ? -1 : (int) Math.round(min); }

        /**
         * Mean absolute change, e.g. round trips 10, 14, 11 give (4 + 3) / 2 = 3.5, rounded to 4.
         */
        public synchronized int getJitter() { return jitterCount == 0 ? 0 : (int) Math.round(jitterSum / jitterCount); }

        /**
         * Capped at 100, because failed servers can push done past expected.
         */
        public synchronized double getProgress() { return Math.min(100.0, 100.0 * done / expected); }

        public boolean isFinished() { return finished; }

        public void setFinished(boolean finished) { this.finished = finished; }
    }
}
