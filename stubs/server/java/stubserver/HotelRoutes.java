// Stand-in for the app's servers, written for local runs and tests: the hotel API (sm.hd = /hotel):
// cities, hotels with rooms and photos, hotel detail, booking (raw Authorization = sm.ht) and the
// booking history of the History tab. Photos are image paths (/media/...jpg) that CoreRoutes serves
// as placeholder PNGs. Seed: "hotels" {cities, hotels}; bookings live in the "hotelBookings" table.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.*;

public final class HotelRoutes {
    private HotelRoutes() { }
    static final String H = "/hotel/";

    static JsonObject seed(State st) { return st.seed.has("hotels") ? st.seed.getAsJsonObject("hotels") : new JsonObject(); }
    static List<JsonObject> list(State st, String key) {
        List<JsonObject> r = new ArrayList<>();
        JsonElement a = seed(st).get(key);
        if (a != null && a.isJsonArray()) for (JsonElement e : a.getAsJsonArray()) r.add(e.getAsJsonObject());
        return r;
    }
    static JsonObject byId(List<JsonObject> rows, int id) {
        for (JsonObject o : rows) if (Json.num(o, "id") == id) return o;
        return null;
    }

    /** A city as Hotels_City reads it. */
    static JsonObject city(JsonObject c) {
        return Json.obj("id", Json.num(c, "id"), "ciudadn", Json.str(c, "ciudadn"), "ciudadnAR", Json.str(c, "ciudadnAR"),
                "country", Json.str(c, "country"), "tax", Json.dbl(c, "tax"), "photo", "/media/ciudad/" + Json.num(c, "id") + ".jpg",
                "lat", Json.str(c, "lat"), "lon", Json.str(c, "lon"));
    }

    static String img(int hotelId, int n) { return "hotels/" + hotelId + "/" + n + ".jpg"; }

    /** A room as Room reads it (prices as integers, photos under /media/rooms/). */
    static JsonObject room(JsonObject r, int hotelId) {
        int id = Json.num(r, "id");
        JsonArray photos = new JsonArray();
        for (int i = 1; i <= Math.max(1, Json.num(r, "photos")); i++) photos.add(Json.obj("id", id * 10 + i, "path", "/media/rooms/" + id + "/" + i + ".jpg"));
        return Json.obj("id", id, "rtypo", Json.str(r, "rtypo"), "rtypoAR", Json.str(r, "rtypoAR"), "rprecio", Json.num(r, "rprecio"),
                "rprecioEx", Json.num(r, "rprecioEx"), "hotel", hotelId, "roomphotos", photos,
                "description", Json.str(r, "description"), "descriptionAR", Json.str(r, "descriptionAR"));
    }

    /** A hotel as Hotel reads it, with its rooms, photos and reviews. */
    static JsonObject hotel(State st, JsonObject h) {
        int id = Json.num(h, "id");
        JsonObject c = byId(list(st, "cities"), Json.num(h, "city"));
        JsonArray rooms = new JsonArray(), fotos = new JsonArray(), reviews = new JsonArray();
        for (JsonElement r : h.getAsJsonArray("rooms")) rooms.add(room(r.getAsJsonObject(), id));
        for (int i = 1; i <= Math.max(1, Json.num(h, "photos")); i++)
            fotos.add(Json.obj("id", id * 100 + i, "path", "/media/" + img(id, i), "uploaded_at", "2024-05-01T10:00:00Z", "hotel", id));
        double sum = 0;
        if (h.has("reviews")) for (JsonElement e : h.getAsJsonArray("reviews")) { reviews.add(e); sum += Json.num(e.getAsJsonObject(), "rating"); }
        return Json.obj("id", id, "country", c == null ? "" : Json.str(c, "country"), "city", String.valueOf(Json.num(h, "city")),
                "tax", c == null ? "0" : String.valueOf(Json.dbl(c, "tax")), "nombreht", Json.str(h, "nombreht"), "nombrehtAR", Json.str(h, "nombrehtAR"),
                "describ", Json.str(h, "describ"), "describAR", Json.str(h, "describAR"), "stars", Json.dbl(h, "stars"),
                "lat", Json.str(h, "lat"), "lon", Json.str(h, "lon"), "cancelplcy", Json.str(h, "cancelplcy"), "latchkout", Json.str(h, "latchkout"),
                "roomamenit", Json.str(h, "roomamenit"), "roomdescrip", Json.str(h, "roomdescrip"), "checkntime", Json.str(h, "checkntime"),
                "checkoutime", Json.str(h, "checkoutime"), "Payfrm", Json.str(h, "Payfrm"), "photo", "/media/" + img(id, 1),
                "roomsdata", rooms, "fotos", fotos, "rating", reviews.isEmpty() ? null : Math.round(sum / reviews.size() * 10) / 10.0, "reviews", reviews);
    }

    /** The hotel and room of a room id, or null. */
    static JsonObject[] roomOf(State st, int roomId) {
        for (JsonObject h : list(st, "hotels")) for (JsonElement r : h.getAsJsonArray("rooms"))
            if (Json.num(r.getAsJsonObject(), "id") == roomId) return new JsonObject[]{h, r.getAsJsonObject()};
        return null;
    }

