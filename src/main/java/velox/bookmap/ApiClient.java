/*
 * Keeps one WebSocket session with a trading server: it opens the socket, logs on or restores a
 * session, answers pings, reconnects after drops and follows redirects. Outgoing requests take ids
 * from a shared counter and are registered with a MessageDispatcher, which routes the server's
 * replies to market data, trading and report listeners. Session events go to SessionListeners
 * instead. The socket calls back into onConnected, onServerMessage, onDisconnected and onError,
 * and a background thread sends a ping after each two-second stretch with nothing received. The
 * stored session token decides whether a new socket restores the old session or logs on afresh.
 * connect must run first so that a socket exists for requests to be sent on.
 */
package velox.bookmap;

import com.cqg.webapi.Proto.AccountsRequest;
import com.cqg.webapi.Proto.ClientMsg;
import com.cqg.webapi.Proto.CurrencyRatesRequest;
import com.cqg.webapi.Proto.InformationRequest;
import com.cqg.webapi.Proto.LastStatementBalancesRequest;
import com.cqg.webapi.Proto.LoggedOff;
import com.cqg.webapi.Proto.Logoff;
import com.cqg.webapi.Proto.Logon;
import com.cqg.webapi.Proto.LogonResult;
import com.cqg.webapi.Proto.MarketDataSubscription;
import com.cqg.webapi.Proto.OrderRequest;
import com.cqg.webapi.Proto.Ping;
import com.cqg.webapi.Proto.Pong;
import com.cqg.webapi.Proto.RestoreSession;
import com.cqg.webapi.Proto.RestoreSessionResult;
import com.cqg.webapi.Proto.ServerMsg;
import com.cqg.webapi.Proto.SymbolResolutionRequest;
import com.cqg.webapi.Proto.TimeAndSalesParameters;
import com.cqg.webapi.Proto.TimeAndSalesRequest;
import com.cqg.webapi.Proto.TimeBarParameters;
import com.cqg.webapi.Proto.TimeBarRequest;
import com.cqg.webapi.Proto.TradeSubscription;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import velox.api.layer1.common.Log;

public final class ApiClient implements ConnectionListener {

    /**
     * Copied into the Logon message on each fresh logon; a session restore does not use it.
     */
    private final boolean dropConcurrentSession;

    /**
     * Holds the pending requests keyed by id and all non-session listeners; every server message
     * without a logon result, logoff, restore result or ping goes through it.
     */
    private final MessageDispatcher dispatcher = new MessageDispatcher();

    private final LinkedList<SessionListener> sessionListeners = new LinkedList<>();

    private final String userName;
    private final String password;

    /**
     * Replaced by handleRedirect; each socket made by startConnection uses the current value.
     */
    private URI uri;
    /**
     * Null means no socket. isConnected checks only this field, so it is true from connect until
     * closeConnection, even while the handshake is still pending.
     */
    private ProtoWebSocket connection;
    /**
     * Set by a successful LogonResult. While it is non-null, onConnected sends RestoreSession
     * instead of Logon and onDisconnected reconnects instead of closing. It is cleared by
     * closeConnection, a redirect, a server logoff or a failed restore.
     */
    private String sessionToken;
    /**
     * Source of request ids. It is pre-incremented, so the first id after a reset is 1. It is
     * reset to 0 on logon or restore success, redirect, server logoff and close.
     */
    private int requestCounter;

    private Thread pingThread = null;
    /**
     * Written by the socket callback and read by the ping thread, hence volatile; true means a
     * server message arrived since the ping thread's last check.
     */
    private volatile boolean messageReceived = false;
    /**
     * Set by onDisconnected and cleared once onConnected has told listeners the link is back;
     * while it is set, onError mutes the listed network errors.
     */
    private boolean wasDisconnected =  false;
    /**
     * True from the moment onConnected sends Logon or RestoreSession, before any result arrives;
     * it gates pings and the onDisconnected notification.
     */
    private boolean loggedOn = false;

