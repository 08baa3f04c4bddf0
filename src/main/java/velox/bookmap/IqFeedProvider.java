/*
 * Connects a market data feed to a DataSink, which is wrapped in BatchingDataSink, and holds back
 * each symbol's data until its price step is known. A symbol is subscribed on its first
 * fundamental message. It becomes ready either when SymbolsMapper supplies pips and a multiplier,
 * or when a PipDetector fed by level or depth prices has seen enough levels. Readiness is checked
 * on each level and once a second by a monitor thread. Until then, book, depth, tick, history and
 * bar updates are queued per symbol and replayed in arrival order. The symbol sets and queues are
 * guarded by the instance lock, which the monitor thread also takes.
 */
package velox.bookmap;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.InstrumentCoreInfo;
import velox.api.layer1.data.ProviderType;

public class IqFeedProvider implements AdminListener, Level1Handler, Level2Handler, LookupHandler {

    private final String userName;
    private final String password;

    private AdminConnection connector;
    private Level1Connection levelHandler;
    private Level2Connection timeHandler;
    private LookupConnection quoteHandler;
    private final DataSink provider;

    /**
     * subscribedSymbols holds symbols seen in a fundamental message; readySymbols holds those
     * whose step has been sent, and only their updates pass straight through.
     */
    private final Set<String> subscribedSymbols = new HashSet<>();
    private final Set<String> readySymbols = new HashSet<>();

    /**
     * FIFO of deferred sink calls per symbol, capped in postpone.
     */
    private final Map<String, LinkedList<Runnable>> postponedUpdates = new HashMap<>();

    /**
     * Depth prices and level prices feed separate detectors, and whichever first qualifies sets
     * the symbol's step.
     */
    private final Map<String, PipDetector> depthPips = new HashMap<>();
    private final Map<String, PipDetector> tradePips = new HashMap<>();

    /**
     * Loops until closed is set by onReady.
     */
    private final Thread monitorThread;
    private boolean closed = false;

    /**
     * paused is set by onDisconnected so that the next onConnected sends a reset; started makes
     * onConnectionLost send onStart once.
     */
    private boolean paused = false;
    private boolean started = false;

