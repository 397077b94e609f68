// Stand-in for the app's servers, written for local runs and tests: an HTTP answer.
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Response {
    public int status = 200;
    public String type;
    public byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Response(String type, byte[] body) { this.type = type; this.body = body; }

    /** JSON of a JsonElement, a String holding JSON, or any object Gson can write (nulls kept). */
    public static Response json(Object o) {
        String s = o instanceof String str ? str : Json.GSON.toJson(o instanceof com.google.gson.JsonElement ? o : Json.GSON.toJsonTree(o));
        return new Response("application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }
    public static Response text(String s) { return new Response("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    public static Response html(String s) { return new Response("text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    public static Response bytes(byte[] b, String type) { return new Response(type, b); }
    /** {"err":true,"message":...}: the app shows the message in an alert. */
    public static Response err(String message) { return json(Json.obj("err", true, "message", message)); }
    public Response status(int s) { status = s; return this; }
    public Response header(String k, String v) { headers.put(k, v); return this; }

    void write(OutputStream out, boolean head, boolean close) throws IOException {
        StringBuilder b = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason()).append("\r\n");
        b.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\n");
        if (close) b.append("Connection: close\r\n");
        headers.forEach((k, v) -> b.append(k).append(": ").append(v).append("\r\n"));
        out.write(b.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (!head) out.write(body);
    }

    /**
     * Reason phrases are coarse: any status below 300 goes out as OK, 300 to 499 as Client Error
     * and the rest as Server Error, unlike standard HTTP phrases such as Created or Not Found.
     */
    private String reason() { return status < 300 ? "OK" : status < 500 ? "Client Error" : "Server Error"; }
}
