// Stand-in for the Coinbase Pro (GDAX) websocket feed (wss://ws-feed.pro.coinbase.com), served for GdaxExchange on
// 127.0.0.1: subscribe / unsubscribe to products on the "full" channel (signed subscribes are checked and then get
// user_id/profile_id on the messages about the key's own orders), heartbeat on/off, and the exchange's messages.
package stubs.gdax;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class GdaxFeedServer extends WebSocketServer {

    private static class Subscriber {
        final Set<String> products = ConcurrentHashMap.newKeySet();
        volatile boolean authenticated;
        volatile boolean heartbeat;
    }

    private final GdaxExchange exchange;
    private final int port;
    private final Map<WebSocket, Subscriber> subscribers = new ConcurrentHashMap<>();

    GdaxFeedServer(GdaxExchange exchange, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.exchange = exchange;
        this.port = port;
    }

    @Override
    public int getPort() {
        return port;
    }

    void startAndWait() throws IOException {
        start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
        throw new IOException("feed did not start on port " + port);
    }

    void stopServer() {
        try {
            stop();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        subscribers.put(conn, new Subscriber());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscribers.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) {
            subscribers.remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Subscriber subscriber = subscribers.get(conn);
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            conn.send(error("Failed to parse message", text));
            return;
        }
        String type = request.has("type") ? request.get("type").getAsString() : "";
        switch (type) {
            case "heartbeat":
                subscriber.heartbeat = request.has("on") && request.get("on").getAsBoolean();
                return;
            case "subscribe":
            case "unsubscribe":
                break;
            default:
                conn.send(error("Failed to subscribe", "type " + type + " is not valid"));
                return;
        }
        if (request.has("signature")) {
            String failure = exchange.checkSignature(string(request, "key"), string(request, "signature"),
                    string(request, "timestamp"), string(request, "passphrase"), "GET", "/users/self/verify", "");
            if (failure != null) {
                conn.send(error("Authentication Failed", failure));
                return;
            }
            subscriber.authenticated = true;
        }
        if (request.has("channels")) {
            for (JsonElement channel : request.getAsJsonArray("channels")) {
                if (!"full".equals(channel.isJsonObject() ? channel.getAsJsonObject().get("name").getAsString()
                        : channel.getAsString())) {
                    conn.send(error("Failed to subscribe", channel + " is not a channel of this exchange"));
                    return;
                }
            }
        }
        JsonArray productIds = request.has("product_ids") ? request.getAsJsonArray("product_ids") : new JsonArray();
        for (JsonElement productId : productIds) {
            if (!exchange.products.containsKey(productId.getAsString())) {
                conn.send(error("Failed to subscribe", productId.getAsString() + " is not a valid product"));
                return;
            }
        }
        for (JsonElement productId : productIds) {
            if (type.equals("subscribe")) {
                subscriber.products.add(productId.getAsString());
            } else {
                subscriber.products.remove(productId.getAsString());
            }
        }
        JsonObject full = new JsonObject();
        full.addProperty("name", "full");
        JsonArray subscribed = new JsonArray();
        subscriber.products.forEach(subscribed::add);
        full.add("product_ids", subscribed);
        JsonArray channels = new JsonArray();
        channels.add(full);
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "subscriptions");
        answer.add("channels", channels);
        conn.send(answer.toString());
    }

    /** Sends an exchange message to the subscribers of its product. */
    void publish(String productId, JsonObject message, boolean aboutOwnOrder) {
        String plain = message.toString();
        String own = null;
        if (aboutOwnOrder) {
            JsonObject copy = message.deepCopy();
            copy.addProperty("user_id", GdaxExchange.USER_ID);
            copy.addProperty("profile_id", GdaxExchange.PROFILE_ID);
            own = copy.toString();
        }
        for (Map.Entry<WebSocket, Subscriber> entry : subscribers.entrySet()) {
            Subscriber subscriber = entry.getValue();
            if (subscriber.products.contains(productId)) {
                send(entry.getKey(), own != null && subscriber.authenticated ? own : plain);
            }
        }
    }

    void heartbeat(GdaxExchange.Product product) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "heartbeat");
        message.addProperty("sequence", product.sequence);
        message.addProperty("last_trade_id", product.tradeId);
        message.addProperty("product_id", product.id);
        message.addProperty("time", GdaxExchange.now());
        for (Map.Entry<WebSocket, Subscriber> entry : subscribers.entrySet()) {
            if (entry.getValue().heartbeat && entry.getValue().products.contains(product.id)) {
                send(entry.getKey(), message.toString());
            }
        }
    }

    private void send(WebSocket conn, String text) {
        try {
            conn.send(text);
        } catch (RuntimeException e) {
            subscribers.remove(conn);
        }
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static String error(String message, String reason) {
        JsonObject error = new JsonObject();
        error.addProperty("type", "error");
        error.addProperty("message", message);
        error.addProperty("reason", reason);
        return error.toString();
    }
}
