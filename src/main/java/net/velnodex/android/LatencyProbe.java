package net.velnodex.android;

import java.net.InetSocketAddress;
import java.net.Socket;

import app.speedtest.core.Server;

/** Probes one server: connects, times one ping and marks the server available with that ping. */
public class LatencyProbe implements Runnable {

    /**
     * volatile, so a thread polling this sees false once run() ends.
     */
    volatile boolean running = true;            // still probing
    private final Server server;

    public LatencyProbe(Server server, MainActivity activity) {
        this.server = server;
    }

    public void run() {
        try (Socket socket = new Socket()) {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(server.getAddress().getHost(), server.getAddress().getPort()), 3000);
            socket.setSoTimeout(3000);
            // The ping is set before availability, so an available server always has a ping. Any
            // failure leaves the server unchanged and unavailable.
            server.setPing(ProbeState.ping(socket));
            server.setAvailable(true);
        } catch (Exception e) {
        }
        running = false;
    }
}
