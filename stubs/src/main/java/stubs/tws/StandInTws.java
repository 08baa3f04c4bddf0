// Stand-in for Interactive Brokers' Trader Workstation (TWS), which velox.bookmap.TwsProvider reaches through the TWS
// API (com.ib.client.EClientSocket, here a stand-in too). It listens on 127.0.0.1 and speaks the stand-ins' own line
// wire (stubs.tws.TwsWire), not IB's protocol. Its market: ESH6 (FUT, GLOBEX, tick 0.25, multiplier 50) and AAPL
// (STK, SMART/NASDAQ, tick 0.01), ten levels a side, one trade of the other traders per instrument at each step.
// It resolves contracts, streams bid/ask ticks, depth (insert/update/delete by position) and RTVolume trade strings,
// answers daily bars, accepts, fills, modifies and cancels orders (MKT, LMT, STP, STP LMT) and reports the portfolio
// of its one account.
// Start: java -cp ... stubs.tws.StandInTws [PORT [STEP_MS]]   (default 7496, TWS's own port, and 250 ms)
package stubs.tws;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Execution;
import com.ib.client.Order;

public class StandInTws implements Closeable {
    public static final String ACCOUNT = "DU100001";
    private static final int RT_VOLUME = 48, BID_SIZE = 0, BID = 1, ASK = 2, ASK_SIZE = 3;

    /** One order of a client. */
    private static final class Working {
        final Session owner;
        final TwsBook book;
        final Order order;
        String status;
        boolean triggered;
        int filled;
        double cost;

        Working(Session owner, TwsBook book, Order order) {
            this.owner = owner;
            this.book = book;
            this.order = order;
        }

        boolean isBuy() {
            return "BUY".equals(order.m_action);
        }

        int remaining() {
            return order.m_totalQuantity - filled;
        }

        boolean isWorking() {
            return status.equals("Submitted") || status.equals("PreSubmitted");
        }

        /** Its limit in ticks, or none (MKT, a triggered STP). */
        Integer limit() {
            String type = order.m_orderType;
            return type.equals("LMT") || type.equals("STP LMT") ? book.ticks(order.m_lmtPrice) : null;
        }

        /** Rests in the book: a working limit order whose stop (if any) has triggered. */
        boolean rests() {
            return isWorking() && limit() != null && (triggered || !order.m_orderType.startsWith("STP"));
        }
    }

    /** One position of the account, prices in ticks. */
    private static final class Position {
        int quantity;
        double average;
        double realized;
    }

    /** What one client subscribed to and what it was sent last. */
    private final class Session {
        final Socket socket;
        final PrintWriter writer;
        int clientId;
        boolean accountUpdates;
        final Map<Integer, TwsBook> quotes = new HashMap<>();
        final Map<Integer, int[]> quotesSent = new HashMap<>();
        final Map<Integer, Boolean> rtVolume = new HashMap<>();
        final Map<Integer, TwsBook> depth = new HashMap<>();
        final Map<Integer, Integer> depthRows = new HashMap<>();
        final Map<Integer, List<List<int[]>>> depthSent = new HashMap<>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        void send(TwsWire.Out line) {
            writer.println(line);
        }
    }

