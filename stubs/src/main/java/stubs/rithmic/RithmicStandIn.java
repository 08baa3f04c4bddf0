package stubs.rithmic;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import stubs.rithmic.RithmicMarket.Instrument;
import stubs.rithmic.RithmicMarket.Order;
import velox.rithmic.IRithmicListener;

/**
 * Stands in for the Rithmic R|API+ engine inside the vendor's librithmic.so: stubs/src/main/c/rithmic.c (the
 * stand-in library) hands each native method of velox.rithmic.RithmicProvider to the static method of the same name
 * here. Each RithmicProvider is one session: it logs in against the one user held here (demo / demo, account
 * DEMO-1, 100000 USD) on a system and gateway of resources/rithmicparams.txt, gets the instruments of
 * RithmicMarket with depth (by price and by order), trades, history and yesterday's bar, and trades there: orders
 * rest, fill against the book, are moved, resized and cancelled; fills, positions and P&L come back through the
 * IRithmicListener. Everything runs on one engine thread, the market moves every 200 ms.
 */
public final class RithmicStandIn {
    static final String USER = "demo", PASSWORD = "demo", ACCOUNT = "DEMO-1", CURRENCY = "USD";
    static final double START_BALANCE = 100000;

    private static final class Session {
        final IRithmicListener listener;
        final boolean level2;
        final Path log;
        boolean loggedIn;
        final Set<Instrument> subscribed = new HashSet<>();
        final Map<String, UserOrder> orders = new HashMap<>();
        final Map<Instrument, Position> positions = new HashMap<>();

        Session(IRithmicListener listener, boolean level2, Path log) {
            this.listener = listener;
            this.level2 = level2;
            this.log = log;
        }
    }

    private static final class UserOrder {
        final Session session;
        final String id, clientId, duration;
        final Instrument instrument;
        final boolean buy;
        String type, status = "open", reason = "";
        double limit, stop;
        int size, filled;
        double fillValue;
        Order resting;

        UserOrder(Session session, String id, String clientId, String duration, Instrument instrument, boolean buy) {
            this.session = session;
            this.id = id;
            this.clientId = clientId;
            this.duration = duration;
            this.instrument = instrument;
            this.buy = buy;
        }
    }

    private static final class Position {
        int position, volume;
        double average, realized;
    }

    private static final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "rithmic-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong nextSession = new AtomicLong(1);
    private static final RithmicMarket market = new RithmicMarket();
    private static int nextOrder = 1;

