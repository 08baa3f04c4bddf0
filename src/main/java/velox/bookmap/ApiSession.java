/*
 * Runs one session against the server over a WebSocketConnection. connect() opens the socket and
 * starts a keepalive thread, onOpened() sends either a Logon or a RestoreSession, and onMessage()
 * handles session messages itself before handing data reports to dataDispatcher. The sessionToken
 * drives recovery: while it is set, a closed socket is reopened and the session restored, and once
 * it is cleared a close just tears down. requestCounter numbers outgoing requests and is reset on
 * logon and on every teardown. The disconnected and logonSent flags decide when listeners hear of
 * disconnects and reconnects, and senders need connect() to have run first.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;
import com.cqg.webapi.Proto.Account;
import com.cqg.webapi.Proto.AccountsReport;
import com.cqg.webapi.Proto.AccountsRequest;
import com.cqg.webapi.Proto.Brokerage;
import com.cqg.webapi.Proto.ClientMsg;
import com.cqg.webapi.Proto.CurrencyRatesRequest;
import com.cqg.webapi.Proto.InformationReport;
import com.cqg.webapi.Proto.LastStatementBalancesRequest;
import com.cqg.webapi.Proto.LoggedOff;
import com.cqg.webapi.Proto.LogonResult;
import com.cqg.webapi.Proto.MarketDataSubscriptionStatus;
import com.cqg.webapi.Proto.OrderRequest;
import com.cqg.webapi.Proto.OrderRequestReject;
import com.cqg.webapi.Proto.OrderStatus;
import com.cqg.webapi.Proto.PositionStatus;
import com.cqg.webapi.Proto.RealTimeMarketData;
import com.cqg.webapi.Proto.SalesSeries;
import com.cqg.webapi.Proto.ServerMsg;
import com.cqg.webapi.Proto.TradeSnapshotCompletion;
import com.cqg.webapi.Proto.TradeSubscriptionStatus;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import velox.api.layer1.common.Log;

/*
 * This class processes incoming messages from the server, prepares and sends outgoing messages.
 */
public final class ApiSession implements ConnectionListener2 {

    /**
     * Shared with callers, who register market, trading and report listeners on it; onMessage
     * feeds it every data report after the session-level checks.
     */
    public final DataDispatcher dataDispatcher = new DataDispatcher();
    /**
     * Receive logon, logoff, error, disconnect and reconnect events, plus each raw message when
     * MessageTraceConfig.enabled is set.
     */
    public final LinkedList<SessionListener> listeners = new LinkedList<>();
    private final String username;
    private final String password;
    /**
     * Copied into the Logon message only; a RestoreSession does not carry it.
     */
    private final boolean dropConcurrentSession;

    /**
     * Not final because a redirect replaces it before reconnecting.
     */
    private URI uri;
    /**
     * Set from a successful LogonResult. While non-null, onOpened sends RestoreSession instead of
     * Logon and onClosed reopens the socket; logoff, redirect, failed restore and closeConnection
     * all clear it.
     */
    private String sessionToken;

    /**
     * Null whenever there is no connection object; isConnected tests only this, so it turns true
     * before the handshake finishes.
     */
    WebSocketConnection connection;

    /*
     *  Represents the number of the last request sent to the server during the session.
     */
    int requestCounter;

    /**
     * Thread used to send ping messages to the server.
     */
    private Thread pingThread = null;

    /**
     * Set whenever a server message arrives; the next ping is then skipped.
     */
    private volatile boolean pingReceived = false;

    /**
     * Set by onClosed and cleared by the next onOpened, which then fires onReconnected; onError
     * also reads it to suppress network errors while the socket is being reopened.
     */
    private boolean disconnected = false;

    /**
     * True from the moment a Logon or RestoreSession is sent until the socket closes; it gates
     * keepalive pings and the onDisconnected notification.
     */
    private boolean logonSent = false;

    /**
     * sessionToken starts null, so the first open sends a full Logon.
     */
    public ApiSession(URI uri, String username, String password, boolean dropConcurrentSession) {
        this.username = username;
        this.password = password;
        this.dropConcurrentSession = dropConcurrentSession;
        this.uri = uri;
        sessionToken = null;
    }

