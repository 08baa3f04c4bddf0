// Stand-in for CQG's WebAPI server (wss://api.cqg.com, wss://demoapi.cqg.com) that velox.bookmap's CQG connection
// (CqgProvider -> CqgWebApiAdapter -> OrderManager -> ApiClient -> ProtoWebSocket) talks to: a websocket on 127.0.0.1
// carrying one protobuf ClientMsg / ServerMsg (com.cqg.webapi.Proto, stubs/src/main/proto/webapi.proto) per binary
// frame. It checks the logon against its users (a second session of a user is refused unless it asks to drop the
// first), restores sessions by token, answers pings, information requests (symbol resolution, accounts, last statement
// balances, currency rates), market data subscriptions, time-and-sales and time-bar requests from its market
// (CqgMarket), and trade subscriptions and order requests from its accounts (CqgTrading).
// Start: java -cp ... stubs.cqg.CqgServer [PORT [USER PASSWORD]]   (default 8765 demo demo; then Main --cqg ws://127.0.0.1:PORT/)
package stubs.cqg;

import com.cqg.webapi.Proto.ClientMsg;
import com.cqg.webapi.Proto.InformationReport;
import com.cqg.webapi.Proto.InformationRequest;
import com.cqg.webapi.Proto.LoggedOff;
import com.cqg.webapi.Proto.Logon;
import com.cqg.webapi.Proto.LogonResult;
import com.cqg.webapi.Proto.MarketDataSubscription;
import com.cqg.webapi.Proto.OrderRequest;
import com.cqg.webapi.Proto.Ping;
import com.cqg.webapi.Proto.RestoreSessionResult;
import com.cqg.webapi.Proto.ServerMsg;
import com.cqg.webapi.Proto.TimeAndSalesReport;
import com.cqg.webapi.Proto.TimeAndSalesRequest;
import com.cqg.webapi.Proto.TimeBarReport;
import com.cqg.webapi.Proto.TimeBarRequest;
import com.cqg.webapi.Proto.TradeSubscription;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class CqgServer extends WebSocketServer {

    /** A logged-on user: survives its socket so that the client can restore it by token. */
    static final class Session {
        final String user;
        final String token = UUID.randomUUID().toString();
        WebSocket socket;
        final Map<Integer, Integer> marketDataLevels = new HashMap<>();
        final Set<Integer> tradeAccounts = new HashSet<>();

        Session(String user, WebSocket socket) {
            this.user = user;
            this.socket = socket;
        }

        void send(ServerMsg message) {
            try {
                if (socket != null && socket.isOpen()) {
                    socket.send(message.toByteArray());
                }
            } catch (WebsocketNotConnectedException e) {
                // closed meanwhile: the session waits for a restore
            }
        }
    }

    private final Map<String, String> passwords;
    /** Times on the wire are milliseconds from this instant (the base time sent at logon). */
    final long baseTime = System.currentTimeMillis() / 1000 * 1000;
    final CqgMarket market = new CqgMarket(this);
    final CqgTrading trading = new CqgTrading(this);
    private final List<Session> sessions = new ArrayList<>();
    private final Map<WebSocket, Session> sessionsBySocket = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /** Guards all state (not the server's own monitor, which its stop() holds while waiting for its thread). */
    private final Object lock = new Object();

    public CqgServer(int port, Map<String, String> passwords) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.passwords = passwords;
        for (String user : passwords.keySet()) {
            trading.openAccount(user);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        CqgServer server = new CqgServer(port, Map.of(args.length > 2 ? args[1] : "demo", args.length > 2 ? args[2] : "demo"));
        server.startAndWait(200);
        System.out.println("CQG stand-in listening on ws://127.0.0.1:" + port + "/");
    }

    /** Starts listening, returns once the port accepts connections; the market then moves every stepMillis. */
    public void startAndWait(long stepMillis) throws InterruptedException {
        start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", getPort())) {
                break;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        timer.scheduleAtFixedRate(this::step, stepMillis, stepMillis, TimeUnit.MILLISECONDS);
        timer.scheduleAtFixedRate(this::ping, 10, 10, TimeUnit.SECONDS);
    }

    public void shutdown() throws IOException, InterruptedException {
        timer.shutdownNow();
        // stop() waits for the server's thread with no limit: a thread of its own, waited for a few seconds at most
        Thread stopper = new Thread(() -> {
            try {
                stop();
            } catch (IOException | InterruptedException e) {
                // the port is closed or the wait ended: nothing left to do
            }
        }, "cqg-stand-in-stop");
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(5000);
    }

    long now() {
        return System.currentTimeMillis() - baseTime;
    }

    private void step() {
        synchronized (lock) {
            try {
                market.step();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void ping() {
        synchronized (lock) {
            ServerMsg ping = ServerMsg.newBuilder().setPing(Ping.newBuilder().setPingUtcTime(now())).build();
            for (Session session : sessions) {
                session.send(ping);
            }
        }
    }

    /** Sessions that asked for market data of the contract at this level or above. */
    List<Session> marketDataSessions(int contractId, int level) {
        List<Session> result = new ArrayList<>();
        for (Session session : sessions) {
            if (session.marketDataLevels.getOrDefault(contractId, 0) >= level) {
                result.add(session);
            }
        }
        return result;
    }

    /** Sends to every session that subscribed to the trades of the account. */
    void sendToAccount(int accountId, ServerMsg message) {
        for (Session session : sessions) {
            if (session.tradeAccounts.contains(accountId)) {
                session.send(message);
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            Session session = sessionsBySocket.remove(conn);
            if (session != null) {
                session.socket = null;
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.close(1003, "binary frames only");
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        synchronized (lock) {
            handle(conn, bytes);
        }
    }

    private void handle(WebSocket conn, ByteBuffer bytes) {
        ClientMsg message;
        try {
            message = ClientMsg.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            conn.close(1002, "not a ClientMsg: " + e.getMessage());
            return;
        }
        if (message.hasLogon()) {
            logon(conn, message.getLogon());
            return;
        }
        if (message.hasRestoreSession()) {
            restore(conn, message.getRestoreSession().getSessionToken());
            return;
        }
        Session session = sessionsBySocket.get(conn);
        if (session == null) {
            // nothing but a logon is answered before the logon
            return;
        }
        if (message.hasLogoff()) {
            session.send(ServerMsg.newBuilder().setLoggedOff(LoggedOff.newBuilder()
                    .setLogoffReason(LoggedOff.LogoffReason.BY_REQUEST_VALUE).setTextMessage("Logged off")).build());
            sessions.remove(session);
            sessionsBySocket.remove(conn);
            conn.close(1000, "logged off");
            return;
        }
        for (InformationRequest request : message.getInformationRequestList()) {
            session.send(ServerMsg.newBuilder().addInformationReport(inform(session, request)).build());
        }
        for (MarketDataSubscription subscription : message.getMarketDataSubscriptionList()) {
            if (market.contract(subscription.getContractId()) == null) {
                continue;
            }
            if (subscription.getLevel() == 0) {
                session.marketDataLevels.remove(subscription.getContractId());
            } else {
                session.marketDataLevels.put(subscription.getContractId(), subscription.getLevel());
                session.send(ServerMsg.newBuilder()
                        .addRealTimeMarketData(market.snapshot(subscription.getContractId(), subscription.getLevel())).build());
            }
        }
        for (TimeAndSalesRequest request : message.getTimeAndSalesRequestList()) {
            session.send(ServerMsg.newBuilder().addTimeAndSalesReport(TimeAndSalesReport.newBuilder()
                    .setRequestId(request.getRequestId())
                    .setResultCode(0)
                    .addAllQuote(market.trades(request.getTimeAndSalesParameters().getContractId(),
                            request.getTimeAndSalesParameters().getFromUtcTime()))).build());
        }
        for (TimeBarRequest request : message.getTimeBarRequestList()) {
            session.send(ServerMsg.newBuilder().addTimeBarReport(TimeBarReport.newBuilder()
                    .setRequestId(request.getRequestId())
                    .setStatusCode(0)
                    .addAllTimeBar(market.dailyBars(request.getTimeBarParameters().getContractId(),
                            request.getTimeBarParameters().getFromUtcTime()))).build());
        }
        for (TradeSubscription subscription : message.getTradeSubscriptionList()) {
            if (!trading.isAccountOf(session.user, subscription.getAccountId())) {
                continue;
            }
            if (subscription.getSubscribe()) {
                session.tradeAccounts.add(subscription.getAccountId());
                session.send(trading.snapshot(subscription.getAccountId()));
            } else {
                session.tradeAccounts.remove(subscription.getAccountId());
            }
        }
        for (OrderRequest request : message.getOrderRequestList()) {
            trading.handle(session.user, request);
        }
    }

    private void logon(WebSocket conn, Logon logon) {
        String password = passwords.get(logon.getUserName());
        LogonResult.Builder result = LogonResult.newBuilder();
        List<Session> active = new ArrayList<>();
        for (Session session : sessions) {
            if (session.user.equals(logon.getUserName()) && session.socket != null) {
                active.add(session);
            }
        }
        if (password == null || !password.equals(logon.getPassword())) {
            result.setResultCode(LogonResult.ResultCode.FAILURE_VALUE).setTextMessage("Wrong user name or password.");
        } else if (!active.isEmpty() && !logon.getDropConcurrentSession()) {
            result.setResultCode(LogonResult.ResultCode.CONCURRENT_SESSION_VALUE)
                    .setTextMessage("User " + logon.getUserName() + " is already logged on in another session.");
        } else {
            for (Session old : active) {
                old.send(ServerMsg.newBuilder().setLoggedOff(LoggedOff.newBuilder()
                        .setLogoffReason(LoggedOff.LogoffReason.FORCED_VALUE)
                        .setTextMessage("Logged off by a new session of the same user.")).build());
                sessions.remove(old);
                sessionsBySocket.remove(old.socket);
                old.socket.close(1000, "session dropped");
            }
            Session session = new Session(logon.getUserName(), conn);
            sessions.add(session);
            sessionsBySocket.put(conn, session);
            result.setResultCode(LogonResult.ResultCode.SUCCESS_VALUE)
                    .setSessionToken(session.token)
                    .setBaseTime(Instant.ofEpochMilli(baseTime).toString());
        }
        conn.send(ServerMsg.newBuilder().setLogonResult(result).build().toByteArray());
    }

    private void restore(WebSocket conn, String token) {
        RestoreSessionResult.Builder result = RestoreSessionResult.newBuilder()
                .setResultCode(RestoreSessionResult.ResultCode.FAILURE_VALUE);
        for (Session session : sessions) {
            if (session.token.equals(token) && session.socket == null) {
                session.socket = conn;
                session.marketDataLevels.clear();
                session.tradeAccounts.clear();
                sessionsBySocket.put(conn, session);
                result.setResultCode(RestoreSessionResult.ResultCode.SUCCESS_VALUE)
                        .setBaseTime(Instant.ofEpochMilli(baseTime).toString());
            }
        }
        conn.send(ServerMsg.newBuilder().setRestoreSessionResult(result).build().toByteArray());
    }

    private InformationReport inform(Session session, InformationRequest request) {
        InformationReport.Builder report = InformationReport.newBuilder().setId(request.getId()).setStatusCode(0);
        if (request.hasSymbolResolutionRequest()) {
            String symbol = request.getSymbolResolutionRequest().getSymbol();
            CqgMarket.Contract contract = market.resolve(symbol);
            if (contract == null) {
                return report.setStatusCode(104).setTextMessage("Unknown symbol " + symbol).build();
            }
            report.setSymbolResolutionReport(
                    com.cqg.webapi.Proto.SymbolResolutionReport.newBuilder().setContractMetadata(contract.metadata));
        } else if (request.hasAccountsRequest()) {
            report.setAccountsReport(trading.accounts(session.user));
        } else if (request.hasLastStatementBalancesRequest()) {
            report.setLastStatementBalancesReport(trading.balances(session.user));
        } else if (request.hasCurrencyRatesRequest()) {
            report.setCurrencyRatesReport(trading.currencyRates());
        } else {
            report.setStatusCode(101).setTextMessage("Request not supported");
        }
        return report.build();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("CQG stand-in: " + ex);
    }
}
