/*
 * Keeps a telnet session to one of several host/port pairs, logs in, writes outgoing messages and
 * hands server lines to registered handlers. connect starts two threads. The connection thread
 * connects, starts a reader thread and runs a write loop; the dispatch thread delivers queued
 * events to ResponseHandlers by ResponseType. Before login, the reader answers the server with the
 * client name and stored credentials. After SUCCESSFUL_LOGIN, the write loop feeds sendQueue into
 * commandQueue and sends heartbeats when idle. After a failure, state is reset and the next host
 * is tried.
 */
package velox.bookmap;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.net.telnet.TelnetClient;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.providers.data.Combination;

public class CommandConnection {
    /**
     * Idle time after which a SYN message is written while logged in; 10 s is 10,000,000,000 ns,
     * compared against NanoClock values.
     */
    private final static long heartbeatIntervalNanos = TimeUnit.SECONDS.toNanos(10);

    private final String[] hosts;
    private final int[] ports;

    /**
     * Messages the write loop writes directly, logged in or not; login replies are queued here.
     */
    private final ConcurrentLinkedQueue<Message2> commandQueue =
            new ConcurrentLinkedQueue<>();
    /**
     * Messages from sendCommand and enqueueRestorable; they move into commandQueue one per loop
     * pass, and only while logged in.
     */
    private final ConcurrentLinkedQueue<Message2> sendQueue =
            new ConcurrentLinkedQueue<>();
    // Messages that are sent again after each successful login
    private final ConcurrentLinkedQueue<Message2> restoreQueue =
            new ConcurrentLinkedQueue<>();

    /**
     * Handlers per response type; each set is concurrent, so the dispatch thread can iterate one
     * while addListener adds to it.
     */
    private final ConcurrentHashMap<ResponseType, Set<ResponseHandler>> listenersByType =
            new ConcurrentHashMap<>();
    /**
     * Server lines and reported errors, consumed in arrival order by the dispatch thread.
     */
    private final LinkedBlockingQueue<Combination<ResponseType, String>> incomingQueue =
            new LinkedBlockingQueue<>();
    /**
     * Credentials still to be sent in the current login attempt. Each one is removed when used, so
     * a repeated prompt gets no second answer. storeCredentials refills the map before every
     * attempt.
     */
    private final HashMap<ResponseType, String> credentials =
            new HashMap<>();

    /**
     * Receives true with each line read and false with each message written, only when
     * AppConfig.logRawData is set.
     */
    private BiConsumer<Boolean, String> rawLogger = null;

    private String clientName = "bkmap";
    private String username;
    private String password;
    private Layer1ApiAdminListener adminListener;

    /**
     * Shared by the connection, reader and dispatch threads; it is read and written only through
     * the synchronized isRunning and setRunning.
     */
    private boolean running = false;
    private boolean loggedIn = false;
    private boolean clientNameSent = false;

    private Thread connectionThread;
    private Thread dispatchThread;
    /**
     * Set by the reader thread on an exception or on end of stream while running; volatile so the
     * write loop sees it and rethrows it to end the session.
     */
    private volatile Exception connectionError = null;

    /**
     * Counts connection attempts; taken modulo the host count, it rotates through the hosts, e.g.
     * with 3 hosts the attempts use 0, 1, 2, 0.
     */
    private int hostIndex = 0;

    /**
     * Hosts and ports are paired by index, so their lengths must match; running starts as true.
     */
    public CommandConnection(String[] hosts, int[] ports) {
        if(hosts.length != ports.length) {
            throw new IllegalArgumentException("Number of hosts and ports should be the same");
        }
        this.hosts = hosts;
        this.ports = ports;
        this.setRunning(true);
    }