    public boolean isConnected() {
        return connection != null;
    }


    /**
     * Does nothing if a connection object already exists. Otherwise it opens the socket
     * asynchronously, interrupts any earlier ping thread and starts a new one, so only the newest
     * loop keeps pinging.
     */
    public void connect() {
        if (isConnected()) {
            return;
        }
        this.openConnection();

        stopPingThread();

        // Checks every 2000 ms. If any server message arrived since the last check, the flag is
        // cleared and no ping is sent; otherwise, once a logon was sent, an empty ClientMsg goes
        // out. Example: a message at 1.5 s suppresses the ping at 2 s, and silence until 4 s sends
        // one then.
        pingThread = ThreadUtils.createThread(() -> {
            while (true) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException error) {
                    Log.info("ping thread interrupted");
                    return;
                }
                // Catches an interrupt that lands after sleep has returned, so a stopped thread
                // exits before sending.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                if (pingReceived) {
                    pingReceived = false;
                    continue;
                }
                if (logonSent) {
                    // send ping
                    try {
                        if (isConnected()) {
                            Proto.ClientMsg msg = Proto.ClientMsg.newBuilder().build();
                            connection.send(msg);
                        }
                    } catch (WebsocketNotConnectedException e) {
                        Log.info("WebsocketNotConnectedException while sending ping", e);
                    } catch (Exception e) {
                        Log.warn("error while sending ping", e);
                    }
                }
            }
        });

        pingThread.start();
    }

    /*
     * Sends the OrderRequest to the server. The request id is set in this method.
     */
    public void sendOrderRequest(OrderRequest.Builder orderRequest) {
        // Pre-increment, so after a reset the first request gets id 1. connection must be non-null
        // here, so connect() has to have run and the session must not have been closed.
        orderRequest.setRequestId(++requestCounter);
        Proto.ClientMsg req = Proto.ClientMsg.newBuilder().addOrderRequest(orderRequest).build();
        connection.send(req);
    }

    /*
     * Sends the InformationRequest to the server. The request id is set in this method.
     */
    void sendInformationRequest(Proto.InformationRequest.Builder infoRequestBuilder) {
        // The request is stored under its id before sending so that onMessage can match the
        // InformationReport and recover the symbol the caller asked for; the entry is removed when
        // that report arrives.
        Proto.InformationRequest rq = infoRequestBuilder.setId(++requestCounter).build();
        ClientMsg req = Proto.ClientMsg.newBuilder().addInformationRequest(rq).build();
        dataDispatcher.informationRequests.put(rq.getId(), rq);
        connection.send(req);
    }

    @Override
    public void onOpened() {
        // With a saved token only the token is sent to resume the session; without one a full
        // Logon with the constructor's credentials and fixed client identification goes out.
        ClientMsg.Builder msgBuilder = Proto.ClientMsg.newBuilder();
        if (sessionToken != null) {
            msgBuilder.setRestoreSession(
                    Proto.RestoreSession.newBuilder()
                        .setSessionToken(sessionToken)
            );
        } else {
            msgBuilder.setLogon(
                    Proto.Logon.newBuilder()
                            .setUserName(username)
                            .setPassword(password)
                            .setClientId("BookMap")
                            .setPrivateLabel("BookMap")
                            .setClientVersion("4.5")
                            .setDropConcurrentSession(dropConcurrentSession)
                            .setProtocolVersionMajor(1)
                            .setProtocolVersionMinor(27)
            );
        }
        ClientMsg msg = msgBuilder.build();
        connection.send(msg);
        // disconnected is only true after onClosed, so the very first open does not report a
        // reconnect.
        if (disconnected) {
            for (SessionListener listener: listeners) {
                listener.onReconnected();
            }
            disconnected = false;
        }
        logonSent = true;
    }

    @Override
    public void onMessage(ServerMsg msg) {
        // Any incoming message counts as proof of life, so the ping thread skips its next ping.
        pingReceived = true;
        if (MessageTraceConfig.enabled) {
            for (SessionListener listener : listeners) {
                listener.onMessage(msg);
            }
        }

        // Logon results, logoffs, restore results and pings each end processing with a return, so
        // the data handling below only sees messages without them.
        if (msg.hasLogonResult()) {
            LogonResult res = msg.getLogonResult();

            switch (Proto.LogonResult.ResultCode.valueOf(res.getResultCode())) {
                case SUCCESS: {
                    // The token is kept so a dropped socket can be restored without logging on
                    // again.
                    sessionToken = res.getSessionToken();
                    notifyLogon(res.getBaseTime(), false);
                } break;
                case REDIRECTED: {
                    // Token and counter are cleared so the new server receives a fresh Logon and
                    // request numbering starts over.
                    sessionToken = null;
                    requestCounter = 0;
                    redirect(res.getRedirectUrl());
                } break;
                default: {
                    // closeConnection clears the token, so the socket is not reopened; listeners
                    // get the server's text and raw result code.
                    closeConnection();
                    for (SessionListener listener: listeners) {
                        listener.onLogonFailed(res.getTextMessage(), res.getResultCode());
                    }
                } break;
            }
            return;
        } else if (msg.hasLoggedOff()) {
            LoggedOff loggedOff = msg.getLoggedOff();
            // Cleared for every logoff reason, so a following close tears down instead of
            // reopening.
            sessionToken = null;
            requestCounter = 0;
            // Redirect and forced logoff return inside the switch; any other reason falls through
            // to the non-forced onLogoff below.
            switch (Proto.LoggedOff.LogoffReason.valueOf(loggedOff.getLogoffReason())) {
                case REDIRECTED: {
                    redirect(loggedOff.getRedirectUrl());
                    return;
                }
                case FORCED: {
                    for (SessionListener listener: listeners) {
                        // Missing text is passed on as an empty string.
                        listener.onLogoff(loggedOff.hasTextMessage() ? loggedOff.getTextMessage() : "", true);
                    }
                    return;
                }
            }
            for (SessionListener listener: listeners) {
                listener.onLogoff(loggedOff.hasTextMessage() ? loggedOff.getTextMessage() : "", false);
            }
            return;
        } else if (msg.hasRestoreSessionResult()) {
            Proto.RestoreSessionResult res = msg.getRestoreSessionResult();
            switch (Proto.RestoreSessionResult.ResultCode.valueOf(res.getResultCode())) {
                case SUCCESS: {
                    notifyLogon(res.getBaseTime(), true);
                    return;
                }
                default: {
                    // On a failed restore the token is dropped and onOpened is called directly,
                    // which now sends a full Logon on the same open socket.
                    sessionToken = null;
                    Log.warn("session restore failed");
                    onOpened();
                    return;
                }
            }
        } else if (msg.hasPing()) {
            /*
             * Server pings are answered immediately, echoing the ping time.
             */
            Proto.Ping ping = msg.getPing();
            // getTimeInMillis gives milliseconds since the epoch whatever the zone; the server's
            // ping time is echoed back unchanged next to it.
            Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            Proto.Pong pong = Proto.Pong.newBuilder()
                    .setPingUtcTime(ping.getPingUtcTime())
                    .setPongUtcTime(utcTime.getTimeInMillis())
                    .build();
            Proto.ClientMsg pongMsg = Proto.ClientMsg.newBuilder()
                    .setPong(pong)
                    .build();
            connection.send(pongMsg);
            return;
        }

        DataDispatcher dd = this.dataDispatcher;

        // Contract metadata embedded in order statuses, position statuses and symbol resolution
        // reports reaches the trading listeners first, before the statuses that refer to those
        // contracts are dispatched further down.
        for (OrderStatus status: msg.getOrderStatusList()) {
            for (Proto.ContractMetadata cm: status.getContractMetadataList()) {
                dd.dispatchContractMetadata(cm);
            }
        }
        for (PositionStatus status: msg.getPositionStatusList()) {
            if (status.hasContractMetadata()) {
                dd.dispatchContractMetadata(status.getContractMetadata());
            }
        }
        for (InformationReport rp: msg.getInformationReportList()) {
            if (rp.hasSymbolResolutionReport()) {
                dd.dispatchContractMetadata(rp.getSymbolResolutionReport().getContractMetadata());
            }
        }

        if (msg.getInformationReportCount() > 0) {
            for (InformationReport report : msg.getInformationReportList()) {
                // The pending request is removed even when the report failed, so each id is
                // matched once; rq is null for ids this session never sent or already matched.
                Proto.InformationRequest rq = dd.informationRequests.remove(report.getId());
                int resultCode = report.getStatusCode();
                // Status codes below 101 take the success path; anything else counts as a failure,
                // and only symbol resolution requests are then reported, as text.
                if (resultCode < 101) {
                    if (rq != null && report.hasSymbolResolutionReport()) {
                        String userSymbol = rq.getSymbolResolutionRequest().getSymbol();
                        Proto.ContractMetadata contractMetadata = report.getSymbolResolutionReport().getContractMetadata();
                        for (MarketDataListener listener : dd.marketDataListeners) {
                            listener.onSymbolResolved(userSymbol, contractMetadata);
                        }
                    }
                    if (report.hasAccountsReport()) {
                        AccountsRequest accountsRequest = rq != null ? rq.getAccountsRequest() : null;
                        AccountsReport accountsReport = report.getAccountsReport();

                        List<Account> accounts = new LinkedList<>();
                        List<Brokerage> brokerages = new LinkedList<>();
                        for (Brokerage brokerage: accountsReport.getBrokerageList()) {
                            for (SalesSeries salesSeries: brokerage.getSalesSeriesList()) {
                                accounts.addAll(salesSeries.getAccountList());
                            }
                            // Pads brokerages so index i holds the brokerage of accounts index i.
                            // Example: brokerage A with accounts a1, a2 and B with b1 give
                            // accounts [a1, a2, b1] and brokerages [A, A, B]; a brokerage with no
                            // accounts adds nothing.
                            while (brokerages.size() < accounts.size()) {
                                brokerages.add(brokerage);
                            }
                        }

                        for (TradingListener listener : dd.tradingListeners) {
                            listener.onAccounts(accounts, brokerages);
                        }
                    }
                    if (report.hasLastStatementBalancesReport()) {
                        LastStatementBalancesRequest lastStatementBalancesRequest = rq != null ? rq.getLastStatementBalancesRequest() : null;
                        dd.dispatchLastStatementBalances(report.getLastStatementBalancesReport());
                    }
                    if (report.hasCurrencyRatesReport()) {
                        CurrencyRatesRequest currencyRatesRequest = rq != null ? rq.getCurrencyRatesRequest() : null;
                        dd.dispatchCurrencyRates(report.getCurrencyRatesReport());
                    }
                } else {
                    if (rq.hasSymbolResolutionRequest()) {
                        dd.dispatchSymbolResolution(rq.getSymbolResolutionRequest(), report);
                    }
                }
            }
        }

        if (msg.getMarketDataSubscriptionStatusCount() > 0) {
            for (MarketDataSubscriptionStatus status : msg.getMarketDataSubscriptionStatusList()) {
            }
        }

        if (msg.getRealTimeMarketDataCount() > 0) { // Market data push
            for (RealTimeMarketData data : msg.getRealTimeMarketDataList()) {
                dd.dispatchRealTimeMarketData(data);
            }
        }

        if (msg.getTradeSubscriptionStatusCount() > 0) {
            for (TradeSubscriptionStatus status : msg.getTradeSubscriptionStatusList()) {
            }
        }

        if (msg.getTradeSnapshotCompletionCount() > 0) {
            for (TradeSnapshotCompletion completion : msg.getTradeSnapshotCompletionList()) {
            }
        }

        // Order statuses, position statuses and rejects follow, each fanned out to the trading
        // listeners in list order.
        if (msg.getOrderStatusCount() > 0) {
            for (OrderStatus status : msg.getOrderStatusList()) {
                dd.dispatchOrderStatus(status);
            }
        }

        if (msg.getPositionStatusCount() > 0) {
            for (PositionStatus status : msg.getPositionStatusList()) {
                dd.dispatchPositionStatus(status);
            }
        }

        if (msg.getOrderRequestRejectCount() > 0) {
            for (OrderRequestReject reject : msg.getOrderRequestRejectList()) {
                dd.dispatchOrderRequestReject(reject);
            }
        }


        if (msg.getTimeAndSalesReportCount() > 0) {
            for (Proto.TimeAndSalesReport report : msg.getTimeAndSalesReportList()) {
                dd.dispatchTimeAndSales(report);
            }
        }

        if (msg.getTimeBarReportCount() > 0) {
            for (Proto.TimeBarReport report : msg.getTimeBarReportList()) {
                dd.dispatchTimeBar(report);
            }
        }
    }

    @Override
    public void onClosed() {
        // With a token still set the socket is reopened at once and onOpened will send
        // RestoreSession; without one the connection is torn down.
        if (sessionToken != null) {
            openConnection();
        } else {
            closeConnection();
        }
        // Listeners hear of a disconnect only if a logon had been sent on the closed socket.
        if (logonSent) {
            for (SessionListener listener: listeners) {
                listener.onDisconnected();
            }
        }
        // Marks the next onOpened as a reconnect and stops pings until a new logon is sent.
        disconnected = true;
        logonSent = false;
    }

    @Override
    public void onError(String msg) {

        // While reconnecting, network-level errors are recognised by the exception class name in
        // the text; the calling thread then sleeps 1000 ms and returns without telling listeners.
        if (disconnected && (msg.contains("java.nio.channels.UnresolvedAddressException")
                || msg.contains("java.net.NoRouteToHostException")
                || msg.contains("java.net.ConnectException")
                || msg.contains("java.net.SocketException"))) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.error("", e);
            }
            return;
        }
        // An unresolved host on a fresh connection is shown as a hint about connectivity instead
        // of the exception text.
        if (!disconnected && msg.contains("java.nio.channels.UnresolvedAddressException")) {
            msg = "Please check your internet connection.";
        }
        for (SessionListener listener: listeners) {
            listener.onError(msg);
        }
    }

    private void notifyLogon(String baseTime, boolean sessionRestored) {
        // Request ids restart from 1 for each logged-on or restored session.
        requestCounter = 0;
        // baseTime is parsed as an XML Schema dateTime string.
        Calendar baseTimeGmt = DatatypeConverter.parseDateTime(baseTime);
        // Shift the base time by the local time zone offset.
        Calendar localTime = Calendar.getInstance();
        // The local zone's current offset, daylight saving included, is added to the UTC instant.
        // Example: base time 12:00Z with a +2 h offset adds 7,200,000 ms, giving the epoch value
        // of 14:00Z, the local wall-clock time expressed as if it were UTC.
        int timeZoneOffset = localTime.getTimeZone().getOffset(localTime.getTimeInMillis());
        long localBaseTime = (new Date(baseTimeGmt.getTimeInMillis() + timeZoneOffset)).getTime();

        for (SessionListener listener: listeners) {
            listener.onLogonTime(localBaseTime, sessionRestored);
        }
    }

    /**
     * Builds a fresh connection on each call; this session registers before connect() so it
     * receives onOpened, and connect() returns before the handshake completes.
     */
    private void openConnection() {
        connection = new WebSocketConnection(uri);
        connection.listeners.add(this);
        connection.client.connect();
    }

    /**
     * The token is cleared first and this session unregisters before close(), so it gets no
     * onClosed from this socket and nothing reopens it. With no connection it only resets the
     * token and counter.
     */
    void closeConnection() {
        sessionToken = null;
        requestCounter = 0;
        if (connection != null) {
            connection.listeners.remove(this);
            connection.client.close();
            connection = null;
        }
    }

    /**
     * closeConnection nulls connection, which lets connect() proceed against the new URI; an
     * unparsable URL is reported as a logon failure with code 106.
     */
    private void redirect(String redirectUrl) {
        try {
            closeConnection();
            uri = new URI(redirectUrl);
            connect();
        } catch (URISyntaxException ex) {
            for (SessionListener listener: listeners) {
                listener.onLogonFailed("Unable to parse redirect URL.", 106);
            }
        }
    }

    /**
     * Only interrupts: the field keeps the old thread until connect() replaces it, and the loop
     * exits at its next sleep or interrupt check.
     */
    void stopPingThread() {
        if (pingThread != null) {
            pingThread.interrupt();
        }
    }
}
