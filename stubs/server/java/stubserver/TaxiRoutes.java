// Part of the stand-in for the app's servers (local runs and tests): taxi rides. Vehicle services for a
// pickup point, fare estimates from the two points, promo codes, booking, ride details, the active ride
// (Home's tile), cancel with reason, rating; the drivers' positions over the WebSocket (providersub);
// operator calls through which a driver accepts, moves and finishes a ride.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.java_websocket.WebSocket;

import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TaxiRoutes {
    static final String A = StubServer.API;
    /** Average city speed (km/h) for trip times and ETAs. */
    static final double SPEED_KMH = 30;
    /** A ride moves along this list, one step at a time; CANCELLED can end it before PICKEDUP. */
    static final List<String> FLOW = List.of("SEARCHING", "STARTED", "ARRIVED", "PICKEDUP", "DROPPED", "COMPLETED");
    static final Set<String> BUSY = Set.of("STARTED", "ARRIVED", "PICKEDUP", "DROPPED");

    final StubServer s;
    final State st;
    /** Idle drivers circle around their spot while someone watches (operator: /operator/taxi/wander). */
    boolean wander = true;
    long lastWander, wanderTick;
    final Set<WebSocket> greeted = new HashSet<>();

    private TaxiRoutes(StubServer s) { this.s = s; this.st = s.state; }

    static void register(StubServer s) { new TaxiRoutes(s).routes(); }

    // ---------- helpers ----------
    static boolean ar(Request q, JsonObject u) { return "ar".equals(q.param("lang", Json.str(u, "language"))); }
    static String t(boolean ar, String en, String a) { return ar ? a : en; }
    static double round2(double v) { return Math.round(v * 100) / 100.0; }
    String word(String key, boolean ar) {
        JsonElement w = st.appInfo.getAsJsonObject("words").get(key);
        return w == null ? key : w.getAsJsonArray().get(ar && w.getAsJsonArray().size() > 1 ? 1 : 0).getAsString();
    }
    static double[] pt(JsonObject o, String lat, String lng) { return new double[]{Json.dbl(o, lat), Json.dbl(o, lng)}; }
    /** Road distance in km: the L-shaped path that the Directions stand-in draws between the points. */
    static double km(double[] a, double[] b) {
        return round2((Geo.meters(a[0], a[1], b[0], a[1]) + Geo.meters(b[0], a[1], b[0], b[1])) / 1000);
    }
    static List<double[]> route(double[] a, double[] b) {
        double[] c = {b[0], a[1]};
        List<double[]> r = new ArrayList<>(Geo.line(a, c));
        List<double[]> r2 = Geo.line(c, b);
        r.addAll(r2.subList(1, r2.size()));
        return r;
    }
    /** A ride's estimate and request both need a vehicle type and both ends; null when they are given. */
    static Response refusal(JsonObject svc, double[] a, double[] b, boolean ar) {
        if (svc == null) return Response.err(t(ar, "Please choose a vehicle type.", "يرجى اختيار نوع المركبة."));
        if (Double.isNaN(a[0] + a[1] + b[0] + b[1])) return Response.err(t(ar, "The pickup and drop-off locations are required.", "موقعا الانطلاق والوصول مطلوبان."));
        return null;
    }
    static int minutes(double km) { return Math.max(1, (int) Math.ceil(km / SPEED_KMH * 60)); }
    static double[] toward(double[] from, double[] to, double meters) {
        double d = Geo.meters(from[0], from[1], to[0], to[1]);
        if (d <= meters || d == 0) return to.clone();
        double f = meters / d;
        return new double[]{from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f};
    }

    JsonObject service(int id) { return st.byId("taxiServices", id); }
    JsonObject driver(int id) { return id == 0 ? null : st.byId("taxiDrivers", id); }
    boolean busy(JsonObject d) {
        for (JsonObject r : st.table("rides")) if (Json.num(r, "provider_id") == Json.num(d, "id") && BUSY.contains(Json.str(r, "status"))) return true;
        return false;
    }
    boolean serves(JsonObject svc, int cityId) { return HomeRoutes.inCity(svc, cityId); }

    /** Nearest free online driver of the service in the city of point p, or null. */
    JsonObject nearestDriver(int serviceId, double[] p) {
        JsonObject city = Geo.cityAt(st, p[0], p[1]), best = null;
        double bd = Double.MAX_VALUE;
        if (city == null) return null;
        for (JsonObject d : st.table("taxiDrivers")) {
            if (!Json.bool(d, "online") || Json.num(d, "service_id") != serviceId || Json.num(d, "city_id") != Json.num(city, "id") || busy(d)) continue;
            double m = Geo.meters(p[0], p[1], Json.dbl(d, "latitude"), Json.dbl(d, "longitude"));
            if (m < bd) { bd = m; best = d; }
        }
        return best;
    }

    /** The fare of a trip of km kilometres with the service's rates (money rounded to whole units). */
    static JsonObject fare(JsonObject svc, double km) {
        int min = minutes(km);
        long fixed = Math.round(Json.dbl(svc, "fixed")), dist = Math.round(Json.dbl(svc, "price") * km), time = Math.round(Json.dbl(svc, "minute") * min);
        long sub = fixed + dist + time, tax = Math.round(sub * Json.dbl(svc, "tax_percent") / 100);
        return Json.obj("service_type", Json.num(svc, "id"), "distance", km, "time", min, "base_price", fixed, "distance_price", dist,
                "minute_price", time, "subtotal", sub, "tax_price", tax, "estimated_fare", sub + tax, "currency", "SYP");
    }

    /** Why the user can't use the promo (null when usable). */
    String promoProblem(JsonObject u, JsonObject p, boolean ar) {
        if (p == null || !"active".equals(Json.str(p, "status")) || (Json.num(p, "user_id") != 0 && Json.num(p, "user_id") != Json.num(u, "id")))
            return t(ar, "This promo code is not valid.", "رمز الخصم غير صالح.");
        if (Json.num(p, "store_id") != 0) return t(ar, "This promo code is for store orders only.", "رمز الخصم هذا لطلبات المتاجر فقط.");
        String exp = Json.str(p, "expiration");
        if (exp != null && exp.compareTo(st.now().substring(0, 10)) < 0) return t(ar, "This promo code has expired.", "انتهت صلاحية رمز الخصم.");
        for (JsonObject r : st.where("rides", "user_id", Json.str(u, "id")))
            if (Json.num(r, "promocode_id") == Json.num(p, "id") && !"CANCELLED".equals(Json.str(r, "status")))
                return t(ar, "You have already used this promo code.", "لقد استخدمت رمز الخصم هذا من قبل.");
        return null;
    }

    /** A ride as the app reads it (Req): the provider with its live position, route, payment. */
    JsonObject rideJson(JsonObject r) {
        JsonObject o = r.deepCopy(), d = driver(Json.num(r, "provider_id")), svc = service(Json.num(r, "service_type"));
        o.add("provider", d == null ? null : Json.obj("id", Json.num(d, "id"), "first_name", Json.str(d, "first_name"), "last_name", Json.str(d, "last_name"),
                "mobile", Json.str(d, "mobile"), "picture", Json.str(d, "picture"), "latitude", d.get("latitude"), "longitude", d.get("longitude"),
                "rating", Json.dbl(d, "rating"), "car_model", Json.str(d, "car_model"), "car_number", Json.str(d, "car_number")));
        o.add("service", svc == null ? null : Json.obj("id", Json.num(svc, "id"), "vehicle_name", Json.str(svc, "name"), "vehicle_name_ar", Json.str(svc, "name_ar"),
                "vehicle_image", Json.str(svc, "vehicle_image")));
        o.addProperty("route_key", Geo.encode(route(pt(r, "s_latitude", "s_longitude"), pt(r, "d_latitude", "d_longitude"))));
        for (String k : new String[]{"payment", "travel_time", "rating", "payable", "promocode_id"}) if (!o.has(k)) o.add(k, null);
        return o;
    }

    /** The invoice of a dropped ride: distance, time, fare, tax, promo discount, total, payable. */
    void invoice(JsonObject r) {
        double km = km(pt(r, "s_latitude", "s_longitude"), pt(r, "d_latitude", "d_longitude"));
        JsonObject svc = service(Json.num(r, "service_type")), f = fare(svc, km), p = st.byId("promos", Json.num(r, "promocode_id"));
        long sub = f.get("subtotal").getAsLong(), tax = f.get("tax_price").getAsLong(), total = sub + tax;
        long discount = p == null ? 0 : Math.min(Math.round(sub * Json.dbl(p, "percentage") / 100), Math.round(Json.dbl(p, "max_amount")));
        long payable = Math.max(0, total - discount);
        r.addProperty("distance", km);
        r.addProperty("travel_time", String.valueOf(Json.num(f, "time")));
        r.add("payment", Json.obj("fixed", Json.num(f, "base_price"), "distance", Json.num(f, "distance_price"), "minute", Json.num(f, "minute_price"),
                "tax", (double) tax, "discount", (double) discount, "total", (double) total, "payable", (double) payable,
                "payment_mode", Json.str(r, "payment_mode"), "promocode_id", p == null ? null : Json.num(p, "id")));
        r.addProperty("payable", (double) payable);
    }

    JsonObject userRide(Request q, JsonObject u, String param) {
        JsonObject r = st.byId("rides", q.intParam(param, -1));
        return r != null && Json.num(r, "user_id") == Json.num(u, "id") ? r : null;
    }

    void setStatus(JsonObject r, String status) {
        r.addProperty("status", status);
        r.addProperty(status.toLowerCase(Locale.ROOT) + "_at", st.now());
    }

    /** Sends a driver's position to every providersub subscriber (same shape as Ws.sendProviderPosition). */
    String position(JsonObject d) {
        return Json.obj("provider_id", Json.str(d, "id"), "latitude", Json.str(d, "latitude"), "longitude", Json.str(d, "longitude")).toString();
    }
    void moveDriver(JsonObject d, double[] p) {
        d.addProperty("latitude", Math.round(p[0] * 1e6) / 1e6);
        d.addProperty("longitude", Math.round(p[1] * 1e6) / 1e6);
        s.ws.sendProviderPosition(Json.num(d, "id"), Json.dbl(d, "latitude"), Json.dbl(d, "longitude"));
    }
    /** A freed driver circles around where it is now. */
    static void rehome(JsonObject d) {
        if (d == null) return;
        d.add("home_lat", d.get("latitude"));
        d.add("home_lng", d.get("longitude"));
    }

    /** Every 0.5 s: new providersub subscribers get all online drivers; idle drivers move every providerTrackingTimer ms. */
    void tick() {
        synchronized (st) {
            List<WebSocket> subs = new ArrayList<>(s.ws.providerSubs);
            greeted.retainAll(subs);
            long now = System.currentTimeMillis();
            for (WebSocket c : subs)
                if (greeted.add(c) && c.isOpen()) {
                    for (JsonObject d : st.table("taxiDrivers")) if (Json.bool(d, "online")) c.send(position(d));
                    lastWander = now; // the first move follows one interval later, so it animates from the drawn spot
                }
            long every = Math.max(500, Json.num(st.appInfo.getAsJsonObject("values"), "providerTrackingTimer"));
            if (!wander || subs.isEmpty() || now - lastWander < every) return;
            lastWander = now;
            wanderTick++;
            for (JsonObject d : st.table("taxiDrivers")) {
                if (!Json.bool(d, "online") || busy(d)) continue;
                if (!d.has("home_lat")) rehome(d);
                double a = (wanderTick + Json.num(d, "id") * 3) * Math.PI / 10, hl = Json.dbl(d, "home_lat");
                moveDriver(d, new double[]{hl + 200 / 111_320.0 * Math.sin(a), Json.dbl(d, "home_lng") + 200 / (111_320.0 * Math.cos(Math.toRadians(hl))) * Math.cos(a)});
            }
        }
    }

    // ---------- routes ----------
    void routes() {
        Router r = s.router;
        // Seed rides that ended without an invoice get theirs now.
        for (JsonObject x : st.table("rides"))
            if (Set.of("DROPPED", "COMPLETED").contains(Json.str(x, "status")) && !x.has("payment") && service(Json.num(x, "service_type")) != null) invoice(x);

        r.auth("GET", A + "user/transport/services", (q, u) -> {
            double lat = q.doubleParam("latitude", Double.NaN), lng = q.doubleParam("longitude", Double.NaN);
            boolean ar = ar(q, u);
            if (Double.isNaN(lat) || Double.isNaN(lng)) return Response.err(t(ar, "The pickup location is required.", "موقع الانطلاق مطلوب."));
            JsonObject city = Geo.cityAt(st, lat, lng);
            JsonArray a = new JsonArray();
            if (city != null) for (JsonObject svc : st.table("taxiServices")) {
                if (q.param("type") != null && !q.param("type").equals(Json.str(svc, "type")) || !serves(svc, Json.num(city, "id"))) continue;
                JsonObject d = nearestDriver(Json.num(svc, "id"), new double[]{lat, lng});
                String eta = d == null ? null : (minutes(km(pt(d, "latitude", "longitude"), new double[]{lat, lng})) + 1) + " " + word("mins", ar);
                a.add(Json.obj("id", Json.num(svc, "id"), "vehicle_name", Json.str(svc, ar ? "name_ar" : "name"), "vehicle_image", Json.str(svc, "vehicle_image"),
                        "estimated_time", eta, "capacity", Json.num(svc, "capacity"), "fixed", Json.num(svc, "fixed"), "price", Json.num(svc, "price")));
            }
            return Response.json(Json.obj("services", a, "city_id", city == null ? null : Json.num(city, "id")));
        });

        r.auth("POST", A + "user/transport/estimate", (q, u) -> {
            boolean ar = ar(q, u);
            JsonObject svc = service(q.intParam("service_type", -1));
            double[] a = {q.doubleParam("s_latitude", Double.NaN), q.doubleParam("s_longitude", Double.NaN)},
                    b = {q.doubleParam("d_latitude", Double.NaN), q.doubleParam("d_longitude", Double.NaN)};
            Response refused = refusal(svc, a, b, ar);
            if (refused != null) return refused;
            return Response.json(Json.obj("fare", fare(svc, km(a, b)), "service", Json.obj("id", Json.num(svc, "id"), "vehicle_name", Json.str(svc, ar ? "name_ar" : "name"))));
        });

        r.auth("GET", A + "user/transport/checkPromoCode", (q, u) -> {
            boolean ar = ar(q, u);
            JsonObject p = null;
            for (JsonObject x : st.table("promos")) if (q.param("code", "").trim().equalsIgnoreCase(Json.str(x, "promo_code"))) p = x;
            String why = promoProblem(u, p, ar);
            if (why != null) return Response.err(why);
            return Response.json(Json.obj("id", Json.num(p, "id"), "promo_code", Json.str(p, "promo_code"), "percentage", p.get("percentage"),
                    "max_amount", p.get("max_amount"), "expiration", Json.str(p, "expiration"), "message", t(ar, "Promo code applied.", "تم تطبيق رمز الخصم.")));
        });

        r.auth("POST", A + "user/transport/send/request", (q, u) -> {
            boolean ar = ar(q, u);
            JsonObject svc = service(q.intParam("service_type", -1));
            double[] a = {q.doubleParam("s_latitude", Double.NaN), q.doubleParam("s_longitude", Double.NaN)},
                    b = {q.doubleParam("d_latitude", Double.NaN), q.doubleParam("d_longitude", Double.NaN)};
            Response refused = refusal(svc, a, b, ar);
            if (refused != null) return refused;
            JsonObject city = Geo.cityAt(st, a[0], a[1]);
            if (city == null || !serves(svc, Json.num(city, "id"))) return Response.err(t(ar, "This service does not cover the pickup location.", "الخدمة غير متاحة في موقع الانطلاق."));
            double km = km(a, b);
            if (km < Json.dbl(st.appInfo.getAsJsonObject("values"), "minTaxiDistance")) return Response.err(word("minDistanceAlert", ar));
            for (JsonObject x : st.where("rides", "user_id", Json.str(u, "id")))
                if (Json.str(x, "status").equals("SEARCHING") || BUSY.contains(Json.str(x, "status")))
                    return Response.err(t(ar, "You already have a ride in progress.", "لديك رحلة قيد التنفيذ."));
            Integer promo = null;
            if (q.param("promocode_id") != null) {
                JsonObject p = st.byId("promos", q.intParam("promocode_id", -1));
                String why = promoProblem(u, p, ar);
                if (why != null) return Response.err(why);
                promo = Json.num(p, "id");
            }
            int id = st.nextId("rides");
            JsonObject ride = st.insert("rides", Json.obj("id", id, "booking_id", String.format("TRX%06d", id), "user_id", Json.num(u, "id"),
                    "service_type", Json.num(svc, "id"), "ride_type_id", q.param("ride_type_id", Json.str(svc, "type")), "city_id", Json.num(city, "id"),
                    "status", "SEARCHING", "s_address", q.param("s_address", ""), "s_latitude", a[0], "s_longitude", a[1],
                    "d_address", q.param("d_address", ""), "d_latitude", b[0], "d_longitude", b[1], "distance", km,
                    "estimated_fare", Json.num(fare(svc, km), "estimated_fare"), "payment_mode", q.param("payment_mode", "CASH"),
                    "use_wallet", q.intParam("use_wallet", 0), "wheelchair", "true".equals(q.param("wheelchair")), "child_seat", "true".equals(q.param("child_seat")),
                    "promocode_id", promo, "provider_id", null, "paid", 0, "user_rated", 0, "created_at", st.now()));
            System.out.println("[stub] ride " + id + " requested by user " + Json.num(u, "id") + " (" + km + " km)");
            return Response.json(Json.obj("request", Json.num(ride, "id"), "booking_id", Json.str(ride, "booking_id"), "current_provider", 0,
                    "message", t(ar, "Looking for a driver.", "جارٍ البحث عن سائق.")));
        });

        r.auth("GET", A + "user/transport/getRideDetails", (q, u) -> {
            JsonObject ride = userRide(q, u, "id");
            return ride == null ? Response.text("Ride not found").status(404) : Response.json(rideJson(ride));
        });

        // Rides in progress (SEARCHING to DROPPED), newest first (Home's transport tile opens [0]).
        r.auth("GET", A + "user/transport/getActiveRides", (q, u) -> {
            List<JsonObject> rows = new ArrayList<>(st.where("rides", "user_id", Json.str(u, "id")));
            rows.sort(Comparator.comparingInt((JsonObject x) -> Json.num(x, "id")).reversed());
            JsonArray a = new JsonArray();
            for (JsonObject x : rows) {
                String stt = Json.str(x, "status");
                if (FLOW.indexOf(stt) >= 0 && FLOW.indexOf(stt) < 5) a.add(rideJson(x));
            }
            return Response.json(a);
        });

        r.auth("GET", A + "user/reasons", (q, u) -> {
            if (!"TRANSPORT".equalsIgnoreCase(q.param("type", ""))) return null; // other services' reasons belong to their modules
            JsonArray a = new JsonArray();
            for (JsonObject x : st.table("taxiReasons")) a.add(Json.obj("id", Json.num(x, "id"), "reason", Json.str(x, "reason"), "reason_ar", Json.str(x, "reason_ar")));
            return Response.json(a);
        });

        r.auth("POST", A + "user/transport/cancel/request", (q, u) -> {
            boolean ar = ar(q, u);
            JsonObject ride = userRide(q, u, "id");
            if (ride == null) return Response.err(t(ar, "Ride not found.", "الرحلة غير موجودة.")).status(404);
            if (FLOW.indexOf(Json.str(ride, "status")) > 2) return Response.err(t(ar, "This ride can no longer be cancelled.", "لم يعد بالإمكان إلغاء هذه الرحلة.")).status(409);
            cancel(ride, "USER", q.param("reason", ""));
            return Response.json(Json.arr(Json.obj("id", Json.num(ride, "id"), "status", "CANCELLED", "message", t(ar, "Ride cancelled.", "تم إلغاء الرحلة."))));
        });

        r.auth("POST", A + "user/transport/rate", (q, u) -> {
            boolean ar = ar(q, u);
            JsonObject ride = userRide(q, u, "id");
            int rating = q.intParam("rating", 0);
            if (ride == null) return Response.err(t(ar, "Ride not found.", "الرحلة غير موجودة.")).status(404);
            if (!"COMPLETED".equals(Json.str(ride, "status")) || Json.num(ride, "user_rated") != 0)
                return Response.err(t(ar, "This ride cannot be rated.", "لا يمكن تقييم هذه الرحلة.")).status(409);
            if (rating < 1 || rating > 5) return Response.err(t(ar, "Please choose from 1 to 5 stars.", "يرجى اختيار من 1 إلى 5 نجوم.")).status(422);
            ride.addProperty("user_rated", 1);
            ride.addProperty("rating", (double) rating);
            ride.addProperty("rating_comment", q.param("comment", ""));
            JsonObject d = driver(Json.num(ride, "provider_id"));
            if (d != null) {
                int n = Json.num(d, "rating_count");
                d.addProperty("rating", round2((Json.dbl(d, "rating") * n + rating) / (n + 1)));
                d.addProperty("rating_count", n + 1);
            }
            return Response.json(Json.arr(Json.obj("id", Json.num(ride, "id"), "rating", rating, "message", t(ar, "Thanks for your rating.", "شكراً لتقييمك."))));
        });

        // ---------- operator calls: what the driver and the dispatcher do ----------
        // {id} may be "latest" (the newest ride).
        r.on("POST", "/operator/taxi/ride/{id}/status", q -> {
            JsonObject ride = opRide(q);
            if (ride == null) return Response.err("no such ride").status(404);
            String to = q.param("status", "").toUpperCase(Locale.ROOT), from = Json.str(ride, "status");
            if (to.equals("CANCELLED")) return opCancel(ride, q);
            int fi = FLOW.indexOf(from), ti = FLOW.indexOf(to);
            if (ti < 0) return Response.err("status must be one of " + FLOW.subList(1, FLOW.size()) + " or CANCELLED").status(422);
            if (ti != fi + 1) return Response.err("a ride in status " + from + " cannot move to " + to
                    + (fi >= 0 && fi + 1 < FLOW.size() ? "; next is " + FLOW.get(fi + 1) : "")).status(409);
            double[] sp = pt(ride, "s_latitude", "s_longitude"), dp = pt(ride, "d_latitude", "d_longitude");
            JsonObject d = driver(Json.num(ride, "provider_id"));
            switch (to) {
                case "STARTED" -> {
                    d = q.param("provider_id") != null ? driver(q.intParam("provider_id", 0)) : nearestDriver(Json.num(ride, "service_type"), sp);
                    if (d == null) return Response.err("no free driver of service " + Json.num(ride, "service_type") + " near the pickup (or unknown provider_id)").status(409);
                    if (busy(d)) return Response.err("driver " + Json.num(d, "id") + " is on another ride").status(409);
                    ride.addProperty("provider_id", Json.num(d, "id"));
                    if (d.has("latitude")) moveDriver(d, pt(d, "latitude", "longitude")); // none yet: the ride's provider has null coordinates
                }
                case "ARRIVED", "PICKEDUP" -> moveDriver(d, sp);
                case "DROPPED" -> { moveDriver(d, dp); invoice(ride); }
                case "COMPLETED" -> { ride.addProperty("paid", 1); rehome(d); }
                default -> { }
            }
            setStatus(ride, to);
            return Response.json(rideJson(ride));
        });
        r.on("POST", "/operator/taxi/ride/{id}/cancel", q -> {
            JsonObject ride = opRide(q);
            return ride == null ? Response.err("no such ride").status(404) : opCancel(ride, q);
        });
        r.on("POST", "/operator/taxi/ride/{id}/paid", q -> {
            JsonObject ride = opRide(q);
            if (ride == null) return Response.err("no such ride").status(404);
            if (!Set.of("DROPPED", "COMPLETED").contains(Json.str(ride, "status"))) return Response.err("only a dropped ride can be paid").status(409);
            ride.addProperty("paid", 1);
            return Response.json(rideJson(ride));
        });
        // The ride's driver drives: to latitude/longitude, or `meters` (default 300) toward the pickup (STARTED)
        // or the drop-off (PICKEDUP); the position goes to providersub subscribers.
        r.on("POST", "/operator/taxi/ride/{id}/move", q -> {
            JsonObject ride = opRide(q);
            if (ride == null) return Response.err("no such ride").status(404);
            JsonObject d = driver(Json.num(ride, "provider_id"));
            if (d == null || !BUSY.contains(Json.str(ride, "status"))) return Response.err("the ride has no driver on the way").status(409);
            double[] target = Set.of("STARTED", "ARRIVED").contains(Json.str(ride, "status")) ? pt(ride, "s_latitude", "s_longitude") : pt(ride, "d_latitude", "d_longitude");
            double[] p = q.param("latitude") != null ? new double[]{q.doubleParam("latitude", 0), q.doubleParam("longitude", 0)}
                    : toward(pt(d, "latitude", "longitude"), target, q.doubleParam("meters", 300));
            moveDriver(d, p);
            return Response.json(Json.obj("provider_id", Json.num(d, "id"), "latitude", Json.dbl(d, "latitude"), "longitude", Json.dbl(d, "longitude"),
                    "remaining_m", Math.round(Geo.meters(p[0], p[1], target[0], target[1])), "sent", s.ws.providerSubs.size()));
        });
        // Any driver: position and/or online flag.
        r.on("POST", "/operator/taxi/driver/{id}", q -> {
            JsonObject d = driver(q.varInt("id"));
            if (d == null) return Response.err("no such driver").status(404);
            if (q.param("online") != null) d.addProperty("online", "true".equals(q.param("online")));
            if (q.param("latitude") != null) {
                moveDriver(d, new double[]{q.doubleParam("latitude", 0), q.doubleParam("longitude", 0)});
                if (!busy(d)) rehome(d);
            }
            return Response.json(d);
        });
        r.on("POST", "/operator/taxi/wander", q -> { wander = !"false".equals(q.param("on")); return Response.json(Json.obj("wander", wander)); });

        ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor(x -> { Thread t = new Thread(x, "taxi-drivers"); t.setDaemon(true); return t; });
        ex.scheduleWithFixedDelay(() -> { try { tick(); } catch (Exception e) { System.out.println("[taxi] " + e); } }, 500, 500, TimeUnit.MILLISECONDS);
    }

    JsonObject opRide(Request q) {
        if ("latest".equals(q.var("id"))) {
            List<JsonObject> all = st.table("rides");
            return all.stream().max(Comparator.comparingInt(x -> Json.num(x, "id"))).orElse(null);
        }
        try { return st.byId("rides", q.varInt("id")); } catch (NumberFormatException e) { return null; }
    }

    Response opCancel(JsonObject ride, Request q) {
        if (!Json.str(ride, "status").equals("SEARCHING") && !BUSY.contains(Json.str(ride, "status")) || "DROPPED".equals(Json.str(ride, "status")))
            return Response.err("a ride in status " + Json.str(ride, "status") + " cannot be cancelled").status(409);
        cancel(ride, q.param("by", Json.num(ride, "provider_id") == 0 ? "DISPATCHER" : "PROVIDER"), q.param("reason", "No driver available"));
        return Response.json(rideJson(ride));
    }

    void cancel(JsonObject ride, String by, String reason) {
        setStatus(ride, "CANCELLED");
        ride.addProperty("cancelled_by", by);
        ride.addProperty("cancel_reason", reason);
        rehome(driver(Json.num(ride, "provider_id")));
    }
}