    public ApiClient(URI uri, String userName, String password, boolean dropConcurrentSession) {
        this.userName = userName;
        this.password = password;
        this.dropConcurrentSession = dropConcurrentSession;
        this.uri = uri;
        this.sessionToken = null;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /**
     * Does nothing if a socket already exists, so a second call opens no second connection; each
     * call that opens a socket also restarts the ping thread.
     */
    public void connect() {
        if (isConnected()) {
            return;
        }

        startConnection();
        startPingThread();
    }

    /**
     * A Logoff is sent only while a socket exists, and a socket that is no longer open is logged
     * and ignored so the cleanup below still runs. closeConnection then clears the token, so even
     * a later onDisconnected would close rather than reconnect.
     */
    public void logoff() {
        if (isConnected()) {
            Logoff logoff = Logoff.newBuilder().build();
            ClientMsg message = ClientMsg.newBuilder().setLogoff(logoff).build();
            try {
                connection.send(message);
            }
            catch (WebsocketNotConnectedException e) {
                Log.warn("error while closing session: ", e);
            }
        }

        stopPingThread();
        closeConnection();
    }

    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    public void addMarketDataListener(MarketDataListener listener) {
        dispatcher.addMarketDataListener(listener);
    }

    public void removeMarketDataListener(MarketDataListener listener) {
        dispatcher.removeMarketDataListener(listener);
    }

    public void addTradingListener(TradingListener listener) {
        this.dispatcher.addTradingListener(listener);
    }

    public void removeTradingListener(TradingListener l) {
        this.dispatcher.removeTradingListener(l);
    }

    public void addReportListener(ReportListener listener) {
        dispatcher.addReportListener(listener);
    }

    public void removeReportListener(ReportListener listener) {
        dispatcher.removeReportListener(listener);
    }

    /**
     * The dispatcher later hands this symbol text back to MarketDataListeners together with the
     * resolved contract metadata.
     */
    public void requestSymbolResolution(String symbol) {
        if (!isConnected()) {
            return;
        }

        SymbolResolutionRequest request = SymbolResolutionRequest.newBuilder()
                .setSymbol(symbol)
                .build();

        sendInformationRequest(InformationRequest.newBuilder()
                .setSymbolResolutionRequest(request));
    }

    public void requestAccounts() {
        if (!isConnected()) {
            return;
        }

        AccountsRequest request = AccountsRequest.newBuilder().build();

        sendInformationRequest(InformationRequest.newBuilder()
                .setAccountsRequest(request));
    }

    /**
     * Subscribes, so the server may send further reports under the same id. The dispatcher drops
     * the stored request after the first report, but later reports still reach ReportListeners
     * because that path does not need it.
     */
    public void requestCurrencyRates() {
        CurrencyRatesRequest request = CurrencyRatesRequest.getDefaultInstance();
        sendInformationRequest(
                InformationRequest.newBuilder()
                        .setSubscribe(true)
                        .setCurrencyRatesRequest(request)
        );
    }

    /**
     * The level is sent as its protocol number. No request id is assigned and nothing is
     * registered; the data that follows arrives as RealTimeMarketData for every
     * MarketDataListener.
     */
    public void subscribeMarketData(int contractId, MarketDataSubscription.Level level) {
        if (!isConnected()) {
            return;
        }

        Log.debug("sending MarketDataSubscription: { contract_id=" + contractId + " level=" + level + " }");

        MarketDataSubscription subscription = MarketDataSubscription.newBuilder()
                .setContractId(contractId)
                .setLevel(level.getNumber())
                .build();

        ClientMsg message = ClientMsg.newBuilder()
                .addMarketDataSubscription(subscription)
                .build();

        connection.send(message);
    }

    public void requestTimeAndSales(int contractId, long fromCqgUtcTime) {
        if (!isConnected()) {
            return;
        }

        Log.debug("sending TimeAndSalesRequest: { contract_id=" + contractId + " }");

        TimeAndSalesRequest request = TimeAndSalesRequest.newBuilder()
                .setRequestId(++requestCounter)
                .setRequestType(1)
                .setTimeAndSalesParameters(TimeAndSalesParameters.newBuilder()
                        .setContractId(contractId)
                        .setFromUtcTime(fromCqgUtcTime)
                        .setLevel(1))
                .build();

        ClientMsg message = ClientMsg.newBuilder()
                .addTimeAndSalesRequest(request)
                .build();

        // Registered by id before sending, so handleTimeAndSalesReport can pair the report with
        // this request; request type 1 and level 1 are fixed here.
        dispatcher.registerTimeAndSalesRequest(request);

        connection.send(message);
    }

    public void requestTimeBars(int contractId, long fromCqgUtcTime) {
        if (!isConnected()) {
            return;
        }

        Log.debug("sending TimeBarRequest: { contract_id=" + contractId + " }");

        TimeBarRequest request = TimeBarRequest.newBuilder()
                .setRequestId(++requestCounter)
                .setRequestType(1)
                .setTimeBarParameters(TimeBarParameters.newBuilder()
                        .setContractId(contractId)
                        .setFromUtcTime(fromCqgUtcTime)
                        .setBarUnit(6)
                )
                .build();

        ClientMsg message = ClientMsg.newBuilder()
                .addTimeBarRequest(request)
                .build();

        // Registered before sending for the same pairing in handleTimeBarReport; request type 1
        // and bar unit 6 are fixed here.
        dispatcher.registerTimeBarRequest(request);

        connection.send(message);
    }

    /**
     * Subscribes to positions and orders for one account. The id comes from the shared counter but
     * nothing is registered; the resulting order and position statuses reach TradingListeners
     * without any matching.
     */
    public void subscribeTrades(int accountId) {
        if (!isConnected()) {
            return;
        }

        TradeSubscription subscription = TradeSubscription.newBuilder()
                .addSubscriptionScope(TradeSubscription.SubscriptionScope.POSITIONS.getNumber())
                .addSubscriptionScope(TradeSubscription.SubscriptionScope.ORDERS.getNumber())
                .setPublicationType(TradeSubscription.PublicationType.ACCOUNT.getNumber())
                .setAccountId(accountId)
                .setSubscribe(true)
                .setId(++requestCounter)
                .build();

        ClientMsg message = ClientMsg.newBuilder().addTradeSubscription(subscription).build();

        connection.send(message);
    }

    /**
     * Changes the caller's builder in place: its request id is overwritten with the next counter
     * value.
     */
    public void sendOrderRequest(OrderRequest.Builder request) {
        request.setRequestId(++requestCounter);
        ClientMsg message = ClientMsg.newBuilder().addOrderRequest(request).build();
        connection.send(message);
    }

    /**
     * Builds the request with the next id and registers it before sending, so an InformationReport
     * with that id can be matched. Example: right after a successful logon the counter is 0, so
     * the first request gets id 1.
     */
    private void sendInformationRequest(InformationRequest.Builder request) {
        InformationRequest ir = request.setId(++requestCounter).build();
        ClientMsg message = ClientMsg.newBuilder().addInformationRequest(ir).build();
        dispatcher.registerInformationRequest(ir);
        connection.send(message);
    }

    /**
     * Also a subscription; later reports under the same id reach ReportListeners even after the
     * dispatcher has dropped the stored request.
     */
    public void requestLastStatementBalances() {
        LastStatementBalancesRequest request = LastStatementBalancesRequest.getDefaultInstance();
        sendInformationRequest(
                InformationRequest.newBuilder()
                        .setLastStatementBalancesRequest(request)
                        .setSubscribe(true)
        );
    }

    /**
     * Runs for each new socket. With a stored token it asks to restore that session; otherwise it
     * sends a full Logon. handleRestoreSessionResult also calls it after clearing the token, to
     * fall back to a Logon on the same socket.
     */
    @Override
    public void onConnected() {
        ClientMsg.Builder builder = ClientMsg.newBuilder();

        if (sessionToken != null) {
            builder.setRestoreSession(RestoreSession.newBuilder()
                    .setSessionToken(sessionToken)
            );
        } else {
            builder.setLogon(Logon.newBuilder()
                    .setUserName(userName)
                    .setPassword(password)
                    .setClientId("BookMap")
                    .setPrivateLabel("BookMap")
                    .setClientVersion("4.5")
                    .setDropConcurrentSession(dropConcurrentSession)
                    .setProtocolVersionMajor(1)
                    .setProtocolVersionMinor(27)
            );
        }

        connection.send(builder.build());

        // SessionListener.onConnected fires only after an earlier disconnect, so the first
        // connection is reported through onTimeSync alone. Clearing the flag keeps a fallback
        // Logon after a failed restore from notifying twice.
        if (wasDisconnected) {
            for (SessionListener listener : sessionListeners) {
                listener.onConnected();
            }
            wasDisconnected = false;
        }
        // Set as soon as the logon or restore message is sent, not when its result arrives.
        loggedOn = true;
    }

    /**
     * Any message, a ping included, counts as traffic for the ping thread. Session parts are
     * checked in the order logon result, logoff, restore result, ping, and only the first one
     * present is handled. A message carrying any of them is not passed to the dispatcher.
     */
    @Override
    public void onServerMessage(ServerMsg message) {
        messageReceived = true;

        if (AppConfig.logMessages) {
            for (SessionListener listener : sessionListeners) {
                listener.onMessage(message);
            }
        }

        if (message.hasLogonResult()) {
            handleLogonResult(message.getLogonResult());
        } else if (message.hasLoggedOff()) {
            handleLoggedOff(message.getLoggedOff());
        } else if (message.hasRestoreSessionResult()) {
            handleRestoreSessionResult(message.getRestoreSessionResult());
        } else if (message.hasPing()) {
            handlePing(message.getPing());
        } else {
            dispatcher.dispatch(message);
        }
    }

    /**
     * With a session token, a new socket opens at once and onConnected will try RestoreSession;
     * without one, the socket is released. Listeners hear onDisconnected only if a logon had been
     * sent on the lost socket. Example: a drop before onConnected ever ran leaves loggedOn false,
     * so listeners are not told, yet wasDisconnected is still set and the next onConnected reports
     * the reconnection.
     */
    @Override
    public void onDisconnected() {
        if (sessionToken != null) {
            startConnection();
        } else {
            closeConnection();
        }
        if (loggedOn) {
            for (SessionListener listener : sessionListeners) {
                listener.onDisconnected();
            }
        }
        wasDisconnected = true;
        loggedOn = false;
    }

    @Override
    public void onError(String message) {
        // after a disconnect, network errors are expected while reconnecting and are not reported
        if (wasDisconnected && (message.contains("java.nio.channels.UnresolvedAddressException") ||
                message.contains("java.net.NoRouteToHostException") || message.contains("java.net.ConnectException") ||
                message.contains("java.net.SocketException"))) {
                // The one-second sleep runs on the thread that reported the error, before
                // returning without notifying anyone.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.error("", e);
                }
                return;
        };
        // Before any disconnect, an unresolved address reaches listeners as a plain connectivity
        // hint instead of the exception text; other errors pass through unchanged.
        if (!wasDisconnected && message.contains("java.nio.channels.UnresolvedAddressException")) {
            message = "Please check your internet connection.";
        }
        for (SessionListener listener : sessionListeners) {
            listener.onError(message);
        }
    }

