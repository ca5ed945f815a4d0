/*
 * Serves JSON over a JDK HttpServer on the loopback address, where a single handler reads the body
 * and then routes by method and path while holding the object's lock, so the ingested rows,
 * reports, peers (keyed by deviceId, a new beacon replacing the old) and live updates (keyed by
 * token) share the monitor that start, stop and rows() use. An unmatched route gives 404; an
 * IllegalArgumentException, IndexOutOfBoundsException, ClassCastException or NullPointerException
 * from parsing or from missing fields gives 400 with the exception's message. Geolocate averages
 * ingested GPS fixes that share a cell or Wi-Fi BSSID with the request, and beacon returns fresh
 * peers within 1500 m along with head-on and risky-driver warnings.
 */
package com.zenmetor.bridge.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own backend: the telemetry bridge (`bridge_url`: POST /api/ingest,
 * POST /api/nav/geolocate, GET/POST /api/nav/config) and the safety relay (`safety_relay_url`:
 * POST /api/safety/report, GET /api/safety/nearby, POST /api/safety/beacon, POST /api/live/update,
 * GET /api/live/{token} for a live-share viewer). Plain JDK HTTP on 127.0.0.1; state in memory.
 */
public final class BridgeStandInServer {
    /** Reports older than this are not returned by /api/safety/nearby. */
    static final long REPORT_MAX_AGE_MS = 30 * 60_000L;
    /** Peers whose last beacon is older than this are not returned. */
    static final long PEER_MAX_AGE_MS = 60_000L;
    static final double PEER_RADIUS_M = 1500.0;

    private HttpServer server;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final Map<String, Map<String, Object>> peers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> liveUpdates = new LinkedHashMap<>();
    private String googleApiKey = "";
    private boolean useGoogle;

