// Stand-in for the app's servers, written for local runs and tests: the WebSocket (sm.s).
// The app sends {"action":"providersub"} (provider positions) and {"action":"ordersub","client_id":N}
// (custom-order updates for that client) after connecting.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Ws extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    /** Connections subscribed to provider positions. */
    public final Set<WebSocket> providerSubs = ConcurrentHashMap.newKeySet();
    /** Connections subscribed to order updates, with their client_id. */
    public final Map<WebSocket, Integer> orderSubs = new ConcurrentHashMap<>();

    private Ws(int port) { super(new InetSocketAddress(port)); setReuseAddr(true); }

    static Ws start(int port) {
        Ws w = new Ws(port);
        w.setDaemon(true);
        w.start();
        try { if (!w.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start"); }
        catch (InterruptedException e) { throw new IllegalStateException(e); }
        return w;
    }

    /** getPort() gives the bound port once started (also when started on port 0). */
    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { providerSubs.remove(conn); orderSubs.remove(conn); }
    @Override public void onError(WebSocket conn, Exception ex) { System.out.println("[ws] error: " + ex); }

    @Override public void onMessage(WebSocket conn, String message) {
        try {
            JsonObject o = JsonParser.parseString(message).getAsJsonObject();
            String action = Json.str(o, "action");
            if ("providersub".equals(action)) providerSubs.add(conn);
            else if ("ordersub".equals(action)) orderSubs.put(conn, Json.num(o, "client_id"));
            System.out.println("[ws] " + message);
        } catch (Exception e) { System.out.println("[ws] ignored: " + message); }
    }

    /** Sends a provider position {"provider_id","latitude","longitude"} to every providersub subscriber. */
    public void sendProviderPosition(int providerId, double lat, double lng) {
        String m = Json.obj("provider_id", String.valueOf(providerId), "latitude", String.valueOf(lat), "longitude", String.valueOf(lng)).toString();
        for (WebSocket c : providerSubs) if (c.isOpen()) c.send(m);
    }

    /** Sends {"order": order} to the ordersub subscribers of that client_id. */
    public void sendOrder(int clientId, JsonObject order) { sendToOrderSubscribers(clientId, Json.obj("order", order).toString()); }

    /** Sends text to the ordersub subscribers of that client_id. */
    public void sendToOrderSubscribers(int clientId, String text) {
        orderSubs.forEach((c, id) -> { if (id == clientId && c.isOpen()) c.send(text); });
    }
    // broadcast(String) to every connection is inherited from WebSocketServer.
}
