// Stand-in for the app's servers, written for local runs and tests: the intercity travel API
// (sm.td = /travel): cities, the cars and prices of a route (from the distance between the two
// cities), and booking (raw Authorization = sm.tt). Seed: "travel" {cities, cars}; bookings live in
// the "travelBookings" table.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.*;

public final class TravelRoutes {
    private TravelRoutes() { }
    static final String T = "/travel/routs/";

    static List<JsonObject> list(State st, String key) {
        List<JsonObject> r = new ArrayList<>();
        JsonObject t = st.seed.has("travel") ? st.seed.getAsJsonObject("travel") : new JsonObject();
        if (t.has(key)) for (JsonElement e : t.getAsJsonArray(key)) r.add(e.getAsJsonObject());
        return r;
    }
    static JsonObject city(State st, int id) { return HotelRoutes.byId(list(st, "cities"), id); }

    /** Road distance in km: the straight line times 1.25. */
    static double km(JsonObject a, JsonObject b) {
        return Geo.meters(Json.dbl(a, "lat"), Json.dbl(a, "lng"), Json.dbl(b, "lat"), Json.dbl(b, "lng")) / 1000 * 1.25;
    }

    /** The cars of the route from -> to, each priced base + perKm x km, rounded up to 500. */
    static JsonArray cars(State st, JsonObject from, JsonObject to) {
        JsonArray a = new JsonArray();
        double km = km(from, to);
        for (JsonObject c : list(st, "cars")) {
            double price = Math.ceil((Json.dbl(c, "base") + Json.dbl(c, "perKm") * km) / 500) * 500;
            a.add(Json.obj("id", (Json.num(from, "id") * 100 + Json.num(to, "id")) * 10 + Json.num(c, "id"), "ciudad", Json.num(from, "id"),
                    "destino", Json.num(to, "id"), "ciudadpr", Json.str(c, "ciudadpr"), "ciudadprEN", Json.str(c, "ciudadprEN"), "bilpr", price,
                    "km", Math.round(km)));
        }
        return a;
    }

    static void register(StubServer s) {
        Router r = s.router;
        State st = s.state;

        r.on("GET", T + "api/ciudad", q -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : list(st, "cities"))
                a.add(Json.obj("id", Json.num(c, "id"), "ciudadn", Json.str(c, "ciudadn"), "ciudadnEN", Json.str(c, "ciudadnEN"),
                        "photo", "/media/ciudad/" + Json.num(c, "id") + ".jpg"));
            return Response.json(a);
        });

        // With or without Authorization (the app means to send sm.tt but does not).
        r.on("GET", T + "api/cprecio", q -> {
            if (!q.header("authorization").isEmpty() && !s.travelToken.equals(q.header("authorization")))
                return Response.json(Json.obj("detail", "Invalid token.")).status(401);
            JsonObject from = city(st, q.intParam("d", -1)), to = city(st, q.intParam("dd", -1));
            if (from == null || to == null || from == to) return Response.json(new JsonArray());
            return Response.json(cars(st, from, to));
        });

        r.on("POST", T + "do_post_new", q -> {
            if (!s.travelToken.equals(q.header("authorization"))) return Response.json(Json.obj("detail", "Invalid token.")).status(401);
            JsonObject b = q.json();
            Map<String, String> errors = new LinkedHashMap<>();
            for (String f : new String[]{"clienter", "telofonocr", "direccioncr", "direcciondcr", "fetcha_accr"})
                if (Json.str(b, f) == null || Json.str(b, f).isBlank()) errors.put(f, "This field is required.");
            JsonObject from = city(st, Json.num(b, "estacionr")), to = city(st, Json.num(b, "destinor"));
            if (from == null) errors.put("estacionr", "Invalid pk \"" + Json.str(b, "estacionr") + "\" - object does not exist.");
            if (to == null) errors.put("destinor", "Invalid pk \"" + Json.str(b, "destinor") + "\" - object does not exist.");
            if (from != null && from == to) errors.put("destinor", "The destination must differ from the departure city.");
            Date when = null;
            if (Json.str(b, "fetcha_accr") != null) try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d'T'H:m");
                f.setLenient(false);
                when = f.parse(Json.str(b, "fetcha_accr").trim());
            } catch (Exception e) { errors.put("fetcha_accr", "Datetime has wrong format. Use yyyy-M-dTH:m."); }
            if (!errors.isEmpty()) return Response.json(Json.tree(errors)).status(400);
            // The car is the one whose route price equals bilr; the app sends 0 when none was picked from the list.
            JsonObject car = null;
            for (JsonElement c : cars(st, from, to))
                if (Math.abs(Json.dbl(c.getAsJsonObject(), "bilpr") - Json.dbl(b, "bilr")) < 0.5) car = c.getAsJsonObject();
            JsonObject row = b.deepCopy();
            row.remove("id");
            row.addProperty("fetcha", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(when));
            row.addProperty("car", car == null ? null : Json.num(car, "id"));
            row.addProperty("estado", "pending");
            row.addProperty("created_at", st.now());
            st.insert("travelBookings", row);
            System.out.println("[stub] travel booking " + Json.num(row, "id") + ": " + Json.str(from, "ciudadnEN") + " -> " + Json.str(to, "ciudadnEN")
                    + " on " + Json.str(row, "fetcha") + ", bilr " + Json.str(b, "bilr"));
            return Response.json(row).status(201);
        });

        // Operator: the travel office confirms, assigns or cancels a booking (status text).
        r.on("POST", "/operator/travel/booking/status", q -> {
            JsonObject b = st.byId("travelBookings", q.intParam("id", 0));
            if (b == null) return Response.err("no such booking").status(404);
            b.addProperty("estado", q.param("status", "confirmed"));
            return Response.json(b);
        });
    }
}
