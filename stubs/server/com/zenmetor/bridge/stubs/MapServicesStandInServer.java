/*
 * Serves, over TLS on the loopback address, JSON shaped like the answers of Photon, Nominatim,
 * OSRM, Open-Meteo, Overpass and the update feed, computed from places, weather stations and
 * update properties loaded once in the constructor. handle logs each request as host, path and raw
 * query, then picks a handler by path alone. A handler that returns null produces a 404, and a map
 * whose string "code" is not "Ok" produces a 400. Call start before requests arrive and stop to
 * shut the server down.
 */
package com.zenmetor.bridge.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the public map services that NavigationApiClient and the update check call by fixed
 * hostname: Photon search (GET /api/), Nominatim search and reverse (GET /search, /reverse), OSRM
 * routing (GET /route/v1/{profile}/{coords}), Open-Meteo current weather (GET /v1/forecast),
 * Overpass (GET /api/interpreter) and the app's update feed (GET /zenmetor/download/latest.json).
 * The paths do not collide, so one server answers for every hostname. Answers are computed from
 * the data files in stubs/server/data (places.tsv, weather.tsv, update.properties).
 * Runs reach it through -Djdk.net.hosts.file and a trust store made by make-certs.sh.
 */
public final class MapServicesStandInServer {
    static final class Place {
        final String name, street, city, state, key, value, words;
        final double lat, lon;

        Place(String[] f) {
            name = f[0]; lat = Double.parseDouble(f[1]); lon = Double.parseDouble(f[2]); street = f[3]; city = f[4];
            state = f[5]; key = f[6]; value = f[7]; words = f.length > 8 ? f[8] : "";
        }
    }

    private final List<Place> places = new ArrayList<>();
    private final List<String[]> stations = new ArrayList<>();
    private final Properties update = new Properties();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer https;

    /** Reads the data from stubs/server/data under the working directory (the Maven basedir). */
    public MapServicesStandInServer() throws IOException {
        this(Paths.get("stubs/server/data"));
    }

    public MapServicesStandInServer(Path dataDir) throws IOException {
        for (String[] f : tsv(dataDir.resolve("places.tsv"))) {
            places.add(new Place(f));
        }
        stations.addAll(tsv(dataDir.resolve("weather.tsv")));
        try (InputStream in = Files.newInputStream(dataDir.resolve("update.properties"))) { update.load(in); }
    }

    /** Serves TLS on 127.0.0.1:httpsPort (0 = any free port) with the PKCS12 key store; returns the port. */
    public synchronized int start(int httpsPort, String keystorePath, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        return https.getAddress().getPort();
    }

    public synchronized void stop() {
        if (https != null) https.stop(0);
        https = null;
    }

