// Stand-in for the app's servers, written for local runs and tests: the in-memory state, seeded from seed.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

public class State {
    public final StubServer server;
    /** The whole seed document, unchanged (module seeds: seed.getAsJsonObject("foodie")). */
    public final JsonObject seed;
    /** Live appInfo settings (colors, bools, values, tabs, min_android_v ...); operator calls change it. */
    public final JsonObject appInfo;
    /** Uploaded files by image path (served under /images/). */
    public final Map<String, byte[]> uploads = new HashMap<>();
    /** Pending OTPs by "countryCode:mobile". */
    public final Map<String, String> otps = new HashMap<>();
    public final Set<String> verifiedMobiles = new HashSet<>();
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Random random = new SecureRandom();

    State(StubServer server, JsonObject seed) {
        this.server = server;
        this.seed = seed;
        this.appInfo = seed.has("appInfo") ? seed.getAsJsonObject("appInfo").deepCopy() : new JsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet())
            if (e.getValue().isJsonArray()) for (JsonElement x : e.getValue().getAsJsonArray())
                if (x.isJsonObject()) table(e.getKey()).add(x.getAsJsonObject().deepCopy());
    }

    /** seed.json from the class path, from -Dstubserver.seed=FILE, or from stubs/server/seed.json. */
    static JsonObject loadSeed() {
        try {
            String file = System.getProperty("stubserver.seed");
            if (file != null) return JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject();
            try (InputStream in = State.class.getResourceAsStream("/seed.json")) {
                if (in != null) return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            for (String p : new String[]{"stubs/server/seed.json", "seed.json", "../stubs/server/seed.json"})
                if (Files.exists(Path.of(p))) return JsonParser.parseString(Files.readString(Path.of(p))).getAsJsonObject();
            throw new IllegalStateException("seed.json not found");
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
    }

    /** A live table (created empty when unknown), seeded from the top-level array of that name. */
    public synchronized List<JsonObject> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }
    public JsonObject byId(String table, int id) { return find(table, "id", String.valueOf(id)); }
    public JsonObject find(String table, String key, String value) {
        for (JsonObject o : table(table)) if (value != null && value.equals(Json.str(o, key))) return o;
        return null;
    }
    public List<JsonObject> where(String table, String key, String value) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : table(table)) if (Objects.equals(value, Json.str(o, key))) r.add(o);
        return r;
    }
    /** Adds a row, giving it the next free integer id when it has none. */
    public JsonObject insert(String table, JsonObject row) {
        if (!row.has("id")) row.addProperty("id", nextId(table));
        table(table).add(row);
        return row;
    }
    public int nextId(String table) {
        int max = 0;
        for (JsonObject o : table(table)) max = Math.max(max, Json.num(o, "id"));
        return max + 1;
    }
    public boolean delete(String table, int id) { return table(table).removeIf(o -> Json.num(o, "id") == id); }

    public JsonObject userByToken(String token) { return token == null || token.isEmpty() ? null : find("users", "token", token); }
    public JsonObject userByMobile(String countryCode, String mobile) {
        String cc = digits(countryCode), m = mobileKey(mobile);
        for (JsonObject u : table("users")) if (cc.equals(digits(Json.str(u, "country_code"))) && m.equals(mobileKey(Json.str(u, "mobile")))) return u;
        return null;
    }
    public static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }
    /** Mobile numbers compare without their leading zeros. */
    public static String mobileKey(String s) { return digits(s).replaceFirst("^0+", ""); }

    public JsonObject city(int id) {
        for (JsonObject c : table("countries")) for (JsonElement x : c.getAsJsonArray("city"))
            if (Json.num(x.getAsJsonObject(), "id") == id) return x.getAsJsonObject();
        return null;
    }
    public JsonObject countryOfCity(int cityId) {
        for (JsonObject c : table("countries")) for (JsonElement x : c.getAsJsonArray("city"))
            if (Json.num(x.getAsJsonObject(), "id") == cityId) return c;
        return null;
    }
    public List<JsonObject> cities() {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : table("countries")) for (JsonElement x : c.getAsJsonArray("city")) r.add(x.getAsJsonObject());
        return r;
    }

    /** The profile as the app reads it (user/profile and the user object of login/signup). */
    public JsonObject profile(JsonObject u) {
        int cityId = Json.num(u, "city_id");
        JsonObject city = city(cityId), country = countryOfCity(cityId);
        return Json.obj("id", Json.num(u, "id"), "first_name", Json.str(u, "first_name"), "last_name", Json.str(u, "last_name"),
                "email", Json.str(u, "email"), "mobile", Json.str(u, "mobile"), "country_code", digits(Json.str(u, "country_code")),
                "picture", Json.str(u, "picture"), "gender", Json.str(u, "gender"), "language", Json.str(u, "language"),
                "city_id", cityId, "country_id", country == null ? 0 : Json.num(country, "id"),
                "city", Json.obj("id", cityId, "city_name", city == null ? "" : Json.str(city, "city_name"),
                        "country_id", country == null ? 0 : Json.num(country, "id")),
                "country", Json.obj("id", country == null ? 0 : Json.num(country, "id"), "country_name", country == null ? "" : Json.str(country, "country_name")),
                "points", Json.num(u, "points"));
    }

    public String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
    public String newToken() { return "tok-" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()); }
    public String newOtp() { return String.valueOf(1000 + random.nextInt(9000)); }

    /** Laravel-style page of rows: data, current_page, per_page, total, last_page, next_page_url (full address or null). */
    public JsonObject page(List<?> rows, int page, int perPage, String url) {
        int total = rows.size(), last = Math.max(1, (total + perPage - 1) / perPage);
        page = Math.max(1, page);
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(total, page * perPage); i++) data.add(Json.tree(rows.get(i)));
        String sep = url.contains("?") ? "&" : "?";
        // Only these seven fields are built. A Laravel length-aware page also carries from, to,
        // path, first_page_url, last_page_url and links, which this stub leaves out.
        return Json.obj("current_page", page, "data", data, "per_page", perPage, "total", total, "last_page", last,
                "next_page_url", page < last ? url + sep + "page=" + (page + 1) : null,
                "prev_page_url", page > 1 ? url + sep + "page=" + (page - 1) : null);
    }
}
