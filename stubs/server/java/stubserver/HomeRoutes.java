// Stand-in for the app's servers, written for local runs and tests: home page, explore feed,
// notifications, profile edit, password, addresses, promo codes, language, logout, city change.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import static stubserver.CoreRoutes.status;

public final class HomeRoutes {
    private HomeRoutes() { }
    static final String A = StubServer.API;

    /** An explore post as the app's Explore model reads it, seen by viewer. */
    public static JsonObject explore(State st, JsonObject e, JsonObject viewer) {
        int id = Json.num(e, "id");
        JsonObject store = st.byId("stores", Json.num(e, "store_id")), author = st.byId("users", Json.num(e, "user_id"));
        String pic = Json.str(author, "picture");
        int likes = 0;
        boolean liked = false;
        for (JsonObject l : st.table("exploreLikes"))
            if (Json.num(l, "explore_id") == id) { likes++; liked |= viewer != null && Json.num(l, "user_id") == Json.num(viewer, "id"); }
        return Json.obj("id", id, "picture", Json.str(e, "picture"),
                "store", Json.obj("id", Json.num(store, "id"), "store_name", Json.str(store, "store_name"), "store_name_ar", Json.str(store, "store_name_ar"), "picture", Json.str(store, "picture")),
                "rating_price", Json.num(e, "rating_price"), "rating_quality", Json.num(e, "rating_quality"), "likes", likes,
                "created_at", Json.str(e, "created_at"), "note", Json.str(e, "note"), "isLiked", liked, "is_inprosses", Json.bool(e, "is_inprosses"),
                "user", Json.obj("id", Json.num(author, "id"), "first_name", Json.str(author, "first_name"), "last_name", Json.str(author, "last_name"),
                        "picture", pic == null || pic.isEmpty() ? null : pic));
    }

