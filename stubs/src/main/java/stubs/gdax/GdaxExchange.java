// Stand-in for the Coinbase Pro (GDAX) exchange that velox.bookmap.GdaxProvider connects to
// (ws-feed.pro.coinbase.com, api.pro.coinbase.com, api.gdax.com). This class is the exchange itself: products,
// level-3 order books with price-time matching, the API key's accounts, ledgers, orders and fills, and a few other
// traders who keep placing, cancelling and crossing orders. GdaxFeedServer (websocket "full" channel) and
// GdaxRestServer (REST API) serve it on 127.0.0.1.
//   java -cp ... stubs.gdax.GdaxExchange [--feed-port N] [--api-port N] [--key K] [--secret BASE64] [--passphrase P]
package stubs.gdax;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class GdaxExchange {

    static final String USER_ID = "5b3a9c0e1f2d4e6a8b7c6d5e";
    static final String PROFILE_ID = "6e1c2d3f-0a4b-4c5d-8e9f-a0b1c2d3e4f5";
    private static final int SIZE_SCALE = 8;

    /** Thrown for a request the exchange refuses; the REST API answers it with this HTTP code and message. */
    static class Rejected extends RuntimeException {
        final int code;

        Rejected(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Product {
        final String id;
        final String base;
        final String quote;
        final BigDecimal quoteIncrement;
        final BigDecimal baseMinSize;
        final long fairTicks;
        final TreeMap<Long, List<Order>> bids = new TreeMap<>(Comparator.reverseOrder());
        final TreeMap<Long, List<Order>> asks = new TreeMap<>();
        long sequence = 1000;
        long tradeId;
        long lastTicks;

        Product(String id, String quoteIncrement, String baseMinSize, long fairTicks) {
            this.id = id;
            this.base = id.split("-")[0];
            this.quote = id.split("-")[1];
            this.quoteIncrement = new BigDecimal(quoteIncrement);
            this.baseMinSize = new BigDecimal(baseMinSize);
            this.fairTicks = fairTicks;
            this.lastTicks = fairTicks;
        }

        String price(long ticks) {
            return quoteIncrement.multiply(BigDecimal.valueOf(ticks)).stripTrailingZeros().toPlainString();
        }

        /** Size unit the other traders use: a hundred minimum sizes. */
        long lot() {
            return baseMinSize.movePointRight(SIZE_SCALE + 2).longValueExact();
        }
    }

    static class Order {
        final String id = UUID.randomUUID().toString();
        final Product product;
        final boolean buy;
        final String type;
        final Long ticks;
        final long size;
        final boolean own;
        long remaining;
        String timeInForce = "GTC";
        boolean postOnly;
        String clientOid;
        String status = "pending";
        String doneReason;
        BigDecimal executedValue = BigDecimal.ZERO;
        final String createdAt = now();

        Order(Product product, boolean buy, String type, Long ticks, long size, boolean own) {
            this.product = product;
            this.buy = buy;
            this.type = type;
            this.ticks = ticks;
            this.size = size;
            this.remaining = size;
            this.own = own;
        }
    }

    static class Account {
        final String id = UUID.randomUUID().toString();
        final String currency;
        BigDecimal balance = BigDecimal.ZERO;
        /** newest first */
        final List<JsonObject> ledger = new ArrayList<>();

        Account(String currency) {
            this.currency = currency;
        }
    }

    final String key;
    final String secret;
    final String passphrase;
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Order> ownOrders = new LinkedHashMap<>();
    /** own fills, newest first */
    private final List<JsonObject> fills = new ArrayList<>();
    private int nextLedgerId = 1;
    private int nextFillId = 1;
    private final Random random = new Random(7);

    private GdaxFeedServer feed;
    private GdaxRestServer api;
    private Thread traders;

    public GdaxExchange(String key, String secret, String passphrase) {
        this.key = key;
        this.secret = secret;
        this.passphrase = passphrase;
        addProduct(new Product("BTC-USD", "0.01", "0.001", 3_000_000));
        addProduct(new Product("ETH-USD", "0.01", "0.01", 200_000));
        deposit("USD", "1000000");
        deposit("BTC", "100");
        deposit("ETH", "1000");
    }

    private void addProduct(Product product) {
        products.put(product.id, product);
        for (int i = 1; i <= 10; i++) {
            place(new Order(product, true, "limit", product.fairTicks - 50L * i, product.lot() * (1 + random.nextInt(10)), false));
            place(new Order(product, false, "limit", product.fairTicks + 50L * i, product.lot() * (1 + random.nextInt(10)), false));
        }
    }

    private void deposit(String currency, String amount) {
        Account account = accounts.computeIfAbsent(currency, Account::new);
        JsonObject details = new JsonObject();
        details.addProperty("transfer_id", UUID.randomUUID().toString());
        details.addProperty("transfer_type", "deposit");
        addLedger(account, "transfer", new BigDecimal(amount), details, Instant.now().minus(1, ChronoUnit.DAYS));
    }

    /** Starts the feed and the REST API on 127.0.0.1 (port 0: a free port) and the other traders. */
    public synchronized void start(int feedPort, int apiPort, long tradersIntervalMillis) throws IOException {
        feed = new GdaxFeedServer(this, feedPort == 0 ? freePort() : feedPort);
        feed.startAndWait();
        api = new GdaxRestServer(this, apiPort);
        traders = new Thread(() -> {
            long lastHeartbeat = 0;
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(tradersIntervalMillis);
                    boolean heartbeat = System.currentTimeMillis() - lastHeartbeat >= 1000;
                    if (heartbeat) {
                        lastHeartbeat = System.currentTimeMillis();
                    }
                    tradeStep(heartbeat);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, "gdax-stand-in-traders");
        traders.setDaemon(true);
        traders.start();
    }

    public void stop() {
        traders.interrupt();
        api.stop();
        feed.stopServer();
    }

    public String feedUrl() {
        return "ws://127.0.0.1:" + feed.getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + api.port();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MICROS).toString();
    }

    // ---- credentials

    /** Checks a request signed as Coinbase wants it; returns the error message, or null when it is good. */
    String checkSignature(String apiKey, String sign, String timestamp, String pass, String method, String path,
            String body) {
        if (apiKey == null || !apiKey.equals(key)) {
            return "Invalid API Key";
        }
        if (pass == null || !pass.equals(passphrase)) {
            return "Invalid Passphrase";
        }
        long seconds;
        try {
            seconds = Long.parseLong(timestamp);
        } catch (NumberFormatException | NullPointerException e) {
            return "invalid timestamp";
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - seconds) > 30) {
            return "request timestamp expired";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(
                    mac.doFinal((timestamp + method + path + body).getBytes(StandardCharsets.UTF_8)));
            return expected.equals(sign) ? null : "invalid signature";
        } catch (Exception e) {
            return "invalid signature";
        }
    }

    // ---- market data

    synchronized JsonObject book(String productId) {
        Product product = product(productId);
        JsonObject book = new JsonObject();
        book.addProperty("sequence", product.sequence);
        book.add("bids", levels(product, product.bids));
        book.add("asks", levels(product, product.asks));
        return book;
    }

    private static JsonArray levels(Product product, TreeMap<Long, List<Order>> side) {
        JsonArray levels = new JsonArray();
        for (List<Order> level : side.values()) {
            for (Order order : level) {
                JsonArray entry = new JsonArray();
                entry.add(product.price(order.ticks));
                entry.add(size(order.remaining));
                entry.add(order.id);
                levels.add(entry);
            }
        }
        return levels;
    }

    synchronized JsonObject ticker(String productId) {
        Product product = product(productId);
        JsonObject ticker = new JsonObject();
        ticker.addProperty("trade_id", product.tradeId);
        ticker.addProperty("price", product.price(product.lastTicks));
        ticker.addProperty("bid", product.bids.isEmpty() ? "" : product.price(product.bids.firstKey()));
        ticker.addProperty("ask", product.asks.isEmpty() ? "" : product.price(product.asks.firstKey()));
        ticker.addProperty("time", now());
        return ticker;
    }

    JsonArray productsJson() {
        JsonArray list = new JsonArray();
        for (Product product : products.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("id", product.id);
            json.addProperty("base_currency", product.base);
            json.addProperty("quote_currency", product.quote);
            json.addProperty("base_min_size", product.baseMinSize.toPlainString());
            json.addProperty("base_max_size", "10000");
            json.addProperty("base_increment", "0.00000001");
            json.addProperty("quote_increment", product.quoteIncrement.toPlainString());
            json.addProperty("display_name", product.base + "/" + product.quote);
            json.addProperty("status", "online");
            json.addProperty("margin_enabled", false);
            json.addProperty("status_message", "");
            json.addProperty("max_market_funds", "1000000");
            json.addProperty("post_only", false);
            json.addProperty("limit_only", false);
            json.addProperty("cancel_only", false);
            json.addProperty("accessible", true);
            list.add(json);
        }
        return list;
    }

    Product product(String productId) {
        Product product = products.get(productId);
        if (product == null) {
            throw new Rejected(404, "NotFound");
        }
        return product;
    }

    // ---- orders

    synchronized JsonObject placeOrder(JsonObject request) {
        Product product = product(string(request, "product_id"));
        String side = string(request, "side");
        String type = request.has("type") ? string(request, "type") : "limit";
        if (request.has("stop") || !(type.equals("limit") || type.equals("market"))) {
            throw new Rejected(400, "only limit and market orders are served by this exchange");
        }
        if (!"buy".equals(side) && !"sell".equals(side)) {
            throw new Rejected(400, "Invalid side");
        }
        BigDecimal sizeValue = decimal(request, "size");
        if (sizeValue == null || sizeValue.compareTo(product.baseMinSize) < 0) {
            throw new Rejected(400, "size is too small. Minimum size is " + product.baseMinSize.toPlainString());
        }
        Long ticks = null;
        if (type.equals("limit")) {
            BigDecimal price = decimal(request, "price");
            if (price == null || price.signum() <= 0) {
                throw new Rejected(400, "Invalid price");
            }
            BigDecimal[] division = price.divideAndRemainder(product.quoteIncrement);
            if (division[1].signum() != 0) {
                throw new Rejected(400, "price is too accurate. Smallest unit is " + product.quoteIncrement.toPlainString());
            }
            ticks = division[0].longValueExact();
        }
        Order order = new Order(product, side.equals("buy"), type, ticks, sizeValue.movePointRight(SIZE_SCALE).longValue(), true);
        if (request.has("time_in_force") && !request.get("time_in_force").isJsonNull()) {
            order.timeInForce = string(request, "time_in_force");
        }
        order.postOnly = request.has("post_only") && !request.get("post_only").isJsonNull()
                && request.get("post_only").getAsBoolean();
        order.clientOid = request.has("client_oid") ? string(request, "client_oid") : null;
        checkFunds(order);
        if (order.postOnly && crossingVolume(order) > 0) {
            return reject(order, "post only");
        }
        if (order.timeInForce.equals("FOK") && crossingVolume(order) < order.size) {
            return reject(order, "time in force");
        }
        ownOrders.put(order.id, order);
        JsonObject answer = orderJson(order);
        place(order);
        return answer;
    }

    private JsonObject reject(Order order, String reason) {
        order.status = "rejected";
        JsonObject answer = orderJson(order);
        answer.addProperty("reject_reason", reason);
        return answer;
    }

    private void checkFunds(Order order) {
        Product product = order.product;
        BigDecimal needed;
        Account account;
        if (order.buy) {
            account = accounts.get(product.quote);
            needed = order.ticks != null ? value(product, order.ticks, order.size) : marketCost(order);
        } else {
            account = accounts.get(product.base);
            needed = new BigDecimal(size(order.size));
        }
        if (account == null || available(account).compareTo(needed) < 0) {
            throw new Rejected(400, "Insufficient funds");
        }
    }

    private BigDecimal marketCost(Order order) {
        BigDecimal cost = BigDecimal.ZERO;
        long left = order.size;
        for (Map.Entry<Long, List<Order>> level : order.product.asks.entrySet()) {
            for (Order maker : level.getValue()) {
                long size = Math.min(left, maker.remaining);
                cost = cost.add(value(order.product, level.getKey(), size));
                left -= size;
            }
        }
        return cost;
    }

    /** Size the order would match right now. */
    private long crossingVolume(Order order) {
        long volume = 0;
        for (Map.Entry<Long, List<Order>> level : (order.buy ? order.product.asks : order.product.bids).entrySet()) {
            if (!crosses(order, level.getKey())) {
                break;
            }
            for (Order maker : level.getValue()) {
                volume += maker.remaining;
            }
        }
        return volume;
    }

    private static boolean crosses(Order taker, long makerTicks) {
        return taker.ticks == null || (taker.buy ? makerTicks <= taker.ticks : makerTicks >= taker.ticks);
    }

    /** Receives the order, matches it against the book, then rests or ends it. */
    private void place(Order order) {
        Product product = order.product;
        JsonObject received = message("received", order);
        if (order.ticks != null) {
            received.addProperty("price", product.price(order.ticks));
        }
        received.addProperty("size", size(order.size));
        received.addProperty("order_type", order.type);
        if (order.clientOid != null) {
            received.addProperty("client_oid", order.clientOid);
        }
        publish(product, received, order.own);

        TreeMap<Long, List<Order>> opposite = order.buy ? product.asks : product.bids;
        while (order.remaining > 0 && !opposite.isEmpty() && crosses(order, opposite.firstKey())) {
            List<Order> level = opposite.firstEntry().getValue();
            Order maker = level.get(0);
            long size = Math.min(order.remaining, maker.remaining);
            fill(maker, order, size);
            if (maker.remaining == 0) {
                level.remove(0);
                if (level.isEmpty()) {
                    opposite.pollFirstEntry();
                }
                done(maker, "filled");
            }
        }
        if (order.remaining > 0 && order.ticks != null && !order.timeInForce.equals("IOC")) {
            order.status = "open";
            (order.buy ? product.bids : product.asks).computeIfAbsent(order.ticks, t -> new ArrayList<>()).add(order);
            JsonObject open = message("open", order);
            open.addProperty("price", product.price(order.ticks));
            open.addProperty("remaining_size", size(order.remaining));
            publish(product, open, order.own);
        } else {
            done(order, order.remaining == 0 ? "filled" : "canceled");
        }
    }

    private void fill(Order maker, Order taker, long size) {
        Product product = maker.product;
        maker.remaining -= size;
        taker.remaining -= size;
        BigDecimal value = value(product, maker.ticks, size);
        maker.executedValue = maker.executedValue.add(value);
        taker.executedValue = taker.executedValue.add(value);
        product.lastTicks = maker.ticks;
        product.tradeId++;
        JsonObject match = new JsonObject();
        match.addProperty("type", "match");
        match.addProperty("trade_id", product.tradeId);
        match.addProperty("maker_order_id", maker.id);
        match.addProperty("taker_order_id", taker.id);
        match.addProperty("side", maker.buy ? "buy" : "sell");
        match.addProperty("size", size(size));
        match.addProperty("price", product.price(maker.ticks));
        publish(product, match, maker.own || taker.own);
        if (maker.own) {
            settle(maker, size, value, "M");
        }
        if (taker.own) {
            settle(taker, size, value, "T");
        }
    }

    /** Moves an own order's fill between its accounts and records the fill and the ledger entries. */
    private void settle(Order order, long size, BigDecimal value, String liquidity) {
        Product product = order.product;
        BigDecimal baseAmount = new BigDecimal(size(size));
        JsonObject details = new JsonObject();
        details.addProperty("order_id", order.id);
        details.addProperty("trade_id", String.valueOf(product.tradeId));
        details.addProperty("product_id", product.id);
        addLedger(accounts.get(product.base), "match", order.buy ? baseAmount : baseAmount.negate(), details, Instant.now());
        addLedger(accounts.get(product.quote), "match", order.buy ? value.negate() : value, details, Instant.now());
        JsonObject fill = new JsonObject();
        fill.addProperty("created_at", now());
        fill.addProperty("trade_id", product.tradeId);
        fill.addProperty("product_id", product.id);
        fill.addProperty("order_id", order.id);
        fill.addProperty("user_id", USER_ID);
        fill.addProperty("profile_id", PROFILE_ID);
        fill.addProperty("liquidity", liquidity);
        fill.addProperty("price", product.price(product.lastTicks));
        fill.addProperty("size", size(size));
        fill.addProperty("fee", "0.0");
        fill.addProperty("side", order.buy ? "buy" : "sell");
        fill.addProperty("settled", true);
        fill.addProperty("cursor", nextFillId++);
        fills.add(0, fill);
    }

    private void addLedger(Account account, String type, BigDecimal amount, JsonObject details, Instant time) {
        account.balance = account.balance.add(amount);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextLedgerId++);
        entry.addProperty("created_at", time.truncatedTo(ChronoUnit.MICROS).toString());
        entry.addProperty("amount", amount.toPlainString());
        entry.addProperty("balance", account.balance.toPlainString());
        entry.addProperty("type", type);
        entry.add("details", details);
        account.ledger.add(0, entry);
    }

    private void done(Order order, String reason) {
        order.status = "done";
        order.doneReason = reason;
        JsonObject done = message("done", order);
        if (order.ticks != null) {
            done.addProperty("price", order.product.price(order.ticks));
        }
        done.addProperty("reason", reason);
        done.addProperty("remaining_size", size(order.remaining));
        publish(order.product, done, order.own);
    }

    synchronized JsonArray cancelOrder(String orderId) {
        Order order = ownOrders.get(orderId);
        if (order == null || !order.status.equals("open")) {
            throw new Rejected(404, order == null ? "NotFound" : "Order already done");
        }
        removeFromBook(order);
        done(order, "canceled");
        JsonArray answer = new JsonArray();
        answer.add(orderId);
        return answer;
    }

    private static void removeFromBook(Order order) {
        TreeMap<Long, List<Order>> side = order.buy ? order.product.bids : order.product.asks;
        List<Order> level = side.get(order.ticks);
        level.remove(order);
        if (level.isEmpty()) {
            side.remove(order.ticks);
        }
    }

    synchronized JsonObject orderJson(String orderId) {
        Order order = ownOrders.get(orderId);
        if (order == null) {
            throw new Rejected(404, "NotFound");
        }
        return orderJson(order);
    }

    synchronized JsonArray openOrders(String productId) {
        JsonArray list = new JsonArray();
        for (Order order : ownOrders.values()) {
            if (order.status.equals("open") && (productId == null || order.product.id.equals(productId))) {
                list.add(orderJson(order));
            }
        }
        return list;
    }

    private static JsonObject orderJson(Order order) {
        JsonObject json = new JsonObject();
        json.addProperty("id", order.id);
        if (order.ticks != null) {
            json.addProperty("price", order.product.price(order.ticks));
        }
        json.addProperty("size", size(order.size));
        json.addProperty("product_id", order.product.id);
        json.addProperty("side", order.buy ? "buy" : "sell");
        json.addProperty("stp", "dc");
        json.addProperty("type", order.type);
        json.addProperty("time_in_force", order.timeInForce);
        json.addProperty("post_only", order.postOnly);
        json.addProperty("created_at", order.createdAt);
        json.addProperty("fill_fees", "0.0");
        json.addProperty("filled_size", size(order.size - order.remaining));
        json.addProperty("executed_value", order.executedValue.toPlainString());
        json.addProperty("status", order.status);
        if (order.doneReason != null) {
            json.addProperty("done_reason", order.doneReason);
        }
        json.addProperty("settled", order.status.equals("done"));
        return json;
    }

    // ---- accounts

    synchronized JsonArray accountsJson() {
        JsonArray list = new JsonArray();
        for (Account account : accounts.values()) {
            BigDecimal hold = hold(account);
            JsonObject json = new JsonObject();
            json.addProperty("id", account.id);
            json.addProperty("currency", account.currency);
            json.addProperty("balance", account.balance.toPlainString());
            json.addProperty("hold", hold.toPlainString());
            json.addProperty("available", account.balance.subtract(hold).toPlainString());
            json.addProperty("profile_id", PROFILE_ID);
            list.add(json);
        }
        return list;
    }

    private BigDecimal available(Account account) {
        return account.balance.subtract(hold(account));
    }

    /** Funds held by the own orders resting in the books. */
    private BigDecimal hold(Account account) {
        BigDecimal hold = BigDecimal.ZERO;
        for (Order order : ownOrders.values()) {
            if (!order.status.equals("open")) {
                continue;
            }
            if (order.buy && order.product.quote.equals(account.currency)) {
                hold = hold.add(value(order.product, order.ticks, order.remaining));
            } else if (!order.buy && order.product.base.equals(account.currency)) {
                hold = hold.add(new BigDecimal(size(order.remaining)));
            }
        }
        return hold;
    }

    synchronized List<JsonObject> ledger(String accountId) {
        for (Account account : accounts.values()) {
            if (account.id.equals(accountId)) {
                return new ArrayList<>(account.ledger);
            }
        }
        throw new Rejected(404, "NotFound");
    }

    synchronized List<JsonObject> fills(String productId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject fill : fills) {
            if (productId == null || fill.get("product_id").getAsString().equals(productId)) {
                list.add(fill);
            }
        }
        return list;
    }

    // ---- the other traders

    private synchronized void tradeStep(boolean heartbeat) {
        for (Product product : products.values()) {
            double action = random.nextDouble();
            boolean buy = random.nextBoolean();
            List<Order> resting = othersResting(product);
            long size = product.lot() * (1 + random.nextInt(5));
            if (action < 0.2 && !product.bids.isEmpty() && !product.asks.isEmpty()) {
                Order taker = new Order(product, buy, "limit", buy ? product.asks.firstKey() : product.bids.firstKey(), size, false);
                taker.timeInForce = "IOC";
                place(taker);
            } else if ((action < 0.5 && !resting.isEmpty()) || resting.size() > 40) {
                Order order = resting.get(random.nextInt(resting.size()));
                removeFromBook(order);
                done(order, "canceled");
            } else {
                long distance = 1 + random.nextInt(1000);
                place(new Order(product, buy, "limit", product.fairTicks + (buy ? -distance : distance), size, false));
            }
            if (heartbeat) {
                feed.heartbeat(product);
            }
        }
    }

    private static List<Order> othersResting(Product product) {
        List<Order> list = new ArrayList<>();
        for (TreeMap<Long, List<Order>> side : List.of(product.bids, product.asks)) {
            for (List<Order> level : side.values()) {
                for (Order order : level) {
                    if (!order.own) {
                        list.add(order);
                    }
                }
            }
        }
        return list;
    }

    // ---- helpers

    private JsonObject message(String type, Order order) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("order_id", order.id);
        json.addProperty("side", order.buy ? "buy" : "sell");
        return json;
    }

    /** Numbers the message in its product's sequence and sends it to the feed's subscribers. */
    private void publish(Product product, JsonObject message, boolean aboutOwnOrder) {
        message.addProperty("product_id", product.id);
        message.addProperty("sequence", ++product.sequence);
        message.addProperty("time", now());
        if (feed != null) {
            feed.publish(product.id, message, aboutOwnOrder);
        }
    }

    private static BigDecimal value(Product product, long ticks, long size) {
        return product.quoteIncrement.multiply(BigDecimal.valueOf(ticks))
                .multiply(BigDecimal.valueOf(size, SIZE_SCALE)).stripTrailingZeros();
    }

    static String size(long size) {
        return BigDecimal.valueOf(size, SIZE_SCALE).stripTrailingZeros().toPlainString();
    }

    private static String string(JsonObject json, String name) {
        if (!json.has(name) || json.get(name).isJsonNull()) {
            throw new Rejected(400, name + " is required");
        }
        return json.get(name).getAsString();
    }

    private static BigDecimal decimal(JsonObject json, String name) {
        try {
            return json.has(name) && !json.get(name).isJsonNull() ? new BigDecimal(json.get(name).getAsString()) : null;
        } catch (NumberFormatException e) {
            throw new Rejected(400, "Invalid " + name);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        GdaxExchange exchange = new GdaxExchange(options.getOrDefault("--key", "standin-key"),
                options.getOrDefault("--secret", Base64.getEncoder().encodeToString(
                        "standin-secret".getBytes(StandardCharsets.UTF_8))),
                options.getOrDefault("--passphrase", "standin-pass"));
        exchange.start(Integer.parseInt(options.getOrDefault("--feed-port", "0")),
                Integer.parseInt(options.getOrDefault("--api-port", "0")), 500);
        System.out.println("GDAX stand-in exchange: feed " + exchange.feedUrl() + " api " + exchange.apiUrl());
        System.out.println("products " + String.join(" ", exchange.products.keySet()));
        System.out.println("key=" + exchange.key + " secret=" + exchange.secret + " passphrase=" + exchange.passphrase);
    }
}
