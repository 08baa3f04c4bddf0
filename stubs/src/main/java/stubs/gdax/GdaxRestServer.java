// Stand-in for the Coinbase Pro (GDAX) REST API (https://api.pro.coinbase.com, https://api.gdax.com), served for
// GdaxExchange on 127.0.0.1 over plain HTTP: public products, level-3 book and ticker; signed (CB-ACCESS-* headers,
// HMAC-SHA256 checked) key verification, accounts, ledgers, fills, orders, order placement and cancel. Lists are
// newest first and paged with limit/after and the CB-AFTER header.
package stubs.gdax;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class GdaxRestServer {

    private final GdaxExchange exchange;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gdax-stand-in-api");
        thread.setDaemon(true);
        return thread;
    });

    GdaxRestServer(GdaxExchange exchange, int port) throws IOException {
        this.exchange = exchange;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange http) throws IOException {
        String method = http.getRequestMethod();
        String path = http.getRequestURI().getRawPath();
        String query = http.getRequestURI().getRawQuery();
        String body = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parameters(query);
        String[] parts = path.substring(1).split("/");
        try {
            if (method.equals("GET") && parts[0].equals("products")) {
                if (parts.length == 1) {
                    answer(http, 200, exchange.productsJson(), null);
                } else if (parts.length == 3 && parts[2].equals("book")) {
                    answer(http, 200, exchange.book(parts[1]), null);
                } else if (parts.length == 3 && parts[2].equals("ticker")) {
                    answer(http, 200, exchange.ticker(parts[1]), null);
                } else {
                    throw new GdaxExchange.Rejected(404, "NotFound");
                }
                return;
            }
            Headers headers = http.getRequestHeaders();
            String failure = exchange.checkSignature(headers.getFirst("CB-ACCESS-KEY"),
                    headers.getFirst("CB-ACCESS-SIGN"), headers.getFirst("CB-ACCESS-TIMESTAMP"),
                    headers.getFirst("CB-ACCESS-PASSPHRASE"), method, query == null ? path : path + "?" + query, body);
            if (failure != null) {
                throw new GdaxExchange.Rejected(401, failure);
            }
            String route = method + " " + parts[0] + (parts.length > 1 ? "/" + (parts.length > 2 ? "*/" + parts[2] : "*") : "");
            switch (route) {
                case "GET users/*/verify": {
                    JsonObject user = new JsonObject();
                    user.addProperty("id", GdaxExchange.USER_ID);
                    user.addProperty("name", "stand-in user");
                    answer(http, 200, user, null);
                    break;
                }
                case "GET accounts":
                    answer(http, 200, exchange.accountsJson(), null);
                    break;
                case "GET accounts/*/ledger":
                    page(http, exchange.ledger(parts[1]), params, "id");
                    break;
                case "GET fills":
                    page(http, exchange.fills(params.get("product_id")), params, "cursor");
                    break;
                case "GET orders":
                    answer(http, 200, exchange.openOrders(params.get("product_id")), null);
                    break;
                case "GET orders/*":
                    answer(http, 200, exchange.orderJson(parts[1]), null);
                    break;
                case "POST orders": {
                    JsonObject request;
                    try {
                        request = JsonParser.parseString(body).getAsJsonObject();
                    } catch (RuntimeException e) {
                        throw new GdaxExchange.Rejected(400, "Invalid JSON");
                    }
                    answer(http, 200, exchange.placeOrder(request), null);
                    break;
                }
                case "DELETE orders/*":
                    answer(http, 200, exchange.cancelOrder(parts[1]), null);
                    break;
                default:
                    throw new GdaxExchange.Rejected(404, "NotFound");
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", String.valueOf(e.getMessage()));
            answer(http, e instanceof GdaxExchange.Rejected ? ((GdaxExchange.Rejected) e).code : 400, error, null);
        }
    }

    /** Answers the entries older than the "after" cursor, at most "limit" of them, newest first. */
    private static void page(HttpExchange http, List<JsonObject> entries, Map<String, String> params, String cursor)
            throws IOException {
        long after = params.containsKey("after") ? Long.parseLong(params.get("after")) : Long.MAX_VALUE;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 100;
        JsonArray page = new JsonArray();
        for (JsonObject entry : entries) {
            if (page.size() < limit && entry.get(cursor).getAsLong() < after) {
                page.add(entry);
            }
        }
        String cbAfter = page.isEmpty() ? null
                : page.get(page.size() - 1).getAsJsonObject().get(cursor).getAsString();
        answer(http, 200, page, cbAfter);
    }

    private static void answer(HttpExchange http, int code, JsonElement json, String cbAfter) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (cbAfter != null) {
            http.getResponseHeaders().set("CB-AFTER", cbAfter);
        }
        http.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (!keyValue[0].isEmpty()) {
                    params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return params;
    }
}
