// Stand-in for the app's servers (config document, PHP/Node/hotel/travel APIs, images, WebSocket,
// Google web APIs), written for local runs and tests. It never talks to a real service.
//
// HOW TO ADD A MODULE (foodie, taxi, custom orders, hotels, travel, history ...):
//  1. Write stubserver/FoodieRoutes.java with `static void register(StubServer s)`. Classes named in
//     MODULES below are picked up when present (no other edit needed); add other names to that list.
//  2. In it register handlers: s.router.on("GET", StubServer.API + "user/store/details/{id}", r -> ...);
//     use s.router.auth(...) for Bearer-token routes (unknown token -> {"invalid_token":true}).
//     Patterns: literal segments, {name} for one segment (r.var("name")), a trailing /** for any rest.
//     The most recently registered match wins, so a module may replace a default handler.
//  3. Keep its state in s.state: s.state.table("orders") gives a live List<JsonObject> seeded from
//     the top-level array of the same name in seed.json; s.state.seed.getAsJsonObject("foodie")
//     is the module's own seed object. Handlers run one at a time (a global lock), so plain lists are fine.
//  Push to the app through s.ws (WebSocket: providersub/ordersub subscribers, broadcast).
//  Staff/driver actions go under /operator/... (see CoreRoutes for examples).
package stubserver;

import com.google.gson.JsonObject;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    /** Base path of the PHP API routes (sm.d = http://localhost:PORT/sampleapp). */
    public static final String API = "/sampleapp/api/v1/";
    public final Router router = new Router();
    public final State state;
    public Ws ws;
    final HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0)
            .commonName("Local stand-in CA").validityInterval(System.currentTimeMillis() - 86_400_000L,
                    System.currentTimeMillis() + 3650L * 86_400_000L).build();
    private final Map<String, SSLContext> tlsByHost = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private volatile boolean running;
    /** Password of the config document (map.heatmap_layer) and the tokens of the travel/hotel APIs. */
    public final String configKey = "standin-" + Long.toHexString(new Random().nextLong());
    public final String travelToken = "Bearer travel-standin-token", hotelToken = "Bearer hotel-standin-token";

    public StubServer() { state = new State(this, State.loadSeed()); }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.listen(port);
        return s;
    }

    public static void main(String[] a) throws Exception {
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8765);
        File ca = s.writeCaPem();
        System.out.println("Stand-in server on http://localhost:" + s.port() + " (also an HTTP(S) proxy), "
                + "PHP API " + s.base() + "/sampleapp, WebSocket " + s.wsUrl() + ", CA certificate " + ca);
        Thread.currentThread().join();
    }

    public int port() { return serverSocket.getLocalPort(); }
    public String base() { return "http://localhost:" + port(); }
    public String wsUrl() { return "ws://localhost:" + ws.getPort(); }

    void listen(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        running = true;
        ws = Ws.start(port == 0 ? 0 : port + 1);
        registerModules();
        Thread t = new Thread(this::acceptLoop, "stub-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Route modules registered after Core/Home/Google when their class exists, in this order. */
    static final String[] MODULES = {"FoodieRoutes", "TaxiRoutes", "CustomRoutes", "HotelRoutes", "TravelRoutes", "HistoryRoutes"};

    void registerModules() {
        CoreRoutes.register(this);
        HomeRoutes.register(this);
        GoogleRoutes.register(this);
        for (String m : MODULES) {
            Class<?> c;
            try { c = Class.forName("stubserver." + m); } catch (ClassNotFoundException e) { continue; }
            try {
                java.lang.reflect.Method r = c.getDeclaredMethod("register", StubServer.class);
                r.setAccessible(true);
                r.invoke(null, this);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException("cannot register " + m, e); }
        }
    }

    public void stop() {
        running = false;
        try { serverSocket.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
        try { ws.stop(1000); } catch (InterruptedException ignored) { }
    }

    /** Points this JVM's HTTP(S) proxy at this server and trusts its CA (localhost stays direct). */
    public void installClientSettings() throws Exception {
        String p = String.valueOf(port());
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", p);
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", p);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("standin-ca", ca.certificate());
        File f = File.createTempFile("standin-trust", ".p12");
        f.deleteOnExit();
        try (OutputStream o = new FileOutputStream(f)) { ks.store(o, "changeit".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Writes the CA certificate as PEM (for curl --cacert) and returns the file. */
    public File writeCaPem() throws IOException {
        File f = File.createTempFile("standin-ca", ".pem");
        f.deleteOnExit();
        Files.writeString(f.toPath(), ca.certificatePem());
        return f;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s, null), "stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private SSLContext tlsFor(String host) {
        return tlsByHost.computeIfAbsent(host, h -> {
            HeldCertificate c = new HeldCertificate.Builder().signedBy(ca).commonName(h).addSubjectAlternativeName(h)
                    .validityInterval(System.currentTimeMillis() - 86_400_000L, System.currentTimeMillis() + 825L * 86_400_000L).build();
            return new HandshakeCertificates.Builder().heldCertificate(c, ca.certificate()).build().sslContext();
        });
    }

    /** One connection: HTTP/1.1 requests with keep-alive; CONNECT switches to TLS for the named host. */
    private void serve(Socket s, String tlsHost) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            while (true) {
                String line = readLine(in);
                if (line == null) return;
                if (line.isEmpty()) continue;
                String[] rl = line.split(" ");
                if (rl.length < 3) return;
                Map<String, String> h = new LinkedHashMap<>();
                for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
                }
                if (rl[0].equals("CONNECT")) {
                    String host = rl[1].replaceFirst(":\\d+$", "");
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    SSLSocket ssl = (SSLSocket) tlsFor(host).getSocketFactory().createSocket(sock, host, sock.getPort(), false);
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    serve(ssl, host);
                    return;
                }
                if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, h);
                Request req = new Request(this, rl[0], rl[1], h, body, tlsHost);
                Response res = dispatch(req);
                boolean close = "close".equalsIgnoreCase(h.get("connection")) || rl[2].equals("HTTP/1.0");
                res.write(out, rl[0].equals("HEAD"), close);
                out.flush();
                if (close) return;
            }
        } catch (IOException ignored) {
        } finally {
            sockets.remove(s);
        }
    }

    Response dispatch(Request req) {
        try {
            if (req.method.equals("GET") && req.target.endsWith("alt=media")) return CoreRoutes.config(this);
            synchronized (state) {
                Response r = router.handle(req);
                if (r == null) r = Response.json(Json.obj("err", true, "message", "No route for " + req.method + " " + req.path)).status(404);
                if (!req.path.startsWith("/images/")) System.out.println("[stub] " + req.method + " " + req.host() + req.path + " -> " + r.status);
                return r;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Response.json(Json.obj("err", true, "message", "Server error: " + e)).status(500);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.append((char) c);
        return c == -1 && b.length() == 0 ? null : b.toString();
    }

    static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String sz = readLine(in);
                if (sz == null) break;
                int n = Integer.parseInt(sz.split(";")[0].trim(), 16);
                if (n == 0) { for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) ; break; }
                b.write(in.readNBytes(n));
                readLine(in);
            }
            return b.toByteArray();
        }
        String cl = h.get("content-length");
        return cl == null ? new byte[0] : in.readNBytes(Integer.parseInt(cl.trim()));
    }
}