    /** "host path?query" of every request served, oldest first. */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    private static List<String[]> tsv(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.split("\t"));
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(host + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        Map<String, String> q = BridgeStandInServer.query(ex);
        int status = 200;
        Object reply;
        try {
            if (!ex.getRequestMethod().equals("GET")) reply = null;
            else if (path.equals("/api/") || path.equals("/api")) reply = photon(q);
            else if (path.equals("/search")) reply = nominatimSearch(q);
            else if (path.equals("/reverse")) reply = reverse(d(q, "lat"), d(q, "lon"));
            else if (path.startsWith("/route/v1/")) reply = route(path.substring("/route/v1/".length()), q);
            else if (path.equals("/v1/forecast")) reply = forecast(q);
            else if (path.equals("/api/interpreter")) reply = overpass(q.getOrDefault("data", ""));
            else if (path.equals("/zenmetor/download/latest.json")) reply = latest(host);
            else reply = null;
            if (reply == null) {
                status = 404;
                reply = Json.obj("error", "not found");
            } else if (reply instanceof Map && ((Map<?, ?>) reply).get("code") instanceof String
                && !"Ok".equals(((Map<?, ?>) reply).get("code"))) {
                status = 400;
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            status = 400;
            reply = Json.obj("error", true, "reason", String.valueOf(e.getMessage()));
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static double d(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        return Double.parseDouble(v);
    }

    private static double dist(double lat, double lon, Place p) {
        return BridgeStandInServer.haversineM(lat, lon, p.lat, p.lon);
    }

    /**
     * Places where every query word starts a word of the name, street, city, category or extra
     * words. Matches without the street and city come first; each group is sorted by distance.
     */
    List<Place> search(String query, double lat, double lon, int limit) {
        // Matching is by word prefix against the loaded places only, with none of the relevance
        // ranking Photon or Nominatim compute. For example, "main caf" matches a place whose name
        // holds "Main" and whose category value is "cafe".
        String[] tokens = words(query);
        List<Place> out = new ArrayList<>();
        if (tokens.length == 0) return out;
        Map<Place, Integer> tier = new LinkedHashMap<>();
        for (Place p : places) {
            String own = String.join(" ", p.name, p.value.replace('_', ' '), p.words);
            if (matches(tokens, words(own))) tier.put(p, 0);
            else if (matches(tokens, words(own + " " + p.street + " " + p.city))) tier.put(p, 1);
        }
        out.addAll(tier.keySet());
        Comparator<Place> order = Comparator.comparingInt(tier::get);
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) order = order.thenComparingDouble(p -> dist(lat, lon, p));
        out.sort(order);
        return out.subList(0, Math.min(limit, out.size()));
    }

    private static String[] words(String s) {
        return Arrays.stream(s.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(t -> !t.isEmpty()).toArray(String[]::new);
    }

    private static boolean matches(String[] tokens, String[] words) {
        return Arrays.stream(tokens).allMatch(t -> Arrays.stream(words).anyMatch(w -> w.startsWith(t)));
    }

    private Object photon(Map<String, String> q) {
        double lat = q.containsKey("lat") ? d(q, "lat") : Double.NaN, lon = q.containsKey("lon") ? d(q, "lon") : Double.NaN;
        List<Object> features = new ArrayList<>();
        for (Place p : search(q.getOrDefault("q", ""), lat, lon, Integer.parseInt(q.getOrDefault("limit", "15")))) {
            features.add(Json.obj("type", "Feature",
                "geometry", Json.obj("type", "Point", "coordinates", List.of(p.lon, p.lat)),
                "properties", Json.obj("name", p.name, "street", p.street, "city", p.city, "state", p.state,
                    "osm_key", p.key, "osm_value", p.value)));
        }
        return Json.obj("type", "FeatureCollection", "features", features);
    }

    private Map<String, Object> nominatimPlace(Place p) {
        return Json.obj("place_id", places.indexOf(p) + 1, "lat", Double.toString(p.lat), "lon", Double.toString(p.lon),
            "category", p.key, "type", p.value, "name", p.name,
            "display_name", String.join(", ", p.name, p.street, p.city, p.state));
    }

    private Object nominatimSearch(Map<String, String> q) {
        double lat = Double.NaN, lon = Double.NaN;
        String box = q.get("viewbox");
        if (box != null) { // left,top,right,bottom: results are sorted from its centre
            String[] b = box.split(",");
            lon = (Double.parseDouble(b[0]) + Double.parseDouble(b[2])) / 2;
            lat = (Double.parseDouble(b[1]) + Double.parseDouble(b[3])) / 2;
        }
        List<Object> out = new ArrayList<>();
        for (Place p : search(q.getOrDefault("q", ""), lat, lon, Integer.parseInt(q.getOrDefault("limit", "10")))) out.add(nominatimPlace(p));
        return out;
    }

    /** The place itself within 150 m; else the street and city of the nearest place within 2 km. */
    private Object reverse(double lat, double lon) {
        Place near = places.stream().min(Comparator.comparingDouble(p -> dist(lat, lon, p))).orElse(null);
        if (near == null || dist(lat, lon, near) > 2000) return Json.obj("error", "Unable to geocode");
        boolean at = dist(lat, lon, near) <= 150;
        Map<String, Object> out = at ? nominatimPlace(near) : Json.obj("lat", Double.toString(lat), "lon", Double.toString(lon),
            "category", "highway", "type", "road", "name", near.street,
            "display_name", String.join(", ", near.street, near.city, near.state));
        out.put("address", Json.obj("road", near.street, "city", near.city, "state", near.state));
        return out;
    }

    /** Street of the place nearest to a point, if one lies within 1.5 km. */
    private String streetNear(double lat, double lon) {
        return places.stream().filter(p -> dist(lat, lon, p) <= 1500)
            .min(Comparator.comparingDouble(p -> dist(lat, lon, p))).map(p -> p.street).orElse("");
    }

    /**
     * Each leg is an L-shaped path: north/south first, then east/west (the alternative turns the
     * other way first). Distance by haversine, duration from a fixed speed per profile.
     */
    private Object route(String rest, Map<String, String> q) {
        // Real OSRM follows the road network, returns an encoded polyline unless
        // geometries=geojson is asked for, and gives steps only with steps=true. Here the geometry
        // is always a GeoJSON LineString, steps are always present, and durations come from a
        // fixed 40, 15 or 5 km/h.
        int slash = rest.indexOf('/');
        if (slash < 0) return Json.obj("code", "InvalidUrl", "message", "URL string malformed");
        String profile = rest.substring(0, slash);
        double kmh = profile.equals("driving") || profile.equals("car") ? 40 : profile.equals("bike") || profile.equals("cycling") ? 15
            : profile.equals("foot") || profile.equals("walking") ? 5 : -1;
        if (kmh < 0) return Json.obj("code", "InvalidUrl", "message", "unknown profile " + profile);
        List<double[]> pts = new ArrayList<>(); // {lat, lon}
        for (String c : rest.substring(slash + 1).replaceFirst("\\.json$", "").split(";")) {
            String[] ll = c.split(",");
            if (ll.length != 2) return Json.obj("code", "InvalidQuery", "message", "bad coordinate " + c);
            pts.add(new double[] {Double.parseDouble(ll[1]), Double.parseDouble(ll[0])});
        }
        if (pts.size() < 2) return Json.obj("code", "InvalidQuery", "message", "at least two coordinates needed");
        String alt = q.getOrDefault("alternatives", "false");
        // Alternatives are built only for two points, and at most one is added even when a number
        // is given, which OSRM reads as a count.
        boolean alternatives = pts.size() == 2 && (alt.equals("true") || alt.matches("[1-9][0-9]*"));
        List<Object> routes = new ArrayList<>();
        routes.add(buildRoute(pts, true, kmh / 3.6));
        double[] a = pts.get(0), b = pts.get(1);
        // The other corner only differs when the points differ in both latitude and longitude.
        if (alternatives && BridgeStandInServer.haversineM(a[0], a[1], b[0], a[1]) >= 5
            && BridgeStandInServer.haversineM(a[0], a[1], a[0], b[1]) >= 5) {
            routes.add(buildRoute(pts, false, kmh / 3.6));
        }
        return Json.obj("code", "Ok", "routes", routes);
    }

    private Map<String, Object> buildRoute(List<double[]> pts, boolean latFirst, double mps) {
        List<Object> coords = new ArrayList<>();
        List<Object> legs = new ArrayList<>();
        double total = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i), b = pts.get(i + 1);
            double[] corner = latFirst ? new double[] {b[0], a[1]} : new double[] {a[0], b[1]};
            List<double[]> path = new ArrayList<>(List.of(a));
            if (BridgeStandInServer.haversineM(a[0], a[1], corner[0], corner[1]) >= 5
                && BridgeStandInServer.haversineM(corner[0], corner[1], b[0], b[1]) >= 5) path.add(corner);
            path.add(b);
            for (int k = i == 0 ? 0 : 1; k < path.size(); k++) coords.add(List.of(path.get(k)[1], path.get(k)[0]));
            List<Object> steps = new ArrayList<>();
            List<String> names = new ArrayList<>();
            double legDist = 0, prevBearing = 0;
            for (int k = 0; k + 1 < path.size(); k++) {
                double[] p = path.get(k), n = path.get(k + 1);
                double len = BridgeStandInServer.haversineM(p[0], p[1], n[0], n[1]);
                double bearing = BridgeStandInServer.bearingDeg(p[0], p[1], n[0], n[1]);
                String name = streetNear((p[0] + n[0]) / 2, (p[1] + n[1]) / 2);
                if (!name.isEmpty() && !names.contains(name)) names.add(name);
                Map<String, Object> m = Json.obj("location", List.of(p[1], p[0]), "bearing_after", Math.round(bearing));
                if (k == 0) {
                    m.put("type", "depart");
                } else {
                    String mod = turnModifier(prevBearing, bearing);
                    m.put("type", mod.equals("straight") ? "continue" : "turn");
                    m.put("modifier", mod);
                }
                steps.add(Json.obj("maneuver", m, "name", name, "distance", round1(len), "duration", round1(len / mps)));
                legDist += len;
                prevBearing = bearing;
            }
            steps.add(Json.obj("maneuver", Json.obj("location", List.of(b[1], b[0]), "type", "arrive"),
                "name", streetNear(b[0], b[1]), "distance", 0.0, "duration", 0.0));
            legs.add(Json.obj("steps", steps, "distance", round1(legDist), "duration", round1(legDist / mps), "summary", String.join(", ", names)));
            total += legDist;
        }
        return Json.obj("geometry", Json.obj("type", "LineString", "coordinates", coords), "legs", legs,
            "distance", round1(total), "duration", round1(total / mps), "weight_name", "duration", "weight", round1(total / mps));
    }

    static String turnModifier(double inBearing, double outBearing) {
        double delta = ((outBearing - inBearing) % 360 + 540) % 360 - 180; // > 0 turns right
        double abs = Math.abs(delta);
        String side = delta > 0 ? "right" : "left";
        if (abs < 15) return "straight";
        if (abs < 45) return "slight " + side;
        if (abs < 135) return side;
        if (abs < 170) return "sharp " + side;
        return "uturn";
    }

    private static double round1(double v) { return Math.round(v * 10) / 10.0; }

    /** Current conditions of the nearest weather station, for the variables asked for in `current`. */
    private Object forecast(Map<String, String> q) {
        // Values come from the nearest row of weather.tsv at any distance, not from a forecast
        // model, and only `current` is answered. Parameters such as hourly or daily produce
        // nothing.
        double lat = d(q, "latitude"), lon = d(q, "longitude");
        String[] st = stations.stream().min(Comparator.comparingDouble(s ->
            BridgeStandInServer.haversineM(lat, lon, Double.parseDouble(s[1]), Double.parseDouble(s[2])))).orElseThrow();
        Map<String, Object> out = Json.obj("latitude", lat, "longitude", lon, "timezone", "GMT");
        if (q.containsKey("current")) {
            Map<String, Object> values = Json.obj("temperature_2m", Double.parseDouble(st[3]), "weather_code", Integer.parseInt(st[4]),
                "wind_speed_10m", Double.parseDouble(st[5]));
            Map<String, Object> units = Json.obj("temperature_2m", "°C", "weather_code", "wmo code", "wind_speed_10m", "km/h");
            Map<String, Object> cur = Json.obj("time", Instant.now().truncatedTo(ChronoUnit.MINUTES).toString().replace(":00Z", ""), "interval", 900);
            Map<String, Object> curUnits = Json.obj("time", "iso8601", "interval", "seconds");
            for (String v : q.get("current").split(",")) {
                if (!values.containsKey(v)) throw new IllegalArgumentException("Cannot initialize WeatherVariable from invalid String value " + v);
                cur.put(v, values.get(v));
                curUnits.put(v, units.get(v));
            }
            out.put("current_units", curUnits);
            out.put("current", cur);
        }
        return out;
    }

    private static final Pattern NODE = Pattern.compile(
        "node\\[\"([^\"]+)\"=\"([^\"]+)\"\\]\\((-?[0-9.]+),(-?[0-9.]+),(-?[0-9.]+),(-?[0-9.]+)\\)");

    /** Nodes of the requested key=value inside each south,west,north,east box; `out body N` caps the count. */
    private Object overpass(String data) {
        // Only node statements with one key=value filter and a bounding box are understood, not
        // the rest of Overpass QL. A query without one gets a 400, and ids are 1000 plus the
        // place's row index rather than OpenStreetMap ids.
        Matcher m = NODE.matcher(data);
        Map<Integer, Place> found = new LinkedHashMap<>();
        boolean any = false;
        while (m.find()) {
            any = true;
            double s = Double.parseDouble(m.group(3)), w = Double.parseDouble(m.group(4));
            double n = Double.parseDouble(m.group(5)), e = Double.parseDouble(m.group(6));
            for (int i = 0; i < places.size(); i++) {
                Place p = places.get(i);
                if (p.key.equals(m.group(1)) && p.value.equals(m.group(2)) && p.lat >= s && p.lat <= n && p.lon >= w && p.lon <= e) found.put(i, p);
            }
        }
        if (!any) throw new IllegalArgumentException("no node[\"key\"=\"value\"](s,w,n,e) statement in query");
        Matcher out = Pattern.compile("out body (\\d+)").matcher(data);
        int limit = out.find() ? Integer.parseInt(out.group(1)) : Integer.MAX_VALUE;
        List<Object> elements = new ArrayList<>();
        for (Map.Entry<Integer, Place> e : found.entrySet()) {
            if (elements.size() >= limit) break;
            Place p = e.getValue();
            elements.add(Json.obj("type", "node", "id", 1000 + e.getKey(), "lat", p.lat, "lon", p.lon, "tags", Json.obj(p.key, p.value, "name", p.name)));
        }
        return Json.obj("version", 0.6, "elements", elements);
    }

    private Object latest(String host) {
        return Json.obj("versionCode", Integer.parseInt(update.getProperty("versionCode")),
            "versionName", update.getProperty("versionName"),
            "downloadUrl", "https://" + host + "/zenmetor/download/" + update.getProperty("fileName"),
            "sizeBytes", Long.parseLong(update.getProperty("sizeBytes")));
    }
}
