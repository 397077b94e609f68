// Stand-in for the app's servers, written for local runs and tests: routes by method and path pattern.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Router {
    public interface Handler { Response handle(Request r) throws Exception; }
    public interface AuthHandler { Response handle(Request r, JsonObject user) throws Exception; }
    private record Route(String method, String[] parts, Handler h) { }
    private final List<Route> routes = new ArrayList<>();

    /**
     * method: GET, POST, DELETE, PUT or * (any). pattern: "/a/b/{id}" ({x} = one segment, read with
     * r.var("x")), and a trailing "/**" matches any rest. The most recently registered match wins.
     */
    public synchronized void on(String method, String pattern, Handler h) {
        routes.add(new Route(method, split(pattern), h));
    }

    /** Like on(), but needs a valid Bearer token; an unknown token answers {"invalid_token":true}. */
    public void auth(String method, String pattern, AuthHandler h) {
        on(method, pattern, r -> {
            JsonObject u = r.user();
            return u == null ? Response.json(Json.obj("invalid_token", true, "message", "Unauthenticated")) : h.handle(r, u);
        });
    }

    synchronized Response handle(Request r) throws Exception {
        String[] p = split(r.path);
        String m = r.method.equals("HEAD") ? "GET" : r.method;
        for (int i = routes.size() - 1; i >= 0; i--) {
            Route rt = routes.get(i);
            if (!rt.method.equals("*") && !rt.method.equals(m)) continue;
            if (match(rt.parts, p, r)) {
                Response res = rt.h.handle(r);
                if (res != null) return res;
            }
        }
        return null;
    }

    private static boolean match(String[] pat, String[] p, Request r) {
        java.util.Map<String, String> v = new java.util.HashMap<>();
        for (int i = 0; i < pat.length; i++) {
            if (pat[i].equals("**")) { r.vars.putAll(v); return true; }
            if (i >= p.length) return false;
            if (pat[i].startsWith("{") && pat[i].endsWith("}")) v.put(pat[i].substring(1, pat[i].length() - 1), p[i]);
            else if (!pat[i].equals(p[i])) return false;
        }
        if (pat.length != p.length) return false;
        r.vars.putAll(v);
        return true;
    }

    private static String[] split(String path) {
        String s = path.replaceAll("/+", "/");
        if (s.startsWith("/")) s = s.substring(1);
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? new String[0] : s.split("/");
    }
}
