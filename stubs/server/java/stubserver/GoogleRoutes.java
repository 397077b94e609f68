// Stand-in for the app's servers, written for local runs and tests: the Google web answers the app
// asks for through the proxy (Directions, Geocoding, Places), computed from the seed cities' zones.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers the Directions, Geocoding, Place Autocomplete and Place Details requests from the seed
 * zones rather than real map data. Place search matches substrings of zone and city names only. A
 * wrong key gets REQUEST_DENIED with an empty list under the endpoint's own field.
 */
public final class GoogleRoutes {
    private GoogleRoutes() { }
    /** The Maps key that appInfo's googleMapKey carries (encrypted); requests with another key are denied. */
    public static final String MAPS_KEY = "standin-maps-key";

    static void register(StubServer s) {
        Router r = s.router;
        r.on("GET", "/maps/api/directions/json", q -> {
            if (!MAPS_KEY.equals(q.param("key"))) return denied("routes");
            double[] a = Geo.parse(q.param("origin", "")), b = Geo.parse(q.param("destination", ""));
            if (a == null || b == null) return Response.json(Json.obj("geocoded_waypoints", new JsonArray(), "routes", new JsonArray(), "status", "NOT_FOUND"));
            // Unlike the real Directions API, which follows roads, every route here is an L with
            // exactly two steps: along the origin's longitude to this corner, then along the
            // destination's latitude.
            double[] corner = {b[0], a[1]};
            List<double[]> p1 = Geo.line(a, corner), p2 = Geo.line(corner, b), all = new ArrayList<>(p1);
            all.addAll(p2.subList(1, p2.size()));
            JsonArray steps = Json.arr(step(p1, "Head " + (b[0] >= a[0] ? "north" : "south")), step(p2, "Turn " + (b[1] >= a[1] ? "right" : "left")));
            double d = Geo.length(all);
            JsonObject leg = Json.obj("distance", dist(d), "duration", dur(d), "start_address", address(s, a), "end_address", address(s, b),
                    "start_location", Geo.latLng(a), "end_location", Geo.latLng(b), "steps", steps);
            return Response.json(Json.obj("geocoded_waypoints", new JsonArray(), "routes", Json.arr(Json.obj("summary", "Stand-in route",
                    "legs", Json.arr(leg), "overview_polyline", Json.obj("points", Geo.encode(all)), "warnings", new JsonArray())), "status", "OK"));
        });
        r.on("GET", "/maps/api/geocode/json", q -> {
            if (!MAPS_KEY.equals(q.param("key"))) return denied("results");
            JsonArray results = new JsonArray();
            double[] p = Geo.parse(q.param("latlng", ""));
            if (p != null) {
                Geo.Zone z = Geo.zoneAt(s.state, p[0], p[1]);
                JsonObject c = Geo.cityAt(s.state, p[0], p[1]);
                if (z != null || c != null) results.add(geoResult(s, p, z, c, ar(q)));
            } else for (Geo.Zone z : search(s, q.param("address", ""))) results.add(geoResult(s, new double[]{z.lat(), z.lng()}, z, s.state.city(z.cityId()), ar(q)));
            return Response.json(Json.obj("results", results, "status", results.size() > 0 ? "OK" : "ZERO_RESULTS"));
        });
        r.on("GET", "/maps/api/place/autocomplete/json", q -> {
            if (!MAPS_KEY.equals(q.param("key"))) return denied("predictions");
            JsonArray a = new JsonArray();
            for (Geo.Zone z : search(s, q.param("input", ""))) {
                boolean ar = ar(q);
                String main = ar ? z.ar() : z.en(), sec = ar ? z.cityAr() : z.cityEn();
                a.add(Json.obj("description", main + ", " + sec, "place_id", z.placeId(),
                        "structured_formatting", Json.obj("main_text", main, "secondary_text", sec), "types", Json.arr("sublocality")));
            }
            return Response.json(Json.obj("predictions", a, "status", a.size() > 0 ? "OK" : "ZERO_RESULTS"));
        });
        r.on("GET", "/maps/api/place/details/json", q -> {
            if (!MAPS_KEY.equals(q.param("key"))) return denied("result");
            for (Geo.Zone z : Geo.allZones(s.state))
                if (z.placeId().equals(q.param("place_id"))) {
                    double[] p = {z.lat(), z.lng()};
                    return Response.json(Json.obj("result", Json.obj("place_id", z.placeId(), "name", ar(q) ? z.ar() : z.en(),
                            "formatted_address", address(s, p), "geometry", Json.obj("location", Geo.latLng(p))), "status", "OK"));
                }
            return Response.json(Json.obj("status", "NOT_FOUND"));
        });
    }

