// Stand-in for the app's servers, written for local runs and tests: city zones, distances, polylines.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a made-up geography from the seed cities instead of real boundaries. Each city's named
 * zones become equal lat/lng cells in a near-square grid centred on the city. Distances use a
 * spherical-earth formula, routes are straight lines sampled about every 100 m, and the other stub
 * handlers use all of these.
 */
public final class Geo {
    private Geo() { }
    public static final double CELL_LAT = 0.018, CELL_LNG = 0.022;

    /** One zone (hay) of a city: a square of a grid centred on the city's lat/lng. ring = closed [lat,lng] points. */
    public record Zone(int cityId, String cityCode, int index, String en, String ar, String cityEn, String cityAr,
                       double[][] ring, double lat, double lng) {
        public String placeId() { return "zone:" + cityCode + ":" + index; }
        public boolean contains(double la, double ln) { return la <= ring[0][0] && la >= ring[2][0] && ln >= ring[0][1] && ln <= ring[1][1]; }
    }

    /** The zones of a seed city ({id, code, city_name, city_name_ar, lat, lng, zones:[[en, ar], ...]}). */
    public static List<Zone> zones(JsonObject city) {
        List<Zone> r = new ArrayList<>();
        JsonArray names = city.has("zones") ? city.getAsJsonArray("zones") : new JsonArray();
        int n = names.size(), cols = (int) Math.ceil(Math.sqrt(n)), rows = n == 0 ? 0 : (n + cols - 1) / cols;
        double top = Json.dbl(city, "lat") + rows * CELL_LAT / 2, left = Json.dbl(city, "lng") - cols * CELL_LNG / 2;
        for (int i = 0; i < n; i++) {
            double north = top - (i / cols) * CELL_LAT, south = north - CELL_LAT, west = left + (i % cols) * CELL_LNG, east = west + CELL_LNG;
            JsonArray nm = names.get(i).getAsJsonArray();
            r.add(new Zone(Json.num(city, "id"), Json.str(city, "code"), i, nm.get(0).getAsString(), nm.get(1).getAsString(),
                    Json.str(city, "city_name"), Json.str(city, "city_name_ar"),
                    new double[][]{{north, west}, {north, east}, {south, east}, {south, west}, {north, west}},
                    (north + south) / 2, (west + east) / 2));
        }
        return r;
    }

    public static List<Zone> allZones(State s) {
        List<Zone> r = new ArrayList<>();
        for (JsonObject c : s.cities()) r.addAll(zones(c));
        return r;
    }

    public static Zone zoneAt(State s, double lat, double lng) {
        for (Zone z : allZones(s)) if (z.contains(lat, lng)) return z;
        return null;
    }

    /** The nearest seed city within 40 km, or null. */
    public static JsonObject cityAt(State s, double lat, double lng) {
        JsonObject best = null;
        double bd = 40_000;
        for (JsonObject c : s.cities()) {
            double d = meters(lat, lng, Json.dbl(c, "lat"), Json.dbl(c, "lng"));
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }

    /** The city's zones as the Node API answers them: GeoJSON-like features with HAY_ and NEIGHBORHOOD_ names. */
    public static JsonArray features(JsonObject city) {
        JsonArray a = new JsonArray();
        for (Zone z : zones(city)) {
            JsonArray ring = new JsonArray();
            for (double[] p : z.ring) ring.add(Json.arr(Math.round(p[1] * 1e6) / 1e6, Math.round(p[0] * 1e6) / 1e6));
            a.add(Json.obj("type", "Feature", "id", z.index,
                    "geometry", Json.obj("type", "Polygon", "coordinates", Json.arr(ring)),
                    "properties", Json.obj("HAY_EN", z.en, "HAY_AR", z.ar, "NEIGHBORHOOD_EN", z.cityEn, "NEIGHBORHOOD_AR", z.cityAr,
                            "CITY_CODE", z.cityCode)));
        }
        return a;
    }

    /** Great-circle distance in metres. */
    public static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6_371_000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** Points every ~100 m on the straight line from a to b (both ends included). */
    public static List<double[]> line(double[] a, double[] b) {
        int n = Math.max(1, (int) (meters(a[0], a[1], b[0], b[1]) / 100));
        List<double[]> r = new ArrayList<>();
        for (int i = 0; i <= n; i++) r.add(new double[]{a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n});
        return r;
    }

    public static double length(List<double[]> pts) {
        double d = 0;
        for (int i = 1; i < pts.size(); i++) d += meters(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        return d;
    }

    /** Google's encoded polyline format. */
    public static String encode(List<double[]> pts) {
        StringBuilder b = new StringBuilder();
        long pl = 0, pg = 0;
        for (double[] p : pts) {
            long la = Math.round(p[0] * 1e5), lg = Math.round(p[1] * 1e5);
            enc(la - pl, b); enc(lg - pg, b);
            pl = la; pg = lg;
        }
        return b.toString();
    }

    private static void enc(long v, StringBuilder b) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) { b.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
        b.append((char) (v + 63));
    }

    /** "lat,lng" -> {lat, lng}, or null. */
    public static double[] parse(String s) {
        try { String[] p = s.split(","); return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())}; }
        catch (Exception e) { return null; }
    }

    static JsonElement latLng(double[] p) { return Json.obj("lat", Math.round(p[0] * 1e6) / 1e6, "lng", Math.round(p[1] * 1e6) / 1e6); }
}
