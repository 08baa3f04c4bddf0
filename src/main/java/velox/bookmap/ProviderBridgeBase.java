/*
 * Adapts a native IProviderBase to the Layer1 API in both directions. Requests such as subscribe,
 * sendOrder, updateOrder and unsubscribe become native calls addressed by the key that
 * makeInstrumentKey builds. Native callbacks for resolution, depth, quotes, trades, orders and
 * warnings become Layer1 objects sent to the inherited listener lists. Subscribing is
 * asynchronous: the instrument enters the inherited instruments map only once
 * OnInstumentResolutionCompleted succeeds, and market-data callbacks drop any alias not in that
 * map. Order updates need the per-order builder that onOrderUpdated records, and setProvider must
 * run before any native call.
 */
package velox.bookmap;

import bookmap.adapter.IListenerBase;
import bookmap.adapter.IProviderBase;
import bookmap.adapter.InstrumentResolutionRequest;
import bookmap.adapter.InstrumentResolutionResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;

/**
 * Translates callbacks from a native provider.
 */
public abstract class ProviderBridgeBase extends AbstractLayer1Provider implements IListenerBase {

    /**
     * The native provider.
     */
    private IProviderBase provider;

    /**
     * Builds a bridge with no native provider; one must be supplied through setProvider before
     * use.
     */
    public ProviderBridgeBase() {
    }

    /**
     * Pass in the native provider.
     * @param provider the native provider
     */
    protected void setProvider(IProviderBase provider) {
        // Each outgoing request and close dereferences this field, so it has to be set before any
        // of them runs.
        this.provider = provider;
    }

    /**
     * Every warning is logged, but only critical ones are also pushed to each admin listener as an
     * UNCLASSIFIED system text message.
     */
    @Override
    public void on_warn(String warning, boolean critical) {
        Log.warn(warning);
        if(critical) {
            for(Layer1ApiAdminListener listener : adminListeners) {
                listener.onSystemTextMessage(warning, SystemTextMessageType.UNCLASSIFIED);
            }
        }
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        String symbol = subscribeInfo.symbol;
        String exchange = subscribeInfo.exchange;
        String type = subscribeInfo.type;
        Log.debug("subscribe " + symbol + ", " + exchange + ", " + type);
        // An empty string in any of the three fields is reported as not found without any native
        // call, while a null field is not rejected here and goes on to resolution; for example
        // symbol "ABC" with exchange "" fails at once.
        if ((symbol != null && symbol.isEmpty()) || (exchange != null && exchange.isEmpty()) || (type != null && type.isEmpty())) {
            for(Layer1ApiInstrumentListener listener : instrumentListeners){
                listener.onInstrumentNotFound(symbol, exchange, type);
            }
        } else {
            // An entry that exists but has subscribed cleared does not count as a duplicate and
            // falls through to a fresh resolution.
            String proposedAlias = makeInstrumentKey(symbol, exchange, type);
            if (instruments.containsKey(proposedAlias) && instruments.get(proposedAlias).subscribed) {
                for(Layer1ApiInstrumentListener listener : instrumentListeners){
                    listener.onInstrumentAlreadySubscribed(symbol, exchange, type);
                }
            } else {
                // The outcome arrives later in OnInstumentResolutionCompleted, which either
                // registers the instrument or reports it as not found.
                provider.TryToResolveInstrumentByName(
                        new InstrumentResolutionRequest(symbol, exchange, type)
                );
            }
        }
    }

    /**
     * Construct an instrument alias.
     * @param symbol symbol or ticker
     * @param exchange the exchange
     * @param type instrument type (stock, forex, future, ...)
     * @return the alias.
     */
    protected abstract String makeInstrumentKey(String symbol, String exchange, String type);