    public IqFeedProvider(DataSink dataSink, String userName, String password) throws ConnectionException, WrappedException, ProviderException {
        provider = new BatchingDataSink(dataSink);

        this.userName = userName;
        this.password = password;

        // The once-a-second pass lets the 15-second rule fire for symbols that stopped receiving
        // levels; the trade detector is tried only if the depth detector did not already make the
        // symbol ready.
        monitorThread = ThreadUtils.createThread(() -> {
            try {
                while (!isClosed()) {
                    // Same lock as the synchronized callbacks, so the iteration cannot overlap
                    // onStatus removing from subscribedSymbols.
                    synchronized (this) {
                        for (String symbol : subscribedSymbols) {
                            if (!readySymbols.contains(symbol)) {
                                checkReady(symbol, depthPips);
                            }
                            if (!readySymbols.contains(symbol)) {
                                checkReady(symbol, tradePips);
                            }
                        }
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                Log.info("PIPS monitor thread interrupted", e);
                // Restores the interrupt flag after leaving the loop.
                Thread.currentThread().interrupt();
            }
        });

        // Runs last because connect starts monitorThread, which must already be assigned.
        connect();
    }

    @Override
    public synchronized void onStatus(String symbol) {
        try {
            levelHandler.unwatchSymbol(symbol);
            timeHandler.unwatchSymbol(symbol);
            readySymbols.remove(symbol);
            subscribedSymbols.remove(symbol);
        } catch (IOException e) {
            Log.error("", e);
            // IOException cannot pass through this callback's signature, so it is logged and
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void onAdminMessage(String symbol, String requestId, String message) {
        try {
            postponedUpdates.remove(symbol);

            levelHandler.watchSymbol(symbol);
            timeHandler.watchSymbol(symbol);

            quoteHandler.requestHistory(symbol);
            quoteHandler.requestDailyBars(symbol);
        } catch (IOException e) {
            Log.error("", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void onReady() {
        try {
            connector.close();
        } catch (IOException e) {
            Log.error("", e);
        }
        try {
            levelHandler.close();
        } catch (IOException e) {
            Log.error("", e);
        }
        try {
            timeHandler.close();
        } catch (IOException e) {
            Log.error("", e);
        }
        try {
            quoteHandler.close();
        } catch (IOException e) {
            Log.error("", e);
        }
        closed = true;
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    private synchronized void connect() throws ConnectionException, WrappedException, ProviderException {
        try {
            // Uses the configured command if set, otherwise a per-platform default; an empty
            // string launches nothing.
            String commandLine = AppConfig.iqConnectCommand != null ? AppConfig.iqConnectCommand
                    : SystemUtils.IS_OS_WINDOWS ? "IQConnect.exe" : "open -a IQFeed";
            try {
                Process process = commandLine.isEmpty() ? null : Runtime.getRuntime().exec(commandLine);
                if (process != null && !SystemUtils.IS_OS_WINDOWS) {
                    // Only on non-Windows systems, this blocks for at most 60 seconds, whether or
                    // not the launched process has exited.
                    process.waitFor(60, TimeUnit.SECONDS);
                }

            } catch (IOException e) {
                throw new WrappedException(e);
            }

            connector = new AdminConnection(this, userName, password);
            connector.connect();

            levelHandler = new Level1Connection(this);
            levelHandler.connect();

            timeHandler = new Level2Connection(this);
            timeHandler.connect();

            quoteHandler = new LookupConnection(this);
            quoteHandler.connect();

            monitorThread.start();
        } catch (WrappedException | ProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectionException(e);
        }

    }

    @Override
    synchronized public void onFundamental(String symbol, String field, String value) {
        if (!subscribedSymbols.contains(symbol)) {
            subscribedSymbols.add(symbol);

            provider.onSummary(symbol, field, "", value);

            // A trailing "#" is looked up as "Z00", e.g. "ES#" becomes "ESZ00"; replace swaps
            // every "#" in the symbol.
            String lookupSymbol = symbol.endsWith("#") ? symbol.replace("#", "Z00") : symbol;

            SymbolsMapper.SymbolInfo symbolInfo = SymbolsMapper.getInstance().getSymbolInfoForProvider(ProviderType.IQFEED,
                    new InstrumentCoreInfo(lookupSymbol, null, null));
            // With no mapping, the symbol stays unready and PipDetector decides later.
            if (symbolInfo != null) {
                double pips = symbolInfo.pips;
                // Truncated through intValue, e.g. 2.5 becomes 2.0.
                final double multiplier = symbolInfo.multiplier.intValue();
                provider.onTrade(symbol, pips, multiplier);
                // Queued updates are replayed before the symbol is marked ready; dispatch only
                // runs under this lock, so no new update can interleave.
                LinkedList<Runnable> list = postponedUpdates.remove(symbol);
                if (list != null) {
                    for (Runnable task : list) {
                        task.run();
                    }
                }
                readySymbols.add(symbol);
            }
        }
    }

    @Override
    public void onNotice(String msg) {
        // Not synchronized; it touches no shared state and only forwards to the sink.
        provider.onSymbol(msg);
    }

    /**
     * Only reached through checkReady, which guarantees at least 2 levels, so detectPip does not
     * throw here.
     */
    private synchronized void applyPips(Map<String, PipDetector> map, String symbol) {
        double pip = map.get(symbol).detectPip();

        // The detected step is sent with a multiplier of 1.0, unlike the mapped path.
        provider.onTrade(symbol, pip, 1.0);

        LinkedList<Runnable> list = postponedUpdates.get(symbol);
        if (list != null) {
            for (Runnable task : list) {
                task.run();
            }
            postponedUpdates.remove(symbol);
        }

        readySymbols.add(symbol);
    }

    @Override
    synchronized public void onLevel(String symbol, boolean isBid, double price, long size, int pipExp) {
        recordLevel(tradePips, symbol, price, pipExp);

        dispatch(symbol, new Runnable() {
            @Override
            public void run() {
                provider.onBookLevel(symbol, isBid, price, size);
            }

        });
    }

    @Override
    synchronized public void onDepthUpdate(String symbol, boolean isBid, double price, int pipExp, long size,
            int position, boolean isReset) {
        recordLevel(depthPips, symbol, price, pipExp);

        dispatch(symbol, new Runnable() {
            @Override
            public void run() {
                provider.onIndexedLevel(symbol, isBid, price, size, position, isReset);
            }

        });
    }

    @Override
    synchronized public void onTick(String symbol, double price, long size, boolean isBid, String time) {
        dispatch(symbol, new Runnable() {
            @Override
            public void run() {
                provider.onTickUpdate(symbol, price, (int) size, isBid, time);
            }

        });
    }

    /**
     * Every caller is synchronized, so the ready check and the queue share the instance lock.
     */
    private void dispatch(String symbol, Runnable task) {
        if (readySymbols.contains(symbol)) {
            task.run();
        } else {
            postpone(symbol, task);
        }
    }

    /**
     * Lists are created on demand per symbol.
     */
    private void postpone(String symbol, Runnable task) {
        LinkedList<Runnable> list = postponedUpdates.get(symbol);
        if (list == null) {
            list = new LinkedList<>();
            postponedUpdates.put(symbol, list);
        }
        // Once 5000 tasks are held, further updates are dropped; the error is logged once, when
        // the 5000th task is added, since size is 4999 before that add.
        if (list.size() < 5000) {
            if (list.size() == 4999) {
                Log.error("too many postponed updates accumulated in IQFeedProvider for symbol " + symbol);
            }
            list.add(task);
        }
    }

    @Override
    synchronized public void onConnectionLost() {
        if (!started) {
            provider.onStart();
            started = true;
        }
    }

    @Override
    synchronized public void onConnected() {
        if (paused) {
            provider.onReset();
        }
        paused = false;
    }

    @Override
    synchronized public void onDisconnected() {
        provider.onStop();
        paused = true;
    }

    /**
     * Prices of ready symbols are ignored; the first price creates the detector, whose creation
     * time starts the 15-second clock.
     */
    synchronized public void recordLevel(Map<String, PipDetector> collection, String symbol, double price, int pipExp) {
        if (readySymbols.contains(symbol)) {
            return;
        }
        PipDetector pipDetector = collection.get(symbol);
        if (pipDetector == null) {
            pipDetector = new PipDetector();
            collection.put(symbol, pipDetector);
        }
        pipDetector.addLevel(price, pipExp);
        checkReady(symbol, collection);
    }

    // pips are applied after 10 levels, or after 15 seconds once at least 2 levels were seen
    synchronized private void checkReady(String symbol, Map<String, PipDetector> collection) {
        PipDetector pipDetector = collection.get(symbol);
        if (pipDetector != null) {
            boolean ready = pipDetector.levelCount() >= 10;
            // 15L makes the product a long: 15,000,000,000 ns does not fit in an int.
            boolean expired = pipDetector.getCreatedNanos() + 15L * 1_000_000_000 < NanoClock.currentTimeNanos();
            boolean atLeastTwo = pipDetector.levelCount() >= 2;
            // Levels that arrive before the first fundamental message only accumulate; the symbol
            // cannot become ready until it is subscribed.
            if (subscribedSymbols.contains(symbol) && (ready || (expired && atLeastTwo))) {
                applyPips(collection, symbol);
            }
        }
    }

    @Override
    public void onError(String desc) {
        provider.onFlag(desc, true, false);
    }

    @Override
    public void logDebug(String data) {
        provider.onRawData(data);
    }

    @Override
    synchronized public void onHistory(String symbol, List<RawTick> ticks) {
        dispatch(symbol, new Runnable() {
            @Override
            public void run() {
                provider.onHistory(symbol, ticks);
            }
        });
    }

    @Override
    synchronized public void onDailyBars(String symbol, List<RawBar> bars) {
        dispatch(symbol, new Runnable() {
            @Override
            public void run() {
                provider.onDailyBars(symbol, bars);
            }
        });
    }

}
