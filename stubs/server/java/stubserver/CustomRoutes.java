// Part of the stand-in for the app's servers (local runs and tests): custom ("house") orders on the Node
// API (headers id/token): create, one, the user's orders, confirm the invoice, cancel; the provider's picture
// on the PHP API; order updates over the WebSocket (ordersub) and the provider's positions (providersub);
// operator calls through which staff issue the invoice, assign a provider and move the order on.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CustomRoutes {
    static final String N = "/node/api/";
    /** Status: 1 placed, 2 invoice issued, 3 confirmed (looking for a driver), 4 driver assigned, 5 on the way, 6 completed, 7 cancelled. */
    static final int PLACED = 1, INVOICED = 2, CONFIRMED = 3, ASSIGNED = 4, ON_THE_WAY = 5, COMPLETED = 6, CANCELLED = 7;

    final StubServer s;
    final State st;
    private CustomRoutes(StubServer s) { this.s = s; this.st = s.state; }
    static void register(StubServer s) { new CustomRoutes(s).routes(); }

    static Response msg(int status, String m) { return Response.json(Json.obj("message", m)).status(status); }

    /** The user named by the id/token headers, or null. */
    JsonObject nodeUser(Request q) {
        try {
            JsonObject u = st.byId("users", Integer.parseInt(q.header("id").trim()));
            String tok = q.header("token");
            return u != null && !tok.isEmpty() && tok.equals(Json.str(u, "token")) ? u : null;
        } catch (NumberFormatException e) { return null; }
    }

    JsonObject order(String id) { return st.find("customOrders", "_id", id); }
    JsonObject userOrder(Request q, JsonObject u) {
        JsonObject o = order(q.var("id"));
        return o != null && Json.num(o, "client_id") == Json.num(u, "id") ? o : null;
    }
    JsonObject provider(int id) { return id == 0 ? null : st.byId("customProviders", id); }
    boolean busy(JsonObject p) {
        for (JsonObject o : st.table("customOrders"))
            if (Json.num(o, "provider_id") == Json.num(p, "id") && (Json.num(o, "status") == ASSIGNED || Json.num(o, "status") == ON_THE_WAY)) return true;
        return false;
    }

    /** Mongo-style id: 8 hex digits of the creation time in seconds, then a counter. */
    String newId() { return String.format("%08x%016x", System.currentTimeMillis() / 1000, st.table("customOrders").size() + 1L); }

    static String s(JsonObject o, String k) { String v = Json.str(o, k); return v == null ? "" : v; }

    /** The address the order is brought to, as CustomOrder.Address reads it (strings never null, numbers as numbers). */
    JsonObject address(JsonObject a, JsonObject u) {
        JsonObject saved = a == null ? null : st.byId("addresses", Json.num(a, "id"));
        if (saved != null && Json.num(saved, "user_id") != Json.num(u, "id")) saved = null;
        JsonObject src = a == null ? new JsonObject() : a;
        JsonObject r = new JsonObject();
        for (String k : new String[]{"title", "street", "flat_no", "landmark", "address_type", "additional_information"}) {
            String v = s(src, k);
            if (v.isEmpty() && k.equals("flat_no")) v = s(src, "flatNumber");
            if (v.isEmpty() && saved != null) v = s(saved, k);
            r.addProperty(k, k.equals("address_type") && v.isEmpty() ? "Other" : v);
        }
        r.addProperty("id", saved == null ? Json.num(src, "id") : Json.num(saved, "id"));
        String lat = Json.str(src, "latitude"), lng = Json.str(src, "longitude");
        try {
            r.addProperty("latitude", Double.parseDouble(lat != null ? lat : Json.str(saved, "latitude")));
            r.addProperty("longitude", Double.parseDouble(lng != null ? lng : Json.str(saved, "longitude")));
        } catch (Exception e) { return null; }
        return r;
    }

    /** The order as CustomOrder reads it: provider as {_id,id,city_id,first_name,last_name,mobile} or null. */
    JsonObject orderJson(JsonObject o) {
        JsonObject c = o.deepCopy(), p = provider(Json.num(o, "provider_id"));
        c.add("provider", p == null ? null : Json.obj("_id", Json.str(p, "_id"), "id", Json.num(p, "id"), "city_id", Json.num(p, "city_id"),
                "first_name", Json.str(p, "first_name"), "last_name", Json.str(p, "last_name"), "mobile", Json.str(p, "mobile")));
        return c;
    }

    /** Records a change and pushes the order to the client's ordersub subscribers. */
    JsonObject changed(JsonObject o) {
        o.addProperty("updatedAt", st.now());
        JsonObject j = orderJson(o);
        s.ws.sendOrder(Json.num(o, "client_id"), j);
        return j;
    }
    void setStatus(JsonObject o, int status) { o.addProperty("status", status); }

    void moveProvider(JsonObject p, double[] to) {
        p.addProperty("latitude", Math.round(to[0] * 1e6) / 1e6);
        p.addProperty("longitude", Math.round(to[1] * 1e6) / 1e6);
        s.ws.sendProviderPosition(Json.num(p, "id"), Json.dbl(p, "latitude"), Json.dbl(p, "longitude"));
    }
    static double[] dest(JsonObject o) { JsonObject a = o.getAsJsonObject("address"); return new double[]{Json.dbl(a, "latitude"), Json.dbl(a, "longitude")}; }

    void routes() {
        Router r = s.router;

        r.on("POST", N + "houseorder/create", q -> {
            JsonObject u = nodeUser(q);
            if (u == null) return msg(401, "Unauthorized");
            JsonObject b = q.json(), bu = b.has("user") && b.get("user").isJsonObject() ? b.getAsJsonObject("user") : new JsonObject();
            if (Json.num(bu, "id") != Json.num(u, "id")) return msg(403, "The order's user does not match the id header.");
            String dtl = s(b, "order_dtl").trim();
            if (dtl.isEmpty()) return msg(422, "order_dtl is required.");
            JsonObject addr = address(b.has("address") && b.get("address").isJsonObject() ? b.getAsJsonObject("address") : null, u);
            if (addr == null) return msg(422, "The address needs a latitude and a longitude.");
            JsonObject city = Geo.cityAt(st, Json.dbl(addr, "latitude"), Json.dbl(addr, "longitude"));
            int cityId = city != null ? Json.num(city, "id") : Json.num(bu, "city_id") != 0 ? Json.num(bu, "city_id") : Json.num(u, "city_id");
            JsonObject o = Json.obj("_id", newId(), "user", Json.str(u, "id"), "client_id", Json.num(u, "id"), "city_id", cityId, "order_dtl", dtl, "audio", null,
                    "status", PLACED, "address", addr, "order_subtotal", null, "order_total", null, "order_fees", null, "admin_note", null, "provider_id", null,
                    "client", Json.obj("mobile", s(bu, "mobile").isEmpty() ? Json.str(u, "mobile") : s(bu, "mobile"),
                            "first_name", s(bu, "first_name").isEmpty() ? Json.str(u, "first_name") : s(bu, "first_name"),
                            "last_name", s(bu, "last_name").isEmpty() ? Json.str(u, "last_name") : s(bu, "last_name")),
                    "createdAt", st.now(), "updatedAt", st.now());
            st.table("customOrders").add(o);
            System.out.println("[stub] custom order " + Json.str(o, "_id") + " from user " + Json.num(u, "id"));
            return Response.json(Json.obj("_id", Json.str(o, "_id"), "message", "Order created", "order", changed(o)));
        });

        r.on("GET", N + "houseorder/one/{id}", q -> {
            JsonObject u = nodeUser(q);
            if (u == null) return msg(401, "Unauthorized");
            JsonObject o = userOrder(q, u);
            return o == null ? msg(404, "Order not found.") : Response.json(Json.obj("order", orderJson(o)));
        });

        // The user's orders, newest first; isactive=true keeps those not yet completed or cancelled.
        r.on("GET", N + "houseorder/userorders", q -> {
            JsonObject u = nodeUser(q);
            if (u == null) return msg(401, "Unauthorized");
            if (q.param("user_id") != null && q.intParam("user_id", -1) != Json.num(u, "id")) return msg(403, "user_id does not match the id header.");
            List<JsonObject> rows = new ArrayList<>(st.where("customOrders", "client_id", Json.str(u, "id")));
            rows.sort(Comparator.comparing((JsonObject o) -> Json.str(o, "_id")).reversed());
            JsonArray a = new JsonArray();
            for (JsonObject o : rows) if (!"true".equals(q.param("isactive")) || Json.num(o, "status") < COMPLETED) a.add(orderJson(o));
            return Response.json(Json.obj("order", a));
        });

        r.on("POST", N + "houseorderm/{id}/confirm", q -> {
            JsonObject u = nodeUser(q);
            if (u == null) return msg(401, "Unauthorized");
            JsonObject o = userOrder(q, u);
            if (o == null) return msg(404, "Order not found.");
            if (Json.num(o, "status") != INVOICED) return msg(409, "The order has no invoice waiting for confirmation.");
            setStatus(o, CONFIRMED);
            o.addProperty("confirmedAt", st.now());
            return Response.json(Json.obj("order", changed(o), "message", "Invoice confirmed"));
        });

        r.on("POST", N + "houseorderm/{id}/cancel", q -> {
            JsonObject u = nodeUser(q);
            if (u == null) return msg(401, "Unauthorized");
            JsonObject o = userOrder(q, u);
            if (o == null) return msg(404, "Order not found.");
            if (Json.num(o, "status") != PLACED) return msg(409, "Only an order without an invoice can be cancelled.");
            setStatus(o, CANCELLED);
            o.addProperty("cancelledBy", "client");
            return Response.json(Json.obj("order", changed(o), "message", "Order cancelled"));
        });

        // No auth: the picture of a custom-order provider (or a taxi driver) as a full address.
        r.on("GET", StubServer.API + "user/getProviderImage", q -> {
            JsonObject p = provider(q.intParam("id", 0));
            if (p == null) p = st.byId("taxiDrivers", q.intParam("id", 0));
            String pic = Json.str(p, "picture");
            return pic == null || pic.isEmpty() ? Response.json(Json.obj("image", "", "message", "Provider not found")).status(404)
                    : Response.json(Json.obj("image", s.base() + "/images/" + pic));
        });

        // ---------- operator calls: what the service's staff and providers do ({id} may be "latest") ----------
        // Invoice: subtotal (required), fees (default from the distance between the city centre and the address), admin_note.
        r.on("POST", "/operator/custom/{id}/invoice", q -> {
            JsonObject o = opOrder(q);
            if (o == null) return Response.err("no such order").status(404);
            if (Json.num(o, "status") > INVOICED) return Response.err("the invoice can be issued only at status 1 or 2").status(409);
            double sub = q.doubleParam("subtotal", -1);
            if (sub < 0) return Response.err("subtotal is required").status(422);
            JsonObject city = st.city(Json.num(o, "city_id"));
            double[] d = dest(o);
            double km = city == null ? 0 : Geo.meters(Json.dbl(city, "lat"), Json.dbl(city, "lng"), d[0], d[1]) / 1000;
            double fees = q.doubleParam("fees", Math.ceil((2000 + 500 * km) / 100) * 100);
            o.addProperty("order_subtotal", sub);
            o.addProperty("order_fees", fees);
            o.addProperty("order_total", sub + fees);
            if (q.param("admin_note") != null) o.addProperty("admin_note", q.param("admin_note"));
            setStatus(o, INVOICED);
            return Response.json(changed(o));
        });
        // Assign a provider (provider_id, or the nearest free one of the order's city): status 3 → 4.
        r.on("POST", "/operator/custom/{id}/assign", q -> {
            JsonObject o = opOrder(q);
            if (o == null) return Response.err("no such order").status(404);
            if (Json.num(o, "status") != CONFIRMED && Json.num(o, "status") != ASSIGNED) return Response.err("a provider is assigned once the user confirmed the invoice (status 3)").status(409);
            JsonObject p = null;
            double[] d = dest(o);
            if (q.param("provider_id") != null) p = provider(q.intParam("provider_id", 0));
            else {
                double best = Double.MAX_VALUE;
                for (JsonObject x : st.table("customProviders")) {
                    double m = Geo.meters(d[0], d[1], Json.dbl(x, "latitude"), Json.dbl(x, "longitude"));
                    if (Json.num(x, "city_id") == Json.num(o, "city_id") && !busy(x) && m < best) { best = m; p = x; }
                }
            }
            if (p == null) return Response.err("no free provider (or unknown provider_id)").status(409);
            if (busy(p) && Json.num(p, "id") != Json.num(o, "provider_id")) return Response.err("provider " + Json.num(p, "id") + " is busy").status(409);
            o.addProperty("provider_id", Json.num(p, "id"));
            setStatus(o, ASSIGNED);
            JsonObject j = changed(o);
            moveProvider(p, new double[]{Json.dbl(p, "latitude"), Json.dbl(p, "longitude")});
            return Response.json(j);
        });
        // Move the order on: 3 (confirm for the user), 5 on the way, 6 completed, 7 cancelled; admin_note optional.
        r.on("POST", "/operator/custom/{id}/status", q -> {
            JsonObject o = opOrder(q);
            if (o == null) return Response.err("no such order").status(404);
            int from = Json.num(o, "status"), to = q.intParam("status", 0);
            boolean ok = switch (to) {
                case CONFIRMED -> from == INVOICED;
                case ON_THE_WAY -> from == ASSIGNED;
                case COMPLETED -> from == ON_THE_WAY;
                case CANCELLED -> from < COMPLETED;
                default -> false;
            };
            if (!ok) return Response.err("an order at status " + from + " cannot move to " + to + " (3 after 2, 4 by assign, 5 after 4, 6 after 5, 7 before 6)").status(409);
            if (q.param("admin_note") != null) o.addProperty("admin_note", q.param("admin_note"));
            JsonObject p = provider(Json.num(o, "provider_id"));
            if (to == COMPLETED && p != null) moveProvider(p, dest(o));
            if (to == CANCELLED) o.addProperty("cancelledBy", "admin");
            setStatus(o, to);
            return Response.json(changed(o));
        });
        r.on("POST", "/operator/custom/{id}/note", q -> {
            JsonObject o = opOrder(q);
            if (o == null) return Response.err("no such order").status(404);
            o.addProperty("admin_note", q.param("admin_note", ""));
            return Response.json(changed(o));
        });
        // The provider drives: to latitude/longitude, or `meters` (default 300) toward the address; sent over providersub.
        r.on("POST", "/operator/custom/{id}/move", q -> {
            JsonObject o = opOrder(q);
            if (o == null) return Response.err("no such order").status(404);
            JsonObject p = provider(Json.num(o, "provider_id"));
            if (p == null || Json.num(o, "status") >= COMPLETED) return Response.err("the order has no provider on the way").status(409);
            double[] d = dest(o), p0 = {Json.dbl(p, "latitude"), Json.dbl(p, "longitude")};
            double[] to = q.param("latitude") != null ? new double[]{q.doubleParam("latitude", 0), q.doubleParam("longitude", 0)}
                    : TaxiRoutes.toward(p0, d, q.doubleParam("meters", 300));
            moveProvider(p, to);
            return Response.json(Json.obj("provider_id", Json.num(p, "id"), "latitude", Json.dbl(p, "latitude"), "longitude", Json.dbl(p, "longitude"),
                    "remaining_m", Math.round(Geo.meters(to[0], to[1], d[0], d[1])), "sent", s.ws.providerSubs.size()));
        });
    }

    JsonObject opOrder(Request q) {
        if (!"latest".equals(q.var("id"))) return order(q.var("id"));
        JsonObject best = null;
        for (JsonObject o : st.table("customOrders")) if (best == null || Json.str(o, "_id").compareTo(Json.str(best, "_id")) > 0) best = o;
        return best;
    }

}
