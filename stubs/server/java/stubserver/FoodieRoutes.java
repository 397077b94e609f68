// Stand-in for the app's servers, written for local runs and tests: stores and food ordering (foodie).
// Store lists near a point (paged), top meals/stores/last ordered, cuisines, search, menus, promo check,
// delivery fees from distance, checkout (totals recomputed from the lines), order polling, cancel,
// rating, the pending-order check, and operator calls through which a store and a driver move an order
// ORDERED -> RECEIVED -> SEARCHING -> STARTED -> REACHED -> PICKEDUP -> ARRIVED -> COMPLETED (TAKEAWAY:
// ORDERED -> RECEIVED -> PROCESSING -> COMPLETED) and the driver's positions go out over the WebSocket.
// Seed: "foodie" {stores (extras merged into the stores table by id), delivery, perPage, pastOrders},
// tables storeCuisines, storeCategories, storeProducts (with itemsaddon), orderReasons, deliveryProviders.
// Orders are rows of the "orders" table (the History module reads them too).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class FoodieRoutes {
    private FoodieRoutes() { }
    static final String A = StubServer.API;
    static final List<String> FLOW = List.of("ORDERED", "RECEIVED", "SEARCHING", "STARTED", "REACHED", "PICKEDUP", "ARRIVED", "COMPLETED");
    static final List<String> TAKEAWAY_FLOW = List.of("ORDERED", "RECEIVED", "PROCESSING", "COMPLETED");
    static final Set<String> STATUSES = Set.of("ORDERED", "RECEIVED", "SEARCHING", "PROCESSING", "STARTED", "REACHED", "PICKEDUP",
            "ARRIVED", "DELIVERED", "COMPLETED", "CANCELLED", "STORECANCELLED", "PROVIDEREJECTED");
    static final Set<String> DONE = Set.of("COMPLETED", "CANCELLED", "STORECANCELLED", "PROVIDEREJECTED");
    static final Set<String> DRIVER = Set.of("STARTED", "REACHED", "PICKEDUP", "ARRIVED");

    /** A refusal with a message for the user (answered as {"err":true,"message":...}). */
    static final class Bad extends RuntimeException { Bad(String m) { super(m); } }
    record Line(int product, int qty, List<Integer> addons, String note) { }

    static JsonObject cfg(State st) { return st.seed.getAsJsonObject("foodie"); }
    static String t(boolean ar, String en, String arText) { return ar ? arText : en; }
    static boolean ar(Request q, JsonObject u) { String l = q.param("lang"); return "ar".equals(l) || (l == null && "ar".equals(Json.str(u, "language"))); }
    static JsonArray arr(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }
    static JsonObject obj(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
    static String s(JsonObject o, String k) { String v = Json.str(o, k); return v == null ? "" : v; }
    static int id(String v) { try { return Integer.parseInt(v.trim()); } catch (Exception e) { return -1; } }
    static double r2(double v) { return Math.round(v * 100) / 100.0; }
    static String enc(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8); }

    // ---- stores ----
    static boolean isOpen(JsonObject store) { return "OPEN".equalsIgnoreCase(Json.str(store, "shopstatus")) && Json.num(store, "status") == 1; }
    static double km(JsonObject store, double lat, double lng) { return Geo.meters(Json.dbl(store, "latitude"), Json.dbl(store, "longitude"), lat, lng) / 1000; }
    static double radius(State st) { return Json.dbl(obj(cfg(st), "delivery"), "radiusKm"); }
    /** Delivery fee: 0 for free-delivery stores, else base + perKm x whole km started. */
    static int fee(State st, JsonObject store, double km) {
        JsonObject d = obj(cfg(st), "delivery");
        return Json.num(store, "freeDelivery") == 1 ? 0 : Json.num(d, "base") + Json.num(d, "perKm") * (int) Math.ceil(km);
    }
    static String cuisines(State st, JsonObject store, String key) {
        List<String> n = new ArrayList<>();
        for (JsonElement c : arr(store, "cuisines")) { JsonObject x = st.byId("storeCuisines", c.getAsInt()); if (x != null) n.add(s(x, key)); }
        return String.join(", ", n);
    }
    static double[] point(Request q) {
        try { return new double[]{Double.parseDouble(q.param("latitude").trim()), Double.parseDouble(q.param("longitude").trim())}; }
        catch (Exception e) { return null; }
    }
    /** Stores of a type that deliver to the point: open ones first, then by distance. */
    static List<JsonObject> nearby(State st, int type, double[] p) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject x : st.table("stores"))
            if (Json.num(x, "store_type_id") == type && Json.num(x, "status") == 1 && km(x, p[0], p[1]) <= radius(st)) r.add(x);
        r.sort(Comparator.comparing((JsonObject x) -> !isOpen(x)).thenComparingDouble(x -> km(x, p[0], p[1])));
        return r;
    }
    /** A store row as StoreInList reads it, for a delivery point. */
    static JsonObject cell(State st, JsonObject x, double[] p) {
        double km = km(x, p[0], p[1]);
        int f = fee(st, x, km), eta = (int) (Math.ceil((Json.num(x, "prep_minutes") + km * 3) / 5.0) * 5);
        return Json.obj("id", Json.num(x, "id"), "store_name", s(x, "store_name"), "store_name_ar", s(x, "store_name_ar"), "picture", s(x, "picture"),
                "estimated_delivery_time", String.valueOf(eta), "offer_min_amount", s(x, "offer_min_amount"), "store_zipcode", f == 0 ? "0.0" : String.valueOf(f),
                "rating", Math.round(Json.dbl(x, "rating") * 10) / 10.0, "shopstatus", s(x, "shopstatus"), "offer_percent", x.get("offer_percent"),
                "give_promo", Json.num(x, "give_promo"), "cusine_list", cuisines(st, x, "name"), "cusine_list_ar", cuisines(st, x, "name_arabic"),
                "latitude", Json.dbl(x, "latitude"), "longitude", Json.dbl(x, "longitude"), "distance", r2(km));
    }
    static JsonObject top(JsonObject x) {
        return Json.obj("id", Json.num(x, "id"), "picture", s(x, "picture"), "store_name", s(x, "store_name"), "store_name_ar", s(x, "store_name_ar"), "shopstatus", s(x, "shopstatus"));
    }
    /** StoreDetails (storeInfo2). */
    static JsonObject details(State st, JsonObject x) {
        int f = fee(st, x, 0);
        return Json.obj("id", Json.num(x, "id"), "store_name", s(x, "store_name"), "store_name_ar", s(x, "store_name_ar"), "give_promo", Json.num(x, "give_promo"),
                "extradlv", Json.dbl(x, "extradlv"), "offer_min_amount", s(x, "offer_min_amount"), "picture", s(x, "picture"), "offer_percent", x.get("offer_percent"),
                "store_zipcode", f == 0 ? "0.0" : String.valueOf(f), "freeDelivery", Json.num(x, "freeDelivery"), "store_packing_charges", Json.dbl(x, "store_packing_charges"),
                "store_gst", s(x, "store_gst").isEmpty() ? "0" : s(x, "store_gst"), "shopstatus", s(x, "shopstatus"), "status", Json.num(x, "status"),
                "city_id", Json.num(x, "city_id"), "store_type_id", Json.num(x, "store_type_id"), "rating", Json.dbl(x, "rating"));
    }
    static JsonObject product(JsonObject p) {
        JsonObject c = p.deepCopy();
        JsonArray ad = new JsonArray();
        for (JsonElement e : arr(p, "itemsaddon")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.addProperty("store_addon_id", Json.num(a, "id"));
            a.addProperty("store_id", Json.num(p, "store_id"));
            a.addProperty("store_item_id", Json.num(p, "id"));
            a.addProperty("company_id", 1);
            ad.add(a);
        }
        c.add("itemsaddon", ad);
        for (Object[] kv : new Object[][]{{"company_id", 1}, {"is_addon", 0}, {"product_offer", 0.0}, {"offer", 0}})
            c.addProperty((String) kv[0], (Number) kv[1]);
        c.add("itemcart", new JsonArray());
        return c;
    }
    static double priceWithDiscount(JsonObject p) {
        double pr = Json.dbl(p, "item_price"), d = Json.dbl(p, "item_discount");
        return "PERCENTAGE".equals(Json.str(p, "item_discount_type")) ? pr * (100 - d) / 100 : pr - d;
    }
    static String url(StubServer s, String path, String... kv) {
        StringBuilder b = new StringBuilder(s.base()).append(A).append(path);
        for (int i = 0; i + 1 < kv.length; i += 2) b.append(i == 0 ? '?' : '&').append(kv[i]).append('=').append(enc(kv[i + 1]));
        return b.toString();
    }

    // ---- promo codes ----
    /** Why a promo can't be used here, or null. */
    static String promoError(State st, JsonObject u, JsonObject p, JsonObject store, boolean ar) {
        if (p == null || !"active".equals(Json.str(p, "status")) || (Json.num(p, "user_id") != 0 && Json.num(p, "user_id") != Json.num(u, "id")))
            return t(ar, "This promo code is not valid.", "رمز الخصم غير صالح.");
        if (s(p, "expiration").compareTo(st.now().substring(0, 10)) < 0) return t(ar, "This promo code has expired.", "انتهت صلاحية رمز الخصم.");
        if (Json.num(store, "give_promo") != 1) return t(ar, "This store does not accept promo codes.", "هذا المتجر لا يقبل رموز الخصم.");
        if (Json.num(p, "store_id") != 0 && Json.num(p, "store_id") != Json.num(store, "id"))
            return t(ar, "This promo code is for another store.", "رمز الخصم هذا لمتجر آخر.");
        if (Json.num(p, "user_id") != 0) for (JsonObject o : st.where("orders", "user_id", Json.str(u, "id")))
            if (Json.num(o, "promocode_id") == Json.num(p, "id") && !"CANCELLED".equals(Json.str(o, "status")))
                return t(ar, "You have already used this promo code.", "لقد استخدمت رمز الخصم هذا من قبل.");
        return null;
    }

    // ---- orders ----
    /** The invoice of lines at a store: amounts from the menu, delivery from the distance to addr. */
    static JsonObject invoice(State st, JsonObject store, List<Line> lines, String type, JsonObject addr, JsonObject promo, boolean ar) {
        if (lines.isEmpty()) throw new Bad(t(ar, "Your cart is empty.", "السلة فارغة."));
        double sub = 0;
        JsonArray items = new JsonArray();
        for (Line l : lines) {
            JsonObject p = st.byId("storeProducts", l.product());
            if (p == null || Json.num(p, "store_id") != Json.num(store, "id") || Json.num(p, "status") != 1)
                throw new Bad(t(ar, "A product in your cart is no longer available.", "أحد المنتجات في السلة لم يعد متوفراً."));
            if (l.qty() < 1) throw new Bad(t(ar, "The quantity must be at least 1.", "يجب أن تكون الكمية 1 على الأقل."));
            int addonSum = 0;
            JsonArray ca = new JsonArray();
            for (int aid : l.addons()) {
                JsonObject a = null;
                for (JsonElement e : arr(p, "itemsaddon")) if (Json.num(e.getAsJsonObject(), "id") == aid) a = e.getAsJsonObject();
                if (a == null) throw new Bad(t(ar, "An option of " + s(p, "item_name") + " is no longer available.", "أحد خيارات " + s(p, "item_name_ar") + " لم يعد متوفراً."));
                addonSum += Json.num(a, "price");
                ca.add(Json.obj("id", aid, "store_item_addons_id", aid, "addon_name", s(a, "addon_name"), "addon_name_ar", s(a, "name_ar"), "addon_price", Json.num(a, "price")));
            }
            double total = (priceWithDiscount(p) + addonSum) * l.qty();
            sub += total;
            items.add(Json.obj("id", items.size() + 1, "note", l.note(), "quantity", l.qty(), "item_price", Json.dbl(p, "item_price"),
                    "tot_addon_price", addonSum * l.qty(), "total_item_price", r2(total),
                    "product", Json.obj("id", Json.num(p, "id"), "item_name", s(p, "item_name"), "item_name_ar", s(p, "item_name_ar"), "item_price", Json.dbl(p, "item_price"),
                            "item_discount", Json.dbl(p, "item_discount"), "item_discount_type", s(p, "item_discount_type"), "priceWithDiscount", r2(priceWithDiscount(p)),
                            "picture", s(p, "picture")),
                    "cartaddon", ca, "store", Json.obj("id", Json.num(store, "id"), "store_name", s(store, "store_name"), "store_name_ar", s(store, "store_name_ar"), "picture", s(store, "picture"))));
        }
        double delivery = 0;
        if (!"TAKEAWAY".equals(type)) {
            if (addr == null) throw new Bad(t(ar, "Please select an address.", "يرجى اختيار عنوان."));
            double km = km(store, Json.dbl(addr, "latitude"), Json.dbl(addr, "longitude"));
            if (km > radius(st)) throw new Bad(t(ar, "This address is outside the store's delivery area.", "هذا العنوان خارج منطقة توصيل المتجر."));
            delivery = fee(st, store, km);
            if ("PRIME".equals(type)) {
                if (Json.dbl(store, "extradlv") <= 0) throw new Bad(t(ar, "Fast delivery is not available at this store.", "التوصيل السريع غير متاح في هذا المتجر."));
                delivery += Json.dbl(store, "extradlv");
            }
        }
        double tax = sub * Json.dbl(store, "store_gst") / 100, pack = Json.dbl(store, "store_packing_charges"), disc = sub * Json.dbl(store, "offer_percent") / 100;
        double promoAmt = promo == null ? 0 : Math.min(sub * Json.dbl(promo, "percentage") / 100, Json.dbl(promo, "max_amount"));
        double payable = sub + tax + pack + delivery - disc - promoAmt;
        return Json.obj("total_amount", r2(sub), "tax_amount", r2(tax), "store_package_amount", r2(pack), "delivery_amount", r2(delivery), "discount", r2(disc),
                "promocode_amount", r2(promoAmt), "payable", r2(payable), "items", items);
    }

    /** Stores a new order row (status ORDERED). */
    static JsonObject insertOrder(State st, JsonObject u, JsonObject store, String type, JsonObject addr, JsonObject inv, int promoId, String createdAt) {
        int id = st.nextId("orders");
        JsonObject da = addr == null || "TAKEAWAY".equals(type) ? null : Json.obj("id", Json.num(addr, "id"), "latitude", Json.dbl(addr, "latitude"),
                "longitude", Json.dbl(addr, "longitude"), "map_address", s(addr, "map_address"), "street", s(addr, "street"), "flat_no", s(addr, "flat_no"));
        return st.insert("orders", Json.obj("id", id, "user_id", Json.num(u, "id"), "store_id", Json.num(store, "id"), "store_name", s(store, "store_name"),
                "store_name_ar", s(store, "store_name_ar"), "picture", s(store, "picture"), "city_id", Json.num(store, "city_id"), "admin_service", "ORDER",
                "status", "ORDERED", "created_at", createdAt, "updated_at", createdAt, "store_order_invoice_id", "ORD-" + (10000 + id), "order_type", type,
                "user_address_id", da == null ? 0 : Json.num(addr, "id"), "deliveryaddress", da, "delivery_address", da == null ? "" : s(addr, "map_address"),
                "promocode_id", promoId, "provider_id", 0, "provider", null, "invoice", inv, "payable", inv.get("payable"), "rating", null, "shoprating", null,
                "user_rated", 0, "provider_rated", 0, "comment", null, "cancel_reason", null, "cancelled_by", null, "paid", 0));
    }

    /** An order as both OrderDetails and OrderFragment.Order read it. */
    static JsonObject orderJson(State st, JsonObject o) {
        JsonObject x = st.byId("stores", Json.num(o, "store_id")), p = st.byId("deliveryProviders", Json.num(o, "provider_id"));
        if (x == null) x = new JsonObject();
        return Json.obj("id", Json.num(o, "id"), "status", s(o, "status"), "created_at", s(o, "created_at"), "updated_at", s(o, "updated_at"),
                "store_order_invoice_id", s(o, "store_order_invoice_id"), "order_type", s(o, "order_type"), "user_id", Json.num(o, "user_id"),
                "store_id", Json.num(o, "store_id"), "provider_id", Json.num(o, "provider_id"), "promocode_id", Json.num(o, "promocode_id"),
                "user_address_id", Json.num(o, "user_address_id"), "city_id", Json.num(o, "city_id"), "currency", "SYP",
                "delivery_address", s(o, "delivery_address"), "deliveryaddress", o.get("deliveryaddress"),
                "pickup", Json.obj("id", Json.num(x, "id"), "store_name", s(x, "store_name"), "latitude", Json.dbl(x, "latitude"), "longitude", Json.dbl(x, "longitude"),
                        "picture", s(x, "picture"), "store_location", "", "contact_number", "", "store_type_id", Json.num(x, "store_type_id")),
                "store", Json.obj("id", Json.num(x, "id"), "store_name", s(x, "store_name"), "store_name_ar", s(x, "store_name_ar"), "picture", s(x, "picture"),
                        "city_id", Json.num(x, "city_id"), "status", Json.num(x, "status"), "latitude", Json.dbl(x, "latitude"), "longitude", Json.dbl(x, "longitude"),
                        "store_type_id", Json.num(x, "store_type_id"), "estimated_delivery_time", String.valueOf(Json.num(x, "prep_minutes")),
                        "storetype", Json.obj("id", Json.num(x, "store_type_id"), "name", Json.num(x, "store_type_id") == 1 ? "Restaurants" : "Supermarket",
                                "category", Json.num(x, "store_type_id") == 1 ? "FOOD" : "OTHER", "company_id", 1, "status", 1)),
                "provider", p == null ? null : Json.obj("id", Json.num(p, "id"), "first_name", s(p, "first_name"), "last_name", s(p, "last_name"),
                        "mobile", s(p, "mobile"), "country_code", s(p, "country_code"), "picture", s(p, "picture"), "latitude", Json.dbl(p, "latitude"),
                        "longitude", Json.dbl(p, "longitude"), "rating", String.valueOf(Math.round(Json.dbl(p, "rating") * 10) / 10.0)),
                "invoice", o.get("invoice"), "user_rated", Json.num(o, "user_rated"), "provider_rated", Json.num(o, "provider_rated"),
                "cancel_reason", o.get("cancel_reason"), "cancelled_by", o.get("cancelled_by"), "paid", Json.num(o, "paid"), "note", null);
    }

    static JsonObject mine(State st, JsonObject u, int id) {
        JsonObject o = st.byId("orders", id);
        return o != null && Json.num(o, "user_id") == Json.num(u, "id") && o.has("invoice") ? o : null;
    }
    static List<JsonObject> active(State st, JsonObject u) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : st.where("orders", "user_id", Json.str(u, "id"))) if (!DONE.contains(s(o, "status"))) r.add(o);
        return r;
    }

    // ---- the driver ----
    static void place(StubServer s, JsonObject p, double lat, double lng) {
        p.addProperty("latitude", Math.round(lat * 1e6) / 1e6);
        p.addProperty("longitude", Math.round(lng * 1e6) / 1e6);
        s.ws.sendProviderPosition(Json.num(p, "id"), Json.dbl(p, "latitude"), Json.dbl(p, "longitude"));
    }
    /** Gives the order a driver: the one named, else the nearest free one in the store's city. */
    static JsonObject assign(State st, JsonObject o, int providerId) {
        JsonObject cur = st.byId("deliveryProviders", Json.num(o, "provider_id"));
        if (cur != null && (providerId <= 0 || providerId == Json.num(cur, "id"))) return cur;
        JsonObject x = st.byId("stores", Json.num(o, "store_id")), best = null;
        for (JsonObject p : st.table("deliveryProviders")) {
            boolean free = Json.num(p, "order_id") == 0 || Json.num(p, "order_id") == Json.num(o, "id");
            if (providerId > 0 ? Json.num(p, "id") == providerId && free
                    : free && Json.num(p, "city_id") == Json.num(x, "city_id") && (best == null || km(x, Json.dbl(p, "latitude"), Json.dbl(p, "longitude")) < km(x, Json.dbl(best, "latitude"), Json.dbl(best, "longitude"))))
                best = p;
        }
        if (best == null) throw new Bad("No free driver" + (providerId > 0 ? " with id " + providerId : " in the store's city") + ".");
        if (cur != null) cur.addProperty("order_id", 0);
        best.addProperty("order_id", Json.num(o, "id"));
        o.addProperty("provider_id", Json.num(best, "id"));
        o.add("provider", Json.obj("id", Json.num(best, "id"), "first_name", s(best, "first_name"), "last_name", s(best, "last_name"),
                "mobile", s(best, "mobile"), "picture", s(best, "picture")));
        return best;
    }
    static void release(State st, JsonObject o) {
        JsonObject p = st.byId("deliveryProviders", Json.num(o, "provider_id"));
        if (p != null && Json.num(p, "order_id") == Json.num(o, "id")) p.addProperty("order_id", 0);
    }
    /** Moves an order to a status as the store or driver would, with its side effects. */
    static void setStatus(StubServer s, JsonObject o, String status, int providerId, String by) {
        State st = s.state;
        if (!STATUSES.contains(status)) throw new Bad("Unknown status " + status + "; one of " + new TreeSet<>(STATUSES));
        if (DONE.contains(s(o, "status"))) throw new Bad("Order " + Json.num(o, "id") + " is already " + s(o, "status") + ".");
        boolean takeaway = "TAKEAWAY".equals(s(o, "order_type"));
        if (takeaway && DRIVER.contains(status)) throw new Bad("A TAKEAWAY order has no driver; use RECEIVED, PROCESSING, COMPLETED or CANCELLED.");
        JsonObject x = st.byId("stores", Json.num(o, "store_id")), da = obj(o, "deliveryaddress");
        if (DRIVER.contains(status) || (providerId > 0 && !takeaway)) {
            JsonObject p = assign(st, o, providerId);
            if (status.equals("REACHED") || status.equals("PICKEDUP")) place(s, p, Json.dbl(x, "latitude"), Json.dbl(x, "longitude"));
            else if (status.equals("ARRIVED") && da != null) place(s, p, Json.dbl(da, "latitude"), Json.dbl(da, "longitude"));
            else place(s, p, Json.dbl(p, "latitude"), Json.dbl(p, "longitude"));
        }
        if (status.equals("COMPLETED")) { o.addProperty("paid", 1); release(st, o); }
        if (status.equals("CANCELLED") || status.equals("STORECANCELLED")) { o.addProperty("cancelled_by", by); release(st, o); }
        o.addProperty("status", status);
        o.addProperty("updated_at", st.now());
        System.out.println("[stub] foodie: order " + Json.num(o, "id") + " -> " + status);
    }

    static List<Line> lines(JsonArray a, boolean fromApp) {
        List<Line> r = new ArrayList<>();
        for (JsonElement e : a) {
            JsonObject l = e.getAsJsonObject();
            List<Integer> ad = new ArrayList<>();
            for (JsonElement x : arr(l, fromApp ? "cartaddon" : "addons")) ad.add(x.isJsonObject() ? Json.num(x.getAsJsonObject(), "id") : x.getAsInt());
            r.add(new Line(fromApp ? Json.num(obj(l, "product"), "id") : Json.num(l, "product"), Json.num(l, fromApp ? "quantity" : "qty"), ad, s(l, "note")));
        }
        return r;
    }

    static void register(StubServer s) {
        Router r = s.router;
        State st = s.state;
        // Store extras from the seed go onto the stores table (new ids are added).
        for (JsonElement e : arr(cfg(st), "stores")) {
            JsonObject extra = e.getAsJsonObject(), row = st.byId("stores", Json.num(extra, "id"));
            if (row == null) st.insert("stores", extra.deepCopy());
            else for (Map.Entry<String, JsonElement> kv : extra.entrySet()) if (!row.has(kv.getKey())) row.add(kv.getKey(), kv.getValue().deepCopy());
        }
        // Past orders, priced by the same code as checkout.
        for (JsonElement e : arr(cfg(st), "pastOrders")) {
            JsonObject p = e.getAsJsonObject(), u = st.byId("users", Json.num(p, "user_id")), x = st.byId("stores", Json.num(p, "store_id"));
            JsonObject addr = st.byId("addresses", Json.num(p, "address_id"));
            JsonObject o = insertOrder(st, u, x, s(p, "order_type"), addr, invoice(st, x, lines(arr(p, "items"), false), s(p, "order_type"), addr, null, false), 0, s(p, "created_at"));
            if (Json.num(p, "provider_id") != 0) { assign(st, o, Json.num(p, "provider_id")); release(st, o); }
            o.addProperty("status", s(p, "status"));
            if (s(p, "status").equals("CANCELLED")) { o.addProperty("cancelled_by", "USER"); o.addProperty("cancel_reason", "طلبت عن طريق الخطأ"); }
            else o.addProperty("paid", 1);
            if (p.has("rating")) { o.addProperty("rating", Json.dbl(p, "rating")); o.addProperty("shoprating", Json.dbl(p, "rating")); o.addProperty("user_rated", 1); }
        }

        r.auth("GET", A + "user/gettoporders", (q, u) -> {
            int city = Json.num(u, "city_id");
            Map<Integer, Integer> qty = new HashMap<>();
            for (JsonObject o : st.table("orders"))
                if (!s(o, "status").contains("CANCELLED")) for (JsonElement i : arr(obj(o, "invoice"), "items"))
                    qty.merge(Json.num(obj(i.getAsJsonObject(), "product"), "id"), Json.num(i.getAsJsonObject(), "quantity"), Integer::sum);
            List<Integer> ids = new ArrayList<>(qty.keySet());
            ids.sort(Comparator.comparing((Integer i) -> -qty.get(i)).thenComparing(i -> i));
            JsonArray meals = new JsonArray(), tops = new JsonArray(), last = new JsonArray();
            for (int pid : ids) {
                JsonObject p = st.byId("storeProducts", pid), x = p == null ? null : st.byId("stores", Json.num(p, "store_id"));
                if (x == null || Json.num(x, "city_id") != city || Json.num(x, "store_type_id") != 1 || Json.num(x, "status") != 1 || meals.size() >= 6) continue;
                int n = qty.get(pid);
                meals.add(Json.obj("product", Json.obj("id", pid, "item_name", s(p, "item_name"), "item_name_ar", s(p, "item_name_ar"), "picture", s(p, "picture"),
                                "item_price", Json.dbl(p, "item_price"), "item_discount", Json.dbl(p, "item_discount"), "item_discount_type", s(p, "item_discount_type")),
                        "store", top(x), "adminNote", "Ordered " + n + (n == 1 ? " time" : " times"), "adminNote_ar", "عدد الطلبات: " + n));
            }
            List<JsonObject> byRating = new ArrayList<>();
            for (JsonObject x : st.table("stores")) if (Json.num(x, "city_id") == city && Json.num(x, "store_type_id") == 1 && Json.num(x, "status") == 1) byRating.add(x);
            byRating.sort(Comparator.comparingDouble((JsonObject x) -> -Json.dbl(x, "rating")));
            for (JsonObject x : byRating.subList(0, Math.min(6, byRating.size()))) tops.add(top(x));
            List<JsonObject> mineRows = new ArrayList<>(st.where("orders", "user_id", Json.str(u, "id")));
            mineRows.sort(Comparator.comparing((JsonObject o) -> s(o, "created_at")).reversed());
            Set<Integer> seen = new HashSet<>();
            for (JsonObject o : mineRows) {
                JsonObject x = st.byId("stores", Json.num(o, "store_id"));
                if (x != null && Json.num(x, "city_id") == city && seen.add(Json.num(x, "id")) && last.size() < 5) last.add(top(x));
            }
            return Response.json(Json.obj("top_meals", meals, "top_stores", tops, "last_order", last));
        });

        r.auth("GET", A + "user/store/list3/{type}", (q, u) -> {
            double[] p = point(q);
            if (p == null) return Response.err(t(ar(q, u), "Please choose a delivery location.", "يرجى اختيار موقع التوصيل."));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject x : nearby(st, id(q.var("type")), p)) rows.add(cell(st, x, p));
            return Response.json(st.page(rows, q.intParam("page", 1), Json.num(cfg(st), "perPage"),
                    url(s, "user/store/list3/" + q.var("type"), "latitude", q.param("latitude"), "longitude", q.param("longitude"))));
        });

        r.auth("GET", A + "user/storeInfo2", (q, u) -> {
            JsonObject x = st.byId("stores", q.intParam("id", 0));
            if (x == null || !x.has("store_type_id")) return Response.err(t(ar(q, u), "Store not found.", "المتجر غير موجود."));
            return Response.json(details(st, x));
        });

        r.auth("GET", A + "user/store/details/{id}", (q, u) -> {
            JsonObject x = st.byId("stores", id(q.var("id")));
            if (x == null || !x.has("store_type_id")) return Response.err(t(ar(q, u), "Store not found.", "المتجر غير موجود."));
            JsonArray cats = new JsonArray(), prods = new JsonArray();
            for (JsonObject c : st.where("storeCategories", "store_id", Json.str(x, "id"))) {
                if (Json.num(c, "store_category_status") != 1) continue;
                JsonObject cc = c.deepCopy();
                cc.addProperty("company_id", 1);
                cats.add(cc);
                for (JsonObject p : st.where("storeProducts", "store_category_id", Json.str(c, "id"))) if (Json.num(p, "status") == 1) prods.add(product(p));
            }
            return Response.json(Json.obj("categories", cats, "products", prods, "store", details(st, x)));
        });

        r.auth("GET", A + "user/checkPromo", (q, u) -> {
            boolean ar = ar(q, u);
            String name = q.param("store_name", "").trim();
            JsonObject x = null;
            for (JsonObject c : st.table("stores")) if (name.equalsIgnoreCase(s(c, "store_name")) || name.equals(s(c, "store_name_ar"))) x = c;
            if (x == null) return Response.json(Json.obj("error", t(ar, "Store not found.", "المتجر غير موجود.")));
            JsonObject p = null;
            for (JsonObject c : st.table("promos")) if (s(c, "promo_code").equalsIgnoreCase(q.param("promo", "").trim())) p = c;
            String err = promoError(st, u, p, x, ar);
            if (err != null) return Response.json(Json.obj("error", err));
            return Response.json(Json.obj("id", Json.num(p, "id"), "promo_code", s(p, "promo_code"), "service", "ORDER",
                    "percentage", Json.dbl(p, "percentage"), "max_amount", Json.dbl(p, "max_amount"), "expiration", s(p, "expiration")));
        });

        r.auth("GET", A + "user/getDelivery", (q, u) -> {
            boolean ar = ar(q, u);
            JsonObject x = st.byId("stores", q.intParam("store_id", 0));
            double[] p = point(q);
            if (x == null) return Response.err(t(ar, "Store not found.", "المتجر غير موجود."));
            if (p == null) return Response.err(t(ar, "Please choose a delivery location.", "يرجى اختيار موقع التوصيل."));
            String type = q.param("deliveryType", "DELIVERY");
            double km = km(x, p[0], p[1]);
            if ("TAKEAWAY".equals(type)) return Response.json(Json.obj("delivery", 0, "distance", r2(km), "deliveryType", type));
            if (km > radius(st)) return Response.err(t(ar, "This address is outside the store's delivery area.", "هذا العنوان خارج منطقة توصيل المتجر."));
            if ("PRIME".equals(type) && Json.dbl(x, "extradlv") <= 0) return Response.err(t(ar, "Fast delivery is not available at this store.", "التوصيل السريع غير متاح في هذا المتجر."));
            double fee = fee(st, x, km) + ("PRIME".equals(type) ? Json.dbl(x, "extradlv") : 0);
            return Response.json(Json.obj("delivery", fee, "distance", r2(km), "deliveryType", type));
        });

        r.auth("POST", A + "user/checkoutDirect", (q, u) -> {
            boolean ar = "ar".equals(Json.str(u, "language"));
            JsonObject b = q.json(), x = st.byId("stores", Json.num(b, "store_id"));
            try {
                if (x == null || !x.has("store_type_id")) throw new Bad(t(ar, "Store not found.", "المتجر غير موجود."));
                if (Json.num(x, "status") != 1) throw new Bad(t(ar, "This store is out of service.", "هذا المتجر خارج الخدمة."));
                if (!isOpen(x)) throw new Bad(t(ar, "The store is closed now.", "المتجر مغلق الآن."));
                String type = s(b, "order_type");
                JsonObject types = st.appInfo.getAsJsonObject("orderDeleviryTypes");
                JsonObject ty = types == null ? null : obj(types, type);
                if (ty == null || !Arrays.asList(s(ty, "cities").split(",")).contains(String.valueOf(Json.num(u, "city_id"))))
                    throw new Bad(t(ar, "This delivery type is not available in your city.", "نوع التوصيل هذا غير متاح في مدينتك."));
                JsonObject addr = null;
                if (!"TAKEAWAY".equals(type)) {
                    addr = st.byId("addresses", Json.num(b, "address_id"));
                    if (addr == null || Json.num(addr, "user_id") != Json.num(u, "id")) throw new Bad(t(ar, "Please select an address.", "يرجى اختيار عنوان."));
                }
                JsonObject promo = null;
                if (Json.num(b, "promocode_id") != 0) {
                    promo = st.byId("promos", Json.num(b, "promocode_id"));
                    String pe = promoError(st, u, promo, x, ar);
                    if (pe != null) throw new Bad(pe);
                }
                JsonObject inv = invoice(st, x, lines(arr(b, "products"), true), type, addr, promo, ar);
                double min = Json.dbl(x, "offer_min_amount");
                if (Json.dbl(inv, "total_amount") < min)
                    throw new Bad(st.appInfo.getAsJsonObject("words").getAsJsonArray("minOrderMessage").get(ar ? 1 : 0).getAsString().replace("###", String.valueOf((int) min)));
                if (!Json.bool(st.appInfo.getAsJsonObject("bools"), "severalOrders") && !active(st, u).isEmpty())
                    throw new Bad(st.appInfo.getAsJsonObject("words").getAsJsonArray("youHavePreviousOrder").get(ar ? 1 : 0).getAsString());
                // The app sends each amount truncated to an int; one unit of slack covers the rounding.
                String[][] pairs = {{"subtotal", "total_amount"}, {"tax", "tax_amount"}, {"package", "store_package_amount"}, {"delivery", "delivery_amount"},
                        {"discount", "discount"}, {"promocode_amount", "promocode_amount"}, {"total", "payable"}};
                List<String> off = new ArrayList<>();
                for (String[] kv : pairs)
                    if (Math.abs(Json.dbl(b, kv[0]) - Math.floor(Json.dbl(inv, kv[1]) + 1e-6)) > 1) off.add(kv[0] + " " + (int) Json.dbl(b, kv[0]) + " \u2260 " + (int) Math.floor(Json.dbl(inv, kv[1]) + 1e-6));
                if (!off.isEmpty()) throw new Bad(t(ar, "The prices have changed, please review your cart (", "تغيرت الأسعار، يرجى مراجعة السلة (") + String.join(", ", off) + ")");
                JsonObject o = insertOrder(st, u, x, type, addr, inv, promo == null ? 0 : Json.num(promo, "id"), st.now());
                System.out.println("[stub] foodie: order " + Json.num(o, "id") + " placed at store " + Json.num(x, "id") + ", payable " + Json.dbl(inv, "payable"));
                return Response.json(Json.obj("id", Json.num(o, "id"), "status", "ORDERED", "store_order_invoice_id", s(o, "store_order_invoice_id"), "payable", inv.get("payable")));
            } catch (Bad e) { return Response.err(e.getMessage()); }
        });

        r.auth("GET", A + "user/store/order/{id}", (q, u) -> {
            JsonObject o = mine(st, u, id(q.var("id")));
            return o == null ? Response.err(t(ar(q, u), "Order not found.", "الطلب غير موجود.")) : Response.json(orderJson(st, o));
        });

        r.auth("GET", A + "user/reasons", (q, u) -> {
            if (!"ORDER".equalsIgnoreCase(q.param("type", ""))) return null; // other services' reasons belong to their modules
            JsonArray a = new JsonArray();
            for (JsonObject x : st.table("orderReasons")) if ("ORDER".equals(s(x, "type"))) a.add(Json.obj("id", Json.num(x, "id"), "reason", s(x, "reason"), "reason_ar", s(x, "reason_ar")));
            return Response.json(a);
        });

        r.auth("POST", A + "user/order/cancel/request", (q, u) -> {
            boolean ar = ar(q, u);
            JsonObject o = mine(st, u, q.intParam("id", 0));
            if (o == null) return Response.err(t(ar, "Order not found.", "الطلب غير موجود."));
            if (DONE.contains(s(o, "status"))) return Response.err(t(ar, "This order is already closed.", "هذا الطلب مغلق."));
            if (!"ORDERED".equals(s(o, "status"))) return Response.err(t(ar, "The store has accepted this order; it can no longer be cancelled.", "قبل المتجر هذا الطلب ولم يعد إلغاؤه ممكناً."));
            if (q.param("cancel_reason", "").isBlank()) return Response.err(t(ar, "Please choose a reason.", "يرجى اختيار سبب."));
            o.addProperty("cancel_reason", q.param("cancel_reason").trim());
            setStatus(s, o, "CANCELLED", 0, "USER");
            return Response.json(Json.arr(Json.obj("id", Json.num(o, "id"), "status", "CANCELLED")));
        });

        r.auth("POST", A + "user/store/order/rating", (q, u) -> {
            boolean ar = ar(q, u);
            JsonObject o = mine(st, u, q.intParam("request_id", 0));
            if (o == null) return Response.err(t(ar, "Order not found.", "الطلب غير موجود."));
            if (!"COMPLETED".equals(s(o, "status"))) return Response.err(t(ar, "Only completed orders can be rated.", "يمكن تقييم الطلبات المكتملة فقط."));
            if (Json.num(o, "user_rated") == 1) return Response.err(t(ar, "You have already rated this order.", "لقد قيّمت هذا الطلب من قبل."));
            int pr = Math.max(0, Math.min(5, q.intParam("rating", 0))), sr = Math.max(0, Math.min(5, q.intParam("shoprating", 0)));
            if (sr == 0 && pr == 0) return Response.err(t(ar, "Please give at least one star.", "يرجى إعطاء نجمة واحدة على الأقل."));
            JsonObject x = st.byId("stores", Json.num(o, "store_id")), p = st.byId("deliveryProviders", Json.num(o, "provider_id"));
            for (Object[] t : new Object[][]{{x, sr}, {p, pr}}) {
                JsonObject row = (JsonObject) t[0];
                int v = (Integer) t[1], n = Json.num(row, "rating_count");
                if (row == null || v == 0) continue;
                row.addProperty("rating", Math.round((Json.dbl(row, "rating") * n + v) / (n + 1) * 100) / 100.0);
                row.addProperty("rating_count", n + 1);
            }
            o.addProperty("user_rated", 1);
            o.addProperty("provider_rated", p != null && pr > 0 ? 1 : 0);
            o.addProperty("rating", (double) (sr > 0 ? sr : pr));
            o.addProperty("shoprating", (double) sr);
            o.addProperty("comment", q.param("comment", ""));
            st.insert("storeRatings", Json.obj("order_id", Json.num(o, "id"), "user_id", Json.num(u, "id"), "store_id", Json.num(o, "store_id"),
                    "provider_id", Json.num(o, "provider_id"), "rating", pr, "shoprating", sr, "comment", q.param("comment", ""), "created_at", st.now()));
            return Response.json(Json.arr(Json.obj("id", Json.num(o, "id"), "rating", pr, "shoprating", sr, "store_rating", Json.dbl(x, "rating"))));
        });

        r.auth("GET", A + "user/store/cusines/{type}", (q, u) -> {
            double[] p = point(q);
            if (p == null) return Response.err(t(ar(q, u), "Please choose a delivery location.", "يرجى اختيار موقع التوصيل."));
            Set<Integer> used = new HashSet<>();
            for (JsonObject x : nearby(st, id(q.var("type")), p)) for (JsonElement c : arr(x, "cuisines")) used.add(c.getAsInt());
            JsonArray a = new JsonArray();
            for (JsonObject c : st.table("storeCuisines"))
                if (used.contains(Json.num(c, "id"))) a.add(Json.obj("id", Json.num(c, "id"), "name", s(c, "name"), "name_arabic", s(c, "name_arabic"), "picture", s(c, "picture")));
            return Response.json(a);
        });

        r.auth("GET", A + "user/store/filterList/{type}", (q, u) -> {
            double[] p = point(q);
            if (p == null) return Response.err(t(ar(q, u), "Please choose a delivery location.", "يرجى اختيار موقع التوصيل."));
            String f = q.param("filter", "").trim();
            JsonArray a = new JsonArray();
            for (JsonObject x : nearby(st, id(q.var("type")), p))
                for (JsonElement c : arr(x, "cuisines")) {
                    JsonObject cu = st.byId("storeCuisines", c.getAsInt());
                    if (f.equals(c.getAsString()) || f.equalsIgnoreCase(s(cu, "name")) || f.equals(s(cu, "name_arabic"))) { a.add(cell(st, x, p)); break; }
                }
            return Response.json(a);
        });

        r.auth("GET", A + "user/order/searchShops2/{type}", (q, u) -> {
            double[] p = point(q);
            if (p == null) return Response.err(t(ar(q, u), "Please choose a delivery location.", "يرجى اختيار موقع التوصيل."));
            String text = q.param("text", "").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> rows = new ArrayList<>();
            if (!text.isEmpty()) for (JsonObject x : nearby(st, id(q.var("type")), p))
                if ((s(x, "store_name") + "\n" + s(x, "store_name_ar") + "\n" + cuisines(st, x, "name") + "\n" + cuisines(st, x, "name_arabic")).toLowerCase(Locale.ROOT).contains(text))
                    rows.add(cell(st, x, p));
            return Response.json(st.page(rows, q.intParam("page", 1), Json.num(cfg(st), "perPage"), url(s, "user/order/searchShops2/" + q.var("type"),
                    "text", q.param("text", ""), "latitude", q.param("latitude"), "longitude", q.param("longitude"))));
        });

        r.auth("GET", A + "user/order/searchItems2/{type}", (q, u) -> {
            double[] p = point(q);
            if (p == null) return Response.err(t(ar(q, u), "Please choose a delivery location.", "يرجى اختيار موقع التوصيل."));
            String text = q.param("text", "").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> rows = new ArrayList<>();
            if (!text.isEmpty()) for (JsonObject x : nearby(st, id(q.var("type")), p))
                for (JsonObject pr : st.where("storeProducts", "store_id", Json.str(x, "id")))
                    if (Json.num(pr, "status") == 1 && (s(pr, "item_name") + "\n" + s(pr, "item_name_ar")).toLowerCase(Locale.ROOT).contains(text))
                        rows.add(Json.obj("id", Json.num(pr, "id"), "store_id", Json.num(x, "id"), "store_name", s(x, "store_name"), "store_name_ar", s(x, "store_name_ar"),
                                "item_name", s(pr, "item_name"), "item_name_ar", s(pr, "item_name_ar"), "picture", s(pr, "picture"), "shopstatus", s(x, "shopstatus"),
                                "item_discount_type", s(pr, "item_discount_type"), "item_discount", Json.dbl(pr, "item_discount"), "item_price", Json.dbl(pr, "item_price")));
            return Response.json(st.page(rows, q.intParam("page", 1), Json.num(cfg(st), "perPage"), url(s, "user/order/searchItems2/" + q.var("type"),
                    "text", q.param("text", ""), "latitude", q.param("latitude"), "longitude", q.param("longitude"))));
        });

        // The pending-order check (Home's order tile, History's re-order): the user's unfinished orders.
        r.auth("GET", A + "user/store/check/request", (q, u) -> {
            JsonArray a = new JsonArray();
            for (JsonObject o : active(st, u)) a.add(Json.obj("id", Json.num(o, "id"), "status", s(o, "status"), "store_id", Json.num(o, "store_id"),
                    "store_name", s(o, "store_name"), "store_name_ar", s(o, "store_name_ar"), "picture", s(o, "picture"), "created_at", s(o, "created_at"), "payable", o.get("payable")));
            return Response.json(Json.obj("data", a));
        });

        // ---- operator calls: what the store and the driver do ----
        r.on("POST", "/operator/foodie/order/status", q -> {
            JsonObject o = st.byId("orders", q.intParam("id", 0));
            if (o == null || !o.has("invoice")) return Response.err("no such order").status(404);
            try { setStatus(s, o, q.param("status", "").toUpperCase(Locale.ROOT), q.intParam("provider_id", 0), q.param("by", "STORE")); }
            catch (Bad e) { return Response.err(e.getMessage()).status(409); }
            return Response.json(orderJson(st, o));
        });
        r.on("POST", "/operator/foodie/order/advance", q -> {
            JsonObject o = st.byId("orders", q.intParam("id", 0));
            if (o == null || !o.has("invoice")) return Response.err("no such order").status(404);
            List<String> flow = "TAKEAWAY".equals(s(o, "order_type")) ? TAKEAWAY_FLOW : FLOW;
            int i = flow.indexOf(s(o, "status"));
            if (i < 0) i = flow.indexOf("PROCESSING".equals(s(o, "status")) ? "STARTED" : "DELIVERED".equals(s(o, "status")) ? "ARRIVED" : "none");
            if (i < 0 || i + 1 >= flow.size()) return Response.err("Order " + Json.num(o, "id") + " is " + s(o, "status") + "; nothing follows.").status(409);
            try { setStatus(s, o, flow.get(i + 1), q.intParam("provider_id", 0), "STORE"); }
            catch (Bad e) { return Response.err(e.getMessage()).status(409); }
            return Response.json(orderJson(st, o));
        });
        // Moves the order's driver: to latitude/longitude when given, else a step (fraction, default 0.25)
        // toward the store (before PICKEDUP) or the drop-off; the position goes out over the WebSocket.
        r.on("POST", "/operator/foodie/order/move", q -> {
            JsonObject o = st.byId("orders", q.intParam("id", 0));
            if (o == null || !o.has("invoice")) return Response.err("no such order").status(404);
            JsonObject p = st.byId("deliveryProviders", Json.num(o, "provider_id"));
            if (p == null || DONE.contains(s(o, "status"))) return Response.err("Order " + Json.num(o, "id") + " has no driver on the way.").status(409);
            JsonObject x = st.byId("stores", Json.num(o, "store_id")), da = obj(o, "deliveryaddress");
            boolean toDrop = Set.of("PICKEDUP", "ARRIVED").contains(s(o, "status")) && da != null;
            double tl = toDrop ? Json.dbl(da, "latitude") : Json.dbl(x, "latitude"), tg = toDrop ? Json.dbl(da, "longitude") : Json.dbl(x, "longitude");
            double la = Json.dbl(p, "latitude"), lg = Json.dbl(p, "longitude"), f = Math.max(0, Math.min(1, q.doubleParam("step", 0.25)));
            if (q.param("latitude") != null && q.param("longitude") != null) { la = q.doubleParam("latitude", la); lg = q.doubleParam("longitude", lg); }
            else if (Geo.meters(la, lg, tl, tg) < 30) { la = tl; lg = tg; }
            else { la += (tl - la) * f; lg += (tg - lg) * f; }
            place(s, p, la, lg);
            return Response.json(Json.obj("provider_id", Json.num(p, "id"), "latitude", Json.dbl(p, "latitude"), "longitude", Json.dbl(p, "longitude"),
                    "target", toDrop ? "drop-off" : "store", "meters_left", Math.round(Geo.meters(Json.dbl(p, "latitude"), Json.dbl(p, "longitude"), tl, tg)),
                    "sent", s.ws.providerSubs.size()));
        });
        // A store changes its settings (shopstatus OPEN/CLOSED, status 1/0, offer_percent, give_promo ...).
        r.on("POST", "/operator/foodie/store", q -> {
            JsonObject x = st.byId("stores", q.intParam("id", 0));
            if (x == null || !x.has("store_type_id")) return Response.err("no such store").status(404);
            CoreRoutes.setAll(x, q);
            x.addProperty("id", q.intParam("id", 0));
            return Response.json(details(st, x));
        });
    }
}
