// Stand-in for dxFeed's servers as the program uses them: the token server (HTTP POST login, password, scope ->
// {"code":..,"token":..}), the instrument-profile file (HTTP GET /ipf.gz, gzip IPF text), and the feed and ORCS
// server (TCP text lines, see Wire) that checks the token of each connection, publishes the orders, trades, quotes
// (and composite BBO orders) of its markets to the subscribed connections, and answers candle, price-level and quote
// history requests from what it has published. Start: java stubs.dxfeed.DxFeedServer [--feed-port P] [--http-port P]
// [--user USER:PASSWORD]... [--step MS]; ports 0 or absent = free ports.
package stubs.dxfeed;

import com.dxfeed.event.candle.Candle;
import com.dxfeed.event.market.OrderSource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public final class DxFeedServer implements Closeable {
    static final String IPF_FIELDS = "TYPE,SYMBOL,DESCRIPTION,EXCHANGES,MULTIPLIER,PRICE_INCREMENTS,TRADING_HOURS";

    private final Map<String, DxMarket> markets = new LinkedHashMap<>();
    private final Map<String, String> users;
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> scope
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ServerSocket feedSocket;
    private final HttpServer http;
    private final ScheduledExecutorService stepper = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "dxFeed stand-in market");
        t.setDaemon(true);
        return t;
    });

    /** AAPL (NASDAQ stock, New York hours) and /ES (CME future, closed 21:00-22:00 UTC). */
    public static List<DxMarket> defaultMarkets() {
        return List.of(
                new DxMarket("AAPL", "STOCK", "Apple Inc. Common Stock", "XNAS", 0.01, 15000,
                        "NewYorkUS(rt=0300;0=p04000930r09301600a16002000)", OrderSource.NTV, 1),
                new DxMarket("/ES", "FUTURE", "E-Mini S&P 500", "XCME", 0.25, 18000,
                        "CME(0=r00002100r22002400)", OrderSource.GLBX, 2));
    }

    /** users: login -> password; stepMillis 0 = the market moves only through step(). */
    public DxFeedServer(int feedPort, int httpPort, Map<String, String> users, List<DxMarket> markets, long stepMillis)
            throws IOException {
        this.users = users;
        for (DxMarket market : markets) {
            this.markets.put(market.symbol, market);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        feedSocket = new ServerSocket(feedPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/token", this::token);
        http.createContext("/ipf.gz", this::ipf);
        http.start();
        Thread acceptor = new Thread(this::accept, "dxFeed stand-in feed server");
        acceptor.setDaemon(true);
        acceptor.start();
        if (stepMillis > 0) {
            stepper.scheduleAtFixedRate(this::step, stepMillis, stepMillis, TimeUnit.MILLISECONDS);
        }
    }

    public String feedAddress() {
        return "127.0.0.1:" + feedSocket.getLocalPort();
    }

    public String tokenUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/token";
    }

    public String ipfUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/ipf.gz";
    }

    public DxMarket market(String symbol) {
        return markets.get(symbol);
    }

    /** One move of each market, published to the connections subscribed to it. */
    public synchronized void step() {
        for (DxMarket market : markets.values()) {
            List<Object> events = market.step();
            for (Session session : sessions) {
                session.publish(market.symbol, events);
            }
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String login = form.getOrDefault("login", "");
        String reply;
        if (users.containsKey(login) && users.get(login).equals(form.getOrDefault("password", ""))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, form.getOrDefault("scope", ""));
            reply = "{\"code\":\"OK\",\"token\":\"" + token + "\"}";
        } else {
            reply = "{\"code\":\"INVALID_CREDENTIALS\",\"token\":null}";
        }
        send(exchange, reply.getBytes(StandardCharsets.UTF_8));
    }

    private void ipf(HttpExchange exchange) throws IOException {
        StringBuilder text = new StringBuilder();
        Map<String, Boolean> declared = new HashMap<>();
        for (DxMarket market : markets.values()) {
            if (declared.put(market.type, true) == null) {
                text.append('#').append(market.type).append("::=").append(IPF_FIELDS).append('\n');
            }
            text.append(market.profileLine()).append('\n');
        }
        text.append("##COMPLETE\n");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, gz.toByteArray());
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void accept() {
        while (!feedSocket.isClosed()) {
            try {
                Socket socket = feedSocket.accept();
                Thread t = new Thread(() -> serve(socket), "dxFeed stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                StandardCharsets.UTF_8))) {
            Session session = new Session(new PrintWriter(socket.getOutputStream(), false, StandardCharsets.UTF_8));
            String[] login = String.valueOf(in.readLine()).split(" ");
            if (login.length < 2 || !login[0].equals("LOGIN") || !tokens.containsKey(login[1])) {
                session.write("ERROR invalid token");
                return;
            }
            session.write("OK");
            sessions.add(session);
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    handle(session, line.split(" "));
                }
            } finally {
                sessions.remove(session);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized void handle(Session session, String[] f) {
        switch (f[0]) {
        case "SUB": {
            session.subscriptions.computeIfAbsent(f[1], k -> ConcurrentHashMap.newKeySet()).add(f[2]);
            if (f[1].equals("Candle")) {
                DxMarket market = markets.get(base(f[2]));
                if (market != null) {
                    List<Candle> candles = market.candles(periodMillis(f[2], "="), f.length > 3 ? Long.parseLong(f[3]) : 0);
                    session.write(candles, f[2]);
                }
            } else if (markets.containsKey(f[2])) {
                session.write(markets.get(f[2]).snapshot(f[1]), f[2]);
            }
            break;
        }
        case "UNSUB": {
            Set<String> symbols = session.subscriptions.get(f[1]);
            if (symbols != null) {
                symbols.remove(f[2]);
            }
            break;
        }
        case "CALL":
            call(session, f);
            break;
        default:
            break;
        }
    }

    // CALL ID getCandles CANDLE_SYMBOL SOURCE_ID FROM TO | CALL ID getQuotes CANDLE_SYMBOL FROM TO
    private void call(Session session, String[] f) {
        DxMarket market = markets.get(base(f[3]));
        if (market == null) {
            session.write("FAIL " + f[1] + " unknown symbol " + f[3]);
            return;
        }
        List<?> rows;
        if (f[2].equals("getCandles")) {
            rows = market.priceLevels(Integer.parseInt(f[4]), periodMillis(f[3], "gr="), Long.parseLong(f[5]),
                    Long.parseLong(f[6]));
        } else if (f[2].equals("getQuotes")) {
            rows = market.quotes(Long.parseLong(f[4]), Long.parseLong(f[5]));
        } else {
            session.write("FAIL " + f[1] + " unknown method " + f[2]);
            return;
        }
        StringBuilder out = new StringBuilder();
        for (Object row : rows) {
            out.append("R ").append(f[1]).append(' ').append(Wire.encode(market.symbol, row)).append('\n');
        }
        session.write(out + "END " + f[1]);
    }

    /** "AAPL{=1s,pl=0}" -> "AAPL". */
    private static String base(String candleSymbol) {
        int brace = candleSymbol.indexOf('{');
        return brace < 0 ? candleSymbol : candleSymbol.substring(0, brace);
    }

    /** The period after the key in the symbol's attributes: "=5s", "gr=5m", "=d" (no number = 1); 1 day if absent. */
    private static long periodMillis(String candleSymbol, String key) {
        int brace = candleSymbol.indexOf('{');
        if (brace >= 0) {
            for (String attribute : candleSymbol.substring(brace + 1, candleSymbol.length() - 1).split(",")) {
                if (attribute.startsWith(key)) {
                    String value = attribute.substring(key.length());
                    char unit = value.charAt(value.length() - 1);
                    long n = value.length() > 1 ? (long) Double.parseDouble(value.substring(0, value.length() - 1)) : 1;
                    return n * (unit == 's' ? 1000L : unit == 'm' ? 60_000L : unit == 'h' ? 3_600_000L : 86_400_000L);
                }
            }
        }
        return 86_400_000L;
    }

    private static final class Session {
        final PrintWriter out;
        final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

        Session(PrintWriter out) {
            this.out = out;
        }

        synchronized void write(String lines) {
            out.print(lines + "\n");
            out.flush();
        }

        /** The events as one batch. */
        void write(List<?> events, String symbol) {
            StringBuilder lines = new StringBuilder();
            for (Object event : events) {
                lines.append("E ").append(Wire.encode(symbol, event)).append('\n');
            }
            write(lines + ".");
        }

        void publish(String symbol, List<Object> events) {
            StringBuilder lines = new StringBuilder();
            for (Object event : events) {
                String type = event.getClass().getSimpleName();
                Set<String> symbols = subscriptions.get(type);
                if (symbols != null && symbols.contains(symbol)) {
                    lines.append("E ").append(Wire.encode(symbol, event)).append('\n');
                }
            }
            if (lines.length() > 0) {
                write(lines + ".");
            }
        }
    }

    @Override
    public void close() throws IOException {
        stepper.shutdownNow();
        http.stop(0);
        feedSocket.close();
    }

    public static void main(String[] args) throws Exception {
        int feedPort = 0;
        int httpPort = 0;
        long step = 200;
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
            case "--feed-port": feedPort = Integer.parseInt(args[++i]); break;
            case "--http-port": httpPort = Integer.parseInt(args[++i]); break;
            case "--step": step = Long.parseLong(args[++i]); break;
            case "--user": {
                String[] user = args[++i].split(":", 2);
                users.put(user[0], user.length > 1 ? user[1] : "");
                break;
            }
            default:
                System.err.println("unknown option " + args[i]);
                System.exit(2);
            }
        }
        if (users.isEmpty()) {
            users.put("demo", "demo");
            users.put("history", "");
        }
        DxFeedServer server = new DxFeedServer(feedPort, httpPort, users, defaultMarkets(), step);
        System.out.println("dxFeed stand-in: feed " + server.feedAddress() + ", token " + server.tokenUrl() + ", ipf "
                + server.ipfUrl() + ", users " + users.keySet() + ", symbols " + server.markets.keySet());
        System.out.println("start: velox.bookmap.Main --dxfeed " + server.feedAddress() + " --dxfeed-token "
                + server.tokenUrl() + " --dxfeed-ipf " + server.ipfUrl() + " --dxfeed-history-login history");
        Thread.currentThread().join();
    }
}