    static boolean ar(Request q) { return q.param("language", "en").startsWith("ar"); }

    static Response denied(String listKey) {
        return Response.json(Json.obj("error_message", "The provided API key is invalid.", listKey, new JsonArray(), "status", "REQUEST_DENIED"));
    }

    static List<Geo.Zone> search(StubServer s, String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        List<Geo.Zone> r = new ArrayList<>();
        if (t.isEmpty()) return r;
        for (Geo.Zone z : Geo.allZones(s.state))
            if ((z.en() + " " + z.cityEn()).toLowerCase(Locale.ROOT).contains(t) || (z.ar() + " " + z.cityAr()).contains(text.trim())) r.add(z);
        return r;
    }

    static String address(StubServer s, double[] p) {
        Geo.Zone z = Geo.zoneAt(s.state, p[0], p[1]);
        JsonObject c = z != null ? s.state.city(z.cityId()) : Geo.cityAt(s.state, p[0], p[1]);
        JsonObject country = c == null ? null : s.state.countryOfCity(Json.num(c, "id"));
        StringBuilder b = new StringBuilder();
        if (z != null) b.append(z.en()).append(", ");
        if (c != null) b.append(Json.str(c, "city_name")).append(", ").append(Json.str(country, "country_name"));
        return b.length() == 0 ? String.format(Locale.ROOT, "%.5f,%.5f", p[0], p[1]) : b.toString();
    }

    static JsonObject geoResult(StubServer s, double[] p, Geo.Zone z, JsonObject c, boolean ar) {
        JsonObject country = c == null ? null : s.state.countryOfCity(Json.num(c, "id"));
        JsonArray comps = new JsonArray();
        if (z != null) comps.add(comp(ar ? z.ar() : z.en(), "sublocality", "political"));
        if (c != null) comps.add(comp(ar ? Json.str(c, "city_name_ar") : Json.str(c, "city_name"), "locality", "political"));
        if (country != null) comps.add(comp(ar ? Json.str(country, "country_name_ar") : Json.str(country, "country_name"), "country", "political"));
        StringBuilder f = new StringBuilder();
        for (var e : comps) f.append(f.length() > 0 ? ", " : "").append(Json.str(e.getAsJsonObject(), "long_name"));
        return Json.obj("formatted_address", f.toString(), "address_components", comps, "place_id", z != null ? z.placeId() : "city:" + Json.str(c, "code"),
                "geometry", Json.obj("location", Geo.latLng(p), "location_type", "APPROXIMATE"), "types", Json.arr(z != null ? "sublocality" : "locality"));
    }

    static JsonObject comp(String name, String... types) { return Json.obj("long_name", name, "short_name", name, "types", Json.arr((Object[]) types)); }

    static JsonObject step(List<double[]> pts, String text) {
        double d = Geo.length(pts);
        return Json.obj("distance", dist(d), "duration", dur(d), "html_instructions", text, "travel_mode", "DRIVING",
                "start_location", Geo.latLng(pts.get(0)), "end_location", Geo.latLng(pts.get(pts.size() - 1)), "polyline", Json.obj("points", Geo.encode(pts)));
    }

    static JsonObject dist(double m) {
        return Json.obj("text", m < 1000 ? Math.round(m) + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000), "value", Math.round(m));
    }

    /** City driving at 30 km/h. */
    static JsonObject dur(double m) {
        // The speed is a fixed 30 km/h: 1500 m gives 180 s, shown as "3 mins".
        long sec = Math.round(m / (30 / 3.6));
        return Json.obj("text", Math.max(1, Math.round(sec / 60.0)) + " mins", "value", sec);
    }
}
