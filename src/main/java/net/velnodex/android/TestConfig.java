package net.velnodex.android;

import android.content.Context;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.speedtest.core.Server;

/**
 * Upload worker, the twin of TcpDownloadTask: connects to a server socket, sends
 * "UPLOADTCP|size\r\n" and then FireProbeApp.socketPackets[mode] over and over, counting the bytes
 * into the shared static counters until the test is stopped or the socket is closed.
 */
public class TestConfig implements Runnable {

    public static int minThreads = 4;
    public static int maxThreads = 64;
    public static int loadPerThread = 32;
    public static int durationMs = 9000;
    public static int durationSec = 9;

    static boolean stopped = true;              // upload phase not running (or cancelled)
    static long bytesUploaded;
    static double startTime;                    // nanoTime
    static double speed;                        // running rate, Mbit/s
    static double estimatedLoad;
    static int targetThreads;
    static int threadsToAdd;

    Socket socket;
    int threadIndex;
    int mode;
    Server server;
    Context context;

    public TestConfig(Server s, int myIndex, Context c, int mode) {
        server = s != null ? s : new Server();
        threadIndex = myIndex;
        context = c;
        this.mode = mode;
    }

    public static boolean isRunning() {
        // True only while fewer than durationSec seconds have passed since refresh() and the phase
        // is not stopped. For 9 s that is 9e9 ns.
        return (System.nanoTime() - startTime) < durationSec * Math.pow(10, 9) && !stopped;
    }

    public static void refresh() {
        bytesUploaded = 0;
        startTime = System.nanoTime();
        speed = 0;
        estimatedLoad = 0;
        targetThreads = 0;
        threadsToAdd = 0;
    }

    public static int getProgressPercent() {
        // Elapsed ns divided by durationSec * 1e7, so 4.5 s of a 9 s phase gives 4.5e9 / 9e7 = 50.
        // The value is not capped and passes 100 if the phase overruns.
        return (int) ((System.nanoTime() - startTime) / (durationSec * Math.pow(10, 7)));
    }

    /** Closing the socket from another thread ends a blocked write. */
    public void cancel() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ex) {}
    }

    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        try {
            byte[] packet = FireProbeApp.socketPackets[mode];
            socket = new Socket();
            socket.setTcpNoDelay(true);
            // Linger 0 makes close() reset the connection at once instead of waiting for unsent
            // packet data to drain.
            socket.setSoLinger(true, 0);
            socket.connect(new InetSocketAddress(server.getAddress().getHost(), server.getAddress().getPort()), 15000);
            OutputStream out = socket.getOutputStream();
            // The header tells the server the length of every packet that follows.
            out.write(("UPLOADTCP|" + packet.length + "\r\n").getBytes());
            // Only the stopped flag ends the loop, not the duration. A write blocked when the flag
            // is set ends through cancel() closing the socket.
            while (!stopped) {
                out.write(packet);
                // Every upload worker adds to the same static counter, so updates are serialised
                // on the class.
                synchronized (TestConfig.class) {
                    bytesUploaded += packet.length;
                }
            }
            socket.close();
        } catch (Exception e) {
            if (FireProbeApp.debugLogging)
                android.util.Log.e("upload exception", "upload exception: " + e.getLocalizedMessage());
        }
    }
}