    /**
     * An unknown alias is ignored. A known entry stays in the instruments map with subscribed
     * cleared, so later depth, snapshot and trade callbacks for that alias still find it, and a
     * repeat subscribe starts a new resolution.
     */
    @Override
    public void unsubscribe(String alias) {
        InstrumentEntry entry = instruments.get(alias);
        if(entry == null) {
            return;
        }
        entry.subscribed = false;
        provider.unsubscribe(alias);
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentRemoved(alias);
        }
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        // Without an entry from a prior successful subscription the order is refused with a
        // LayerException before anything reaches the native side.
        String key = resolveAlias(orderSendParameters);
        InstrumentEntry entry = instruments.get(key);
        if(entry == null) {
            throw new LayerException("You should subscribe to instrument data before you can send orders.");
        }
        InstrumentInfo info = entry.getInstrumentInfo();
        // The native key is rebuilt from the stored symbol, exchange and type rather than taken
        // from the alias itself.
        String providerKey = makeInstrumentKey(info.symbol, info.exchange, info.type);
        // Dispatch compares exact runtime classes, so a subclass of any of these parameter types
        // matches no branch and the method returns without sending.
        if(orderSendParameters.getClass() == SimpleOrderSendParameters.class) {
            SimpleOrderSendParameters simpleOrderSendParameters = (SimpleOrderSendParameters) orderSendParameters;
            double stopPrice = simpleOrderSendParameters.stopPrice;
            double limitPrice = simpleOrderSendParameters.limitPrice;
            // Durations go through durationToString so subclasses can supply the native spelling.
            String duration = durationToString(simpleOrderSendParameters.duration);
            int takeProfitOffset = simpleOrderSendParameters.takeProfitOffset;
            int stopLossOffset = simpleOrderSendParameters.stopLossOffset;
            provider.send_order(providerKey,
                    simpleOrderSendParameters.clientId,
                    simpleOrderSendParameters.isBuy,
                    limitPrice,
                    stopPrice,
                    simpleOrderSendParameters.trailingStep,
                    takeProfitOffset,
                    stopLossOffset,
                    simpleOrderSendParameters.takeProfitClientId,
                    simpleOrderSendParameters.stopLossClientId,
                    simpleOrderSendParameters.stopLossTrailingStep,
                    simpleOrderSendParameters.size,
                    duration);
        } else if(orderSendParameters.getClass() == OsoOrderSendParameters.class
                || orderSendParameters.getClass() == OcoOrderSendParameters.class) {
            List<SimpleOrderSendParameters> orderArr;
            if(orderSendParameters.getClass() == OsoOrderSendParameters.class) {
                orderArr = ((OsoOrderSendParameters) orderSendParameters).orders;
            } else {
                orderArr = ((OcoOrderSendParameters) orderSendParameters).orders;
            }
            // The chain is flattened into parallel arrays in which index i of every array
            // describes the i-th order, and every order shares the same providerKey; a chain of
            // two orders gives arrays of length 2, with "oso" or "oco" naming the chain kind.
            provider.sendChain(
                    orderSendParameters.getClass() == OsoOrderSendParameters.class ? "oso" : "oco",
                    orderArr.stream().map(o -> { return providerKey; }).toArray(String[]::new),
                    orderArr.stream().map(o -> { return o.clientId; }).toArray(String[]::new),
                    PrimitiveArrays.toBooleanArray(orderArr.stream().map(o -> { return o.isBuy; }).toArray(Boolean[]::new)),
                    orderArr.stream().mapToDouble(o -> { return o.limitPrice; }).toArray(),
                    orderArr.stream().mapToDouble(o -> { return o.stopPrice; }).toArray(),
                    orderArr.stream().mapToInt(o -> { return o.trailingStep; }).toArray(),
                    orderArr.stream().mapToInt(o -> { return o.takeProfitOffset; }).toArray(),
                    orderArr.stream().mapToInt(o -> { return o.stopLossOffset; }).toArray(),
                    orderArr.stream().map(o -> { return o.takeProfitClientId; }).toArray(String[]::new),
                    orderArr.stream().map(o -> { return o.stopLossClientId; }).toArray(String[]::new),
                    orderArr.stream().mapToInt(o -> { return o.stopLossTrailingStep; }).toArray(),
                    orderArr.stream().mapToInt(o -> { return o.size; }).toArray(),
                    orderArr.stream().map(o -> { return durationToString(o.duration); }).toArray(String[]::new)
            );
        }
    }

    /**
     * Convert an order duration to a string. Override as necessary.
     * @param duration bookmap duration
     * @return provider-specific duration
     */
    protected String durationToString(OrderDuration duration) {
        // By default the enum constant's own name is passed through unchanged.
        return duration.name();
    }

    @Override
    public void close() {
        // Only the native provider is shut down here; the instruments map and order builders are
        // left untouched.
        provider.fini();
    }

    @Override
    public void OnInstumentResolutionCompleted(InstrumentResolutionResponse response) {
        if(response.isSuccessfull()) {
            // The key uses the resolved names, which can differ from the names the request
            // proposed.
            String key = makeInstrumentKey(
                    response.getResolvedSymbolName(),
                    response.getResolvedExchangeName(),
                    response.getResolvedInstrumentType()
            );
            // The display name joins symbol and full name, so "ABC" with "Alpha Corp" gives "ABC -
            // Alpha Corp"; with no full name it stays null.
            String fullName = response.getInstrumentFullName()==null
                    ? null
                    : response.getResolvedSymbolName()+" - "+response.getInstrumentFullName();
            // Pips from the response become the divisor that on_snapshot and on_trade use to turn
            // raw prices into tick units.
            InstrumentInfo ii = new InstrumentInfo(
                    response.getResolvedSymbolName(),
                    response.getResolvedExchangeName(),
                    response.getResolvedInstrumentType(),
                    response.getInstumentPips(),
                    response.getPriceMultiplier(),
                    fullName,
                    false);
            addInstrument(key, ii);
        } else {
            // A failed resolution is reported under the proposed names, that is, the ones the
            // request carried.
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                listener.onInstrumentNotFound(
                        response.getProposedSymbolName(),
                        response.getProposedExchangeName(),
                        response.getProposedInstrumentType());
            }
        }
    }

    /**
     * Register an instrument in bookmap.
     * @param alias the alias.
     * @param ii instrument info.
     */
    protected void addInstrument(String alias, InstrumentInfo ii) {
        // A new entry replaces whatever was stored under the alias and is marked subscribed before
        // listeners hear of it, so a later subscribe for the same key reports it as already
        // subscribed.
        InstrumentEntry entry = new InstrumentEntry(alias, ii);
        instruments.put(alias, entry);
        entry.subscribed = true;
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAdded(alias, ii);
        }
    }

    /**
     * A depth level, ordered by price.
     */
    public static class DepthLevel implements Comparable {

        /** The size of a level. */
        public final int size;
        /** the price. */
        public final int price;

        /**
         * Both values are taken as given; the depth code fills them straight from the native price
         * and size arrays.
         */
        public DepthLevel(int price, int size) {
            this.price = price;
            this.size = size;
        }

        /**
         * Only price is compared, so two levels at the same price with different sizes compare as
         * equal.
         */
        public int comparePrice(DepthLevel other) {
            return Integer.compare(price, other.price);
        }

        /**
         * The argument is cast without a check, so passing anything other than a DepthLevel throws
         * ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return comparePrice((DepthLevel) o);
        }
    }

    @Override
    public void on_depth_incr(String alias, boolean isBid, int[] prices, int[] sizes) {
        // The length check runs only with assertions enabled; updates for an alias not in the
        // instruments map are dropped.
        assert prices.length == sizes.length;
        InstrumentEntry entry = instruments.get(alias);
        if(entry == null) {
            return;
        }
        DepthLevel[] levels = new DepthLevel[prices.length];
        for (int i = 0; i < prices.length; i++) {
            int price = prices[i];
            int size = sizes[i];
            levels[i] = new DepthLevel(price, size);
        }
        // Bids sort ascending by price and asks descending; bid prices 5, 3, 4 are applied as 3,
        // 4, 5, and asks 3, 5, 4 as 5, 4, 3.
        Arrays.sort(levels, isBid?null:Collections.reverseOrder());//null => normal order, otherwise reversed.
        // removals first, then the remaining levels
        for(int i = 0; i<levels.length; i++) {
            // Size zero marks a level to clear, and this pass skips every other level.
            if(levels[i].size!= 0) {
                continue;
            }
            entry.depthTracker.setLevel(isBid, levels[i].price, levels[i].size);
        }
        // Non-zero sizes are applied only after every clear in the batch, still in the sorted
        // order set above.
        for(int i = 0; i<levels.length; i++) {
            if(levels[i].size == 0) {
                continue;
            }
            entry.depthTracker.setLevel(isBid, levels[i].price, levels[i].size);
        }

    }

    /**
     * Return true if the price is valid, and false if it should be ignored.
     * @param price price
     * @param size size
     * @return true if the price is good to use
     * @see #on_snapshot(String, double, int, double, int)
     * @see #on_trade(String, double, int, int, int, String)
     */
    protected abstract boolean isPriceValid(double price, int size);

    @Override
    public void on_snapshot(String alias, double bidPrice, int bidSize, double askPrice, int askSize) {
        // Snapshots for an alias not in the instruments map are dropped.
        InstrumentEntry entry = instruments.get(alias);
        if(entry == null) {
            return;
        }
        // Each side is checked on its own, so an invalid bid does not block a valid ask. Prices
        // become integer ticks by dividing by pips and rounding: 100.25 with pips 0.25 gives 401.
        if(isPriceValid(bidPrice, bidSize)) {
            int ibid = (int) Math.round(bidPrice / entry.getInstrumentInfo().pips);
            entry.depthTracker.setBest(true, ibid, bidSize);
        }
        if(isPriceValid(askPrice, askSize)) {
            int iask = (int) Math.round(askPrice / entry.getInstrumentInfo().pips);
            entry.depthTracker.setBest(false, iask, askSize);
        }
    }

    @Override
    public void onOrderUpdated(String alias, String orderId, String clientId, boolean isBuy, String orderType0, double limitPrice, double stopPrice, boolean stopTriggered, long modificationTime, int unfilled, int filled, double averageFillPrice, String status0, String orderDuration0) {
        OrderType orderType = OrderType.valueOfLoose(orderType0);
        OrderStatus status = OrderStatus.valueOfLoose(status0);
        OrderDuration orderDuration = OrderDuration.valueOfLoose(orderDuration0);
        // An unrecognised status drops the whole update before any builder is created or changed.
        if(status == null) {
            return;
        }
        // Builders are cached by order id; the first update fixes alias, side, type and client id,
        // and later updates overwrite only the mutable fields below. Each call publishes a fresh
        // build of the full order state.
        OrderInfoBuilder builder = orderBuilders.get(orderId);
        if(builder == null) {
            builder = new OrderInfoBuilder(alias, orderId, isBuy, orderType, clientId, false);
            orderBuilders.put(orderId, builder);
        }
        builder.setLimitPrice(limitPrice);
        builder.setStopPrice(stopPrice);
        builder.setStopTriggered(stopTriggered);
        builder.setModificationUtcTime(modificationTime);
        builder.setUnfilled(unfilled);
        builder.setFilled(filled);
        builder.setAverageFillPrice(averageFillPrice);
        builder.setStatus(status);
        builder.setDuration(orderDuration);
        publishOrderUpdate(builder.build());

    }

    @Override
    public void onOrderExecuted(int size, double price, String orderId, long executionTime, String executionId) {
        // The native execution is repackaged without conversion; ExecutionInfo takes the order id
        // first, then size and price.
        publishExecution(new ExecutionInfo(orderId, size, price, executionId, executionTime));
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        String orderId = orderUpdateParameters.orderId;
        // The alias comes from the builder stored by onOrderUpdated, so an order has to be
        // reported through that callback before it can be updated.
        String alias = orderBuilders.get(orderUpdateParameters.orderId).getInstrumentAlias();
        // Exact class comparison picks the native call; a parameter class not listed here sends
        // nothing.
        if(orderUpdateParameters.getClass() == OrderCancelParameters.class) {
            provider.cancel_order(alias, orderId);
        } else if (orderUpdateParameters.getClass() == OrderMoveParameters.class) {
            OrderMoveParameters orderMoveParameters = (OrderMoveParameters) orderUpdateParameters;
            provider.ModifyOrderPrice(alias, orderId, orderMoveParameters.stopPrice, orderMoveParameters.limitPrice);
        } else if (orderUpdateParameters.getClass() == OrderMoveToMarketParameters.class) {
            OrderMoveToMarketParameters orderMoveToMarketParameters = (OrderMoveToMarketParameters) orderUpdateParameters;
            provider.ModifyOrderToMarket(alias, orderId, orderMoveToMarketParameters.offset);
        } else if (orderUpdateParameters.getClass() == OrderResizeParameters.class) {
            OrderResizeParameters orderResizeParameters = (OrderResizeParameters) orderUpdateParameters;
            provider.ModifyOrderSize(alias, orderId, orderResizeParameters.size);
        }
    }

    /**
     * This native callback does nothing; order state reaches Layer1 only through onOrderUpdated
     * and onOrderExecuted.
     */
    @Override
    public void on_order_updated(String ibSymbolAlias, String orderId, int avgPrice, int filled, int withSL, int remaining, double executedQty, String orderDuration0, String status0) {
    }

    /**
     * Does nothing, for the same reason as on_order_updated.
     */
    @Override
    public void on_order_submitted(String ibSymbolAlias, String orderId, boolean isBuy, int avgPrice, int filled, double price, String orderType0, String filledQty0) {
    }

    /**
     * Does nothing; fills show up through onOrderUpdated and onOrderExecuted.
     */
    @Override
    public void on_order_filled(String ibSymbolAlias, String orderId, int withSL, int summ, int pos) {
    }

    /**
     * Does nothing; a rejection has to arrive as a status in onOrderUpdated to reach Layer1.
     */
    @Override
    public void on_order_rejected(String ibSymbolAlias, String orderId, boolean isBuy, double unfilledQty, int code) {
    }

    /**
     * Does nothing; deletions likewise reach Layer1 only as statuses in onOrderUpdated.
     */
    @Override
    public void on_order_deleted(String ibSymbolAlias, String orderId, int deletedSize, int filledSize, int remainingSize) {
    }


    @Override
    public void on_trade(String alias, double price, int size, int aggressor, int marketCenter, String conditions) {
        // Validity is checked before the alias lookup, and trades for an alias not in the
        // instruments map are dropped.
        if(!isPriceValid(price, size)) {
            return;
        }
        InstrumentEntry entry = instruments.get(alias);
        if(entry == null) {
            return;
        }
        // The price becomes ticks but stays fractional, so 100.25 with pips 0.25 becomes 401.0.
        price /= entry.getInstrumentInfo().pips;

        boolean isBuy;
        // Aggressor 1 means buy and -1 means sell; 0 lets the depth tracker infer the side from
        // the tick price.
        if(aggressor == 1) {
            isBuy = true;
        } else if(aggressor == -1) {
            isBuy = false;
        } else {
            assert aggressor == 0;
            isBuy = entry.depthTracker.isBidAggressor(price);
        }
        // A non-zero market center sets the first TradeInfo flag and is also passed to the
        // execution tracker, along with price, conditions and side, to decide whether this trade
        // starts an execution.
        TradeInfo ti = new TradeInfo(marketCenter!=0, isBuy,
                entry.executionTracker.isExecutionStart(price, conditions, isBuy, marketCenter != 0), false);
        for(Layer1ApiDataListener listener : dataListeners) {
            listener.onTrade(alias, price, size, ti);
        }
    }

    @Override
    public void on_status(String alias, double price, int size, String statusText, int statusCode, int bidSize, int askSize) {
    }

    @Override
    public void on_aux(String message) {
        // Every aux message is logged, and only one exact substring, a new order rejected for a
        // position-limit violation, is also raised to admin listeners as an ORDER_FAILURE with
        // fixed text.
        Log.info(message);
        if (message.contains("orderEvent=ErrorNewOrder, errorCode=errPositionLimitViolation")) {
            for(Layer1ApiAdminListener listener : adminListeners) {
                listener.onSystemTextMessage("Error new order position limit violation", SystemTextMessageType.ORDER_FAILURE);
            }
        }
    }

    /**
     * Native execution callbacks are ignored; executions are published from onOrderExecuted.
     */
    @Override
    public void on_execution(String alias, String orderId, String executionId, int size, double price, boolean isBuy) {
    }
}