    /**
     * Success stores the token for later restores, and notifyBaseTime resets the counter. Codes
     * other than SUCCESS and REDIRECTED close the socket, which also clears the token, and pass
     * the server's text and raw code to listeners.
     */
    private void handleLogonResult(LogonResult logonResult) {
        switch (LogonResult.ResultCode.valueOf(logonResult.getResultCode())) {
            case SUCCESS:
                sessionToken = logonResult.getSessionToken();
                notifyBaseTime(logonResult.getBaseTime(), false);
                break;
            case REDIRECTED:
                // A redirect drops the token and counter, so the new server gets a fresh Logon and
                // ids start again from 1.
                sessionToken = null;
                requestCounter = 0;
                handleRedirect(logonResult.getRedirectUrl());
                break;
            default:
                closeConnection();
                for (SessionListener listener : sessionListeners) {
                    listener.onLogonFailed(logonResult.getTextMessage(), logonResult.getResultCode());
                }
                break;
        }
    }

    /**
     * Token and counter are cleared first, so any following disconnect releases the socket instead
     * of restoring the session. FORCED sets the listener flag to true and other non-redirect
     * reasons set it to false; a missing text message is passed as an empty string.
     */
    private void handleLoggedOff(LoggedOff loggedOff) {
        sessionToken = null;
        requestCounter = 0;
        switch (LoggedOff.LogoffReason.valueOf(loggedOff.getLogoffReason())) {
            case REDIRECTED:
                handleRedirect(loggedOff.getRedirectUrl());
                break;
            case FORCED:
                for (SessionListener listener : sessionListeners) {
                    listener.onLoggedOff(loggedOff.hasTextMessage() ? loggedOff.getTextMessage() : "", true);
                }
                break;
            default:
                for (SessionListener listener : sessionListeners) {
                    listener.onLoggedOff(loggedOff.hasTextMessage() ? loggedOff.getTextMessage() : "", false);
                }
                break;
        }
    }

