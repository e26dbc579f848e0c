/*
 * Download worker run as a thread: it connects to the Server's host and port, sends a DOWNLOADTCP
 * command carrying its buffer size, then reads until the stream ends, the shared cancelled flag is
 * set or an IOException occurs, adding each read to the static bytesRead total. Timing state is
 * static and shared by all instances: resetCounters sets startTime, after which hasTimeLeft and
 * getProgressPercent measure against testDurationSec. Creating any instance clears cancelled.
 * closeSocket can be called from another thread and makes a blocked read throw, which ends the
 * loop.
 */
package net.velnodex.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.speedtest.core.Server;

/**
 * 
 * Thread that connects to a server socket and reads the stream.
 * 
 * Time based stop conditions are kept in the static fields
 * 
 * of this class.
 * 
 */

public class TcpDownloadTask implements Runnable {

    /**
     * Download worker; all threads share the static counters, which are read and written without
     * synchronisation, except that the byte total is added to under the class lock.
     */
    public Socket                              socket;
    public static int                          threadCount                     = 4;
    public static int                          maxThreads                      = 64;
    public static int                          loadPerThread                   = 32;

    public static int                          testDurationMs                  = 13000;
    public static int                          testDurationSec                 = 13;



    ////// time constraints (time test instead of length test)
    static boolean                             cancelled                       = false;
    static long                                bytesRead;                                  // bytes downloaded
    static double                              startTime;                                  // start ref time
    static double                              speed;                                      // running rate, Mbit/s
    static int                                 targetThreads;
    static int                                 threadsToAdd;
    static double                              estimatedLoad;
    

    boolean                                    running                         = true;
    int                                        threadIndex;

    
    Server server;
    Context context;

    public TcpDownloadTask(Server s, int myIndex, Context c) {
        // The flag is static, so constructing any worker clears cancellation for every thread.
        cancelled = false;
       
        threadIndex = myIndex;
        // A null server is replaced by a default Server.
        if (s != null)
            server = s;
        else {
            server = new Server();
        }
        
        context=c;
    }

    public static boolean hasTimeLeft() {
        // Elapsed nanoseconds are compared with seconds times 1e9, e.g. 1.3e10 for 13 s. Returns
        // false once cancelled, whatever time remains.
        return ((System.nanoTime() - startTime) < (testDurationSec * Math
                .pow(10, 9))) && !cancelled;
    }

    public static void resetCounters() {
        bytesRead = 0;
        startTime = System.nanoTime();
        speed = 0;
        targetThreads = 0;
        threadsToAdd = 0;
        estimatedLoad = 0;
    }

    // elapsed time as a percentage of the test duration
    public static int getProgressPercent() {
        // Example: 6.5 s elapsed in a 13 s test gives 6.5e9 / 1.3e8 = 50. There is no cap, so the
        // value passes 100 after the duration.
        return (int) ((System.nanoTime() - startTime) / (testDurationSec * Math.pow(10, 7)));
    }


    /////SOCKET DOWNLOAD
    public void downloadFromSocket() {
        try {
            if (FireProbeApp.debugLogging)
                Log.e("socket download", "socket download host: " + server);
            socket = new Socket();

            if (FireProbeApp.debugLogging)
                Log.e("socket download", "socket download connecting...");
            socket.setTcpNoDelay(true);
            // Linger 0 makes close reset the connection at once instead of waiting for unsent
            // data.
            socket.setSoLinger(true, 0); // linger time 0, close immediately
            // 15000 ms connect timeout; a failure throws IOException, which is caught below, so
            // the thread ends without counting any bytes.
            socket.connect(new InetSocketAddress(server.getAddress().getHost(), server.getAddress().getPort()), 15000);

            if (socket.isConnected()) {
                if (FireProbeApp.debugLogging)
                    Log.e("socket download", "socket download connected");

                // open streams from socket
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                if (FireProbeApp.debugLogging)
                    Log.e("socket download", "socket download streams created");

                //// transfer buffer (32kb)
                int size = 32768;
                byte[] buffer = new byte[size];

                // For example "DOWNLOADTCP|32768" followed by CRLF.
                String downCmd = "DOWNLOADTCP|"+size+"\r\n";
                out.write(downCmd.getBytes());
                out.flush();
                if (FireProbeApp.debugLogging)
                    Log.e("socket download", "socket download after first write");

                int readCount = 0;

                // cancelled is checked only between reads, and time is not checked here, so a
                // blocked read ends only on data, end of stream or a closed socket.
                while (!cancelled) {
                    readCount = in.read(buffer, 0, size);
                    // read returns -1 at end of stream.
                    if (readCount <= -1) {
                        // no more data from socket
                        break;
                    }
                    // The shared total is updated under the class lock, so concurrent threads
                    // lose no counts.
                    synchronized (TcpDownloadTask.class) {
                        bytesRead += readCount;
                    }
                }

                if (FireProbeApp.debugLogging)
                    Log.e("socket download", "Thread: " + threadIndex + ", socket download finished reading");

                // Streams and socket are closed only on this normal exit path.
                if (socket != null && socket.isConnected()) {
                    in.close();
                    out.close();
                    socket.close();
                }
                if (FireProbeApp.debugLogging)
                    Log.e("socket download", "Thread: " + threadIndex + ", socket download ended");
            }

        }
        catch (IOException e) {
            if (FireProbeApp.debugLogging)
                Log.e("download exception", "download exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Any error on close is ignored, so callers may call this at any time, including before
     * connect.
     */
    public void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (Exception ex) {}
    }
    ///////////////////////////////////////////////////////////////////////

    public void run() {
        // Raised priority so the read loop competes well with other threads during the
        // measurement.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (FireProbeApp.debugLogging)
            Log.e("download", "download start run thread: " + threadIndex);


        running = true;
       
        downloadFromSocket();
        // Reached after both normal and IOException exits, because downloadFromSocket catches
        // IOException itself.
        running = false;
       
        if (FireProbeApp.debugLogging)
            Log.e("download", "download end run thread: " + threadIndex);
    }

}
