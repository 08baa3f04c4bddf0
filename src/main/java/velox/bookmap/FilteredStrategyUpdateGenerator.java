/*
 * Wraps a StrategyUpdateGenerator and forwards only the events whose instrument alias an
 * AliasFilter2 allows. onInstrumentAdded teaches the filter each alias, and onOrderUpdated records
 * order ids so that executions, matched by order id, follow their orders. Balance updates, user
 * messages, time, instrument lookup failures and the consumer accessors pass straight through. The
 * filter-interface queries are answered by the delegate when it supports them.
 */
package velox.bookmap;

import java.util.Set;
import java.util.function.Consumer;

import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.api.layer1.messages.indicators.StrategyUpdateGeneratorFilter;

public class FilteredStrategyUpdateGenerator implements StrategyUpdateGenerator, StrategyUpdateGeneratorFilter {

    /**
     * The filter starts empty, so every alias-bound event is dropped until onInstrumentAdded
     * accepts that alias.
     */
    private AliasFilter2 filter = new AliasFilter2();
    private final StrategyUpdateGenerator delegate;

    public FilteredStrategyUpdateGenerator(StrategyUpdateGenerator delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        if (filter.isAliasAllowed(alias)) {
            delegate.onTrade(alias, price, size, tradeInfo);
        }
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        if (filter.isAliasAllowed(alias)) {
            delegate.onDepth(alias, isBid, price, size);
        }
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBuy, int price, int size) {
        if (filter.isAliasAllowed(alias)) {
            delegate.onMboSend(alias, orderId, isBuy, price, size);
        }
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        if (filter.isAliasAllowed(alias)) {
            delegate.onMboReplace(alias, orderId, price, size);
        }
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        if (filter.isAliasAllowed(alias)) {
            delegate.onMboCancel(alias, orderId);
        }
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        if (filter.isAliasAllowed(alias)) {
            delegate.onMarketMode(alias, marketMode);
        }
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // The order is tracked before the update is forwarded, so a later execution for it passes
        // onOrderExecuted.
        filter.trackOrder(orderInfoUpdate);
        if (filter.isAliasAllowed(orderInfoUpdate.instrumentAlias)) {
            delegate.onOrderUpdated(orderInfoUpdate);
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        // Executions are matched by order id against the ids recorded in onOrderUpdated, so an
        // execution that arrives before any update for its order is dropped.
        if (filter.isOrderTracked(executionInfo.orderId)) {
            delegate.onOrderExecuted(executionInfo);
        }
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        if (filter.isAliasAllowed(statusInfo.instrumentAlias)) {
            delegate.onStatus(statusInfo);
        }
    }
    
    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        delegate.onBalance(balanceInfo);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // The filter is updated first so that this event is judged by the verdict on the new
        // InstrumentInfo. A re-added alias that is no longer supported is removed, and its
        // addition is not forwarded.
        filter.updateInstrument(alias, instrumentInfo);
        if (filter.isAliasAllowed(alias)) {
            delegate.onInstrumentAdded(alias, instrumentInfo);
        }
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        // The alias stays in the filter after removal, so later events for it still pass.
        if (filter.isAliasAllowed(alias)) {
            delegate.onInstrumentRemoved(alias);
        }
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        delegate.onInstrumentNotFound(symbol, exchange, type);
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        delegate.onInstrumentAlreadySubscribed(symbol, exchange, type);
    }

    @Override
    public void onUserMessage(Object data) {
        delegate.onUserMessage(data);
    }

    @Override
    public void setGeneratedEventsConsumer(Consumer<CustomGeneratedEventAliased> consumer) {
        delegate.setGeneratedEventsConsumer(consumer);
    }

    @Override
    public Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer() {
        return delegate.getGeneratedEventsConsumer();
    }

    @Override
    public void setTime(long timestamp) {
        delegate.setTime(timestamp);
    }

    @Override
    public Set<StrategyUpdateGeneratorEventType> getGeneratorUpdateTypes() {
        // Returns null when the delegate is not a StrategyUpdateGeneratorFilter.
        if (delegate instanceof StrategyUpdateGeneratorFilter) {
            return ((StrategyUpdateGeneratorFilter) delegate).getGeneratorUpdateTypes();
        } else {
            return null;
        }
    }

    @Override
    public Set<String> getGeneratorAliases() {
        if (delegate instanceof StrategyUpdateGeneratorFilter) {
            return ((StrategyUpdateGeneratorFilter) delegate).getGeneratorAliases();
        } else {
            return null;
        }
    }

}