    static Date day(String s) {
        try { SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d"); f.setLenient(false); return f.parse(s.trim()); } catch (Exception e) { return null; }
    }

    /** A booking as HistoryFragment.HotelBooking reads it (timePeriod camelCase, hotel_img a bare file name). */
    static JsonObject booking(State st, JsonObject b) {
        JsonObject[] hr = roomOf(st, Json.num(b, "room"));
        JsonObject o = b.deepCopy();
        o.addProperty("hotel", hr == null ? "" : Json.str(hr[0], "nombreht"));
        o.addProperty("hotel_ar", hr == null ? "" : Json.str(hr[0], "nombrehtAR"));
        o.addProperty("hotel_img", hr == null ? "" : img(Json.num(hr[0], "id"), 1));
        o.addProperty("room_tp", hr == null ? "" : Json.str(hr[1], "rtypo"));
        return o;
    }

    static Response denied() { return Response.json(Json.obj("detail", "Invalid token.")).status(401); }

    static void register(StubServer s) {
        Router r = s.router;
        State st = s.state;

        r.on("GET", H + "api/ciudad", q -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : list(st, "cities")) a.add(city(c));
            return Response.json(a);
        });

        r.on("GET", H + "api/hotels", q -> {
            int c = q.intParam("c", -1);
            JsonArray a = new JsonArray();
            for (JsonObject h : list(st, "hotels")) if (Json.num(h, "city") == c) a.add(hotel(st, h));
            return Response.json(a);
        });

        // The app only needs an array here; it carries the hotel with its reviews and rating.
        r.on("GET", H + "api/hoteldtl", q -> {
            JsonObject h = byId(list(st, "hotels"), q.intParam("h", -1));
            if (h == null) return Response.json(Json.obj("detail", "Not found.")).status(404);
            return Response.json(Json.arr(hotel(st, h)));
        });

        r.on("POST", H + "api/reserv", q -> {
            if (!s.hotelToken.equals(q.header("authorization"))) return denied();
            JsonObject b = q.json();
            Map<String, String> errors = new LinkedHashMap<>();
            for (String f : new String[]{"forename", "surname", "phone", "date_from", "date_until"})
                if (Json.str(b, f) == null || Json.str(b, f).isBlank()) errors.put(f, "This field is required.");
            JsonObject[] hr = roomOf(st, Json.num(b, "room"));
            if (hr == null) errors.put("room", "Invalid pk \"" + Json.str(b, "room") + "\" - object does not exist.");
            int rooms = Json.num(b, "rmno");
            if (rooms < 1) errors.put("rmno", "Ensure this value is greater than or equal to 1.");
            Date from = day(Json.str(b, "date_from")), until = day(Json.str(b, "date_until"));
            if (from == null && !errors.containsKey("date_from")) errors.put("date_from", "Date has wrong format. Use yyyy-M-d.");
            if (until == null && !errors.containsKey("date_until")) errors.put("date_until", "Date has wrong format. Use yyyy-M-d.");
            if (from != null && until != null && !until.after(from)) errors.put("date_until", "Check-out must be after check-in.");
            if (!errors.isEmpty()) return Response.json(Json.tree(errors)).status(400);
            int nights = (int) Math.round((until.getTime() - from.getTime()) / 86_400_000.0);
            boolean citizen = "SY".equalsIgnoreCase(Json.str(b, "nationality"));
            int price = Json.num(hr[1], citizen ? "rprecio" : "rprecioEx");
            JsonObject c = byId(list(st, "cities"), Json.num(hr[0], "city"));
            long sub = (long) price * rooms * nights;
            long total = sub + (long) (sub * (c == null ? 0 : Json.dbl(c, "tax")));
            JsonObject row = st.insert("hotelBookings", Json.obj("forename", Json.str(b, "forename").trim(), "surname", Json.str(b, "surname").trim(),
                    "country", Json.str(b, "country"), "nationality", Json.str(b, "nationality"), "email", Json.str(b, "email"), "phone", Json.str(b, "phone"),
                    "date_from", Json.str(b, "date_from"), "date_until", Json.str(b, "date_until"), "creation_date", st.now(),
                    "booking_id", Json.str(b, "booking_id"), "status", 1, "timePeriod", nights, "room", Json.num(b, "room"), "total", total,
                    "total_sent", Json.num(b, "total"), "special_request", Json.str(b, "special_request") == null ? "" : Json.str(b, "special_request"),
                    "rmno", rooms, "app_user_id", Json.num(b, "app_user_id"), "app_user_name", Json.str(b, "app_user_name"),
                    "app_user_phone", Json.str(b, "app_user_phone")));
            System.out.println("[stub] hotel booking " + Json.num(row, "id") + ": room " + Json.num(b, "room") + " x" + rooms + ", " + nights + " nights, total " + total);
            return Response.json(booking(st, row)).status(201);
        });

        r.on("GET", H + "booking_history", q -> {
            if (!s.hotelToken.equals(q.header("authorization"))) return denied();
            int uid = q.intParam("uid", -1);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject b : st.table("hotelBookings")) if (Json.num(b, "app_user_id") == uid) rows.add(b);
            rows.sort(Comparator.comparing((JsonObject b) -> String.valueOf(Json.str(b, "creation_date"))).thenComparing(b -> Json.num(b, "id")).reversed());
            JsonArray a = new JsonArray();
            for (JsonObject b : rows) a.add(booking(st, b));
            return Response.json(a);
        });

        // Operator: the hotel moves a booking on (1 pending, 2 in progress, 3 done, 4 canceled, 5 ignored, 6 received).
        r.on("POST", "/operator/hotel/booking/status", q -> {
            JsonObject b = st.byId("hotelBookings", q.intParam("id", 0));
            int status = q.intParam("status", 0);
            if (b == null) return Response.err("no such booking").status(404);
            if (status < 1 || status > 6) return Response.err("status must be 1..6").status(400);
            b.addProperty("status", status);
            return Response.json(booking(st, b));
        });
    }
}