    static {
        market.setEvents(new RithmicMarket.Events() {
            public void onLevel(Instrument in, boolean buy, int price) {
                forSubscribers(in, false, s -> s.listener.onDepthData(in.symbol, in.exchange, buy, price * in.tick,
                        in.levelSize(buy, price), false, micros()));
            }

            public void onOrder(Instrument in, String operation, Order o) {
                forSubscribers(in, true, s -> s.listener.onDepthDataByOrder(in.symbol, in.exchange, false, operation,
                        o.buy, o.size, o.price * in.tick, o.size, o.id, micros()));
            }

            public void onTrade(Instrument in, int price, int size, Order aggressor, Order passive) {
                forSubscribers(in, false, s -> s.listener.onTrade(in.symbol, in.exchange, price * in.tick, size,
                        aggressor.buy ? "B" : "S", micros(), aggressor.id, passive.id));
            }

            public void onFill(Order order, int price, int size) {
                if (order.owner != null) {
                    fill((UserOrder) order.owner, price, size);
                }
            }
        });
        engine.scheduleAtFixedRate(() -> {
            try {
                market.instruments.forEach(in -> act(in, () -> market.step(in)));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    private interface SessionAction {
        void run(Session session);
    }

    private static void forSubscribers(Instrument in, boolean mbo, SessionAction action) {
        for (Session s : sessions.values()) {
            if (s.subscribed.contains(in) && (s.level2 || !mbo)) {
                action.run(s);
            }
        }
    }

    private static long micros() {
        return System.currentTimeMillis() * 1000;
    }

    /** Runs a change of the market on the engine thread, then lets the stops it reached go. */
    private static void act(Instrument in, Runnable change) {
        market.time = System.currentTimeMillis();
        change.run();
        for (boolean triggered = true; triggered; ) {
            triggered = false;
            for (Session s : sessions.values()) {
                for (UserOrder o : new ArrayList<>(s.orders.values())) {
                    if (o.instrument == in && o.status.contains("trigger pending")
                            && (o.buy ? in.last >= o.stop : in.last <= o.stop)) {
                        o.status = "open";
                        execute(o);
                        triggered = true;
                    }
                }
            }
        }
    }

    private static void onEngine(long id, SessionAction action) {
        engine.execute(() -> {
            Session session = sessions.get(id);
            if (session != null && session.loggedIn) {
                try {
                    action.run(session);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void log(Session s, String line) {
        if (s.log != null) {
            try {
                Files.createDirectories(s.log.toAbsolutePath().getParent());
                Files.writeString(s.log, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    // the native methods of RithmicProvider, each with the session kept in its nativeDataPtr

    public static long construct(IRithmicListener listener, String login, String password, String engineParams,
                                 String gateways, String gateway, boolean level2) {
        long id = nextSession.getAndIncrement();
        engine.execute(() -> {
            if (engineParams == null || gateways == null) {
                listener.onEngineCreationFailed(1, "unknown system");
                return;
            }
            List<String> names = Arrays.asList(gateways.split("\n"));
            if (!gateway.isEmpty() && !names.contains(gateway)) {
                listener.onEngineCreationFailed(2, "unknown gateway " + gateway + ", known: " + names);
                return;
            }
            String log = engineParams.lines().filter(l -> l.startsWith("log=")).map(l -> l.substring(4))
                    .findFirst().orElse(null);
            Session session = new Session(listener, level2, log == null ? null : Paths.get(log));
            log(session, "login " + login + " on " + (gateway.isEmpty() ? names.get(0) : gateway));
            if (!USER.equals(login) || !PASSWORD.equals(password)) {
                log(session, "login failed");
                listener.onLoginFailed();
                return;
            }
            session.loggedIn = true;
            sessions.put(id, session);
            listener.onLoginSuccess();
            listener.selectAccount(new String[] {ACCOUNT + "/DEMOFCM/DEMOIB"});
            listener.onAccountSelected(ACCOUNT, ACCOUNT, "");
            publishPnl(session);
        });
        return id;
    }

    public static void shutDown(long id) {
        engine.execute(() -> sessions.remove(id));
    }

    public static void subscribe(long id, String symbol, String exchange) {
        onEngine(id, s -> {
            IRithmicListener l = s.listener;
            Instrument in = market.find(symbol, exchange);
            if (in == null) {
                l.instrumentNotFound(symbol, exchange);
                return;
            }
            l.addInstrument(symbol, exchange, in.tick, in.pointValue, in.name);
            s.subscribed.add(in);
            l.onMarketMode(symbol, exchange, "Open");
            l.onYesterdayBar(symbol, exchange, in.high * in.tick, in.low * in.tick, in.open * in.tick,
                    in.close * in.tick);
            List<RithmicMarket.Trade> trades = in.trades;
            l.onHistoricalTrades(symbol, exchange, trades.stream().mapToLong(t -> t.time).toArray(),
                    trades.stream().mapToDouble(t -> t.price * in.tick).toArray(),
                    trades.stream().mapToInt(t -> t.size).toArray(),
                    trades.stream().mapToInt(t -> t.buyAggressor ? 1 : -1).toArray());
            for (boolean buy : new boolean[] {true, false}) {
                in.side(buy).keySet().forEach(p -> l.onDepthData(symbol, exchange, buy, p * in.tick,
                        in.levelSize(buy, p), true, micros()));
            }
            if (s.level2) {
                l.onDepthDataByOrderImageStart(symbol, exchange);
                for (boolean buy : new boolean[] {true, false}) {
                    in.side(buy).values().forEach(level -> level.forEach(o -> l.onDepthDataByOrder(symbol, exchange,
                            true, "N", o.buy, o.size, o.price * in.tick, o.size, o.id, micros())));
                }
                l.onDepthDataByOrderImageEnd(symbol, exchange);
            }
        });
    }

    public static void unsubscribe(long id, String symbol, String exchange) {
        onEngine(id, s -> s.subscribed.remove(market.find(symbol, exchange)));
    }

    public static void sendOrder(long id, String symbol, String exchange, String clientId, boolean buy, double limit,
                                 double stop, boolean trailing, int size, String duration, int takeProfit,
                                 int stopLoss) {
        onEngine(id, s -> {
            Instrument in = market.find(symbol, exchange);
            double price = Double.isNaN(limit) ? stop : limit;
            if (in == null || trailing || takeProfit != 0 || stopLoss != 0 || size <= 0) {
                s.listener.onOrderRejected(symbol, exchange, buy, price, size, in == null ? "unknown instrument"
                        : size <= 0 ? "size must be positive" : "brackets and trailing stops are not offered");
                return;
            }
            UserOrder o = new UserOrder(s, "R" + nextOrder++, clientId, duration, in, buy);
            o.type = Double.isNaN(stop) ? (Double.isNaN(limit) ? "M" : "L") : Double.isNaN(limit) ? "STP" : "SLMT";
            o.limit = limit;
            o.stop = Double.isNaN(stop) ? Double.NaN : Math.round(stop / in.tick);
            o.size = size;
            s.orders.put(o.id, o);
            log(s, "order " + o.id + " " + (buy ? "buy " : "sell ") + size + " " + symbol + " " + o.type);
            act(in, () -> {
                if (o.type.startsWith("S")) {
                    o.status = "trigger pending";
                    report(o);
                } else {
                    execute(o);
                }
            });
        });
    }

    public static void sendChain(long id, String kind, String[] symbols, String[] exchanges, String[] clientIds,
                                 boolean[] buys, double[] limits, double[] stops, int[] unused, int[] sizes,
                                 String[] durations, int[] takeProfits, int[] stopLosses) {
        onEngine(id, s -> s.listener.onOrderFailure(symbols[0], exchanges[0], buys[0], limits[0],
                kind + " order chains are not offered"));
    }

    public static void cancelOrder(long id, String symbol, String exchange, String orderId, long batchId,
                                   boolean batchEnd) {
        working(id, orderId, o -> {
            if (o.resting != null) {
                market.remove(o.instrument, o.resting);
                o.resting = null;
            }
            o.status = "complete";
            o.reason = "C";
            report(o);
        });
    }

    public static void moveOrder(long id, String symbol, String exchange, String orderId, double limit, double stop) {
        working(id, orderId, o -> {
            o.limit = Double.isNaN(limit) ? o.limit : limit;
            o.stop = Double.isNaN(stop) ? o.stop : Math.round(stop / o.instrument.tick);
            if (o.status.contains("trigger pending")) {
                o.status = "modified, trigger pending";
                report(o);
            } else {
                market.remove(o.instrument, o.resting);
                o.resting = null;
                o.status = "modified";
                execute(o);
            }
        });
    }

    public static void modifyOrderSize(long id, String symbol, String exchange, String orderId, int size) {
        working(id, orderId, o -> {
            if (size <= o.filled) {
                o.session.listener.onOrderFailure(symbol, exchange, o.buy, o.limit, "size not above the filled size");
                return;
            }
            o.size = size;
            if (o.resting != null) {
                market.resize(o.instrument, o.resting, size - o.filled);
            }
            o.status = o.status.contains("trigger pending") ? "modified, trigger pending" : "modified";
            report(o);
        });
    }

    public static void modifyOrderToMarketPrice(long id, String symbol, String exchange, String orderId, int offset) {
        working(id, orderId, o -> {
            if (o.resting != null) {
                market.remove(o.instrument, o.resting);
                o.resting = null;
            }
            o.type = "M";
            o.status = "modified";
            execute(o);
        });
    }

    private static void working(long id, String orderId, java.util.function.Consumer<UserOrder> change) {
        onEngine(id, s -> {
            UserOrder o = s.orders.get(orderId);
            if (o == null || o.status.equals("complete")) {
                String symbol = o == null ? "" : o.instrument.symbol, exchange = o == null ? "" : o.instrument.exchange;
                s.listener.onOrderFailure(symbol, exchange, o != null && o.buy, Double.NaN,
                        "order " + orderId + " is not working");
                return;
            }
            log(s, "change " + orderId);
            act(o.instrument, () -> change.accept(o));
        });
    }

    /** Matches the order's rest against the book; what is left rests (limit, day or GTC) or is cancelled. */
    private static void execute(UserOrder o) {
        Instrument in = o.instrument;
        boolean market = o.type.equals("M") || o.type.equals("STP");
        Integer limit = market ? null : (int) Math.round(o.limit / in.tick);
        int left = o.size - o.filled;
        if (o.duration.equals("FOK") && RithmicStandIn.market.available(in, o.buy, limit) < left) {
            left = 0;
        } else {
            Order taker = new Order(RithmicStandIn.market.newId(), o.buy, limit == null ? 0 : limit, left, o);
            RithmicStandIn.market.match(in, taker, limit);
            left = taker.size;
            if (left > 0 && !market && !o.duration.equals("OC") && !o.duration.equals("FOK")) {
                o.resting = taker;
                RithmicStandIn.market.rest(in, taker);
                o.status = o.filled > 0 ? "partial" : o.status.equals("modified") ? "modified" : "open";
                report(o);
                return;
            }
        }
        if (left > 0 || o.filled == 0) {
            o.status = "complete";
            o.reason = "C";
            report(o);
        }
    }

    private static void fill(UserOrder o, int price, int size) {
        Session s = o.session;
        Instrument in = o.instrument;
        o.filled += size;
        o.fillValue += price * in.tick * size;
        if (o.filled == o.size) {
            o.status = "complete";
            o.reason = "F";
            o.resting = null;
        } else {
            o.status = "partial";
        }
        Position p = s.positions.computeIfAbsent(in, k -> new Position());
        int before = p.position, signed = o.buy ? size : -size;
        if (before == 0 || Integer.signum(before) == Integer.signum(signed)) {
            p.average = (p.average * Math.abs(before) + price * size) / (Math.abs(before) + size);
        } else {
            int closed = Math.min(size, Math.abs(before));
            p.realized += closed * (price - p.average) * Integer.signum(before) * in.tick * in.pointValue;
            if (Math.abs(signed) > Math.abs(before)) {
                p.average = price;
            }
        }
        p.position += signed;
        p.volume += size;
        String execution = "E" + o.id + "-" + o.filled;
        log(s, "fill " + o.id + " " + size + " @ " + price * in.tick);
        s.listener.onFillReport(o.type.equals("M"), size, in.symbol, in.exchange, price * in.tick, price * in.tick, 0,
                ACCOUNT, o.id, market.time, execution, p.position, before, null, null, CURRENCY, o.type, execution);
        report(o);
        s.listener.onStatus(in.symbol, in.exchange, ACCOUNT, unrealized(in, p), p.realized, p.position,
                p.position == 0 ? 0 : p.average * in.tick, p.volume);
        publishPnl(s);
    }

    private static double unrealized(Instrument in, Position p) {
        return p.position == 0 ? 0 : p.position * (in.last - p.average) * in.tick * in.pointValue;
    }

    private static void publishPnl(Session s) {
        double realized = 0, unrealized = 0;
        for (Map.Entry<Instrument, Position> e : s.positions.entrySet()) {
            realized += e.getValue().realized;
            unrealized += unrealized(e.getKey(), e.getValue());
        }
        s.listener.onPnlUpdate(System.currentTimeMillis(), null, null, 0, 0, unrealized, realized, CURRENCY, "",
                START_BALANCE + realized + unrealized, START_BALANCE);
    }

    private static void report(UserOrder o) {
        Instrument in = o.instrument;
        boolean working = !o.status.equals("complete");
        o.session.listener.onLineUpdate(o.buy, in.symbol, in.exchange, o.clientId,
                o.filled == 0 ? Double.NaN : o.fillValue / o.filled, o.type, o.limit,
                Double.isNaN(o.stop) ? Double.NaN : o.stop * in.tick, o.id, System.currentTimeMillis(), "",
                working ? o.size - o.filled : 0, o.filled, o.status, o.reason, "", "", "", o.duration);
    }
}
