// Stand-in for the OnixS CME MDP handler biz.onixs.cme.md.handler.CmeMdHandler in log replay mode: start() reads the
// log named by ReplayOptions on its own thread and raises, from its lines, the security definitions, order book
// changes (market by order) and trades to the registered listeners, then onReplayFinished; stop() ends the replay.
// Line layout read (a CME MDP3 message written as FIX tag=value text, one per line):
//   SENDING_TIME_NANOS 35=TYPE TAG=VALUE ...
// Lines not starting with a digit (the log's header, where the provider looks for "Handler:") are skipped.
//   35=d security definition: 48 SecurityID, 55 Symbol, 1151 SecurityGroup, 207 SecurityExchange, 461 CFICode,
//        969 MinPriceIncrement, 9787 DisplayFactor, 1147 UnitOfMeasureQty, 996 UnitOfMeasure, 555 NoLegs with one
//        602 LegSecurityID per leg;
//   35=X incremental refresh, 48 SecurityID, 269 MDEntryType: 0 bid / 1 offer order (279 MDUpdateAction 0 new,
//        1 change, 2 delete, 3 delete thru, 4 delete from, 5 overlay; 37 OrderID, 270 MDEntryPx, 271 MDEntrySize) or
//        2 trade (5797 AggressorSide 1 buy / 2 sell / 0 none, 270, 271).
// Messages come at the pace of their sending times, as the feed came. The OnixS product licence is not checked.
package biz.onixs.cme.md.handler;

import biz.onixs.cme.md.handler.event.ErrorEventArgs;
import biz.onixs.cme.md.handler.event.MarketByOrderBookChangedEventArgs;
import biz.onixs.cme.md.handler.event.MarketByOrderBookChangedListener;
import biz.onixs.cme.md.handler.event.ReplayListener;
import biz.onixs.cme.md.handler.event.SecurityDefinitionEventArgs;
import biz.onixs.cme.md.handler.event.SecurityDefinitionListener;
import biz.onixs.cme.md.handler.event.SecurityStatusChangedListener;
import biz.onixs.cme.md.handler.event.TradeEventArgs;
import biz.onixs.cme.md.handler.event.TradeListener;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

public class CmeMdHandler {
    private static final BookChangeType[] UPDATE_ACTIONS = {BookChangeType.ADD, BookChangeType.CHANGE,
            BookChangeType.REMOVE, BookChangeType.DELETE_THRU, BookChangeType.DELETE_FROM, BookChangeType.OVERLAY};
    private static final Side[] AGGRESSOR_SIDES = {Side.UNSPECIFIED, Side.BUY, Side.SELL};

    private static String licenseDirectory;

    private final String channelId;
    private final Set<Integer> securityIdFilters = new HashSet<>();
    private final BestBidAskTrackingOptions bestBidAskTrackingOptions = new BestBidAskTrackingOptions();
    private String channelConfigurationFile;
    private String templateFile;
    private SecurityDefinitionListener securityDefinitionListener;
    private SecurityStatusChangedListener securityStatusListener;
    private TradeListener tradeListener;
    private ReplayListener logReplayListener;
    private MarketByOrderBookChangedListener marketByOrderBookChangedListener;
    private volatile boolean stopped;
    private Thread replayThread;

    public CmeMdHandler(String channelId) {
        this.channelId = channelId;
    }

    public static void setLicenseDirectory(String directory) {
        licenseDirectory = directory;
    }

    public void setChannelConfigurationFile(String file) {
        this.channelConfigurationFile = file;
    }

    public void setTemplateFile(String file) {
        this.templateFile = file;
    }

    public void addSecurityIdFilter(int securityId) {
        securityIdFilters.add(securityId);
    }

    public BestBidAskTrackingOptions getBestBidAskTrackingOptions() {
        return bestBidAskTrackingOptions;
    }

    public void registerSecurityDefinitionListener(SecurityDefinitionListener listener) {
        this.securityDefinitionListener = listener;
    }

    public void registerSecurityStatusListener(SecurityStatusChangedListener listener) {
        this.securityStatusListener = listener;
    }

    public void registerTradeListener(TradeListener listener) {
        this.tradeListener = listener;
    }

    public void registerLogReplayListener(ReplayListener listener) {
        this.logReplayListener = listener;
    }

    public void registerMarketByOrderBookChangedListener(MarketByOrderBookChangedListener listener) {
        this.marketByOrderBookChangedListener = listener;
    }

    public void start(ReplayOptions options) throws LicenseException {
        stopped = false;
        replayThread = new Thread(() -> replay(options.getLogFile()), "CmeMdHandler " + channelId);
        replayThread.setDaemon(true);
        replayThread.start();
    }

    /** Ends the replay: no event is raised once this returns. */
    public void stop() throws InterruptedException {
        stopped = true;
        if (replayThread != null && replayThread != Thread.currentThread()) {
            replayThread.interrupt();
            replayThread.join();
        }
    }

    private void replay(String logFile) {
        try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
            Long lastTime = null;
            String line;
            while (!stopped && (line = reader.readLine()) != null) {
                if (line.isEmpty() || !Character.isDigit(line.charAt(0))) {
                    continue;
                }
                String[] tokens = line.trim().split("\\s+");
                long time = Long.parseLong(tokens[0]);
                if (lastTime != null && time > lastTime) {
                    try {
                        Thread.sleep((time - lastTime) / 1_000_000, (int) ((time - lastTime) % 1_000_000));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                lastTime = time;
                if (!stopped) {
                    raise(time, new LogMessage(tokens, 1));
                }
            }
        } catch (Exception e) {
            if (!stopped) {
                logReplayListener.onReplayError(new ErrorEventArgs(e));
            }
            return;
        }
        if (!stopped) {
            logReplayListener.onReplayFinished();
        }
    }

    private void raise(long time, LogMessage message) {
        int securityId = message.getInt(48);
        if (!securityIdFilters.isEmpty() && !securityIdFilters.contains(securityId)) {
            return;
        }
        if ("d".equals(message.getString(35))) {
            securityDefinitionListener.onSecurityDefinition(new SecurityDefinitionEventArgs(new SecurityDefinition(
                    message, securityId, message.getString(55), message.getString(1151), message.getDecimal(9787),
                    message.getDecimal(1147), message.getString(996))));
        } else if (message.getInt(269) == 2) {
            tradeListener.onTrade(new TradeEventArgs(time, securityId, AGGRESSOR_SIDES[message.getInt(5797)],
                    message.getDecimal(270), message.getInt(271)));
        } else {
            marketByOrderBookChangedListener.onMarketByOrderBookChanged(new MarketByOrderBookChangedEventArgs(time,
                    new BookBase(securityId), UPDATE_ACTIONS[message.getInt(279)],
                    message.getInt(269) == 0 ? Side.BUY : Side.SELL, message.getLong(37), message.getDecimal(270),
                    message.getLong(271)));
        }
    }
}