    /**
     * Stops any earlier threads first. runConnectionLoop then sets running back to true, which
     * disconnect had cleared, before both threads are built, credentials loaded and the threads
     * started.
     */
    public synchronized CommandConnection connect(
            final String username, final String password,
            final Layer1ApiAdminListener adminListener) throws IllegalThreadStateException {

        this.username = username;
        this.password = password;
        this.adminListener = adminListener;

        if (connectionThread != null) {
            disconnect();
        }
        this.runConnectionLoop();
        dispatchThread = createDispatchThread();
        storeCredentials();
        connectionThread.start();
        dispatchThread.start();

        return this;
    }

    private void storeCredentials() {
        credentials.put(ResponseType.USERNAME, username);
        credentials.put(ResponseType.PASSWORD, password);
    }

    /**
     * Clearing running makes every loop exit at its next check. Pending commands and undelivered
     * events are dropped. The interrupts wake threads blocked in take or sleep.
     */
    public CommandConnection disconnect() {
        this.setRunning(false);
        commandQueue.clear();
        incomingQueue.clear();
        if (connectionThread != null) {
            connectionThread.interrupt();
        }
        if (dispatchThread != null) {
            dispatchThread.interrupt();
        }
        return this;
    }

    private Message2 pollCommand() {
        if (commandQueue.size() > 0) {
            return commandQueue.poll();
        }
        return null;
    }

    private Message2 pollSendCommand() {
        if (sendQueue.size() > 0) {
            return sendQueue.poll();
        }
        return null;
    }

    public CommandConnection enqueue(Message2 message) {
        commandQueue.add(message);
        return this;
    }

    /**
     * Messages sent this way wait for login and are not replayed after a reconnect.
     */
    public CommandConnection sendCommand(Message2 message) {
        enqueueRestorable(message, false);
        return this;
    }

    /**
     * Restorable messages are also kept in restoreQueue and queued again after every later
     * successful login.
     */
    public CommandConnection enqueueRestorable(Message2 message, boolean restorable) {
        if (restorable) {
            restoreQueue.offer(message);
        }
        sendQueue.offer(message);
        return this;
    }

    /**
     * Exceptions from closing are ignored because this runs during cleanup, after the session has
     * already ended or failed.
     */
    private void disconnectQuietly(TelnetClient client) {
        try {
            client.disconnect();
        } catch (NullPointerException | IOException ignored) {
        }
    }

    /**
     * Registers the handler under each response type it expects; a new concurrent set is created
     * only when that type has none yet.
     */
    public void addListener(ResponseHandler listener) {
        for (ResponseType type : listener.getExpectedResponses()) {
            Set<ResponseHandler> handlers = ObjectUtils.firstNonNull(
                    listenersByType.get(type),
                    Collections.newSetFromMap(new ConcurrentHashMap<>())
            );
            handlers.add(listener);
            listenersByType.put(type, handlers);
        }
    }

