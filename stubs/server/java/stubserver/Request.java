// Stand-in for the app's servers, written for local runs and tests: one parsed HTTP request.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class Request {
    public final StubServer server;
    public final String method, target, path;
    public final Map<String, String> headers, query = new LinkedHashMap<>(), form = new LinkedHashMap<>(), vars = new HashMap<>();
    /** Uploaded files of a multipart body by field name. */
    public final Map<String, Upload> files = new LinkedHashMap<>();
    public final byte[] body;
    final String tlsHost;
    private String host;

    public record Upload(String filename, String contentType, byte[] data) { }

    Request(StubServer server, String method, String target, Map<String, String> headers, byte[] body, String tlsHost) {
        this.server = server; this.method = method; this.target = target; this.headers = headers; this.body = body; this.tlsHost = tlsHost;
        String t = target;
        if (t.startsWith("http://") || t.startsWith("https://")) {
            URI u = URI.create(t.replace(" ", "%20"));
            host = u.getHost();
            t = (u.getRawPath().isEmpty() ? "/" : u.getRawPath()) + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
        }
        int q = t.indexOf('?');
        path = decode(q < 0 ? t : t.substring(0, q));
        if (q >= 0) parseUrlEncoded(t.substring(q + 1), query);
        String ct = header("content-type").toLowerCase(Locale.ROOT);
        if (ct.startsWith("application/x-www-form-urlencoded")) parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        else if (ct.startsWith("multipart/")) parseMultipart(header("content-type"));
    }

    public String header(String name) { return headers.getOrDefault(name.toLowerCase(Locale.ROOT), ""); }
    public String host() {
        if (host == null) host = tlsHost != null ? tlsHost : header("host").replaceFirst(":\\d+$", "");
        return host;
    }
    public String text() { return new String(body, StandardCharsets.UTF_8); }
    public JsonObject json() {
        try { JsonElement e = JsonParser.parseString(text()); return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }
        catch (Exception e) { return new JsonObject(); }
    }
    /** A {name} path segment. */
    public String var(String name) { return vars.get(name); }
    public int varInt(String name) { return Integer.parseInt(vars.get(name)); }
    /** A value from the form, the query or a JSON body, in that order; null if absent. */
    public String param(String name) {
        if (form.containsKey(name)) return form.get(name);
        if (query.containsKey(name)) return query.get(name);
        if (header("content-type").contains("json")) {
            JsonElement e = json().get(name);
            if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        return null;
    }
    public String param(String name, String def) { String v = param(name); return v == null ? def : v; }
    public int intParam(String name, int def) {
        try { return (int) Math.round(Double.parseDouble(param(name).trim())); } catch (Exception e) { return def; }
    }
    public double doubleParam(String name, double def) {
        try { return Double.parseDouble(param(name).trim()); } catch (Exception e) { return def; }
    }
    public String bearer() {
        String a = header("authorization");
        return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
    }
    /** The user whose token is in the Authorization header, or null. */
    public JsonObject user() { return server.state.userByToken(bearer()); }

    /** Path decoding keeps '+'. */
    static String decode(String s) { return formDecode(s.replace("+", "%2B")); }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            into.put(formDecode(k), formDecode(v));
        }
    }

    static String formDecode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; }
    }

    private void parseMultipart(String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            if (part.startsWith("--")) break;
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep);
            String content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (name == null) continue;
            byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null) {
                String ct = "application/octet-stream";
                for (String l : head.split("\r\n")) if (l.toLowerCase(Locale.ROOT).startsWith("content-type:")) ct = l.substring(13).trim();
                files.put(name, new Upload(filename, ct, data));
            } else form.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }
}
