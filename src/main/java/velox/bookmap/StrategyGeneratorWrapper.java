/*
 * Wraps a StrategyUpdateGenerator and passes every generator callback, time update and user
 * message straight to it with the same arguments, keeping no state of its own and adding no
 * filtering. It also implements the filter interface: the update-type and alias queries are
 * answered by the wrapped object only when it implements that interface, and return null
 * otherwise. Callers can therefore treat any generator as a filter through this one type.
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

@Annotated
public class StrategyGeneratorWrapper implements StrategyUpdateGenerator, StrategyUpdateGeneratorFilter {
    /**
     * Set once in the constructor and never checked for null; a null delegate makes the first
     * forwarded call throw NullPointerException.
     */
    private StrategyUpdateGenerator delegate;

    public StrategyGeneratorWrapper(StrategyUpdateGenerator delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        delegate.onTrade(alias, price, size, tradeInfo);
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        delegate.onDepth(alias, isBid, price, size);
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        delegate.onMarketMode(alias, marketMode);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        delegate.onOrderUpdated(orderInfoUpdate);
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        delegate.onOrderExecuted(executionInfo);
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        delegate.onStatus(statusInfo);
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        delegate.onBalance(balanceInfo);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        delegate.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        delegate.onInstrumentRemoved(alias);
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        delegate.onInstrumentNotFound(symbol, exchange, type);
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        delegate.onInstrumentAlreadySubscribed(symbol, exchange, type);
    }

    /**
     * The consumer is stored only by the delegate, so the getter below returns whatever the
     * delegate currently holds.
     */
    @Override
    public void setGeneratedEventsConsumer(Consumer<CustomGeneratedEventAliased> generatedEventsConsumer) {
        delegate.setGeneratedEventsConsumer(generatedEventsConsumer);
    }

    @Override
    public Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer() {
        return delegate.getGeneratedEventsConsumer();
    }

    @Override
    public void setTime(long time) {
        delegate.setTime(time);
    }

    @Override
    public void onUserMessage(Object data) {
        delegate.onUserMessage(data);
    }

    @Override
    public Set<StrategyUpdateGeneratorEventType> getGeneratorUpdateTypes() {
        // A delegate that is a plain generator, not a filter, produces null here.
        if (delegate instanceof StrategyUpdateGeneratorFilter) {
            return ((StrategyUpdateGeneratorFilter) delegate).getGeneratorUpdateTypes();
        }
        return null;
    }

    @Override
    public Set<String> getGeneratorAliases() {
        // Null is returned on the same condition as the update-type query above.
        if (delegate instanceof StrategyUpdateGeneratorFilter) {
            return ((StrategyUpdateGeneratorFilter) delegate).getGeneratorAliases();
        }
        return null;
    }
}