    /** Posts the user may see, newest first: approved posts of the user's city, and the user's own posts under review. */
    static List<JsonObject> feed(State st, JsonObject u) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject e : st.table("explore"))
            if (Json.num(e, "user_id") == Json.num(u, "id") || (!Json.bool(e, "is_inprosses") && Json.num(e, "city_id") == Json.num(u, "city_id"))) r.add(e);
        r.sort(Comparator.comparing((JsonObject e) -> Json.str(e, "created_at")).thenComparing(e -> Json.num(e, "id")).reversed());
        return r;
    }

    static boolean inCity(JsonObject row, int cityId) {
        if (!row.has("cities")) return true;
        for (JsonElement c : row.getAsJsonArray("cities")) if (c.getAsInt() == cityId) return true;
        return false;
    }

    /** An address row as the app reads it (flat_no also as flatNumber). */
    public static JsonObject address(JsonObject a) {
        JsonObject c = a.deepCopy();
        c.add("flatNumber", a.get("flat_no"));
        return c;
    }

    static JsonObject promo(JsonObject p) {
        JsonObject c = p.deepCopy();
        c.remove("user_id");
        c.remove("status");
        if (!c.has("store_id")) c.add("store_id", null);
        return c;
    }

    static void register(StubServer s) {
        Router r = s.router;
        State st = s.state;

        r.auth("GET", A + "user/homePage", (q, u) -> {
            int city = Json.num(u, "city_id");
            JsonArray menus = new JsonArray(), ads = new JsonArray();
            List<JsonObject> ms = new ArrayList<>(st.table("menus"));
            ms.sort(Comparator.comparingInt(m -> Json.num(m, "sortOrder")));
            for (JsonObject m : ms) if (inCity(m, city) && Json.num(m, "status") == 1) { JsonObject c = m.deepCopy(); c.remove("cities"); menus.add(c); }
            for (JsonObject a : st.table("ads")) if (inCity(a, city)) { JsonObject c = a.deepCopy(); c.remove("cities"); c.addProperty("city", String.valueOf(city)); ads.add(c); }
            JsonObject first = null;
            for (JsonObject e : feed(st, u)) if (!Json.bool(e, "is_inprosses")) { first = explore(st, e, u); break; }
            return Response.json(Json.obj("menus", menus, "ads", ads, "news", new JsonArray(), "firstExplore", first));
        });

        r.auth("POST", A + "user/city", (q, u) -> {
            JsonObject c = st.city(q.intParam("city_id", 0));
            if (c == null) return Response.err("The selected city is invalid.");
            u.addProperty("city_id", Json.num(c, "id"));
            return Response.json(Json.arr(Json.obj("id", Json.num(c, "id"), "city_name", Json.str(c, "city_name"), "country_id", Json.num(st.countryOfCity(Json.num(c, "id")), "id"))));
        });

        r.auth("GET", A + "user/explore/index2", (q, u) -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject e : feed(st, u)) rows.add(explore(st, e, u));
            return Response.json(st.page(rows, q.intParam("page", 1), q.intParam("per_page", 5), s.base() + A + "user/explore/index2"));
        });

        r.auth("POST", A + "user/explore/dolike", (q, u) -> {
            int id = q.intParam("store_explore_id", 0), uid = Json.num(u, "id");
            JsonObject e = st.byId("explore", id);
            if (e == null) return status("404", "Post not found.");
            st.table("exploreLikes").removeIf(l -> Json.num(l, "explore_id") == id && Json.num(l, "user_id") == uid);
            if ("1".equals(q.param("like"))) st.table("exploreLikes").add(Json.obj("explore_id", id, "user_id", uid));
            JsonObject now = explore(st, e, u);
            return status("200", "1".equals(q.param("like")) ? "Liked." : "Unliked.", "likes", now.get("likes"), "isLiked", now.get("isLiked"));
        });

        r.auth("DELETE", A + "user/explore/delete/{id}", (q, u) -> {
            JsonObject e = st.byId("explore", q.varInt("id"));
            if (e == null) return status("404", "Post not found.");
            if (Json.num(e, "user_id") != Json.num(u, "id")) return status("403", "You can delete only your own posts.");
            st.delete("explore", q.varInt("id"));
            st.table("exploreLikes").removeIf(l -> Json.num(l, "explore_id") == q.varInt("id"));
            return status("200", "Post deleted.");
        });

        r.auth("GET", A + "user/explore/getStores2", (q, u) -> {
            // The stores the user ordered from, each once.
            JsonArray a = new JsonArray();
            Set<Integer> seen = new java.util.HashSet<>();
            for (JsonObject o : st.where("orders", "user_id", Json.str(u, "id"))) {
                JsonObject x = st.byId("stores", Json.num(o, "store_id"));
                if (x != null && seen.add(Json.num(x, "id"))) a.add(Json.obj("id", Json.num(x, "id"), "name", Json.str(x, "store_name"), "name_ar", Json.str(x, "store_name_ar")));
            }
            return Response.json(a);
        });

        r.auth("POST", A + "user/addExplore2", (q, u) -> {
            JsonObject store = st.byId("stores", q.intParam("store_id", 0));
            if (store == null) return Response.err("Please choose a store.");
            if (q.param("note", "").isBlank()) return Response.err("Please write a comment.");
            if (!q.files.containsKey("picture")) return Response.err("Please add an image.");
            int id = st.nextId("explore");
            JsonObject e = st.insert("explore", Json.obj("id", id, "user_id", Json.num(u, "id"), "store_id", Json.num(store, "id"),
                    "picture", CoreRoutes.keepPicture(s, q, "explore", id), "note", q.param("note").trim(),
                    "rating_price", Math.max(0, Math.min(5, q.intParam("rating_price", 0))), "rating_quality", Math.max(0, Math.min(5, q.intParam("rating_quality", 0))),
                    "created_at", st.now(), "is_inprosses", true, "city_id", Json.num(u, "city_id")));
            return Response.json(explore(st, e, u));
        });

        r.auth("GET", A + "user/notification", (q, u) -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject n : st.table("notifications"))
                if (Json.num(n, "user_id") == 0 || Json.num(n, "user_id") == Json.num(u, "id"))
                    rows.add(Json.obj("id", Json.num(n, "id"), "title", Json.str(n, "title"), "descriptions", Json.str(n, "descriptions"), "created_at", Json.str(n, "created_at")));
            rows.sort(Comparator.comparing((JsonObject n) -> Json.str(n, "created_at")).thenComparing(n -> Json.num(n, "id")).reversed());
            return Response.json(Json.obj("notification", st.page(rows, q.intParam("page", 1), q.intParam("per_page", 5), s.base() + A + "user/notification")));
        });

        r.auth("POST", A + "user/profile", (q, u) -> {
            for (String f : new String[]{"first_name", "last_name", "mobile", "country_code", "city_id"})
                if (q.param(f, "").isBlank()) return status("422", "The " + f.replace('_', ' ') + " field is required.");
            String cc = State.digits(q.param("country_code")), mobile = State.mobileKey(q.param("mobile"));
            boolean mobileChanged = !cc.equals(State.digits(Json.str(u, "country_code"))) || !mobile.equals(State.mobileKey(Json.str(u, "mobile")));
            if (mobileChanged && !Json.bool(st.appInfo.getAsJsonObject("bools"), "userCanEditMobile"))
                return status("422", "The mobile number cannot be changed.");
            JsonObject other = st.userByMobile(cc, mobile);
            if (other != null && other != u) return status("422", "The mobile has already been taken.");
            if (st.city(q.intParam("city_id", 0)) == null) return status("422", "The selected city is invalid.");
            u.addProperty("first_name", q.param("first_name").trim());
            u.addProperty("last_name", q.param("last_name").trim());
            u.addProperty("mobile", mobile);
            u.addProperty("country_code", cc);
            u.addProperty("city_id", q.intParam("city_id", 0));
            if (q.param("gender") != null) u.addProperty("gender", q.param("gender"));
            if (q.param("email") != null) u.addProperty("email", q.param("email"));
            String pic = CoreRoutes.keepPicture(s, q, "users", Json.num(u, "id"));
            if (pic != null) u.addProperty("picture", pic);
            return status("200", "Profile updated.", "responseData", st.profile(u));
        });

        r.auth("POST", A + "user/password", (q, u) -> {
            String old = q.param("old_password", ""), p = q.param("password", "");
            if (!old.equals(Json.str(u, "password"))) return status("422", "The current password is incorrect.");
            if (p.length() < 6) return status("422", "The password must be at least 6 characters.");
            if (!p.equals(q.param("password_confirmation"))) return status("422", "The passwords do not match.");
            if (p.equals(old)) return status("422", "The new password must differ from the current one.");
            u.addProperty("password", p);
            return status("200", "Password changed.");
        });

        r.auth("GET", A + "user/address", (q, u) -> {
            JsonArray a = new JsonArray();
            for (JsonObject x : st.where("addresses", "user_id", Json.str(u, "id"))) a.add(address(x));
            return Response.json(a);
        });

        r.auth("POST", A + "user/address/add", (q, u) -> {
            double lat = q.doubleParam("latitude", Double.NaN), lng = q.doubleParam("longitude", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lng)) return Response.err("The location is required.");
            String title = q.param("title", "").isBlank() ? q.param("address_type", "Other") : q.param("title").trim();
            JsonObject a = st.insert("addresses", Json.obj("user_id", Json.num(u, "id"), "title", title, "address_type", q.param("address_type", "Other"),
                    "flat_no", q.param("flat_no", ""), "street", q.param("street", ""), "landmark", q.param("landmark", ""), "latitude", lat, "longitude", lng,
                    "map_address", q.param("map_address", q.param("street", "")), "additional_information", q.param("additional_information", "")));
            return Response.json(address(a));
        });

        r.auth("DELETE", A + "user/address/{id}", (q, u) -> {
            JsonObject a = st.byId("addresses", q.varInt("id"));
            if (a == null || Json.num(a, "user_id") != Json.num(u, "id")) return Response.err("Address not found.");
            st.delete("addresses", q.varInt("id"));
            return Response.json(Json.obj("message", "Address deleted.", "id", q.varInt("id")));
        });

        r.auth("GET", A + "user/getUserPromos", (q, u) -> {
            JsonArray mine = new JsonArray(), all = new JsonArray();
            for (JsonObject p : st.table("promos")) {
                if (!"active".equals(Json.str(p, "status"))) continue;
                if (Json.num(p, "user_id") == 0) all.add(promo(p));
                else if (Json.num(p, "user_id") == Json.num(u, "id")) mine.add(promo(p));
            }
            return Response.json(Json.obj("amountForPromo", Json.num(st.seed.getAsJsonObject("rewards"), "amountForPromo"),
                    "userPoints", Json.num(u, "points"), "promosForUser", mine, "promosForAll", all));
        });

        r.auth("POST", A + "user/updatelanguage", (q, u) -> {
            String lang = q.param("language", "");
            if (!Set.of("en", "ar").contains(lang)) return Response.err("Unknown language.");
            u.addProperty("language", lang);
            return Response.json(Json.arr(Json.obj("language", lang)));
        });

        r.auth("POST", A + "user/logout", (q, u) -> {
            u.add("token", null);
            u.remove("device_token");
            return Response.json(Json.arr(Json.obj("message", "Logged out.")));
        });

        // Home tiles' checks; the foodie, taxi and custom-order modules own these tables and may replace these.
        r.auth("GET", A + "user/store/check/request", (q, u) -> {
            JsonArray a = new JsonArray();
            for (JsonObject o : st.where("orders", "user_id", Json.str(u, "id")))
                if (!Set.of("COMPLETED", "CANCELLED", "STORECANCELLED", "PROVIDEREJECTED", "DELIVERED").contains(Json.str(o, "status"))) a.add(o);
            return Response.json(Json.obj("data", a));
        });
        r.auth("GET", A + "user/transport/getActiveRides", (q, u) -> {
            JsonArray a = new JsonArray();
            for (JsonObject o : st.where("rides", "user_id", Json.str(u, "id")))
                if (!Set.of("COMPLETED", "CANCELLED").contains(Json.str(o, "status"))) a.add(o);
            return Response.json(a);
        });
        r.on("GET", "/node/api/houseorder/userorders", q -> {
            JsonObject u = st.byId("users", q.intParam("user_id", -1));
            if (u == null || !q.header("token").equals(Json.str(u, "token"))) return Response.json(Json.obj("message", "Unauthorized")).status(401);
            JsonArray a = new JsonArray();
            for (JsonObject o : st.where("customOrders", "client_id", Json.str(u, "id")))
                if (!"true".equals(q.param("isactive")) || Json.num(o, "status") < 6) a.add(o);
            return Response.json(Json.obj("order", a));
        });

        // ---- operator calls ----
        r.on("POST", "/operator/notify", q -> {
            JsonObject n = st.insert("notifications", Json.obj("user_id", q.intParam("user_id", 0), "title", q.param("title", "Notice"),
                    "descriptions", q.param("body", ""), "created_at", st.now()));
            return Response.json(n);
        });
        r.on("POST", "/operator/explore/approve", q -> {
            JsonObject e = st.byId("explore", q.intParam("id", 0));
            if (e == null) return Response.err("no such post").status(404);
            e.addProperty("is_inprosses", false);
            return Response.json(e);
        });
        r.on("POST", "/operator/points", q -> {
            JsonObject u = st.byId("users", q.intParam("user_id", 0));
            if (u == null) return Response.err("no such user").status(404);
            u.addProperty("points", q.intParam("points", 0));
            return Response.json(Json.obj("user_id", Json.num(u, "id"), "points", Json.num(u, "points")));
        });
        r.on("POST", "/operator/promo", q -> Response.json(promo(st.insert("promos", Json.obj("promo_code", q.param("code", "NEW" + st.nextId("promos")),
                "percentage", q.doubleParam("percentage", 10), "max_amount", q.doubleParam("max_amount", 5000), "user_id", q.intParam("user_id", 0),
                "discount_provider_name", q.param("provider", "admin"), "status", "active", "expiration", q.param("expiration", "2030-12-31"))))));
    }
}