    private final ServerSocket server;
    private final Map<String, TwsBook> books = new LinkedHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<Working> orders = new ArrayList<>();
    private final Map<String, Position> positions = new LinkedHashMap<>();
    private final Random random = new Random();
    private final ScheduledExecutorService steps = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in TWS market");
        thread.setDaemon(true);
        return thread;
    });
    private int nextPermId = 1000001, nextExecId = 1;

    public StandInTws(int port, long stepMillis) throws IOException {
        books.put("ESH6", new TwsBook("ES", "ESH6", "FUT", "GLOBEX", null, "50", 0.25, "E-mini S&P 500", 20000, random));
        books.put("AAPL", new TwsBook("AAPL", "AAPL", "STK", "SMART", "NASDAQ", null, 0.01, "APPLE INC", 19000, random));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in TWS");
        acceptor.setDaemon(true);
        acceptor.start();
        steps.scheduleAtFixedRate(this::step, stepMillis, stepMillis, TimeUnit.MILLISECONDS);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInTws tws = new StandInTws(args.length > 0 ? Integer.parseInt(args[0]) : 7496,
                args.length > 1 ? Long.parseLong(args[1]) : 250);
        System.out.println("stand-in TWS on 127.0.0.1:" + tws.getPort() + ", account " + ACCOUNT + ", contracts "
                + tws.books.keySet());
        Thread.sleep(Long.MAX_VALUE);
    }

    @Override
    public void close() throws IOException {
        steps.shutdownNow();
        server.close();
        for (Session session : sessions) {
            session.socket.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Session session = new Session(server.accept());
                sessions.add(session);
                Thread reader = new Thread(() -> read(session), "stand-in TWS client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void read(Session session) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(session.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                handle(session, new TwsWire.In(line));
            }
        } catch (IOException e) {
            // the client went away
        }
        sessions.remove(session);
    }

    private synchronized void handle(Session s, TwsWire.In in) {
        switch (in.name) {
            case "connect": {
                s.clientId = in.integer();
                int next = 1;
                for (Working w : orders) {
                    if (w.owner.clientId == s.clientId) {
                        next = Math.max(next, w.order.m_orderId + 1);
                    }
                }
                s.send(new TwsWire.Out("nextValidId").add(next));
                s.send(new TwsWire.Out("managedAccounts").add(ACCOUNT));
                break;
            }
            case "reqAccountUpdates":
                s.accountUpdates = in.flag();
                if (s.accountUpdates) {
                    for (String symbol : positions.keySet()) {
                        s.send(portfolio(books.get(symbol)));
                    }
                    s.send(new TwsWire.Out("accountDownloadEnd").add(ACCOUNT));
                }
                break;
            case "reqContractDetails": {
                int reqId = in.integer();
                TwsBook book = resolve(s, reqId, in.contract());
                if (book != null) {
                    ContractDetails details = new ContractDetails();
                    details.m_summary = book.contract;
                    details.m_minTick = book.minTick;
                    details.m_priceMagnifier = 1;
                    details.m_longName = book.longName;
                    s.send(new TwsWire.Out("contractDetails").add(reqId).details(details));
                    s.send(new TwsWire.Out("contractDetailsEnd").add(reqId));
                }
                break;
            }
            case "reqMktData": {
                int tickerId = in.integer();
                TwsBook book = resolve(s, tickerId, in.contract());
                String ticks = in.text();
                if (book != null) {
                    s.quotes.put(tickerId, book);
                    s.rtVolume.put(tickerId, ticks != null && ticks.matches("(.*,)?233(,.*)?"));
                    publish(book);
                }
                break;
            }
            case "cancelMktData": {
                int tickerId = in.integer();
                s.quotes.remove(tickerId);
                s.quotesSent.remove(tickerId);
                break;
            }
            case "reqMktDepth": {
                int tickerId = in.integer();
                TwsBook book = resolve(s, tickerId, in.contract());
                if (book != null) {
                    s.depth.put(tickerId, book);
                    s.depthRows.put(tickerId, in.integer());
                    s.depthSent.put(tickerId, List.of(new ArrayList<>(), new ArrayList<>()));
                    publish(book);
                }
                break;
            }
            case "cancelMktDepth":
                s.depth.remove(in.integer());
                break;
            case "reqHistoricalData": {
                int reqId = in.integer();
                TwsBook book = resolve(s, reqId, in.contract());
                in.text();
                String duration = in.text();
                if (book != null) {
                    // "N D": the last N daily bars, today's included
                    int days = Integer.parseInt(duration.split(" ")[0]);
                    List<TwsBook.Bar> bars = book.bars.subList(Math.max(0, book.bars.size() - days), book.bars.size());
                    for (TwsBook.Bar bar : bars) {
                        s.send(new TwsWire.Out("historicalData").add(reqId).add(bar.date).add(book.price(bar.open))
                                .add(book.price(bar.high)).add(book.price(bar.low)).add(book.price(bar.close))
                                .add(bar.volume).add(bar.count)
                                .add(book.price((int) Math.round(bar.turnover / Math.max(1, bar.volume))))
                                .add(false));
                    }
                    s.send(new TwsWire.Out("historicalData").add(reqId)
                            .add("finished-" + bars.get(0).date + "-" + bars.get(bars.size() - 1).date)
                            .add(-1).add(-1).add(-1).add(-1).add(-1).add(-1).add(-1).add(false));
                }
                break;
            }
            case "placeOrder":
                place(s, in.integer(), in.contract(), in.order());
                break;
            case "cancelOrder": {
                int orderId = in.integer();
                Working w = find(s, orderId);
                if (w == null || !w.isWorking()) {
                    s.send(new TwsWire.Out("error").add(orderId).add(201).add("Order not found or not working"));
                } else {
                    w.status = "Cancelled";
                    s.send(new TwsWire.Out("error").add(w.order.m_orderId).add(202).add("Order Canceled"));
                    sendStatus(w, Double.NaN);
                    publish(w.book);
                }
                break;
            }
            case "reqOpenOrders":
                for (Working w : orders) {
                    if (w.owner == s && w.isWorking()) {
                        sendOpen(w);
                        sendStatus(w, Double.NaN);
                    }
                }
                s.send(new TwsWire.Out("openOrderEnd"));
                break;
            case "reqAutoOpenOrders":
                break;
            default:
                s.send(new TwsWire.Out("error").add(-1).add(-1).add("unknown request " + in.name));
        }
    }

    /** The instrument a request names, or error 200 to the client. */
    private TwsBook resolve(Session s, int id, Contract c) {
        String name = c.m_localSymbol != null ? c.m_localSymbol : c.m_symbol;
        TwsBook book = name == null ? null : books.get(name);
        if (book != null && (c.m_secType == null || c.m_secType.equals(book.contract.m_secType))
                && (c.m_exchange == null || c.m_exchange.equals("SMART") || c.m_exchange.equals(book.contract.m_exchange)
                        || c.m_exchange.equals(book.contract.m_primaryExch))) {
            return book;
        }
        s.send(new TwsWire.Out("error").add(id).add(200).add("No security definition has been found for the request"));
        return null;
    }

    private Working find(Session s, int orderId) {
        for (Working w : orders) {
            if (w.owner.clientId == s.clientId && w.order.m_orderId == orderId) {
                return w;
            }
        }
        return null;
    }

    private void place(Session s, int orderId, Contract contract, Order order) {
        Working w = find(s, orderId);
        if (w != null) {
            // a modification of a working order: price, stop price, quantity
            if (!w.isWorking() || order.m_totalQuantity <= w.filled) {
                s.send(new TwsWire.Out("error").add(orderId).add(201).add("Order rejected: cannot modify"));
                return;
            }
            w.order.m_lmtPrice = order.m_lmtPrice;
            w.order.m_auxPrice = order.m_auxPrice;
            w.order.m_totalQuantity = order.m_totalQuantity;
        } else {
            TwsBook book = resolve(s, orderId, contract);
            if (book == null) {
                return;
            }
            order.m_permId = nextPermId++;
            w = new Working(s, book, order);
            orders.add(w);
            boolean stop = order.m_orderType.startsWith("STP");
            w.status = stop ? "PreSubmitted" : "Submitted";
            if (order.m_totalQuantity <= 0 || (w.limit() == null ? !order.m_orderType.equals("MKT") && !stop
                    : Double.isNaN(order.m_lmtPrice)) || (stop && Double.isNaN(order.m_auxPrice))) {
                w.status = "Inactive";
                s.send(new TwsWire.Out("error").add(orderId).add(201).add("Order rejected: invalid size or price"));
            }
        }
        sendOpen(w);
        sendStatus(w, Double.NaN);
        if (w.isWorking()) {
            match(w);
            triggerStops(w.book);
            publish(w.book);
        }
    }

    /** Fills the order against the other traders' liquidity as far as its limit allows. */
    private void match(Working w) {
        TwsBook book = w.book;
        if (!w.isWorking() || (w.order.m_orderType.startsWith("STP") && !w.triggered)) {
            return;
        }
        boolean buy = w.isBuy();
        Integer limit = w.limit();
        while (w.remaining() > 0) {
            TreeMap<Integer, Integer> other = buy ? book.asks : book.bids;
            int price = other.firstKey();
            if (limit != null && (buy ? price > limit : price < limit)) {
                break;
            }
            int size = Math.min(w.remaining(), other.get(price));
            book.take(!buy, price, size);
            fill(w, price, size);
            book.refill(buy);
        }
    }

    private void fill(Working w, int price, int size) {
        TwsBook book = w.book;
        w.filled += size;
        w.cost += (double) price * size;
        if (w.remaining() == 0) {
            w.status = "Filled";
        }
        Execution e = new Execution();
        e.m_execId = String.format("%08x.%d", w.order.m_permId, nextExecId++);
        e.m_time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
        e.m_side = w.isBuy() ? "BOT" : "SLD";
        e.m_shares = size;
        e.m_price = book.price(price);
        e.m_avgPrice = book.price((int) Math.round(w.cost / w.filled));
        e.m_permId = w.order.m_permId;
        w.owner.send(new TwsWire.Out("execDetails").add(w.order.m_orderId).contract(book.contract).execution(e));
        sendStatus(w, e.m_price);
        Position p = positions.computeIfAbsent(book.contract.m_localSymbol, k -> new Position());
        int signed = w.isBuy() ? size : -size;
        if (p.quantity == 0 || Integer.signum(p.quantity) == Integer.signum(signed)) {
            p.average = (p.average * Math.abs(p.quantity) + (double) price * size) / (Math.abs(p.quantity) + size);
        } else {
            int closed = Math.min(size, Math.abs(p.quantity));
            p.realized += (price - p.average) * closed * Integer.signum(p.quantity) * book.minTick * book.multiplier;
            if (size > closed) {
                p.average = price;
            }
        }
        p.quantity += signed;
        trade(book, price, size);
        for (Session s : sessions) {
            if (s.accountUpdates) {
                s.send(portfolio(book));
            }
        }
    }

    private TwsWire.Out portfolio(TwsBook book) {
        Position p = positions.get(book.contract.m_localSymbol);
        double value = book.multiplier * book.minTick;
        // in EWrapper.updatePortfolio's order: position, market price, market value, average cost, unrealized, realized
        return new TwsWire.Out("updatePortfolio").contract(book.contract).add(p.quantity).add(book.price(book.last))
                .add(p.quantity * book.last * value).add(p.average * value)
                .add(p.quantity * (book.last - p.average) * value).add(p.realized).add(ACCOUNT);
    }

    /** A trade print: RTVolume to the clients that asked for it. */
    private void trade(TwsBook book, int price, int size) {
        book.trade(price, size);
        String rtVolume = book.price(price) + ";" + size + ";" + System.currentTimeMillis() + ";" + book.volume + ";"
                + book.price(book.last);
        for (Session s : sessions) {
            for (Map.Entry<Integer, TwsBook> quote : s.quotes.entrySet()) {
                if (quote.getValue() == book && s.rtVolume.get(quote.getKey())) {
                    s.send(new TwsWire.Out("tickString").add(quote.getKey()).add(RT_VOLUME).add(rtVolume));
                }
            }
        }
    }

    /** Stop orders whose stop price the last trade reached become market or limit orders. */
    private void triggerStops(TwsBook book) {
        for (Working w : new ArrayList<>(orders)) {
            if (w.book == book && w.isWorking() && w.order.m_orderType.startsWith("STP") && !w.triggered
                    && (w.isBuy() ? book.last >= book.ticks(w.order.m_auxPrice)
                            : book.last <= book.ticks(w.order.m_auxPrice))) {
                w.triggered = true;
                w.status = "Submitted";
                sendStatus(w, Double.NaN);
                match(w);
            }
        }
    }

    private void sendOpen(Working w) {
        w.owner.send(new TwsWire.Out("openOrder").add(w.order.m_orderId).contract(w.book.contract).order(w.order)
                .add(w.status));
    }

    private void sendStatus(Working w, double lastFillPrice) {
        boolean waiting = w.order.m_orderType.startsWith("STP") && !w.triggered && w.isWorking();
        w.owner.send(new TwsWire.Out("orderStatus").add(w.order.m_orderId).add(w.status).add(w.filled)
                .add(w.remaining()).add(w.filled == 0 ? 0.0 : w.book.price((int) Math.round(w.cost / w.filled)))
                .add(w.order.m_permId).add(0).add(lastFillPrice).add(w.owner.clientId).add(waiting ? "trigger" : null));
    }

    /** One trade of the other traders: it takes the best price of one side, the clients' resting orders first. */
    private synchronized void step() {
        for (TwsBook book : books.values()) {
            boolean buy = random.nextBoolean();
            TreeMap<Integer, Integer> other = buy ? book.asks : book.bids;
            int size = 1 + random.nextInt(5);
            int price = other.firstKey();
            for (Working w : orders) {
                if (w.book == book && w.rests() && w.isBuy() != buy && (buy ? w.limit() < price : w.limit() > price)) {
                    price = w.limit();
                }
            }
            for (Working w : new ArrayList<>(orders)) {
                if (size > 0 && w.book == book && w.rests() && w.isBuy() != buy && w.limit() == price) {
                    int part = Math.min(size, w.remaining());
                    fill(w, price, part);
                    size -= part;
                }
            }
            if (size > 0 && other.firstKey() == price) {
                size = Math.min(size, other.get(price));
                book.take(!buy, price, size);
                trade(book, price, size);
            }
            book.refill(buy);
            for (Working w : new ArrayList<>(orders)) {
                if (w.book == book && w.rests()) {
                    match(w);
                }
            }
            triggerStops(book);
            publish(book);
        }
    }

    /** The book as the clients see it: the other traders' levels and the clients' resting orders. */
    private List<int[]> levels(TwsBook book, boolean bids, int rows) {
        TreeMap<Integer, Integer> merged = new TreeMap<>(bids ? book.bids : book.asks);
        for (Working w : orders) {
            if (w.book == book && w.rests() && w.isBuy() == bids) {
                merged.merge(w.limit(), w.remaining(), Integer::sum);
            }
        }
        List<int[]> levels = new ArrayList<>();
        for (Map.Entry<Integer, Integer> level : merged.entrySet()) {
            if (levels.size() < rows) {
                levels.add(new int[] {level.getKey(), level.getValue()});
            }
        }
        return levels;
    }

    /** Sends the changes of the book since the last time to the clients that watch it. */
    private void publish(TwsBook book) {
        for (Session s : sessions) {
            for (Map.Entry<Integer, TwsBook> quote : s.quotes.entrySet()) {
                if (quote.getValue() != book) {
                    continue;
                }
                int id = quote.getKey();
                int[] sent = s.quotesSent.computeIfAbsent(id, k -> new int[4]);
                int[] bid = levels(book, true, 1).get(0), ask = levels(book, false, 1).get(0);
                int[] now = new int[4];
                now[BID] = bid[0];
                now[BID_SIZE] = bid[1];
                now[ASK] = ask[0];
                now[ASK_SIZE] = ask[1];
                for (int field : new int[] {BID, ASK}) {
                    if (now[field] != sent[field]) {
                        s.send(new TwsWire.Out("tickPrice").add(id).add(field).add(book.price(now[field])).add(1));
                    }
                }
                for (int field : new int[] {BID_SIZE, ASK_SIZE}) {
                    if (now[field] != sent[field]) {
                        s.send(new TwsWire.Out("tickSize").add(id).add(field).add(now[field]));
                    }
                }
                s.quotesSent.put(id, now);
            }
            for (Map.Entry<Integer, TwsBook> depth : s.depth.entrySet()) {
                if (depth.getValue() != book) {
                    continue;
                }
                int id = depth.getKey();
                for (int side = 0; side <= 1; side++) {
                    List<int[]> now = levels(book, side == 1, s.depthRows.get(id));
                    sendDepth(s, id, side, book, s.depthSent.get(id).get(side), now);
                }
            }
        }
    }

    /**
     * Turns the sent rows into the new ones by position (side 1 bid, 0 ask): the vanished prices are deleted,
     * changed sizes updated, new prices inserted.
     */
    private void sendDepth(Session s, int id, int side, TwsBook book, List<int[]> sent, List<int[]> now) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            int price = sent.get(i)[0];
            if (now.stream().noneMatch(level -> level[0] == price)) {
                s.send(new TwsWire.Out("updateMktDepth").add(id).add(i).add(2).add(side).add(book.price(price)).add(0));
                sent.remove(i);
            }
        }
        for (int i = 0; i < now.size(); i++) {
            int[] level = now.get(i);
            if (i < sent.size() && sent.get(i)[0] == level[0]) {
                if (sent.get(i)[1] != level[1]) {
                    s.send(new TwsWire.Out("updateMktDepth").add(id).add(i).add(1).add(side)
                            .add(book.price(level[0])).add(level[1]));
                    sent.set(i, level);
                }
            } else {
                s.send(new TwsWire.Out("updateMktDepth").add(id).add(i).add(0).add(side).add(book.price(level[0]))
                        .add(level[1]));
                sent.add(i, level);
            }
        }
    }
}
