// Stand-in for the app's servers, written for local runs and tests: the History tab. Ride and
// order history (paged) read the "rides" and "orders" tables that the taxi and foodie modules fill;
// ride details, order details, store info and the pending-order check are answered here only when no
// earlier module answers them; dispute reasons and disputes (Node API, "disputes" table).
// Seed: "history" {disputeReasons}; past rides and orders are rows of the "rides"/"orders" tables.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

public final class HistoryRoutes {
    private HistoryRoutes() { }
    static final String A = StubServer.API;
    static final Set<String> ORDER_DONE = Set.of("COMPLETED", "CANCELLED", "STORECANCELLED", "PROVIDEREJECTED");

    static JsonObject obj(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
    static JsonArray arr(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }
    /** A number (or numeric string) under one of the keys, or null. */
    static Double numOrNull(JsonObject o, String... keys) {
        for (String k : keys) try { return Double.parseDouble(Json.str(o, k)); } catch (Exception ignored) { }
        return null;
    }
    static String strOr(JsonObject o, String k, String def) { String v = Json.str(o, k); return v == null ? def : v; }

    /** Rows of a table that belong to the user, newest first. */
    static List<JsonObject> mine(State st, String table, JsonObject u) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : st.table(table)) if (Json.num(o, "user_id") == Json.num(u, "id")) r.add(o);
        r.sort(Comparator.comparing((JsonObject o) -> strOr(o, "created_at", "")).thenComparing(o -> Json.num(o, "id")).reversed());
        return r;
    }

    /** The ride's driver (embedded, or from the taxiDrivers table by provider_id), or null. */
    static JsonObject provider(State st, JsonObject row) {
        JsonObject p = obj(row, "provider");
        if (p == null && Json.num(row, "provider_id") != 0) p = st.byId("taxiDrivers", Json.num(row, "provider_id"));
        return p;
    }

    /** The fare of a ride from its service (taxiServices: fixed + price/km + minute/min, tax_percent), at 30 km/h. */
    static JsonObject fare(State st, JsonObject row, double km) {
        JsonObject sv = st.byId("taxiServices", Json.num(row, "service_type"));
        double total = Math.round(Json.dbl(sv, "fixed") + Json.dbl(sv, "price") * km + Json.dbl(sv, "minute") * km * 2);
        double tax = Math.round(total * Json.dbl(sv, "tax_percent") / 100);
        return Json.obj("total", total, "tax", tax, "discount", 0.0, "payable", total + tax);
    }

    /** The ride's payable: stored, or (completed rides) the payment of the ride details answer, whichever module gives it. */
    static Double payable(StubServer s, JsonObject row, JsonObject u) {
        Double p = numOrNull(row, "payable");
        if (p == null) p = numOrNull(obj(row, "payment"), "payable");
        if (p != null || !"COMPLETED".equals(Json.str(row, "status"))) return p;
        try {
            Map<String, String> h = new HashMap<>(Map.of("authorization", "Bearer " + Json.str(u, "token")));
            Response r = s.router.handle(new Request(s, "GET", A + "user/transport/getRideDetails?id=" + Json.num(row, "id"), h, new byte[0], null));
            JsonObject d = com.google.gson.JsonParser.parseString(new String(r.body, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            return numOrNull(obj(d, "payment"), "payable");
        } catch (Exception e) { return null; }
    }

    /** A ride row as HistoryFragment.Ride reads it. */
    static JsonObject ride(StubServer s, JsonObject row, JsonObject u) {
        JsonObject p = provider(s.state, row);
        State st = s.state;
        return Json.obj("id", Json.num(row, "id"), "created_at", strOr(row, "created_at", st.now()), "status", strOr(row, "status", ""),
                "s_address", strOr(row, "s_address", ""), "d_address", strOr(row, "d_address", ""),
                "provider", p == null ? null : Json.obj("id", Json.num(p, "id"), "picture", strOr(p, "picture", ""),
                        "first_name", strOr(p, "first_name", ""), "last_name", strOr(p, "last_name", "")),
                "payable", payable(s, row, u), "rating", numOrNull(row, "rating", "user_rating"));
    }

    static JsonObject store(State st, JsonObject row) {
        JsonObject s = obj(row, "store");
        JsonObject t = st.byId("stores", s != null ? Json.num(s, "id") : Json.num(row, "store_id"));
        return t != null ? t : s != null ? s : new JsonObject();
    }

    /** An order row as Order (list) reads it. */
    static JsonObject order(State st, JsonObject row) {
        JsonObject s = store(st, row);
        Double pay = numOrNull(row, "payable");
        if (pay == null) pay = numOrNull(obj(row, "invoice"), "payable");
        return Json.obj("id", Json.num(row, "id"), "store_name", strOr(s, "store_name", ""), "store_name_ar", strOr(s, "store_name_ar", ""),
                "picture", strOr(s, "picture", ""), "created_at", strOr(row, "created_at", st.now()), "status", strOr(row, "status", ""),
                "payable", pay == null ? 0.0 : pay, "rating", numOrNull(row, "shoprating", "rating"));
    }

    /** An order row as OrderDetails reads it (store, invoice with items, provider). */
    static JsonObject orderDetails(State st, JsonObject row) {
        JsonObject s = store(st, row), inv = obj(row, "invoice"), p = obj(row, "provider");
        if (p == null && Json.num(row, "provider_id") != 0) p = st.byId("deliveryProviders", Json.num(row, "provider_id"));
        if (inv == null) inv = new JsonObject();
        JsonArray items = new JsonArray();
        JsonArray src = inv.has("items") ? arr(inv, "items") : arr(row, "items");
        for (JsonElement e : src) {
            JsonObject i = e.getAsJsonObject(), pr = obj(i, "product");
            JsonArray addons = new JsonArray();
            for (JsonElement a : arr(i, "cartaddon")) addons.add(Json.obj("id", a.isJsonObject() ? Json.num(a.getAsJsonObject(), "id") : a.getAsInt()));
            items.add(Json.obj("note", Json.str(i, "note"), "quantity", Json.num(i, "quantity"), "total_item_price", Json.dbl(i, "total_item_price"),
                    "product", Json.obj("id", pr != null ? Json.num(pr, "id") : Json.num(i, "product_id"),
                            "item_name", strOr(pr, "item_name", ""), "item_name_ar", strOr(pr, "item_name_ar", "")), "cartaddon", addons));
        }
        JsonObject invoice = Json.obj("items", items);
        for (String k : new String[]{"delivery_amount", "tax_amount", "discount", "store_package_amount", "promocode_amount", "total_amount", "payable"})
            invoice.addProperty(k, Json.dbl(inv, k));
        return Json.obj("id", Json.num(row, "id"), "status", strOr(row, "status", ""), "created_at", strOr(row, "created_at", st.now()),
                "store_order_invoice_id", strOr(row, "store_order_invoice_id", "ORD-" + Json.num(row, "id")),
                "store", Json.obj("id", Json.num(s, "id"), "store_name", strOr(s, "store_name", ""), "store_name_ar", strOr(s, "store_name_ar", ""),
                        "picture", strOr(s, "picture", ""), "city_id", Json.num(s, "city_id"), "status", s.has("status") ? Json.num(s, "status") : 1),
                "provider", p == null ? null : Json.obj("id", Json.num(p, "id"), "first_name", strOr(p, "first_name", ""),
                        "last_name", strOr(p, "last_name", ""), "mobile", strOr(p, "mobile", ""), "picture", strOr(p, "picture", "")),
                "invoice", invoice);
    }

    /** Registers h unless an earlier module already answers method+path (probed without a token). */
    static void fallback(StubServer s, String method, String path, Router.AuthHandler h) {
        Response probe;
        try { probe = s.router.handle(new Request(s, method, path, new HashMap<>(), new byte[0], null)); }
        catch (Exception e) { probe = Response.text("taken"); }
        if (probe == null) s.router.auth(method, path, h);
        else System.out.println("[stub] history: " + path + " is answered by another module");
    }

    /** The Node API's user check (headers id and token); null when they do not match. */
    static JsonObject nodeUser(State st, Request q) {
        JsonObject u = st.userByToken(q.header("token"));
        return u != null && String.valueOf(Json.num(u, "id")).equals(q.header("id").trim()) ? u : null;
    }

    static List<JsonObject> reasons(State st) {
        List<JsonObject> r = new ArrayList<>();
        JsonObject h = st.seed.has("history") ? st.seed.getAsJsonObject("history") : new JsonObject();
        for (JsonElement e : arr(h, "disputeReasons")) r.add(e.getAsJsonObject());
        return r;
    }

    static void register(StubServer s) {
        Router r = s.router;
        State st = s.state;

        r.auth("GET", A + "user/allHistoryRide2", (q, u) -> {
            JsonObject page = st.page(mine(st, "rides", u), q.intParam("page", 1), q.intParam("per_page", 5), s.base() + A + "user/allHistoryRide2");
            JsonArray data = new JsonArray();
            for (JsonElement e : page.getAsJsonArray("data")) data.add(ride(s, e.getAsJsonObject(), u));
            page.add("data", data);
            return Response.json(Json.obj("responseData", page));
        });

        // Both keys: the first page and paging read responseData, the refresh on return reads data.
        r.auth("GET", A + "user/allHistoryOrder2", (q, u) -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : mine(st, "orders", u)) rows.add(order(st, o));
            JsonObject page = st.page(rows, q.intParam("page", 1), q.intParam("per_page", 5), s.base() + A + "user/allHistoryOrder2");
            return Response.json(Json.obj("responseData", page, "data", page));
        });

        fallback(s, "GET", A + "user/transport/getRideDetails", (q, u) -> {
            JsonObject row = st.byId("rides", q.intParam("id", 0));
            if (row == null || Json.num(row, "user_id") != Json.num(u, "id")) return Response.err("Ride not found.");
            double[] a = {Json.dbl(row, "s_latitude"), Json.dbl(row, "s_longitude")}, b = {Json.dbl(row, "d_latitude"), Json.dbl(row, "d_longitude")};
            List<double[]> line = Geo.line(a, b);
            double km = numOrNull(row, "distance") != null ? numOrNull(row, "distance") : Math.round(Geo.length(line) / 100) / 10.0;
            JsonObject pay = obj(row, "payment");
            if (pay == null && numOrNull(row, "payable") != null) pay = Json.obj("total", Json.dbl(row, "payable"), "tax", 0.0, "discount", 0.0, "payable", Json.dbl(row, "payable"));
            if (pay == null) pay = fare(st, row, km);
            if ("COMPLETED".equals(Json.str(row, "status"))) row.add("payment", pay);
            JsonObject o = ride(s, row, u);
            o.add("provider", Json.tree(provider(st, row)));
            for (String k : new String[]{"s_latitude", "s_longitude", "d_latitude", "d_longitude"}) o.addProperty(k, Json.dbl(row, k));
            o.addProperty("route_key", strOr(row, "route_key", Geo.encode(line)));
            o.addProperty("booking_id", strOr(row, "booking_id", "TRNX" + Json.num(row, "id")));
            o.addProperty("distance", km);
            o.addProperty("travel_time", strOr(row, "travel_time", String.valueOf(Math.max(1, Math.round(km * 2)))));
            o.add("payment", pay);
            return Response.json(o);
        });

        fallback(s, "GET", A + "user/orderDetails2", (q, u) -> {
            JsonObject row = st.byId("orders", q.intParam("id", 0));
            if (row == null || Json.num(row, "user_id") != Json.num(u, "id")) return Response.err("Order not found.");
            return Response.json(orderDetails(st, row));
        });

        fallback(s, "GET", A + "user/storeInfo2", (q, u) -> {
            JsonObject t = st.byId("stores", q.intParam("id", 0));
            if (t == null) return Response.err("Store not found.");
            return Response.json(Json.obj("id", Json.num(t, "id"), "store_name", Json.str(t, "store_name"), "store_name_ar", Json.str(t, "store_name_ar"),
                    "picture", strOr(t, "picture", ""), "give_promo", Json.num(t, "give_promo"), "extradlv", Json.dbl(t, "extradlv"),
                    "offer_min_amount", strOr(t, "offer_min_amount", "0"), "offer_percent", numOrNull(t, "offer_percent"),
                    "store_zipcode", strOr(t, "store_zipcode", "0"), "freeDelivery", Json.num(t, "freeDelivery"),
                    "store_packing_charges", Json.dbl(t, "store_packing_charges"), "store_gst", strOr(t, "store_gst", "0"),
                    "shopstatus", strOr(t, "shopstatus", "open")));
        });

        fallback(s, "GET", A + "user/store/check/request", (q, u) -> {
            JsonArray a = new JsonArray();
            for (JsonObject o : mine(st, "orders", u)) if (!ORDER_DONE.contains(strOr(o, "status", ""))) a.add(order(st, o));
            return Response.json(Json.obj("data", a));
        });

        // Node API: dispute reasons of a service type (ride, order, custom, hotel).
        r.on("GET", "/node/api/dispute/show/{type}", q -> {
            if (nodeUser(st, q) == null) return Response.json(Json.obj("message", "Unauthorized")).status(401);
            JsonArray a = new JsonArray();
            for (JsonObject d : reasons(st)) if (q.var("type").equals(Json.str(d, "service"))) a.add(d);
            return Response.json(a);
        });

        r.on("POST", "/node/api/dispute/create", q -> {
            JsonObject u = nodeUser(st, q);
            boolean ar = "ar".equals(q.param("lang"));
            if (u == null || Json.num(u, "id") != q.intParam("user_id", -1))
                return Response.json(Json.obj("message", ar ? "غير مصرح" : "Unauthorized")).status(401);
            JsonObject reason = HotelRoutes.byId(reasons(st), q.intParam("service_id", 0));
            if (reason == null) return Response.json(Json.obj("message", ar ? "نوع الشكوى غير صالح" : "Invalid dispute type.")).status(422);
            String type = Json.str(reason, "service"), req = q.param("request_id", "");
            JsonObject target = switch (type) {
                case "ride" -> st.find("rides", "id", req);
                case "order" -> st.find("orders", "id", req);
                case "custom" -> st.find("customOrders", "_id", req);
                default -> null;
            };
            boolean owned = target != null && ("custom".equals(type)
                    ? Json.num(target, "client_id") == Json.num(u, "id") || Json.num(target, "user_id") == Json.num(u, "id")
                    : Json.num(target, "user_id") == Json.num(u, "id"));
            if (!owned) return Response.json(Json.obj("message", ar ? "الطلب غير موجود" : "Request not found.")).status(404);
            for (JsonObject d : st.table("disputes"))
                if (type.equals(Json.str(d, "service")) && req.equals(Json.str(d, "request_id")) && "open".equals(Json.str(d, "status")))
                    return Response.json(Json.obj("message", ar ? "لديك شكوى مفتوحة على هذا الطلب" : "You already have an open dispute for this request.", "dispute", d));
            JsonObject d = st.insert("disputes", Json.obj("user_id", Json.num(u, "id"), "service", type, "reason_id", Json.num(reason, "id"),
                    "reason", Json.str(reason, "d_text"), "request_id", req, "text", q.param("text", ""), "lang", q.param("lang", "en"),
                    "status", "open", "created_at", st.now()));
            System.out.println("[stub] dispute " + Json.num(d, "id") + " on " + type + " " + req + ": " + Json.str(reason, "d_text"));
            return Response.json(Json.obj("message", ar ? "تم إرسال الشكوى، سنتواصل معك قريباً" : "Your dispute was sent. We will contact you soon.", "dispute", d));
        });

        // Operator: staff close a dispute with a reply.
        r.on("POST", "/operator/dispute/close", q -> {
            JsonObject d = st.byId("disputes", q.intParam("id", 0));
            if (d == null) return Response.err("no such dispute").status(404);
            d.addProperty("status", "closed");
            d.addProperty("reply", q.param("reply", ""));
            return Response.json(d);
        });
    }
}
