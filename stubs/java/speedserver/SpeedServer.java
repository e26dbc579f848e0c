/*
 * Stand-in for the speed-test backend (the HTTP API that app.speedtest.core.SpeedApi calls and
 * the raw TCP test servers of TcpDownloadTask, TestConfig, ProbeState, LatencyProbe and the
 * keep-alive). Plain JDK: com.sun.net.httpserver and ServerSocket. Ports, test servers, pages,
 * countries, cities and ISPs come from the files in stubs/data/. Results are kept in memory.
 * It listens on the loopback interface only.
 */
package speedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class SpeedServer {

    private static final byte[] NOISE = new byte[1 << 20];
    static { new Random().nextBytes(NOISE); }

    private final Properties cfg = new Properties();
    private final List<String[]> servers = new ArrayList<>(), cities, isps, countries;
    private final List<Result> results = new CopyOnWriteArrayList<>();
    private final Map<String, String> deviceType = new ConcurrentHashMap<>();
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final AtomicInteger reports = new AtomicInteger();
    private HttpServer http;
    private ExecutorService pool;
    private CountDownLatch acceptors;

    static class Result {
        String id, isp, type, iso, date;
        double lat, lon;
        int download, upload, ping, jitter;
        boolean auto;
    }

    public SpeedServer(File dataDir) throws IOException {
        try (Reader r = Files.newBufferedReader(new File(dataDir, "server.properties").toPath())) {
            cfg.load(r);
        }
        for (int i = 1; cfg.getProperty("server." + i) != null; i++) {
            servers.add((i + "|" + cfg.getProperty("server." + i)).split("\\|"));
        }
        cities = rows(new File(dataDir, "cities.txt"));
        isps = rows(new File(dataDir, "isps.txt"));
        countries = rows(new File(dataDir, "countries.txt"));
    }

    private static List<String[]> rows(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) out.add(line.split("\\|"));
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        new SpeedServer(new File(args.length > 0 ? args[0] : "stubs/data")).start();
        System.out.println("stand-in speed server running");
    }

    public synchronized void start() throws IOException {
        pool = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(cfg.getProperty("http.port"))), 50);
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        CountDownLatch started = acceptors = new CountDownLatch(servers.size());
        for (String[] s : servers) {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(s[4])), 50);
            sockets.add(ss);
            pool.execute(() -> {
                while (!ss.isClosed()) {
                    try {
                        Socket c = ss.accept();
                        pool.execute(() -> serveTcp(c));
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
                started.countDown();
            });
        }
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        for (ServerSocket ss : sockets) {
            try { ss.close(); } catch (IOException e) { }
        }
        sockets.clear();
        // A closed socket keeps its port until the thread blocked in accept has left it.
        try {
            if (acceptors != null) acceptors.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (pool != null) pool.shutdownNow();
    }

    /**
     * One test connection, line commands: "DOWNLOADTCP|n" streams data until the client goes away,
     * "UPLOADTCP|n" reads and discards until the client goes away, "PING" answers "PONG", any
     * other line (the keep-alive "Z") is answered with itself.
     */
    private void serveTcp(Socket socket) {
        try (Socket c = socket) {
            c.setTcpNoDelay(true);
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            for (String line; (line = lines.readLine()) != null; ) {
                if (line.startsWith("DOWNLOADTCP")) {
                    int n = Math.max(1024, Math.min(NOISE.length, Integer.parseInt(line.substring(12).trim())));
                    while (true) out.write(NOISE, 0, n);
                } else if (line.startsWith("UPLOADTCP")) {
                    char[] buf = new char[65536];
                    while (lines.read(buf) >= 0) { }
                    return;
                }
                out.write(((line.equals("PING") ? "PONG" : line) + "\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // a reset or close from the client is the normal end of a test connection
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String json;
        if (path.equals("/ip")) {
            send(ex, 200, "text/plain", ip.getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/api/init")) {
            json = init(q, ip, base);
        } else if (path.equals("/api/mapdata")) {
            json = mapData(q, base);
        } else if (path.equals("/api/ranking")) {
            json = ranking(q);
        } else if (path.equals("/api/geocode")) {
            json = geocode(q);
        } else if (path.equals("/api/result")) {
            json = postResult(q, ip, base);
        } else if (path.equals("/api/report")) {
            json = "{\"status\":\"ok\",\"reports\":" + reports.incrementAndGet() + "}";
        } else if (path.startsWith("/flags/") && country(path.substring(7).replace(".png", "")) != null) {
            send(ex, 200, "image/png", flag(country(path.substring(7).replace(".png", ""))));
            return;
        } else if (path.startsWith("/page/") && cfg.getProperty("page." + path.substring(6)) != null) {
            String slug = path.substring(6);
            html(ex, slug.replace('-', ' '), cfg.getProperty("page." + slug));
            return;
        } else if (path.startsWith("/result/") && result(path.substring(8)) != null) {
            Result r = result(path.substring(8));
            html(ex, "Result " + r.id, r.date + ", " + r.isp + " (" + r.type + "): download " + r.download
                    + " kbit/s, upload " + r.upload + " kbit/s, ping " + r.ping + " ms, jitter " + r.jitter + " ms, server "
                    + (r.auto ? "auto-selected" : "chosen"));
            return;
        } else if (path.matches("/styles/[^/]+/style\\.json")) {
            json = style();
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private String init(Map<String, String> q, String ip, String base) {
        String[] isp = isp(ip);
        if (q.get("device") != null) {
            String conn = q.get("conn");
            deviceType.put(q.get("device"), "2".equals(conn) || "3".equals(conn) ? "mobile" : "broadband");
        }
        double lat = num(q, "lat", 91), lon = num(q, "lon", 181);
        boolean given = valid(lat, lon);
        double plat = given ? lat : Double.parseDouble(isp[3]), plon = given ? lon : Double.parseDouble(isp[4]);
        String[] c = country(q.get("iso3"));
        if (c == null) c = countryAt(plat, plon);
        StringBuilder sb = new StringBuilder("{\"client\":{\"ip\":").append(str(ip)).append(",\"isp\":")
                .append(str(isp[1])).append(",\"org\":").append(str(isp[2]));
        if (valid(Double.parseDouble(isp[3]), Double.parseDouble(isp[4]))) {
            sb.append(",\"lat\":").append(isp[3]).append(",\"lon\":").append(isp[4]);
        }
        sb.append('}');
        if (c != null) {
            sb.append(",\"map\":").append(capital(c)).append(",\"speedmap_ranking\":").append(view(c))
                    .append(",\"image\":").append(str(base + "flags/" + c[0] + ".png"));
        }
        if (valid(plat, plon)) {
            sb.append(",\"view\":{\"lat\":").append(plat).append(",\"lon\":").append(plon)
                    .append(",\"zoom\":").append(given ? num(q, "zoom", 10) : 10).append('}');
        }
        sb.append(",\"timeout\":").append(cfg.getProperty("keepalive.timeout"))
                .append(",\"port\":").append(servers.get(0)[4]).append(",\"urls\":{");
        String sep = "";
        for (String key : cfg.stringPropertyNames()) {
            if (key.startsWith("page.")) {
                sb.append(sep).append(str(key.substring(5))).append(':').append(str(base + "page/" + key.substring(5)));
                sep = ",";
            }
        }
        double radius = num(q, "radius", -1);
        sb.append("},\"stats\":{").append(lists(r -> radius > 0 && valid(plat, plon)
                && distanceKm(plat, plon, r.lat, r.lon) <= radius)).append("},\"servers\":[");
        sep = "";
        for (String[] s : servers) {
            double slat = Double.parseDouble(s[5]), slon = Double.parseDouble(s[6]);
            sb.append(sep).append("{\"id\":").append(s[0]).append(",\"name\":").append(str(s[1]))
                    .append(",\"city\":").append(str(s[2])).append(",\"country\":").append(str(s[3]))
                    .append(",\"host\":").append(str(cfg.getProperty("tcp.host"))).append(",\"port\":").append(s[4])
                    .append(",\"lat\":").append(slat).append(",\"lon\":").append(slon)
                    .append(",\"distance\":").append(valid(plat, plon) ? distanceKm(plat, plon, slat, slon) : 0)
                    .append(",\"assign\":").append(s[7]).append(",\"status\":1,\"enabled\":true}");
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    private String mapData(Map<String, String> q, String base) {
        double lat = num(q, "lat", 91), lon = num(q, "lon", 181), radius = num(q, "radius", 0);
        String[] c = country(q.get("iso3"));
        if (c == null) c = countryAt(lat, lon);
        StringBuilder sb = new StringBuilder("{").append(lists(r -> valid(lat, lon)
                && distanceKm(lat, lon, r.lat, r.lon) <= radius));
        if (c != null) {
            sb.append(",\"capital\":").append(capital(c)).append(",\"speedmap\":").append(view(c))
                    .append(",\"image\":").append(str(base + "flags/" + c[0] + ".png"));
        }
        return sb.append('}').toString();
    }

    private String ranking(Map<String, String> q) {
        String[] c = country(q.get("iso3"));
        if (c == null) return "{\"mobile\":[],\"broadband\":[]}";
        String from = null, to = null;
        for (Result r : results) {
            if (!c[0].equals(r.iso)) continue;
            if (from == null || r.date.compareTo(from) < 0) from = r.date;
            if (to == null || r.date.compareTo(to) > 0) to = r.date;
        }
        StringBuilder sb = new StringBuilder("{\"country\":{\"name\":").append(str(c[1])).append(",\"iso3\":")
                .append(str(c[0])).append("},\"speedmap\":").append(view(c)).append(',');
        if (from != null) {
            sb.append("\"ranking\":{\"from\":").append(str(from)).append(",\"to\":").append(str(to)).append("},");
        }
        return sb.append(lists(r -> c[0].equals(r.iso))).append('}').toString();
    }

    private String geocode(Map<String, String> q) {
        String query = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        double lat = num(q, "lat", 91), lon = num(q, "lon", 181);
        List<String[]> hits = new ArrayList<>();
        for (String[] city : cities) {
            if (!query.isEmpty() && city[0].toLowerCase(Locale.ROOT).contains(query)) hits.add(city);
        }
        if (valid(lat, lon)) {
            hits.sort((a, b) -> Double.compare(distanceKm(lat, lon, Double.parseDouble(a[2]), Double.parseDouble(a[3])),
                    distanceKm(lat, lon, Double.parseDouble(b[2]), Double.parseDouble(b[3]))));
        }
        StringBuilder sb = new StringBuilder("{\"features\":[");
        for (int i = 0; i < hits.size() && i < 5; i++) {
            String[] h = hits.get(i);
            sb.append(i == 0 ? "" : ",").append("{\"name\":").append(str(h[0])).append(",\"description\":")
                    .append(str(h[1])).append(",\"lat\":").append(h[2]).append(",\"lon\":").append(h[3]).append('}');
        }
        return sb.append("]}").toString();
    }

    private synchronized String postResult(Map<String, String> q, String ip, String base) {
        Result r = new Result();
        r.id = "r" + (results.size() + 1);
        r.isp = isp(ip)[1];
        r.type = deviceType.getOrDefault(q.getOrDefault("device", ""), "broadband");
        r.lat = num(q, "lat", 91);
        r.lon = num(q, "lon", 181);
        String[] c = countryAt(r.lat, r.lon);
        r.iso = c == null ? null : c[0];
        r.date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        r.download = Integer.parseInt(q.get("download"));
        r.upload = Integer.parseInt(q.get("upload"));
        r.ping = Integer.parseInt(q.get("ping"));
        r.jitter = Integer.parseInt(q.getOrDefault("jitter", "0"));
        r.auto = Boolean.parseBoolean(q.get("auto"));
        results.add(r);
        return "{\"id\":" + str(r.id) + ",\"url\":" + str(base + "result/" + r.id) + "}";
    }

    /** "mobile" and "broadband" lists: per ISP the mean download, upload and latency of the results. */
    private String lists(Predicate<Result> filter) {
        StringBuilder sb = new StringBuilder();
        for (String type : new String[] {"mobile", "broadband"}) {
            Map<String, long[]> sums = new LinkedHashMap<>();
            for (Result r : results) {
                if (!r.type.equals(type) || !filter.test(r)) continue;
                long[] s = sums.computeIfAbsent(r.isp, k -> new long[4]);
                s[0]++;
                s[1] += r.download;
                s[2] += r.upload;
                s[3] += r.ping;
            }
            sb.append(type.equals("mobile") ? "" : ",").append(str(type)).append(":[");
            String sep = "";
            for (Map.Entry<String, long[]> e : sums.entrySet()) {
                long[] s = e.getValue();
                sb.append(sep).append("{\"isp\":").append(str(e.getKey())).append(",\"download\":").append(s[1] / s[0])
                        .append(",\"upload\":").append(s[2] / s[0]).append(",\"latency\":").append(s[3] / s[0])
                        .append(",\"count\":").append(s[0]).append('}');
                sep = ",";
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /** Mapbox GL style v8 with the countries inline as a GeoJSON source and a fill layer on it. */
    private String style() {
        StringBuilder sb = new StringBuilder("{\"version\":8,\"name\":\"stand-in\",\"sources\":{\"countries\":"
                + "{\"type\":\"geojson\",\"data\":{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < countries.size(); i++) {
            String[] c = countries.get(i);
            sb.append(i == 0 ? "" : ",").append("{\"type\":\"Feature\",\"properties\":{\"ISO_A3\":").append(str(c[0]))
                    .append(",\"NAME\":").append(str(c[1])).append("},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[");
            double[] ring = ring(c);
            for (int k = 0; k <= ring.length; k += 2) {
                sb.append(k == 0 ? "" : ",").append('[').append(ring[k % ring.length]).append(',')
                        .append(ring[k % ring.length + 1]).append(']');
            }
            sb.append("]]}}");
        }
        return sb.append("]}}},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":")
                .append("{\"background-color\":\"#dfe9f2\"}},{\"id\":\"countries\",\"type\":\"fill\",\"source\":")
                .append("\"countries\",\"paint\":{\"fill-color\":\"#f4f1ea\",\"fill-outline-color\":\"#8899aa\"}}]}")
                .toString();
    }

    /** A small PNG of the country's flag: stripes ("h:" top to bottom or "v:" left to right). */
    private static byte[] flag(String[] c) throws IOException {
        String[] colors = c[5].substring(2).split(",");
        boolean vertical = c[5].startsWith("v");
        BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 20; y++) {
                int stripe = vertical ? x * colors.length / 30 : y * colors.length / 20;
                img.setRGB(x, y, Color.decode(colors[stripe]).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // countries.txt: ISO_A3|name|capital lat|capital lon|country zoom|flag|ring "lon lat,lon lat,..."
    private String[] country(String iso) {
        for (String[] c : countries) if (c[0].equals(iso)) return c;
        return null;
    }

    private String[] countryAt(double lat, double lon) {
        for (String[] c : countries) {
            double[] p = ring(c);
            boolean inside = false;
            for (int i = 0, j = p.length - 2; i < p.length; j = i, i += 2) {
                if ((p[i + 1] > lat) != (p[j + 1] > lat)
                        && lon < (p[j] - p[i]) * (lat - p[i + 1]) / (p[j + 1] - p[i + 1]) + p[i]) {
                    inside = !inside;
                }
            }
            if (inside) return c;
        }
        return null;
    }

    private static double[] ring(String[] c) {
        String[] pts = c[6].trim().split("[ ,]+");
        double[] ring = new double[pts.length];
        for (int i = 0; i < pts.length; i++) ring[i] = Double.parseDouble(pts[i]);
        return ring;
    }

    private static String capital(String[] c) {
        return "{\"lat\":" + c[2] + ",\"lon\":" + c[3] + ",\"zoom\":9}";
    }

    /** Country view: centre of its outline and its zoom. */
    private static String view(String[] c) {
        double[] p = ring(c);
        double minLon = 180, maxLon = -180, minLat = 90, maxLat = -90;
        for (int i = 0; i < p.length; i += 2) {
            minLon = Math.min(minLon, p[i]);
            maxLon = Math.max(maxLon, p[i]);
            minLat = Math.min(minLat, p[i + 1]);
            maxLat = Math.max(maxLat, p[i + 1]);
        }
        return "{\"lat\":" + (minLat + maxLat) / 2 + ",\"lon\":" + (minLon + maxLon) / 2 + ",\"zoom\":" + c[4] + "}";
    }

    // isps.txt: address|isp|organisation|lat|lon
    private String[] isp(String ip) {
        for (String[] i : isps) if (i[0].equals(ip)) return i;
        return new String[] {ip, "Unknown ISP", "", "91", "181"};
    }

    private Result result(String id) {
        for (Result r : results) if (r.id.equals(id)) return r;
        return null;
    }

    private static boolean valid(double lat, double lon) {
        return Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double num(Map<String, String> q, String key, double def) {
        try {
            return Double.parseDouble(q.get(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void html(HttpExchange ex, String title, String text) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
