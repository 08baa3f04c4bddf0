package velox.bookmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SingleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.providers.helper.PriceFormatHelper;
import velox.api.layer1.providers.helper.RawDataHelper;

/**
 * Base of the vendor providers: keeps the subscribed instruments, the order builders and the working volume per
 * instrument, and sends order, execution, status and balance updates to the trading listeners.
 */
public abstract class AbstractLayer1Provider extends Layer1ApiBasicListenable implements Layer1ApiProvider {

    /** Tells whether a trade starts a new execution or continues the previous one. */
    public static class ExecutionTracker {
        private Boolean lastIsBid;
        private double lastPrice = Double.NaN;
        private String lastConditions;
        private boolean lastIsOtc;

        public synchronized boolean isExecutionStart(double price, String conditions, boolean isBid, boolean isOtc) {
            boolean isStart = lastIsBid == null || lastIsBid != isBid || lastIsOtc != isOtc
                    || !Objects.equals(lastConditions, conditions)
                    || (isBid ? price < lastPrice : price > lastPrice);
            lastIsBid = isBid;
            lastPrice = price;
            lastConditions = conditions;
            lastIsOtc = isOtc;
            return isStart;
        }
    }

    /** One subscribed instrument: its info, its depth book and its trade classifier. */
    public class InstrumentEntry {
        private final InstrumentInfo instrumentInfo;
        public final DepthTracker2 depthTracker;
        public final ExecutionTracker executionTracker;
        public volatile boolean subscribed;

        public InstrumentEntry(String alias, InstrumentInfo instrumentInfo) {
            this(alias, instrumentInfo, null, null);
        }

        /** A null depth tracker or execution tracker is replaced by the default one. */
        public InstrumentEntry(String alias, InstrumentInfo instrumentInfo, DepthTracker2 depthTracker,
                ExecutionTracker executionTracker) {
            this.instrumentInfo = instrumentInfo;
            this.depthTracker = depthTracker != null ? depthTracker
                    : new DepthTracker2(alias, getSource(), (isBid, price, size) -> {
                        for (Layer1ApiDataListener listener : dataListeners) {
                            listener.onDepth(alias, isBid, price, size);
                        }
                    });
            this.executionTracker = executionTracker != null ? executionTracker : new ExecutionTracker();
        }

        public InstrumentInfo getInstrumentInfo() {
            return instrumentInfo;
        }
    }

    protected final Map<String, InstrumentEntry> instruments = new ConcurrentHashMap<>();
    protected final Map<String, OrderInfoBuilder> orderBuilders = new HashMap<>();
    protected final Map<String, OrderVolumeTracker> volumeTrackers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, BalanceInfo.BalanceInCurrency>> balancesByAccount = new HashMap<>();

    protected static String resolveAlias(OrderSendParameters parameters) {
        if (parameters instanceof SingleOrderSendParameters) {
            return ((SingleOrderSendParameters) parameters).alias;
        } else if (parameters instanceof OcoOrderSendParameters) {
            return ((OcoOrderSendParameters) parameters).orders.get(0).alias;
        } else if (parameters instanceof OsoOrderSendParameters) {
            return ((OsoOrderSendParameters) parameters).orders.get(0).alias;
        } else {
            throw new UnsupportedOperationException("Unknown order type, can't resolve alias: " + parameters);
        }
    }

    protected void publishOrderUpdate(OrderInfoUpdate orderInfoUpdate) {
        volumeTrackers.computeIfAbsent(orderInfoUpdate.instrumentAlias, alias -> new OrderVolumeTracker())
                .onOrderUpdate(orderInfoUpdate);
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderUpdated(orderInfoUpdate);
        }
    }

    protected void publishExecution(ExecutionInfo executionInfo) {
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderExecuted(executionInfo);
        }
    }

    public void onStatus(String alias, double unrealizedPnl, double realizedPnl, String currency, int position,
            double averagePrice, int volume, int workingBuys, int workingSells) {
        StatusInfo statusInfo = new StatusInfo(alias, unrealizedPnl, realizedPnl, currency, position, averagePrice,
                volume, workingBuys, workingSells, false);
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onStatus(statusInfo);
        }
    }

    /** Replaces the balance of the account in that currency and sends all balances of the account; rateToBase < 0 means none. */
    protected void publishBalance(double balance, double realizedPnl, double unrealizedPnl, double previousDayBalance,
            double netLiquidityValue, String currency, double rateToBase, String accountId) {
        BalanceInfo balanceInfo;
        synchronized (balancesByAccount) {
            Map<String, BalanceInfo.BalanceInCurrency> balances =
                    balancesByAccount.computeIfAbsent(accountId, id -> new LinkedHashMap<>());
            balances.put(currency, new BalanceInfo.BalanceInCurrency(balance, realizedPnl, unrealizedPnl,
                    previousDayBalance, netLiquidityValue, currency, rateToBase >= 0 ? rateToBase : null));
            balanceInfo = new BalanceInfo(new ArrayList<>(balances.values()));
        }
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onBalance(balanceInfo);
        }
    }

    public void onRawData(String rawData) {
        RawDataHelper.sendRawData(rawData, adminListeners);
    }

    @Override
    public long getCurrentTime() {
        return NanoClock.currentTimeNanos();
    }

    @Override
    public String formatPrice(String alias, double price) {
        return PriceFormatHelper.formatPriceDefault(instruments.get(alias).getInstrumentInfo().pips, price);
    }

    @Override
    public Object sendUserMessage(Object data) {
        return null;
    }
}
