/*
 * Emulates trailing for whichever of independent or bracket-child trailing stops the provider
 * lacks, while telling upper layers both are supported. When orders are sent, it stores the
 * requested trailing step per client id. It binds that step to the order id on the first order
 * update that reaches updateTrailingOrder with a known pip size. Each trade whose rounded price
 * differs from the last one seen, whether from onTrade or a CrossTradingTrade user message, drives
 * updateTrailingStops. That method shifts tracked orders toward a fixed tick distance from the
 * trade through OrderMoveParameters requests. Pip sizes per alias come from onInstrumentAdded or
 * InstrumentsSnapshot messages; without one, an alias's orders are not trailed.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiInjectorRelay;
import velox.bookmap.OrderStateCache.CachedOrder;

/**
 * Emulates trailing stops for providers that don't support them natively by moving orders as the last trade price
 * changes.
 */
public class TrailingStopInjector extends Layer1ApiInjectorRelay {
    /**
     * Holds trailing steps per client id that are waiting for an order id, plus the tracked orders
     * per alias that trades move.
     */
    private OrderStateCache trailingTracker = new OrderStateCache();

    /**
     * Alias to pip size. Every access is inside synchronized (pipSizes), since it is written from
     * instrument callbacks and from user messages.
     */
    private Map<String, Double> pipSizes = new HashMap<>();

    /**
     * Each flag is set only when the provider lacks that feature, so emulation covers only what
     * the provider can't do itself.
     */
    private final boolean emulateIndependentTrailing;
    private final boolean emulateBracketTrailing;

    /**
     * Last trade price per alias, rounded to an int, in trade price units; times the pip size it
     * is in order price units. A missing alias reads as Integer.MAX_VALUE, which callers treat as
     * no trade yet.
     */
    private Map<String, Integer> lastTradePrices;

    public TrailingStopInjector(Layer1ApiProvider provider) {
        super(provider);

        Layer1ApiProviderSupportedFeatures features = provider.getSupportedFeatures();
        emulateBracketTrailing = !features.trailingStopsAsBracketChildren;
        emulateIndependentTrailing = !features.trailingStopsAsIndependentOrders;

        lastTradePrices = new ConcurrentHashMap<>();
    }

    private double getPipSize(String alias) {
        synchronized (pipSizes) {
            // NaN marks an alias with no known pip size, and callers then skip trailing.
            return pipSizes.getOrDefault(alias, Double.NaN);
        }
    }

    @Override
    public void unsubscribe(String alias) {
        // Dropping the alias from the tracker and the pip map ends trailing for it before the
        // unsubscribe goes down.
        trailingTracker.removeSymbol(alias);

        synchronized (pipSizes) {
            pipSizes.remove(alias);
        }

        super.unsubscribe(alias);
    }

    @Override
    public void sendOrder(OrderSendParameters sendParameters) {
        // Steps are stored before forwarding, so they are already present when updates for the
        // order come back. For OCO, the first two legs are registered.
        if (sendParameters instanceof SimpleOrderSendParameters) {
            registerTrailingSteps((SimpleOrderSendParameters) sendParameters);
        } else if (sendParameters instanceof OcoOrderSendParameters) {
            OcoOrderSendParameters ocoParameters = (OcoOrderSendParameters) sendParameters;
            registerTrailingSteps(ocoParameters.orders.get(0));
            registerTrailingSteps(ocoParameters.orders.get(1));
        }

        super.sendOrder(sendParameters);
    }

    @Override
    public Object sendUserMessage(Object data) {
        // Exact class comparison, so subclasses of these message types are not handled here. Every
        // message is still forwarded.
        if (data.getClass() == CrossTradingTrade.class) {
            CrossTradingTrade trade = (CrossTradingTrade) data;
            recordTradePrice(trade.alias, trade.price, trade.size, trade.tradeInfo);
        } else if (data.getClass() == InstrumentsSnapshot.class) {
            InstrumentsSnapshot snapshot = (InstrumentsSnapshot) data;
            safeInject(() -> {
                snapshot.instruments.forEach((k, v) -> {
                    synchronized (pipSizes) {
                        pipSizes.put(k, v.pips);
                    }
                });
            });
        }
        return super.sendUserMessage(data);
    }