    /**
     * On failure the token is cleared and onConnected is called again on the same socket, which
     * now sends a full Logon. On success listeners get a time sync flagged as restored.
     */
    private void handleRestoreSessionResult(RestoreSessionResult restoreResult) {
        switch (RestoreSessionResult.ResultCode.valueOf(restoreResult.getResultCode())) {
            case SUCCESS:
                notifyBaseTime(restoreResult.getBaseTime(), true);
                break;
            default:
                sessionToken = null;
                Log.warn("session restore failed");
                onConnected();
                break;
        }
    }

    /**
     * Echoes the server's ping time and adds the current epoch time in milliseconds.
     */
    private void handlePing(Ping ping) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Pong pong = Pong.newBuilder()
                .setPingUtcTime(ping.getPingUtcTime())
                .setPongUtcTime(now.getTimeInMillis())
                .build();

        ClientMsg message = ClientMsg.newBuilder().setPong(pong).build();

        connection.send(message);
    }

    /**
     * Parses the base time as an XML Schema dateTime into epoch milliseconds, then adds the local
     * zone's current UTC offset, so listeners get a local-clock value. Example: 1,000,000 ms with
     * the zone at UTC+2 (offset 7,200,000) gives 8,200,000. The counter reset makes ids restart at
     * 1 for the new or restored session.
     */
    private void notifyBaseTime(String baseTime, boolean restored) {
        requestCounter = 0;

        long unixTime = DatatypeConverter.parseDateTime(baseTime).getTimeInMillis();
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        int offset = tz.getOffset(cal.getTimeInMillis());
        long adjustedTime = new Date(unixTime + offset).getTime();

        for (SessionListener listener : sessionListeners) {
            listener.onTimeSync(adjustedTime, restored);
        }
    }

    /**
     * Each call makes a new socket on the current uri. This client is added as listener before
     * connect, so the socket's callbacks reach it from the start.
     */
    private void startConnection() {
        connection = new ProtoWebSocket(uri);
        connection.addListener(this);
        connection.connect();
    }

    /**
     * Clears the token and counter even when no socket exists, so a later onDisconnected will not
     * reconnect. The listener is removed before disconnect, and the field is nulled so isConnected
     * turns false.
     */
    private void closeConnection() {
        sessionToken = null;
        requestCounter = 0;
        if (connection != null) {
            connection.removeListener(this);
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * After closeConnection, connect sees no socket, so it opens one to the new address and
     * restarts the ping thread. An unparsable URL leaves the client disconnected and reports logon
     * failure code 106 to listeners.
     */
    private void handleRedirect(String redirectUrl) {
        try {
            closeConnection();
            uri = new URI(redirectUrl);
            connect();
        } catch (URISyntaxException e) {
            for (SessionListener listener : sessionListeners) {
                listener.onLogonFailed("Unable to parse redirect URL.", 106);
            }
        }
    }

    /**
     * The ping is an empty client message; it is skipped when no socket exists.
     */
    private void sendPing() {
        if (!isConnected()) {
            return;
        }

        ClientMsg message = ClientMsg.newBuilder().build();
        connection.send(message);
    }

    /**
     * Stops any previous ping thread first. Every two seconds the thread either clears
     * messageReceived, if a message arrived since the last check, or sends a ping while loggedOn.
     * Send failures are logged and the loop goes on; an interrupt during the sleep, or a set
     * interrupt flag, ends the thread.
     */
    private void startPingThread() {
        stopPingThread();
        pingThread = ThreadUtils.createThread(() -> {
            for (;;) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.info("ping thread interrupted");
                    return;
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // a ping is only needed when nothing was received since the last check
                if (messageReceived) {
                    messageReceived = false;
                    continue;
                }

                if (loggedOn) {
                    try {
                        sendPing();
                    } catch (WebsocketNotConnectedException e) {
                        Log.info("WebsocketNotConnectedException while sending ping", e);
                        continue;
                    } catch (Exception e) {
                        Log.warn("error while sending ping", e);
                        continue;
                    }
                }
            }
        });
        pingThread.start();
    }

    /**
     * Only interrupts. The thread exits at its next sleep or flag check, and the field keeps the
     * old reference until startPingThread replaces it.
     */
    private void stopPingThread() {
        if (pingThread != null) {
            pingThread.interrupt();
        }
    }

}