    /**
     * Runs on the reader thread for each line. Before login, the first line only triggers sending
     * the client name. After that, USERNAME and PASSWORD prompts each get their stored credential
     * once, and login failure or success is handled. Once logged in, every line except ACK and
     * STYLE goes to the dispatch queue.
     */
    private void handleServerLine(ResponseParser parser, String line) {
        ResponseType type = parser.parseMessageType(line);
        if (!loggedIn) {
            if (!clientNameSent) {
                enqueue(new Message2() {
                    @Override
                    public String getText() {
                        return clientName;
                    }
                });
                clientNameSent = true;
            } else if (type.matchesAny(ResponseType.USERNAME, ResponseType.PASSWORD)) {
                if (credentials.containsKey(type)) {
                    String credential = credentials.remove(type);
                    enqueue(new Message2() {
                        @Override
                        public String getText() {
                            return credential;
                        }
                    });
                }
            } else if (type.matchesAny(ResponseType.UNSUCCESSFUL_LOGIN)) {
                adminListener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, line);
                disconnect();
            } else if (type.matchesAny(ResponseType.SUCCESSFUL_LOGIN)) {
                adminListener.onLoginSuccessful();
                // removeAll before addAll keeps a restorable message that is still waiting in
                // sendQueue from being queued twice.
                sendQueue.removeAll(restoreQueue);
                sendQueue.addAll(restoreQueue);
                loggedIn = true;
            }
        } else {
            if (type.matchesNone(ResponseType.ACK, ResponseType.STYLE)) {
                queueEvent(type, line);
            }
        }
    }

    private void queueEvent(ResponseType type, String line) {
        incomingQueue.add(new Combination<>(type, line));
    }

    /**
     * Errors travel through the same queue as server lines, typed as ResponseType.ERROR, and are
     * dropped once stopped.
     */
    public void reportError(ErrorCode code, String ...params) {
        if (isRunning()) {
            queueEvent(ResponseType.ERROR, code.format(params));
        }
    }

    private Thread createDispatchThread() {
        return ThreadUtils.createThread(
                () -> {
                    // take blocks until an event arrives; an interrupt restores the flag so the
                    // loop condition ends the thread.
                    while (isRunning() && !Thread.currentThread().isInterrupted()) {
                        Combination<ResponseType, String> event;
                        try {
                            event = incomingQueue.take();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            continue;
                        }
                        Set<ResponseHandler> listeners = listenersByType.get(event.first);
                        // Events are dropped when stopped or when no handler is registered for
                        // their type.
                        if (!isRunning() || !ThreadUtils.isNonEmpty(listeners)) {
                            continue;
                        }
                        listeners.forEach(
                                responseHandler -> responseHandler.handleMessage(event.second)
                        );
                    }
                }
        );
    }

    private void runConnectionLoop() {
        setRunning(true);
        // This one client is used for every attempt; connect is called on it again after each
        // cleanup disconnect.
        TelnetClient client = new TelnetClient("ANSI");
        connectionThread = ThreadUtils.createThread(
                () -> {
                    while (isRunning() && !Thread.currentThread().isInterrupted()) {
                        // Credentials are refilled before every attempt because the previous login
                        // used them up.
                        storeCredentials();
                        connectionError = null;
                        // A new reader thread per attempt reads lines until end of stream or stop;
                        // an exception, or end of stream while running, becomes connectionError so
                        // the write loop ends this session.
                        Thread readerThread = ThreadUtils.createThread(
                                () -> {
                                    try {
                                        ResponseReader reader = new ResponseReader(
                                                client.getInputStream(), client.getCharset()) {
                                            @Override
                                            public String readLine() throws Exception {
                                                String line = super.readLine();
                                                if (AppConfig.logRawData) {
                                                    rawLogger.accept(true, line);
                                                }
                                                return line;
                                            }

                                            @Override
                                            public Object call() throws Exception {
                                                return readLine();
                                            }
                                        };
                                        ResponseParser parser = new ResponseParser(client.getCharset());
                                        // Each line is handled before the exit check, so the last
                                        // line read is still processed.
                                        while (true) {
                                            String line = reader.readLine();
                                            handleServerLine(parser, line);
                                            if (!isRunning() || line == null) {
                                                break;
                                            }
                                        }
                                        if (isRunning()) {
                                            connectionError =
                                                    new EOFException("Reached the end of stream while alive");
                                        }
                                    } catch (Exception e) {
                                        connectionError = e;
                                    }
                                }
                        );
                        try {
                            // With AppConfig.debugHost set, no connect call is made here and the
                            // existing client streams are used.
                            if (AppConfig.debugHost == null) {
                                String host = hosts[hostIndex % hosts.length];
                                // The port is indexed with the host count too, which works because
                                // the constructor keeps both arrays the same length.
                                int port = ports[hostIndex % hosts.length];
                                hostIndex++;

                                Log.info("Connecting to " + host + ":" + port);
                                client.connect(host, port);
                                client.setKeepAlive(true);
                            }
                            readerThread.start();
                            final MessageWriter writer = new MessageWriter(
                                    client.getOutputStream(), client.getCharset()) {
                                @Override
                                public String writeMessage() throws Exception {
                                    if (AppConfig.logRawData) {
                                        rawLogger.accept(false, message.getText());
                                    }
                                    return super.writeMessage();
                                }

                                @Override
                                public Object call() throws Exception {
                                    return writeMessage();
                                }
                            };
                            // Updated only when a command or heartbeat is written, not when a
                            // message is merely moved between queues.
                            long lastSendNanos = 0;
                            while (true) {
                                long currentTimeNanos = NanoClock.currentTimeNanos();
                                try {
                                    boolean didWork = false;
                                    Message2 message;
                                    // At most one command is written per pass; when
                                    // quoteDelayMillis is positive, a BOOK_QUOTE message is first
                                    // delayed by that many milliseconds.
                                    if ((message = pollCommand()) != null) {
                                        if (AppConfig.quoteDelayMillis > 0
                                                && message.getType() == MessageType.BOOK_QUOTE) {
                                            Thread.sleep(AppConfig.quoteDelayMillis);
                                        }
                                        writer.withMessage(message).writeMessage();
                                        didWork = true;
                                        lastSendNanos = currentTimeNanos;
                                    }
                                    if (loggedIn) {
                                        // One pending message moves into commandQueue per pass and
                                        // is written on a later pass.
                                        if ((message = pollSendCommand()) != null) {
                                            didWork = true;
                                            enqueue(message);
                                        }
                                        // heartbeat when nothing was sent for a while
                                        if (currentTimeNanos - lastSendNanos > heartbeatIntervalNanos) {
                                            writer.withMessage(MessageType.SYN.createSubscribe("")).writeMessage();
                                            lastSendNanos = currentTimeNanos;
                                        }
                                    }
                                    // Rethrowing the reader's error sends it to the outer catch,
                                    // which reports it and starts a new attempt.
                                    if (connectionError != null) {
                                        throw connectionError;
                                    }
                                    // Sleeping 1 ms only on idle passes keeps the loop from
                                    // spinning while still draining queued messages back to back.
                                    if (!didWork) {
                                        Thread.sleep(1);
                                    }
                                } catch (InterruptedException e) {
                                    // Restoring the flag ends the loop at the check below.
                                    Thread.currentThread().interrupt();
                                }
                                if (!isRunning() || Thread.currentThread().isInterrupted()) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // After disconnect the failure is expected, so nothing is reported and
                            // the while condition ends the thread.
                            if (!isRunning()) {
                                continue;
                            }

                            // && binds tighter than ||, so the "Network is unreachable" text is
                            // checked only for SocketException; UnknownHostException and
                            // ConnectException always count as refused.
                            if (e instanceof UnknownHostException
                                    || e instanceof ConnectException
                                    || e instanceof SocketException
                                    && e.getMessage().contains("Network is unreachable")) {
                                reportError(ErrorCode.CONNECTION_REFUSED, e.getMessage());
                            } else {
                                reportError(ErrorCode.CONNECTION_LOST,
                                        e.getClass().getSimpleName() + " " + e.getMessage());
                            }
                            Log.info("some problem with connection", e);
                            try {
                                // Waits one second before the next host is tried.
                                Thread.sleep(1000);
                            } catch (InterruptedException er) {
                                Thread.currentThread().interrupt();
                            }
                        } finally {
                            // Runs after every attempt. The reader stops, the socket closes and
                            // the login flags reset, so the next connection starts with the client
                            // name again. Unsent messages are discarded; restorable ones return
                            // from restoreQueue after the next login.
                            readerThread.interrupt();
                            disconnectQuietly(client);
                            loggedIn = false;
                            clientNameSent = false;
                            sendQueue.clear();
                            commandQueue.clear();
                        }
                    }
                }
        );
    }

    public synchronized boolean isRunning() {
        return running;
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    public void setRawLogger(BiConsumer<Boolean, String> rawLogger) {
        this.rawLogger = rawLogger;
    }
}