    /**
     * Independent trailing needs a positive step and a stop price. Bracket trailing needs a
     * positive stop-loss offset and step. Each step is stored under the client id its order will
     * carry and is matched again in updateTrailingOrder.
     */
    private void registerTrailingSteps(SimpleOrderSendParameters sendParameters) {
        if (emulateIndependentTrailing
                && sendParameters.trailingStep > 0
                && !Double.isNaN(sendParameters.stopPrice)) {
            trailingTracker.putIntSetting(sendParameters.clientId, sendParameters.trailingStep);
        }

        if (emulateBracketTrailing
                && sendParameters.stopLossOffset > 0
                && sendParameters.stopLossTrailingStep > 0) {
            trailingTracker.putIntSetting(sendParameters.stopLossClientId, sendParameters.stopLossTrailingStep);
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        synchronized (pipSizes) {
            pipSizes.put(alias, instrumentInfo.pips);
        }

        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // Terminal statuses drop the order from tracking, while pending and suspended ones pass
        // through untouched. Any other status goes on to trailing when its active price is a
        // number, and is forwarded afterwards.
        switch (orderInfoUpdate.status) {
        case CANCELLED:
        case DISCONNECTED:
        case REJECTED:
        case FILLED:
            trailingTracker.removeOrder(orderInfoUpdate.instrumentAlias, orderInfoUpdate.orderId);
            super.onOrderUpdated(orderInfoUpdate);
            return;
        case SUSPENDED:
        case PENDING_CANCEL:
        case PENDING_SUBMIT:
        case PENDING_MODIFY:
            super.onOrderUpdated(orderInfoUpdate);
            return;
        }

        if (isValidPrice(computeStopPrice(orderInfoUpdate))) {
            updateTrailingOrder(orderInfoUpdate);
        }

        super.onOrderUpdated(orderInfoUpdate);
    }
    
    private void updateTrailingOrder(OrderInfoUpdate update) {
        double pipSize = getPipSize(update.instrumentAlias);
        if (Double.isNaN(pipSize)) {
            return;
        }
        
        // Integer.MAX_VALUE means no pending step for this client id. A found step is bound to the
        // order id once and then removed, so later updates skip this block.
        int trailingStep = trailingTracker.getIntSetting(update.clientId, Integer.MAX_VALUE);
        if (trailingStep != Integer.MAX_VALUE) {
            int lastPrice = lastTradePrices.getOrDefault(update.instrumentAlias, Integer.MAX_VALUE);
            int step = 1;
            if (lastPrice != Integer.MAX_VALUE) {
                // Distance in ticks from the stop to the last trade, at least 1. For example, stop
                // 99.5, pip size 0.25 and last trade 400 (100.0) give |99.5 - 100.0| / 0.25 = 2.
                // Before any trade it stays 1.
                step = Math.max(1, (int) Math.round(Math.abs(update.stopPrice - pipSize * lastPrice) / pipSize));
            }
            trailingTracker.putOrder(
                    update.instrumentAlias,
                    update.orderId,
                    step,
                    trailingStep,
                    update.type,
                    update.stopPrice,
                    update.limitPrice,
                    update.isBuy,
                    update.stopTriggered);
            trailingTracker.removeIntSetting(update.clientId);
        }

        String orderId = update.orderId;
        CachedOrder trailingOrder = trailingTracker.getOrder(update.instrumentAlias, orderId, update.isBuy);
        // null means this order is not trailed.
        if (trailingOrder == null) {
            return;
        }
        // A fully filled order leaves tracking, but the local copy is still adjusted by this
        // update below.
        if (update.unfilled <= 0) {
            trailingTracker.removeOrder(update.instrumentAlias, orderId);
        }
        trailingOrder.update(update.stopPrice, update.limitPrice, update.stopTriggered, false);
        double pegPrice = computeStopPrice(update);
        // Buy orders with an active stop, and sell orders without one, trail from above the market
        // through trailUp. The other two cases trail from below through trailDown.
        if (update.isBuy) {
            if (isStopActive(trailingOrder)) {
                trailUp(orderId, trailingOrder, update.instrumentAlias, pegPrice, pipSize);
            } else {
                trailDown(orderId, trailingOrder, update.instrumentAlias, pegPrice, pipSize);
            }
        } else {
            if (isStopActive(trailingOrder)) {
                trailDown(orderId, trailingOrder, update.instrumentAlias, pegPrice, pipSize);
            } else {
                trailUp(orderId, trailingOrder, update.instrumentAlias, pegPrice, pipSize);
            }
        }
    }

    /**
     * Targets the level getOrderId() ticks below the last trade and can only move the price up
     * toward it. Nothing happens before the first trade.
     */
    private void trailDown(String orderId, CachedOrder trailingOrder, String alias, double pegPrice, double pipSize) {
        int lastPriceTicks = lastTradePrices.getOrDefault(alias, Integer.MAX_VALUE);
        if (lastPriceTicks != Integer.MAX_VALUE) {
            tryLowerStop(orderId, trailingOrder, pegPrice, (lastPriceTicks - trailingOrder.getOrderId()) * pipSize, pipSize);
        }
    }

    /**
     * Targets the level getOrderId() ticks above the last trade and can only move the price down
     * toward it.
     */
    private void trailUp(String orderId, CachedOrder trailingOrder, String alias, double pegPrice, double pipSize) {
        int lastPriceTicks = lastTradePrices.getOrDefault(alias, Integer.MAX_VALUE);
        if (lastPriceTicks != Integer.MAX_VALUE) {
            tryRaiseStop(orderId, trailingOrder, pegPrice, (lastPriceTicks + trailingOrder.getOrderId()) * pipSize, pipSize);
        }
    }

    private void updateTrailingStops(String alias, double lastPrice) {
        double pipSize = getPipSize(alias);
        if (Double.isNaN(pipSize)) {
            return;
        }
        int lastPriceTicks = (int) Math.round(lastPrice);
        // The first pass moves prices up toward a level below the market (moveStopUp). The second
        // moves prices down toward a level above it (moveStopDown). Each pass picks orders from
        // the two maps by isStopActive, swapping the maps' roles.
        applyToOrders(true, lastPriceTicks, pipSize, trailingTracker.getPrimaryOrders(alias), trailingTracker.getSecondaryOrders(alias));
        applyToOrders(false, lastPriceTicks, pipSize, trailingTracker.getSecondaryOrders(alias), trailingTracker.getPrimaryOrders(alias));
    }

    // Moves orders with an active stop from the first map and the remaining ones from the second map
    private void applyToOrders(boolean isPrimary, int lastPriceRounded,
            double pipSize, Map<String, CachedOrder> orders,
            Map<String, CachedOrder> otherOrders) {
        for (Map.Entry<String, CachedOrder> entry : orders.entrySet()) {
            CachedOrder trailingOrder = entry.getValue();
            if (isStopActive(trailingOrder)) {
                applyOrderMove(trailingOrder, isPrimary, lastPriceRounded, entry.getKey(), pipSize);
            }
        }
        for (Map.Entry<String, CachedOrder> entry : otherOrders.entrySet()) {
            CachedOrder trailingOrder = entry.getValue();
            if (!isStopActive(trailingOrder)) {
                applyOrderMove(trailingOrder, isPrimary, lastPriceRounded, entry.getKey(), pipSize);
            }
        }
    }

    private void applyOrderMove(CachedOrder order, boolean moveUp, int lastPriceRounded, String orderId, double pipSize) {
        if (moveUp) {
            moveStopUp(orderId, order, lastPriceRounded, pipSize);
        } else {
            moveStopDown(orderId, order, lastPriceRounded, pipSize);
        }
    }
    
    private void moveStopUp(String orderId, CachedOrder trailingOrder, int lastPriceRounded, double pipSize) {
        // Example: last trade 400, offset 4 and pip size 0.25 give a desired price of 99.0.
        double desiredPrice = (lastPriceRounded - trailingOrder.getOrderId()) * pipSize;
        double stopPrice = computeOrderPrice(trailingOrder);
        tryLowerStop(orderId, trailingOrder, stopPrice, desiredPrice, pipSize);
    }

    private void moveStopDown(String orderId, CachedOrder trailingOrder, int lastPriceRounded, double pipSize) {
        // Example: last trade 400, offset 4 and pip size 0.25 give a desired price of 101.0.
        double desiredPrice = (lastPriceRounded + trailingOrder.getOrderId()) * pipSize;
        double stopPrice = computeOrderPrice(trailingOrder);
        tryRaiseStop(orderId, trailingOrder, stopPrice, desiredPrice, pipSize);
    }
    
    private void tryRaiseStop(String orderId, CachedOrder trailingOrder, double stopPrice,
            double desiredPrice, double pipSize) {
        // Acts only when the current price is at or above the desired one, within 1e-11. It lowers
        // the price by whole rounding units without crossing the desired price, so the change
        // passed on is negative.
        if (stopPrice + 0.00000000001 < desiredPrice) {
            return;
        }
        final double newStopPrice = stopPrice
                - roundToTick(Math.abs(stopPrice - desiredPrice), pipSize, trailingOrder.getQuantity());
        if (stopPrice > newStopPrice) {
            modifyTrailingOrder(orderId, trailingOrder, newStopPrice - stopPrice);
        }
    }

    private void tryLowerStop(String orderId, CachedOrder trailingOrder, double stopPrice,
            double desiredPrice, double pipSize) {
        // Acts only when the price is at or below the desired one. For example, stop 99.0, desired
        // 99.75, pip size 0.25 and a unit of 2 give a move of 0.5, so the price becomes 99.5
        // rather than 99.75. A move that rounds to zero sends nothing.
        if (stopPrice > desiredPrice + 0.00000000001) {
            return;
        }
        final double newStopPrice = stopPrice
                + roundToTick(Math.abs(stopPrice - desiredPrice), pipSize, trailingOrder.getQuantity());
        if (stopPrice < newStopPrice) {
            modifyTrailingOrder(orderId, trailingOrder, newStopPrice - stopPrice);
        }
    }

    private void modifyTrailingOrder(String orderId, CachedOrder trailingOrder, double change) {
        double stopPrice = trailingOrder.getStopPrice();
        double limitPrice = trailingOrder.getPrice();

        stopPrice = adjustLimitPrice(trailingOrder, stopPrice, change);
        limitPrice = adjustStopPrice(trailingOrder, limitPrice, change);

        // The cached order is updated first, with the last argument true. isRetryAllowed() then
        // decides whether the move goes down through updateOrder or only a warning is logged.
        trailingOrder.update(limitPrice, stopPrice, trailingOrder.isBuy(), true);
        if (trailingOrder.isRetryAllowed()) {
            updateOrder(new OrderMoveParameters(orderId, limitPrice, stopPrice));
        } else {
            Log.warn("TS order " + orderId + " was not updated"
                    + " to new price level, too many attempts to set price STP:"
                    + limitPrice + ", LMT: " + stopPrice);
        }
    }

    private double roundToTick(double diff, double pipSize, double tickSize) {
        // Distance to whole ticks, then to whole multiples of tickSize ticks, floored so a move
        // never overshoots. The 1e-8 keeps a value like 2.9999999 from flooring to 2: 0.75 / 0.25
        // / 2 = 1.5 floors to 1, giving 0.5.
        double steps2 = Math.floor((diff / pipSize) / tickSize + 0.00000001);
        return pipSize * (int) Math.round(steps2) * tickSize;
    }

    private double computeStopPrice(OrderInfoUpdate updatedOrder) {
        return ThreadUtils.getActivePrice(updatedOrder.type,
                updatedOrder.stopPrice, updatedOrder.limitPrice, updatedOrder.stopTriggered);
    }
    
    private double computeOrderPrice(CachedOrder trailingOrder) {
        return ThreadUtils.getActivePrice(trailingOrder.getType(),
                trailingOrder.getPrice(), trailingOrder.getStopPrice(), trailingOrder.isBuy());
    }

    private boolean isValidPrice(double value) {
        return !Double.isNaN(value);
    }

    private boolean isStopActive(CachedOrder trailingOrder) {
        // Plain stops always count as active, stop-limit orders only when selling, and all other
        // types never.
        switch (trailingOrder.getType()) {
        case STP:
            return true;
        case STP_LMT:
            return !trailingOrder.isBuy();
        default:
            return false;
        }
    }

    private double adjustStopPrice(CachedOrder trailingOrder, double defaultValue, double diff) {
        // Only STP and STP_LMT shift by diff; other types get the value back unchanged.
        if (trailingOrder.getType() == OrderType.STP || trailingOrder.getType() == OrderType.STP_LMT) {
            return defaultValue + diff;
        }
        return defaultValue;
    }

    private double adjustLimitPrice(CachedOrder trailingOrder, double defaultValue, double diff) {
        // Only LMT and STP_LMT shift by diff.
        if (trailingOrder.getType() == OrderType.LMT || trailingOrder.getType() == OrderType.STP_LMT) {
            return defaultValue + diff;
        }
        return defaultValue;
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = provider.getSupportedFeatures().toBuilder();
        // Both trailing modes are reported as supported, because whichever one the provider lacks
        // is emulated here.
        builder.setTrailingStopsAsBracketChildren(true);
        builder.setTrailingStopsAsIndependentOrders(true);
        return builder.build();
    }

    @Override
    public void onTrade(String alias, double trPrice, int trSize, TradeInfo tradeInfo) {
        // The trade is forwarded before any order moves it causes are sent.
        super.onTrade(alias, trPrice, trSize, tradeInfo);
        recordTradePrice(alias, trPrice, trSize, tradeInfo);
    }

    private void recordTradePrice(String alias, double trPrice, int trSize,
            TradeInfo tradeInfo) {
        int lastTradePriceRounded = lastTradePrices.getOrDefault(alias, Integer.MAX_VALUE);
        int newTradePriceRounded = (int) Math.round(trPrice);
        // Only a change in the rounded price triggers trailing, so repeated trades at one level do
        // no work. The first trade always counts, because a missing entry reads as
        // Integer.MAX_VALUE.
        if (!Double.isNaN(newTradePriceRounded) && lastTradePriceRounded != newTradePriceRounded) {
            lastTradePrices.put(alias, newTradePriceRounded);
            updateTrailingStops(alias, newTradePriceRounded);
        }
    }
}
