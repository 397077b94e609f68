// Stand-in for the app's servers, written for local runs and tests: config document, appInfo,
// account calls (login, profile, OTP, signup, forgot password), city zones, images, operator calls.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public final class CoreRoutes {
    private CoreRoutes() { }
    public static final String PKG = "com.teldaza.app";
    static final String A = StubServer.API;

    /** The start-up config document: SM fields encrypted with map.heatmap_layer. */
    static Response config(StubServer s) {
        String k = s.configKey, b = s.base();
        JsonObject sm = Json.obj("tt", Json.aes(k, s.travelToken), "ht", Json.aes(k, s.hotelToken), "d", Json.aes(k, b + "/sampleapp"),
                "td", Json.aes(k, b + "/travel"), "hd", Json.aes(k, b + "/hotel"), "nd", Json.aes(k, b + "/node"),
                "s", Json.aes(k, s.wsUrl()), "os", Json.aes(k, "android"), "isS", Json.bool(s.state.appInfo, "isS"));
        System.out.println("[stub] config document served");
        return Response.json(Json.obj("map", Json.obj("heatmap_layer", k), "SM", sm));
    }

    /** appInfo as the app parses it (BaseActivity.getAppInfo), built from the live settings. */
    public static JsonObject appInfo(StubServer s) {
        JsonObject a = s.state.appInfo, strings = new JsonObject();
        for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("words").entrySet()) {
            JsonArray w = e.getValue().getAsJsonArray();
            strings.add(e.getKey(), Json.obj("en", w.get(0).getAsString().replace("{BASE}", s.base()),
                    "ar", w.get(w.size() > 1 ? 1 : 0).getAsString().replace("{BASE}", s.base())));
        }
        String gk = Json.aes(PKG, GoogleRoutes.MAPS_KEY);
        strings.add("googleMapKey", Json.obj("en", gk, "ar", gk));
        JsonArray cities = new JsonArray();
        for (JsonObject c : s.state.cities())
            cities.add(Json.obj("id", Json.str(c, "id"), "name", Json.str(c, "city_name"), "name_ar", Json.str(c, "city_name_ar"), "code", Json.str(c, "code")));
        String img = Json.aes(PKG, s.base() + "/images/");
        return Json.obj("colors", a.get("colors"), "strings", strings, "languages", a.get("languages"), "cities", cities,
                "historyTabs", a.get("historyTabs"), "orderDeleviryTypes", a.get("orderDeleviryTypes"), "orderPaymentModes", a.get("orderPaymentModes"),
                "bools", a.get("bools"), "values", a.get("values"), "constKeys", Json.obj("sid", img, "pid", img, "pidms", img),
                "imagesPrefix", Json.str(a, "imagesPrefix"), "min_android_v", Json.num(a, "min_android_v"));
    }

    /** {"statusCode": code, "message": message, more...}: the envelope of the raw (non-helper) calls. */
    static Response status(String code, String message, Object... more) {
        JsonObject o = Json.obj("statusCode", code, "message", message);
        for (int i = 0; i + 1 < more.length; i += 2) o.add((String) more[i], Json.tree(more[i + 1]));
        return Response.json(o);
    }

    static String otpFor(StubServer s, String cc, String mobile, boolean keep) {
        String key = State.digits(cc) + ":" + State.mobileKey(mobile);
        String otp = keep && s.state.otps.containsKey(key) ? s.state.otps.get(key) : s.state.newOtp();
        s.state.otps.put(key, otp);
        System.out.println("OTP for +" + State.digits(cc) + State.mobileKey(mobile) + " : " + otp);
        return otp;
    }

    static boolean otpOk(StubServer s, String cc, String mobile, String otp) {
        return otp != null && otp.trim().equals(s.state.otps.get(State.digits(cc) + ":" + State.mobileKey(mobile)));
    }

    /** Keeps an uploaded picture and returns its image path (served under /images/). */
    static String keepPicture(StubServer s, Request q, String dir, int id) {
        Request.Upload u = q.files.get("picture");
        if (u == null || u.data().length == 0) return null;
        String path = "uploads/" + dir + "/" + id + "-" + System.currentTimeMillis() + ".png";
        s.state.uploads.put(path, u.data());
        return path;
    }

    static void register(StubServer s) {
        Router r = s.router;
        State st = s.state;

        // Images: /images/** (uploads or a generated PNG); hotel and travel image paths.
        r.on("GET", "/images/**", q -> {
            String p = q.path.substring("/images/".length());
            byte[] b = st.uploads.get(p);
            return Response.bytes(b != null ? b : Json.png(p), "image/png");
        });
        for (String base : new String[]{"/hotel/**", "/travel/**"})
            r.on("GET", base, q -> q.path.matches("(?i).*\\.(png|jpe?g|gif|webp)$") || q.path.contains("/media/")
                    ? Response.bytes(Json.png(q.path), "image/png") : null);

        r.on("GET", A + "user/appInfo", q -> Response.json(appInfo(s)));

        r.on("POST", A + "user/error/report/send", q -> {
            JsonObject rep = st.insert("errorReports", Json.obj("user_id", q.intParam("user_id", 0), "url", q.param("url"), "error", q.param("error"),
                    "device_type", q.param("device_type"), "version", q.param("version"), "created_at", st.now()));
            System.out.println("[stub] error report from user " + q.param("user_id") + " at " + q.param("url") + ": " + q.param("error"));
            return Response.json(Json.obj("message", "Report received", "id", Json.num(rep, "id")));
        });

        r.on("POST", A + "user/login", q -> {
            JsonObject u = st.userByMobile(q.param("country_code"), q.param("mobile"));
            if (u == null) return Response.err("No account uses this mobile number.");
            if (!q.param("password", "").equals(Json.str(u, "password"))) return Response.err("The password is incorrect.");
            if (Json.str(u, "token") == null) u.addProperty("token", st.newToken());
            if (q.param("device_token") != null) u.addProperty("device_token", q.param("device_token"));
            return Response.json(Json.obj("token_type", "Bearer", "expires_in", 31536000, "access_token", Json.str(u, "token"), "user", st.profile(u)));
        });

        r.auth("GET", A + "user/profile", (q, u) -> {
            if (q.param("device_token") != null) u.addProperty("device_token", q.param("device_token"));
            return Response.json(st.profile(u));
        });

        r.on("POST", A + "user/countries", q -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : st.table("countries")) {
                JsonArray cities = new JsonArray();
                for (JsonElement x : c.getAsJsonArray("city")) {
                    JsonObject ci = x.getAsJsonObject();
                    cities.add(Json.obj("id", Json.num(ci, "id"), "city_name", Json.str(ci, "city_name"), "country_id", Json.num(c, "id")));
                }
                a.add(Json.obj("id", Json.num(c, "id"), "country_name", Json.str(c, "country_name"), "city", cities));
            }
            return Response.json(a);
        });

        r.on("GET", A + "user/privacy", q -> {
            JsonObject p = st.seed.getAsJsonObject("privacy");
            String lang = "ar".equals(q.param("lang")) ? "ar" : "en";
            return Response.html("<html><body dir=\"" + (lang.equals("ar") ? "rtl" : "ltr") + "\">" + Json.str(p, lang) + "</body></html>");
        });

        r.on("GET", A + "user/checkMobile", q -> {
            boolean exists = st.userByMobile(q.param("country_code"), q.param("mobile")) != null;
            return Response.json(Json.obj("message", exists ? "" : "This mobile number is free to use.", "exists", exists));
        });

        r.on("POST", A + "user/send-otp", q -> {
            if (State.mobileKey(q.param("mobile")).length() < 5 || State.digits(q.param("country_code")).isEmpty()) return Response.json(Json.obj("message", "Invalid mobile number"));
            otpFor(s, q.param("country_code"), q.param("mobile"), true);
            return Response.json(Json.obj("message", "OTP sent!"));
        });

        r.on("POST", A + "user/verify-otp", q -> {
            if (!otpOk(s, q.param("country_code"), q.param("mobile"), q.param("otp"))) return status("422", "The code is incorrect.");
            st.verifiedMobiles.add(State.digits(q.param("country_code")) + ":" + State.mobileKey(q.param("mobile")));
            return status("200", "Mobile number verified.");
        });

        r.on("POST", A + "user/signup", q -> {
            String cc = State.digits(q.param("country_code")), mobile = State.mobileKey(q.param("mobile"));
            for (String f : new String[]{"first_name", "last_name", "mobile", "country_code", "password", "city_id"})
                if (q.param(f, "").isBlank()) return status("422", "The " + f.replace('_', ' ') + " field is required.");
            if (st.userByMobile(cc, mobile) != null) return status("422", "The mobile has already been taken.");
            if (!st.verifiedMobiles.contains(cc + ":" + mobile)) return status("422", "The mobile number is not verified.");
            if (q.param("password").length() < 6) return status("422", "The password must be at least 6 characters.");
            if (st.city(q.intParam("city_id", 0)) == null) return status("422", "The selected city is invalid.");
            JsonObject u = st.insert("users", Json.obj("first_name", q.param("first_name"), "last_name", q.param("last_name"), "email", q.param("email", ""),
                    "mobile", mobile, "country_code", cc, "password", q.param("password"), "token", st.newToken(), "city_id", q.intParam("city_id", 0),
                    "gender", q.param("gender", "MALE"), "language", "ar", "points", 0, "picture", "", "device_token", q.param("device_token"), "created_at", st.now()));
            String pic = keepPicture(s, q, "users", Json.num(u, "id"));
            if (pic != null) u.addProperty("picture", pic);
            System.out.println("[stub] signed up user " + Json.num(u, "id") + " +" + cc + mobile);
            return status("200", "Account created.", "responseData",
                    Json.obj("token_type", "Bearer", "access_token", Json.str(u, "token"), "user", st.profile(u)));
        });

        r.on("POST", A + "user/forgot/otp", q -> {
            JsonObject u = st.userByMobile(q.param("country_code"), q.param("mobile"));
            if (u == null) return status("404", "No account uses this mobile number.");
            String otp = otpFor(s, q.param("country_code"), q.param("mobile"), false);
            return status("200", "OTP sent!", "responseData", Json.obj("otp", otp, "account_type", q.param("account_type", "mobile"),
                    "country_code", State.digits(Json.str(u, "country_code")), "username", Json.str(u, "mobile")));
        });

        r.on("POST", A + "user/resendOtpForgotPassword", q -> {
            if (st.userByMobile(q.param("country_code"), q.param("mobile")) == null) return status("404", "No account uses this mobile number.");
            otpFor(s, q.param("country_code"), q.param("mobile"), true);
            return status("200", "OTP sent!");
        });

        r.on("POST", A + "user/reset/otp", q -> {
            JsonObject u = st.userByMobile(q.param("country_code"), q.param("username"));
            if (u == null) return status("404", "No account uses this mobile number.");
            if (!otpOk(s, q.param("country_code"), q.param("username"), q.param("otp"))) return status("422", "The code is incorrect.");
            String p = q.param("password", "");
            if (p.length() < 5) return status("422", "The password is too short.");
            if (!p.equals(q.param("password_confirmation"))) return status("422", "The passwords do not match.");
            u.addProperty("password", p);
            st.otps.remove(State.digits(q.param("country_code")) + ":" + State.mobileKey(q.param("username")));
            return status("200", "Password reset.");
        });

        r.on("GET", "/node/api/geo/city/{code}", q -> {
            for (JsonObject c : st.cities()) if (q.var("code").equalsIgnoreCase(Json.str(c, "code"))) return Response.json(Geo.features(c));
            return Response.json(new JsonArray());
        });

        // ---- operator calls (what staff do on their side) ----
        r.on("POST", "/operator/appinfo", q -> { setAll(st.appInfo, q); return Response.json(Json.obj("min_android_v", st.appInfo.get("min_android_v"),
                "imagesPrefix", st.appInfo.get("imagesPrefix"), "isS", st.appInfo.get("isS"))); });
        r.on("POST", "/operator/bools", q -> { setAll(st.appInfo.getAsJsonObject("bools"), q); return Response.json(st.appInfo.get("bools")); });
        r.on("POST", "/operator/values", q -> { setAll(st.appInfo.getAsJsonObject("values"), q); return Response.json(st.appInfo.get("values")); });
        r.on("POST", "/operator/words", q -> {
            st.appInfo.getAsJsonObject("words").add(q.param("key"), Json.arr(q.param("en", ""), q.param("ar", q.param("en", ""))));
            return Response.json(Json.obj(q.param("key"), st.appInfo.getAsJsonObject("words").get(q.param("key"))));
        });
        r.on("GET", "/operator/otp", q -> Response.json(Json.obj("otp",
                st.otps.get(State.digits(q.param("country_code")) + ":" + State.mobileKey(q.param("mobile"))))));
        r.on("POST", "/operator/token/expire", q -> {
            JsonObject u = q.param("user_id") != null ? st.byId("users", q.intParam("user_id", 0)) : st.userByMobile(q.param("country_code"), q.param("mobile"));
            if (u == null) return Response.err("no such user").status(404);
            u.addProperty("token", st.newToken());
            return Response.json(Json.obj("user_id", Json.num(u, "id"), "expired", true));
        });
        r.on("GET", "/operator/table/{name}", q -> Response.json(st.table(q.var("name"))));
        r.on("POST", "/operator/ws/provider", q -> {
            s.ws.sendProviderPosition(q.intParam("provider_id", 0), q.doubleParam("latitude", 0), q.doubleParam("longitude", 0));
            return Response.json(Json.obj("sent", s.ws.providerSubs.size()));
        });
        r.on("POST", "/operator/ws/broadcast", q -> { s.ws.broadcast(q.text()); return Response.json(Json.obj("sent", s.ws.getConnections().size())); });
    }

    /** Sets every query/form parameter on o, as a boolean, a number or a string. */
    static void setAll(JsonObject o, Request q) {
        Map<String, String> all = new HashMap<>(q.query);
        all.putAll(q.form);
        all.forEach((k, v) -> {
            if (v.equals("true") || v.equals("false")) o.addProperty(k, Boolean.parseBoolean(v));
            else if (v.matches("-?\\d+")) o.addProperty(k, Long.parseLong(v));
            else if (v.matches("-?\\d*\\.\\d+")) o.addProperty(k, Double.parseDouble(v));
            else o.addProperty(k, v);
        });
    }
}
