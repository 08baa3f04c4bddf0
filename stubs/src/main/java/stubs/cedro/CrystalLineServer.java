// Stand-in for Cedro's Crystal market-data server (datafeedcd3.cedrotech.com:81), served on 127.0.0.1 for
// CommandConnection: a text line server (the client speaks Telnet, plain lines here). Login: greeting, client name,
// "Username:" / "Password:" prompts, then "You are connected" or "Invalid login". Commands: sqt SYMBOL (instrument
// fields, T: reply), bqt / ubq SYMBOL (order book snapshot and updates, B: lines), gqt / uqt SYMBOL (trades, V: lines),
// SYN (answered ACK). The server sends SYN now and then. Unknown symbols get "E:2:COMMAND:SYMBOL".
package stubs.cedro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CrystalLineServer {
    private final CedroMarket market;
    private final String user;
    private final String password;
    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final long synMillis;

    public CrystalLineServer(CedroMarket market, int port, String user, String password, long synMillis) throws IOException {
        this.market = market;
        this.user = user;
        this.password = password;
        this.synMillis = synMillis;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "crystal-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread session = new Thread(() -> serve(socket), "crystal-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Set<String> books = ConcurrentHashMap.newKeySet();
        Set<String> trades = ConcurrentHashMap.newKeySet();
        OutputStream out;
        Consumer<String> feed = null;
        Thread syn = null;
        try (Socket s = socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1))) {
            out = s.getOutputStream();
            send(out, "Cedro Crystal stand-in");
            String clientName = readLine(in);
            send(out, "Username:");
            String givenUser = readLine(in);
            send(out, "Password:");
            String givenPassword = readLine(in);
            if (clientName == null || !user.equals(givenUser) || !password.equals(givenPassword)) {
                send(out, "Invalid login");
                return;
            }
            send(out, "You are connected");
            feed = line -> {
                String symbol = line.split(":")[1];
                if (line.startsWith("B:") ? books.contains(symbol) : trades.contains(symbol)) {
                    send(out, line);
                }
            };
            market.feed.add(feed);
            syn = new Thread(() -> {
                try {
                    while (synMillis > 0) {
                        Thread.sleep(synMillis);
                        send(out, "SYN");
                    }
                } catch (InterruptedException e) {
                    // session over
                }
            }, "crystal-syn");
            syn.setDaemon(true);
            syn.start();
            String line;
            while ((line = readLine(in)) != null) {
                command(out, line.split("\\s+"), books, trades);
            }
        } catch (IOException e) {
            // client gone
        } finally {
            if (feed != null) {
                market.feed.remove(feed);
            }
            if (syn != null) {
                syn.interrupt();
            }
            clients.remove(socket);
        }
    }

    private void command(OutputStream out, String[] words, Set<String> books, Set<String> trades) {
        String command = words[0].toLowerCase();
        if (command.equals("syn")) {
            send(out, "ACK");
            return;
        }
        if (words.length < 2) {
            send(out, "E:1:" + words[0]);
            return;
        }
        String symbol = words[1].toUpperCase();
        synchronized (market) {
            CedroMarket.Instrument instrument = market.instrument(symbol);
            if (instrument == null && !command.startsWith("u")) {
                send(out, "E:2:" + command + ":" + symbol);
                return;
            }
            switch (command) {
                case "sqt":
                    send(out, instrument.quoteLine());
                    break;
                case "bqt":
                    books.add(symbol);
                    for (boolean buy : new boolean[] {true, false}) {
                        List<CedroMarket.Order> side = instrument.side(buy);
                        for (int position = 0; position < side.size(); position++) {
                            send(out, CedroMarket.addLine(side.get(position), position));
                        }
                    }
                    send(out, "B:" + symbol + ":E");
                    break;
                case "gqt":
                    trades.add(symbol);
                    instrument.trades.forEach(trade -> send(out, trade));
                    send(out, "V:" + symbol + ":E");
                    break;
                case "ubq":
                    books.remove(symbol);
                    break;
                case "uqt":
                    trades.remove(symbol);
                    break;
                default:
                    send(out, "E:1:" + command);
            }
        }
    }

    /** Reads a line as the Telnet client writes it (CR NUL / CR LF endings); null at the end of the stream. */
    private static String readLine(BufferedReader in) throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                return null;
            }
            line = line.replace("\0", "").trim();
        } while (line.isEmpty());
        return line;
    }

    private static void send(OutputStream out, String line) {
        synchronized (out) {
            try {
                out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                // the reader side notices the closed socket
            }
        }
    }
}
