// Stand-in for DTN IQConnect, the local IQFeed client program that velox.bookmap's IQFeed connection
// (AdminConnection, Level1Connection, Level2Connection, LookupConnection) talks to: CRLF-ended CSV lines on four
// ports of 127.0.0.1. Admin: checks the login id and password it receives and reports "Connected" / "Not Connected"
// in its stats lines. Level 1: F/P/Q lines in the field order the client selected, "n,SYMBOL" for symbols it does not
// hold. Level 2: 2/Z rows MDnn of its books. Lookup: HTD tick history and HDX daily bars made from the trades it has
// sent. Its small market (books of 10 levels a side) trades once per symbol at each step.
// Start: java -cp ... stubs.iqfeed.IqConnect [USER PASSWORD [ADMIN_PORT LEVEL1_PORT LEVEL2_PORT LOOKUP_PORT]]
package stubs.iqfeed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IqConnect implements Closeable {

    public static final int[] DEFAULT_PORTS = {9300, 5009, 9200, 9100};
    static final int ADMIN = 0, LEVEL1 = 1, LEVEL2 = 2, LOOKUP = 3;
    static final String PROTOCOL = "5.1";
    static final long STATS_MILLIS = 200;

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter TIME_OF_DAY =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.US).withZone(ZoneOffset.UTC);

    /** One trade of the market, as sent on level 1 and kept for the lookups. */
    public static final class Trade {
        public final long time;
        public final double price;
        public final int size;
        public final double bid;
        public final double ask;
        public final long tickId;
        public final long totalVolume;

        Trade(long time, double price, int size, double bid, double ask, long tickId, long totalVolume) {
            this.time = time;
            this.price = price;
            this.size = size;
            this.bid = bid;
            this.ask = ask;
            this.tickId = tickId;
            this.totalVolume = totalVolume;
        }
    }

    /** The book and the trades of one symbol. Prices are whole ticks; level 0 is the best. */
    public static final class Market {
        public static final int LEVELS = 10;
        public final String symbol;
        public final String exchange;
        public final String name;
        public final double tick;
        private int bestBid;
        private final int[] bids = new int[LEVELS];
        private final int[] asks = new int[LEVELS];
        private final List<Trade> trades = new ArrayList<>();
        private final Random random = new Random();

        Market(String symbol, String exchange, String name, double tick, int bestBid) {
            this.symbol = symbol;
            this.exchange = exchange;
            this.name = name;
            this.tick = tick;
            this.bestBid = bestBid;
            for (int i = 0; i < LEVELS; i++) {
                bids[i] = freshSize();
                asks[i] = freshSize();
            }
            trade(random.nextBoolean());
        }

        private int freshSize() {
            return 1 + random.nextInt(20);
        }

        /** Takes 1-5 from the best level of one side; an emptied best level moves the book one tick. */
        private Trade trade(boolean buy) {
            int[] side = buy ? asks : bids;
            int size = Math.min(1 + random.nextInt(5), side[0]);
            double price = price(buy ? bestBid + 1 : bestBid);
            side[0] -= size;
            if (side[0] == 0) {
                int[] other = buy ? bids : asks;
                System.arraycopy(side, 1, side, 0, LEVELS - 1);
                side[LEVELS - 1] = freshSize();
                System.arraycopy(other, 0, other, 1, LEVELS - 1);
                other[0] = freshSize();
                bestBid += buy ? 1 : -1;
            }
            long volume = trades.isEmpty() ? size : trades.get(trades.size() - 1).totalVolume + size;
            Trade trade = new Trade(System.currentTimeMillis(), price, size, bidPrice(0), askPrice(0),
                    trades.size() + 1, volume);
            trades.add(trade);
            return trade;
        }

        double price(int ticks) {
            return ticks * tick;
        }

        public synchronized double bidPrice(int level) {
            return price(bestBid - level);
        }

        public synchronized double askPrice(int level) {
            return price(bestBid + 1 + level);
        }

        public synchronized int bidSize(int level) {
            return bids[level];
        }

        public synchronized int askSize(int level) {
            return asks[level];
        }

        public synchronized List<Trade> trades() {
            return new ArrayList<>(trades);
        }

        String row(int level) {
            return symbol + ",MD" + String.format("%02d", level + 1) + "," + format(bidPrice(level)) + ","
                    + format(askPrice(level)) + "," + bids[level] + "," + asks[level];
        }
    }

    /** A program connected on one of the ports. */
    private final class Client implements Runnable {
        final int channel;
        final Socket socket;
        final Writer writer;
        final Set<String> watched = ConcurrentHashMap.newKeySet();
        volatile List<String> fields = List.of("Symbol");
        volatile String loginId = "";
        volatile String password = "";
        volatile boolean loggedIn;

        Client(int channel, Socket socket) throws IOException {
            this.channel = channel;
            this.socket = socket;
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
        }

        void send(String line) {
            synchronized (writer) {
                try {
                    writer.write(line + "\r\n");
                    writer.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        handle(this, line);
                    }
                }
            } catch (IOException e) {
                // the program went away
            }
            close();
        }

        void sendStats() {
            while (!socket.isClosed()) {
                send("S,STATS,127.0.0.1," + socket.getLocalPort() + "," + markets.size() + "," + clients.size() + ","
                        + (loggedIn ? "Connected" : "Not Connected") + "," + loginId + ",");
                try {
                    Thread.sleep(STATS_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private final String loginId;
    private final String password;
    private final Map<String, Market> markets = new LinkedHashMap<>();
    private final ServerSocket[] servers = new ServerSocket[4];
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    /** Listens on the given ports of 127.0.0.1 (0: a free one); steps the market every stepMillis (0: never). */
    public IqConnect(String loginId, String password, int[] ports, long stepMillis) throws IOException {
        this.loginId = loginId;
        this.password = password;
        markets.put("ES", new Market("ES", "CME", "E-MINI S&P 500", 0.25, 18000));
        markets.put("AAPL", new Market("AAPL", "NASDAQ", "APPLE INC", 0.01, 18000));
        for (int channel = ADMIN; channel <= LOOKUP; channel++) {
            ServerSocket server = new ServerSocket(ports[channel], 50, InetAddress.getLoopbackAddress());
            servers[channel] = server;
            int c = channel;
            daemon(() -> accept(c, server));
        }
        if (stepMillis > 0) {
            daemon(() -> {
                while (!closed) {
                    try {
                        Thread.sleep(stepMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                    step();
                }
            });
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String user = args.length > 1 ? args[0] : "demo";
        String password = args.length > 1 ? args[1] : "demo";
        int[] ports = DEFAULT_PORTS.clone();
        for (int i = 0; i < 4 && i + 2 < args.length; i++) {
            ports[i] = Integer.parseInt(args[i + 2]);
        }
        IqConnect iqConnect = new IqConnect(user, password, ports, 500);
        System.out.println("IQConnect stand-in: admin " + ports[ADMIN] + ", level 1 " + ports[LEVEL1] + ", level 2 "
                + ports[LEVEL2] + ", lookup " + ports[LOOKUP] + "; login " + user + " / " + password + "; symbols "
                + String.join(" ", iqConnect.markets.keySet()));
        Thread.currentThread().join(); // serves until killed
    }

    public int[] ports() {
        return Arrays.stream(servers).mapToInt(ServerSocket::getLocalPort).toArray();
    }

    public Market market(String symbol) {
        return markets.get(symbol);
    }

    /** One trade in each market, sent to the programs watching it. */
    public synchronized void step() {
        for (Market market : markets.values()) {
            synchronized (market) {
                String[] rowsBefore = new String[Market.LEVELS];
                for (int i = 0; i < Market.LEVELS; i++) {
                    rowsBefore[i] = market.row(i);
                }
                String quoteBefore = market.bidPrice(0) + " " + market.bidSize(0);
                String askBefore = market.askPrice(0) + " " + market.askSize(0);
                Trade trade = market.trade(market.random.nextBoolean());
                String contents = "C" + (quoteBefore.equals(market.bidPrice(0) + " " + market.bidSize(0)) ? "" : "b")
                        + (askBefore.equals(market.askPrice(0) + " " + market.askSize(0)) ? "" : "a");
                List<Integer> changed = new ArrayList<>();
                for (int i = 0; i < Market.LEVELS; i++) {
                    if (!rowsBefore[i].equals(market.row(i))) {
                        changed.add(i);
                    }
                }
                for (Client client : clients) {
                    if (!client.watched.contains(market.symbol)) {
                        continue;
                    }
                    if (client.channel == LEVEL1) {
                        client.send(level1Line(client, "Q", contents, market, trade));
                    } else if (client.channel == LEVEL2) {
                        for (int i = 0; i < changed.size(); i++) {
                            client.send(level2Line("Z", market, changed.get(i), i == changed.size() - 1));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException | NullPointerException e) {
                // closing anyway
            }
        }
        for (Client client : clients) {
            client.close();
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "IQConnect stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(int channel, ServerSocket server) {
        while (!closed) {
            try {
                Client client = new Client(channel, server.accept());
                clients.add(client);
                daemon(client);
                if (channel == ADMIN) {
                    daemon(client::sendStats);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Client client, String line) {
        String[] f = line.split(",", -1);
        if (f[0].equals("S") && f.length > 2) {
            switch (f[1]) {
                case "SET PROTOCOL":
                    client.send(f[2].equals(PROTOCOL) ? "S,CURRENT PROTOCOL," + PROTOCOL : "E," + f[2] + " not supported,");
                    return;
                case "SET LOGINID":
                    client.loginId = f[2];
                    return;
                case "SET PASSWORD":
                    client.password = f[2];
                    return;
                case "SELECT UPDATE FIELDS":
                    client.fields = Arrays.asList(f).subList(2, f.length);
                    return;
                default:
                    return; // SET CLIENT NAME, REGISTER CLIENT APP: nothing to answer
            }
        }
        if (line.equals("S,CONNECT")) {
            client.loggedIn = loginId.equals(client.loginId) && password.equals(client.password);
            return;
        }
        if (client.channel == LOOKUP) {
            lookup(client, f);
            return;
        }
        String symbol = line.substring(1);
        Market market = markets.get(symbol);
        if (line.startsWith("r")) {
            client.watched.remove(symbol);
        } else if (line.startsWith("w") && market == null) {
            client.send("n," + symbol + ",");
        } else if (line.startsWith("w")) {
            synchronized (this) {
                synchronized (market) {
                    client.watched.add(symbol);
                    List<Trade> trades = market.trades;
                    Trade last = trades.get(trades.size() - 1);
                    if (client.channel == LEVEL1) {
                        String[] fundamental = new String[26];
                        Arrays.fill(fundamental, "");
                        fundamental[0] = "F";
                        fundamental[1] = symbol;
                        fundamental[2] = market.exchange;
                        fundamental[24] = market.name;
                        client.send(String.join(",", fundamental));
                        client.send(level1Line(client, "P", "ba", market, last));
                    } else if (client.channel == LEVEL2) {
                        for (int i = 0; i < Market.LEVELS; i++) {
                            client.send(level2Line("2", market, i, i == Market.LEVELS - 1));
                        }
                    }
                }
            }
        }
    }

    /** A level-1 line with the fields the client selected, in its order. */
    private static String level1Line(Client client, String type, String contents, Market market, Trade last) {
        StringBuilder line = new StringBuilder(type);
        List<Trade> trades = market.trades;
        for (String field : client.fields) {
            line.append(',').append(level1Field(field, contents, market, last, trades));
        }
        return line.append(',').toString();
    }

    private static String level1Field(String field, String contents, Market market, Trade last, List<Trade> trades) {
        String now = TIME_OF_DAY.format(Instant.now());
        switch (field) {
            case "Symbol":
                return market.symbol;
            case "Message Contents":
                return contents;
            case "Bid":
                return format(market.bidPrice(0));
            case "Bid Size":
                return Integer.toString(market.bidSize(0));
            case "Ask":
                return format(market.askPrice(0));
            case "Ask Size":
                return Integer.toString(market.askSize(0));
            case "Bid TimeMS":
            case "Ask TimeMS":
                return now;
            case "Most Recent Trade":
            case "Extended Trade":
            case "Close":
                return format(last.price);
            case "Most Recent Trade Size":
            case "Extended Trade Size":
                return Integer.toString(last.size);
            case "Most Recent Trade TimeMS":
                return TIME_OF_DAY.format(Instant.ofEpochMilli(last.time));
            case "Most Recent Trade Market Center":
                return market.exchange;
            case "Total Volume":
                return Long.toString(last.totalVolume);
            case "Open":
                return format(trades.get(0).price);
            case "High":
                return format(trades.stream().mapToDouble(t -> t.price).max().getAsDouble());
            case "Low":
                return format(trades.stream().mapToDouble(t -> t.price).min().getAsDouble());
            case "TickID":
                return Long.toString(last.tickId);
            default:
                return ""; // Most Recent Trade Conditions and fields the stand-in does not keep
        }
    }

    /** A level-2 row: symbol, MDnn, bid, ask, bid size, ask size, time, date, -, -, bid valid, ask valid, last. */
    private static String level2Line(String type, Market market, int level, boolean lastInGroup) {
        Instant now = Instant.now();
        return type + "," + market.row(level) + "," + TIME_OF_DAY.format(now) + ","
                + LocalDate.ofInstant(now, ZoneOffset.UTC) + ",,,T,T," + (lastInGroup ? "T" : "F") + ",";
    }

    private void lookup(Client client, String[] f) {
        boolean history = f[0].equals("HTD") && f.length > 7;
        boolean daily = f[0].equals("HDX") && f.length > 4;
        if (!history && !daily) {
            client.send("E,Unknown command " + f[0] + ",");
            return;
        }
        String requestId = history ? f[7] : f[4];
        Market market = markets.get(f[1]);
        if (market == null) {
            client.send(requestId + ",E,Invalid symbol.,");
        } else if (history) {
            LocalDate from = LocalDate.now(ZoneOffset.UTC).minusDays(Integer.parseInt(f[2]) - 1);
            for (Trade t : market.trades()) {
                if (!LocalDate.ofInstant(Instant.ofEpochMilli(t.time), ZoneOffset.UTC).isBefore(from)) {
                    client.send(requestId + "," + TIME.format(Instant.ofEpochMilli(t.time)) + "," + format(t.price)
                            + "," + t.size + "," + t.totalVolume + "," + format(t.bid) + "," + format(t.ask) + ","
                            + t.tickId + ",");
                }
            }
        } else {
            TreeMap<LocalDate, List<Trade>> days = new TreeMap<>();
            for (Trade t : market.trades()) {
                days.computeIfAbsent(LocalDate.ofInstant(Instant.ofEpochMilli(t.time), ZoneOffset.UTC),
                        d -> new ArrayList<>()).add(t);
            }
            int count = 0;
            for (Map.Entry<LocalDate, List<Trade>> day : days.descendingMap().entrySet()) {
                if (count++ == Integer.parseInt(f[2])) {
                    break;
                }
                List<Trade> ts = day.getValue();
                double high = ts.stream().mapToDouble(t -> t.price).max().getAsDouble();
                double low = ts.stream().mapToDouble(t -> t.price).min().getAsDouble();
                long volume = ts.stream().mapToLong(t -> t.size).sum();
                client.send(requestId + "," + day.getKey() + "," + format(high) + "," + format(low) + ","
                        + format(ts.get(0).price) + "," + format(ts.get(ts.size() - 1).price) + "," + volume + ",0,");
            }
        }
        client.send(requestId + ",!ENDMSG!,");
    }

    static String format(double price) {
        return String.format(Locale.US, "%.2f", price);
    }
}