    /** Starts on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public synchronized List<Map<String, Object>> rows() { return new ArrayList<>(rows); }
    public synchronized String googleApiKey() { return googleApiKey; }
    private String providerMode() { return useGoogle && !googleApiKey.isEmpty() ? "google" : "osm"; }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (method.equals("POST") && path.equals("/api/ingest")) reply = ingest(Json.parse(body));
                else if (method.equals("POST") && path.equals("/api/nav/geolocate")) reply = geolocate(Json.parseObject(body));
                else if (path.equals("/api/nav/config") && method.equals("POST")) reply = saveConfig(Json.parseObject(body));
                else if (path.equals("/api/nav/config") && method.equals("GET")) reply = configView();
                else if (method.equals("POST") && path.equals("/api/safety/report")) reply = report(Json.parseObject(body));
                else if (method.equals("GET") && path.equals("/api/safety/nearby")) reply = nearby(query(ex));
                else if (method.equals("POST") && path.equals("/api/safety/beacon")) reply = beacon(Json.parseObject(body));
                else if (method.equals("POST") && path.equals("/api/live/update")) reply = liveUpdate(Json.parseObject(body));
                else if (method.equals("GET") && path.startsWith("/api/live/")) reply = liveView(path.substring("/api/live/".length()));
                else reply = null;
            }
            if (reply == null) {
                status = 404;
                reply = Json.obj("ok", false, "error", "not found");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | ClassCastException | NullPointerException e) {
            status = 400;
            reply = Json.obj("ok", false, "error", String.valueOf(e.getMessage()));
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private Object ingest(Object payload) {
        List<Object> list = payload instanceof List ? (List<Object>) payload : List.of(payload);
        int stored = 0;
        for (Object o : list) {
            if (o instanceof Map) {
                rows.add((Map<String, Object>) o);
                stored++;
            }
        }
        return Json.obj("ok", true, "stored", stored, "total", rows.size());
    }

    /** Centroid of the GPS fixes that were ingested together with the cells / Wi-Fi APs now seen. */
    @SuppressWarnings("unchecked")
    private Object geolocate(Map<String, Object> req) {
        String tac = key(req.get("tac"));
        String net = key(req.get("mcc")) + "-" + key(req.get("mnc")) + "-" + tac;
        List<String> cellKeys = new ArrayList<>();
        cellKeys.add(net + "-" + key(req.get("cid")));
        for (Object n : list(req.get("neighbors"))) {
            if (n instanceof Map && ((Map<String, Object>) n).get("cid") != null) cellKeys.add(net + "-" + key(((Map<String, Object>) n).get("cid")));
        }
        List<String> bssids = new ArrayList<>();
        for (Object w : list(req.get("wifiAps"))) {
            if (w instanceof Map && ((Map<String, Object>) w).get("bssid") != null) bssids.add(Json.str((Map<String, Object>) w, "bssid").toLowerCase());
        }
        // anchor -> {sumW, sumW*lat, sumW*lon}
        Map<String, double[]> anchors = new LinkedHashMap<>();
        List<double[]> samples = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Double lat = Json.num(row, "lat"), lon = Json.num(row, "lon");
            String fusion = Json.str(row, "gpsFusionMode");
            // Only real GNSS fixes count, not positions this endpoint handed out earlier.
            if (lat == null || lon == null || (fusion != null && fusion.contains("Fallback"))) continue;
            Double accObj = Json.num(row, "gpsAccuracyM");
            double acc = Math.max(5.0, accObj == null ? 50.0 : accObj);
            if (acc > 200.0) continue;
            List<String> hits = new ArrayList<>();
            String rowCell = key(row.get("mcc")) + "-" + key(row.get("mnc")) + "-" + key(row.get("tac")) + "-" + key(row.get("cid"));
            if (cellKeys.contains(rowCell)) hits.add("cell:" + rowCell);
            for (Object w : list(row.get("wifiAps"))) {
                if (w instanceof Map) {
                    String b = String.valueOf(((Map<String, Object>) w).get("bssid")).toLowerCase();
                    if (bssids.contains(b)) hits.add("wifi:" + b);
                }
            }
            if (hits.isEmpty()) continue;
            double w = 1.0 / (acc * acc);
            for (String h : hits) {
                double[] a = anchors.computeIfAbsent(h, k -> new double[3]);
                a[0] += w; a[1] += w * lat; a[2] += w * lon;
            }
            samples.add(new double[] {lat, lon, acc});
        }
        if (anchors.isEmpty()) return Json.obj("ok", false, "error", "no GPS fixes recorded for these cells");
        int towers = 0, wifi = 0;
        double sw = 0, sLat = 0, sLon = 0;
        for (Map.Entry<String, double[]> e : anchors.entrySet()) {
            boolean isWifi = e.getKey().startsWith("wifi:");
            if (isWifi) wifi++; else towers++;
            double weight = isWifi ? 3.0 : 1.0; // Wi-Fi range is far shorter than a cell's
            double[] a = e.getValue();
            sw += weight; sLat += weight * a[1] / a[0]; sLon += weight * a[2] / a[0];
        }
        double lat = sLat / sw, lon = sLon / sw, spread = 0;
        for (double[] s : samples) spread = Math.max(spread, haversineM(lat, lon, s[0], s[1]) + s[2]);
        double accuracy = Math.max(wifi > 0 ? 30.0 : 150.0, spread);
        Map<String, Object> out = Json.obj("ok", true, "lat", lat, "lon", lon, "accuracyM", Math.round(accuracy),
            "source", "bridge", "towerCount", towers, "wifiCount", wifi);
        Double ta = Json.num(req, "timingAdvance");
        if (ta != null && ta >= 0) {
            String tech = String.valueOf(req.getOrDefault("technology", "LTE")).toUpperCase();
            // One timing-advance step is ~550 m on GSM and ~78 m on LTE/NR.
            out.put("taDistanceM", Math.round(ta * (tech.contains("GSM") || tech.contains("2G") ? 553.85 : 78.12)));
        }
        return out;
    }

    private Object saveConfig(Map<String, Object> req) {
        Object key = req.get("googleApiKey");
        if (key != null) googleApiKey = key.toString().trim();
        if (req.get("useGoogle") instanceof Boolean) useGoogle = (Boolean) req.get("useGoogle");
        return configView();
    }

    private Object configView() {
        String k = googleApiKey;
        String masked = k.isEmpty() ? "" : k.length() <= 8 ? "****" : k.substring(0, 4) + "****" + k.substring(k.length() - 4);
        return Json.obj("ok", true, "providerMode", providerMode(), "maskedKey", masked, "hasKey", !k.isEmpty());
    }

    private Object report(Map<String, Object> req) {
        if (Json.num(req, "lat") == null || Json.num(req, "lon") == null || Json.str(req, "type") == null) {
            throw new IllegalArgumentException("type, lat and lon are required");
        }
        Map<String, Object> r = new LinkedHashMap<>(req);
        r.put("id", "r" + (reports.size() + 1));
        r.put("ts", System.currentTimeMillis());
        reports.add(r);
        return Json.obj("ok", true, "id", r.get("id"));
    }

    private Object nearby(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        double radius = q.containsKey("radiusM") ? Double.parseDouble(q.get("radiusM")) : PEER_RADIUS_M;
        String exclude = q.getOrDefault("excludeDeviceId", "");
        long now = System.currentTimeMillis();
        List<Map<String, Object>> alerts = new ArrayList<>();
        for (Map<String, Object> r : reports) {
            long age = now - ((Number) r.get("ts")).longValue();
            if (age > REPORT_MAX_AGE_MS || (!exclude.isEmpty() && exclude.equals(r.get("deviceId")))) continue;
            double d = haversineM(lat, lon, Json.num(r, "lat"), Json.num(r, "lon"));
            if (d > radius) continue;
            alerts.add(Json.obj("id", r.get("id"), "type", r.get("type"), "message", r.get("message"),
                "lat", r.get("lat"), "lon", r.get("lon"), "speedKmh", r.get("speedKmh"), "headingDeg", r.get("headingDeg"),
                "distanceM", (double) Math.round(d), "ageSec", age / 1000));
        }
        alerts.sort(Comparator.comparingDouble(a -> (Double) a.get("distanceM")));
        return Json.obj("ok", true, "alerts", alerts);
    }

    private Object beacon(Map<String, Object> req) {
        String id = Json.str(req, "deviceId");
        Double lat = Json.num(req, "lat"), lon = Json.num(req, "lon");
        if (id == null || id.isEmpty() || lat == null || lon == null) throw new IllegalArgumentException("deviceId, lat and lon are required");
        long now = System.currentTimeMillis();
        Map<String, Object> me = new LinkedHashMap<>(req);
        me.put("ts", now);
        peers.put(id, me);
        Double myHeading = Json.num(req, "headingDeg");
        double mySpeed = orZero(Json.num(req, "speedKmh"));
        List<Map<String, Object>> near = new ArrayList<>();
        Map<String, Object> wrongSide = null, flagged = null;
        double wrongSideD = Double.MAX_VALUE, flaggedD = Double.MAX_VALUE;
        for (Map<String, Object> p : peers.values()) {
            long age = now - ((Number) p.get("ts")).longValue();
            if (p == me || age > PEER_MAX_AGE_MS) continue;
            double pLat = Json.num(p, "lat"), pLon = Json.num(p, "lon");
            double d = haversineM(lat, lon, pLat, pLon);
            if (d > PEER_RADIUS_M) continue;
            Double pHeading = Json.num(p, "headingDeg");
            double pSpeed = orZero(Json.num(p, "speedKmh"));
            near.add(Json.obj("deviceId", p.get("deviceId"), "lat", pLat, "lon", pLon, "speedKmh", pSpeed,
                "headingDeg", pHeading, "mode", p.get("mode"), "driverScore", p.get("driverScore"),
                "behaviourLabel", p.get("behaviourLabel"), "distanceM", (double) Math.round(d), "ageSec", age / 1000));
            // Head-on: two moving vehicles with opposite headings, each ahead of the other, and one's
            // line of travel passing within 8 m of the other (one lane), so one is on the wrong side.
            if (myHeading != null && pHeading != null && mySpeed >= 15 && pSpeed >= 15 && d <= 300 && d < wrongSideD
                && isVehicle(req.get("mode")) && isVehicle(p.get("mode")) && angleDiff(myHeading, pHeading) >= 150) {
                double offMe = angleDiff(myHeading, bearingDeg(lat, lon, pLat, pLon));
                double offPeer = angleDiff(pHeading, bearingDeg(pLat, pLon, lat, lon));
                double lateral = d * Math.sin(Math.toRadians(Math.min(offMe, offPeer)));
                if (offMe <= 90 && offPeer <= 90 && lateral <= 8.0) {
                    wrongSideD = d;
                    wrongSide = Json.obj("deviceId", p.get("deviceId"), "distanceM", (double) Math.round(d), "speedKmh", pSpeed,
                        "headingDeg", pHeading, "message", "Oncoming vehicle in your lane ~" + Math.round(d) + " m ahead");
                }
            }
            String label = String.valueOf(p.get("behaviourLabel"));
            Double score = Json.num(p, "driverScore");
            boolean risky = label.equals("Rash") || label.equals("Erratic") || (score != null && score < 60);
            if (risky && d <= 500 && d < flaggedD) {
                flaggedD = d;
                flagged = Json.obj("deviceId", p.get("deviceId"), "behaviourLabel", p.get("behaviourLabel"), "driverScore", score,
                    "distanceM", (double) Math.round(d), "message", label + " driver nearby (~" + Math.round(d) + " m)");
            }
        }
        near.sort(Comparator.comparingDouble(a -> (Double) a.get("distanceM")));
        return Json.obj("ok", true, "peers", near, "wrongSideWarning", wrongSide, "flaggedDriverWarning", flagged);
    }

    private Object liveUpdate(Map<String, Object> req) {
        String token = Json.str(req, "token");
        if (token == null || token.isEmpty() || Json.num(req, "lat") == null || Json.num(req, "lon") == null) {
            throw new IllegalArgumentException("token, lat and lon are required");
        }
        Map<String, Object> u = new LinkedHashMap<>(req);
        u.put("ts", System.currentTimeMillis());
        liveUpdates.put(token, u);
        return Json.obj("ok", true);
    }

    private Object liveView(String token) {
        Map<String, Object> u = liveUpdates.get(token);
        if (u == null) return null;
        Map<String, Object> out = new LinkedHashMap<>(u);
        out.put("ageSec", (System.currentTimeMillis() - ((Number) u.get("ts")).longValue()) / 1000);
        out.put("ok", true);
        return out;
    }

    private static boolean isVehicle(Object mode) {
        return mode == null || !(mode.equals("foot") || mode.equals("cycling"));
    }

    private static double orZero(Double d) { return d == null ? 0.0 : d; }

    /** Integral numbers as plain digits, so 404.0 and 404 give the same key. */
    private static String key(Object v) {
        if (v instanceof Number) return Long.toString(((Number) v).longValue());
        return String.valueOf(v);
    }

    private static List<?> list(Object v) { return v instanceof List ? (List<?>) v : List.of(); }

    public static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** Initial bearing from point 1 to point 2, 0..360 clockwise from north. */
    public static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /** Smallest angle between two headings, 0..180. */
    static double angleDiff(double a, double b) {
        double d = Math.abs(((a - b) % 360 + 360) % 360);
        return d > 180 ? 360 - d : d;
    }
}
