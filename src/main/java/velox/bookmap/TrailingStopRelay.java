/*
 * Emulates trailing stops for providers that lack native support, while telling upper layers that
 * both trailing modes exist. When an order is sent, its trailing step is recorded by client id if
 * the provider cannot trail that order itself. The first later update that is neither pending nor
 * final, has a usable price and has known pips moves that step into OrderStorage, together with
 * the order's tick distance from the last trade. Working order updates, and every change in the
 * rounded trade price from onTrade or a CrossTradingTrade message, then send OrderMoveParameters
 * down to keep the stored orders within their distance. Pips per alias, taken from
 * onInstrumentAdded or a SnapshotMessage, turn ticks into prices and gate all of this.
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
import velox.bookmap.OrderStorage.OrderEntry;

public final class TrailingStopRelay extends Layer1ApiInjectorRelay {

    /**
     * Holds trailing state per alias and order, plus pending step limits keyed by client id.
     */
    private OrderStorage orderStore = new OrderStorage();
    /**
     * Price step per alias. It is a plain HashMap, so every access synchronizes on the map itself,
     * and getPips reads a missing entry as NaN.
     */
    private Map<String, Double> pipsByAlias = new HashMap<>();

    /**
     * Read once from the provider in the constructor; true means this relay must emulate that
     * trailing mode.
     */
    private final boolean independentTrailingUnsupported;
    private final boolean bracketTrailingUnsupported;

    /**
     * Last trade price per alias, rounded to an int and later multiplied by pips to compare with
     * order prices. An absent alias reads as Integer.MAX_VALUE, meaning no trade has been seen
     * yet.
     */
    private Map<String, Integer> positionsByAlias;


    // --- our methods ---

    public TrailingStopRelay(Layer1ApiProvider provider) {
        super(provider);

        // This reads the provider directly rather than this class's getSupportedFeatures override,
        // so the flags show what the provider really supports, not the advertised true values.
        final Layer1ApiProviderSupportedFeatures supportedFeatures = provider.getSupportedFeatures();

        bracketTrailingUnsupported     = !supportedFeatures.trailingStopsAsBracketChildren;
        independentTrailingUnsupported = !supportedFeatures.trailingStopsAsIndependentOrders;

        positionsByAlias = new ConcurrentHashMap<>();
    }

    /**
     * NaN signals unknown pips; both callers check for it and skip trailing when they see it.
     */
    private double getPips(String instrumentAlias) {
        synchronized (pipsByAlias) {
            return pipsByAlias.getOrDefault(instrumentAlias, Double.NaN);
        }
    }


    // --- super methods ---

    @Override
    public final void unsubscribe(String instrumentAlias) {
        // Stored orders and pips for the alias are dropped before the unsubscribe is passed down.
        this.orderStore.unsubscribeAlias(instrumentAlias);
        synchronized (pipsByAlias) {
            pipsByAlias.remove(instrumentAlias);
        }
        super.unsubscribe(instrumentAlias);
    }

    @Override
    public final void sendOrder(OrderSendParameters orderSendParameters) {
        // Registration comes before forwarding, so the step limit is already stored under the
        // client id when the provider reports the order back.
        if (orderSendParameters instanceof SimpleOrderSendParameters) {
            registerTrailingOrder((SimpleOrderSendParameters) orderSendParameters);
        } else if (orderSendParameters instanceof OcoOrderSendParameters) {
            OcoOrderSendParameters ocoParams = (OcoOrderSendParameters) orderSendParameters;
            // Only the orders at indices 0 and 1 of an OCO group are registered; other parameter
            // types pass through unregistered.
            registerTrailingOrder(ocoParams.orders.get(0));
            registerTrailingOrder(ocoParams.orders.get(1));
        }
        super.sendOrder(orderSendParameters);
    }

    @Override
    public final Object sendUserMessage(Object data) {
        // These are exact class comparisons, so subclasses of these messages are not handled here;
        // every message is still forwarded at the end.
        if (data.getClass() == CrossTradingTrade.class) {
            CrossTradingTrade trade = (CrossTradingTrade) data;
            // A cross-trading trade moves trailing orders exactly as onTrade does.
            updateInstrumentPosition(trade.alias, trade.price);
        } else if (data.getClass() == SnapshotMessage.class) {
            SnapshotMessage snapshotMessage = (SnapshotMessage) data;
            // Snapshot pips are written inside safeInject rather than directly in this call, under
            // the same lock as all other pips writes.
            safeInject(
                    () -> snapshotMessage.snapshot.forEach(
                            (instrumentAlias, cti) -> {
                                synchronized (pipsByAlias) {
                                    pipsByAlias.put(instrumentAlias, cti.pips);
                                }
                            }));
        }
        return super.sendUserMessage(data);
    }

    private void registerTrailingOrder(SimpleOrderSendParameters params) {

        // An independent stop is emulated only when the provider lacks that mode, a positive
        // trailing step is given and the stop price is a number; the step is stored under the
        // order's client id.
        if (independentTrailingUnsupported && params.trailingStep > 0 && !Double.isNaN(params.stopPrice)) {
            orderStore.setSizeLimit(params.clientId, params.trailingStep);
        }

        // A bracket's stop-loss child is emulated under its own stopLossClientId when the provider
        // lacks bracket trailing and both the offset and the step are positive.
        if (bracketTrailingUnsupported && params.stopLossOffset > 0 && params.stopLossTrailingStep > 0) {
            orderStore.setSizeLimit(params.stopLossClientId, params.stopLossTrailingStep);
        }
    }

    @Override
    public final void onInstrumentAdded(String instrumentAlias, InstrumentInfo instrumentInfo) {
        synchronized (pipsByAlias) {
            // Pips are stored before forwarding, so they are known for any later event on this
            // alias.
            pipsByAlias.put(instrumentAlias, instrumentInfo.pips);
        }
        super.onInstrumentAdded(instrumentAlias, instrumentInfo);
    }

    @Override
    public final void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // Final statuses remove the order from storage, and pending or suspended statuses pass
        // through without trailing. Every other status, such as a working order, falls through to
        // the trailing logic.
        switch (orderInfoUpdate.status) {
        case CANCELLED:
        case DISCONNECTED:
        case REJECTED:
        case FILLED:
            orderStore.removeOrder(orderInfoUpdate.instrumentAlias, orderInfoUpdate.orderId);
            super.onOrderUpdated(orderInfoUpdate);
            return;
        case SUSPENDED:
        case PENDING_CANCEL:
        case PENDING_SUBMIT:
        case PENDING_MODIFY:
            super.onOrderUpdated(orderInfoUpdate);
            return;
        default:
            break;
        }

        // The active price, derived from type, stop, limit and triggered flag, must be a number;
        // otherwise the update is only forwarded.
        final boolean isValid = !Double.isNaN(computeTriggerPrice(orderInfoUpdate));

        if (isValid) {
            final double pips = getPips(orderInfoUpdate.instrumentAlias);
            if (!Double.isNaN(pips)) {
                // trailing step storing
                final int limit = orderStore.getSizeLimit(orderInfoUpdate.clientId, Integer.MAX_VALUE);
                if (limit != Integer.MAX_VALUE) {
                    // Stays at one tick while no trade price is known for the alias.
                    int ticksBetween = 1;
                    final int position = positionsByAlias
                            .getOrDefault(orderInfoUpdate.instrumentAlias, Integer.MAX_VALUE);
                    if (position != Integer.MAX_VALUE) {
                        // This is the distance from the stop price to the last trade, in ticks and
                        // at least 1. Example: stop 99.5, position 400 and pips 0.25 give |99.5 -
                        // 100| / 0.25 = 2 ticks.
                        final double exactTicksBetween = Math.abs(orderInfoUpdate.stopPrice - pips * position) / pips;
                        ticksBetween = Math.max(1, (int) Math.round(exactTicksBetween));

                    }

                    // Stores the distance and step limit together with the order's current prices
                    // and triggered flag.
                    orderStore.putOrder(orderInfoUpdate.instrumentAlias,
                                        orderInfoUpdate.orderId,
                                        ticksBetween,
                                        limit,
                                        orderInfoUpdate.type,
                                        orderInfoUpdate.stopPrice,
                                        orderInfoUpdate.limitPrice,
                                        orderInfoUpdate.isBuy,
                                        orderInfoUpdate.stopTriggered);
                    // Removing the limit means only this first qualifying update registers the
                    // order; later updates just trail it.
                    orderStore.removeSizeLimit(orderInfoUpdate.clientId);
                }


                final String orderId = orderInfoUpdate.orderId;
                // Finds orders registered just now or by an earlier update; a null result means
                // the order is not trailed and the update is only forwarded.
                final OrderEntry order = orderStore
                        .getOrder(orderInfoUpdate.instrumentAlias, orderId, orderInfoUpdate.isBuy);

                if (order != null) {
                    // A fully filled order is removed from storage, but the entry already fetched
                    // is still updated and trailed for this last update.
                    if (orderInfoUpdate.unfilled <= 0) {
                        orderStore.removeOrder(orderInfoUpdate.instrumentAlias, orderId);
                    }

                    // Refreshes the stored prices from the update before any move is computed from
                    // them.
                    order.update(orderInfoUpdate.stopPrice, orderInfoUpdate.limitPrice,
                                 orderInfoUpdate.stopTriggered, false);

                    final double levelPrice = computeTriggerPrice(orderInfoUpdate);

                    // Stops (STP, or an untriggered STP_LMT) trail opposite to limits. Sell stops
                    // and buy limits go through adjustStopDown and are raised toward the price
                    // minus their offset. Buy stops and sell limits go through adjustStopUp and
                    // are lowered toward the price plus their offset.
                    if (orderInfoUpdate.isBuy) {
                        if (!isStopType(order)) {
                            adjustStopDown(orderId, order, orderInfoUpdate.instrumentAlias, levelPrice, pips);
                        } else {
                            adjustStopUp(orderId, order, orderInfoUpdate.instrumentAlias, levelPrice, pips);
                        }
                    } else if (isStopType(order)) {
                        adjustStopDown(orderId, order, orderInfoUpdate.instrumentAlias, levelPrice, pips);
                    } else {
                        adjustStopUp(orderId, order, orderInfoUpdate.instrumentAlias, levelPrice, pips);
                    }
                }
            }
        }
        super.onOrderUpdated(orderInfoUpdate);
    }

    /**
     * Raises the order toward the last trade price less order.price ticks by delegating to
     * trailStopUp. It does nothing before the first trade on the alias.
     */
    private void adjustStopDown(String orderId,
                                OrderStorage.OrderEntry order,
                                String instrumentAlias, double levelPrice, double pips) {
        final int position = positionsByAlias.getOrDefault(instrumentAlias, Integer.MAX_VALUE);
        if (position == Integer.MAX_VALUE) {
            return;
        }
        trailStopUp(orderId,
                    order,
                    levelPrice,
                    (position - order.price) * pips,
                    pips);
    }

    /**
     * Mirror of adjustStopDown: it lowers the order toward the last trade plus order.price ticks
     * through trailStopDown, and also waits for a first trade.
     */
    private void adjustStopUp(String orderID,
                              OrderStorage.OrderEntry order,
                              String instrumentAlias, double levelPrice, double pips) {
        final int position = positionsByAlias.getOrDefault(instrumentAlias, Integer.MAX_VALUE);
        if (position == Integer.MAX_VALUE) {
            return;
        }
        trailStopDown(orderID,
                      order,
                      levelPrice,
                      (position + order.price) * pips,
                      pips);
    }

    /**
     * Each loop filters its map with isStopType, so an entry trails only when its current type
     * matches that loop. Which entries each storage map holds is decided by OrderStorage.
     */
    private void updateAllTrailingOrders(final boolean isLongPos,
                                         final int position,
                                         final double pips,
                                         final Map<String, OrderEntry> stopOrders,
                                         final Map<String, OrderEntry> nonStopOrders) {

        for (Map.Entry<String, OrderEntry> orderEntry : stopOrders.entrySet()) {
            OrderEntry o = orderEntry.getValue();
            if (isStopType(o)) {
                updateTrailingOrder(o, isLongPos, position, orderEntry.getKey(), pips);
            }
        }

        for (Map.Entry<String, OrderEntry> orderEntry : nonStopOrders.entrySet()) {
            OrderEntry o = orderEntry.getValue();
            if (!isStopType(o)) {
                updateTrailingOrder(o, isLongPos, position, orderEntry.getKey(), pips);
            }
        }
    }

    /**
     * isLongPos picks the direction: true raises the order toward position minus order.price
     * ticks, false lowers it toward position plus order.price ticks. The current level comes from
     * the stored entry, and the map key serves as the order id.
     */
    private void updateTrailingOrder(final OrderEntry order,
                                     final boolean isLongPos,
                                     final int position,
                                     final String have,
                                     final double pips) {

        if (isLongPos) {
            trailStopUp(have,
                        order,
                        computeOrderPrice(order),
                        (position - order.price) * pips,
                        pips);
        } else {
            trailStopDown(have,
                          order,
                          computeOrderPrice(order),
                          (position + order.price) * pips,
                          pips);
        }
    }

    /**
     * Only ever lowers an order: one already below the desired level (within a 1e-11 tolerance)
     * stays put. The move is floored to whole multiples of order.size ticks, so smaller moves send
     * nothing.
     */
    private void trailStopDown(final String orderID,
                               final OrderEntry order,
                               final double currentLevel,
                               final double desiredLevel,
                               final double pips) {
        double eps = 1e-11;

        // order below proper order
        if (currentLevel + eps < desiredLevel) {
            return;
        }

        final double desiredMove = Math.abs(currentLevel - desiredLevel);

        // Example: current 101.0, desired 100.25, pips 0.25 and size 2 give a move of 0.75, which
        // rounds to 0.5, so the target is 100.5 and the delta is -0.5.
        final double targetLevel = currentLevel - roundToTicks(desiredMove, pips, order.size);

        if (currentLevel > targetLevel) {
            final double move = targetLevel - currentLevel;
            moveOrderToLevel(orderID, order, move);
        }
    }

    /**
     * Upward mirror of trailStopDown: an order already above the desired level is left alone,
     * otherwise it rises by the floored move.
     */
    private void trailStopUp(final String orderID,
                             final OrderEntry order,
                             final double currentLevel,
                             final double desiredLevel,
                             final double pips) {
        double eps = 1e-11;

        // order above proper order
        if (currentLevel > desiredLevel + eps) {
            return;
        }

        final double desiredMove = Math.abs(currentLevel - desiredLevel);

        final double targetLevel = currentLevel + roundToTicks(desiredMove, pips, order.size);

        if (currentLevel < targetLevel) {
            final double move = targetLevel - currentLevel;
            moveOrderToLevel(orderID, order, move);
        }
    }

    private void moveOrderToLevel(String orderID, final OrderEntry order, final double delta) {
        // The delta shifts only the prices the type uses: the limit for LMT and STP_LMT, the stop
        // for STP and STP_LMT. Other prices keep their stored values.
        double desiredLimitLevelPrice =
                       order.type == OrderType.LMT || order.type == OrderType.STP_LMT ? order.limitPrice + delta
                       : order.limitPrice;
        double desiredStopLevelPrice = order.type == OrderType.STP || order.type == OrderType.STP_LMT ? order.stopPrice + delta
                : order.stopPrice;


                // The stored entry changes first, so later trailing starts from the new prices
                // even when no move request is sent.
                order.update(desiredStopLevelPrice, desiredLimitLevelPrice, order.working, true);

        // Moves are sent only while the entry's stableCount is below 5; beyond that the attempt is
        // logged instead.
        if (order.stableCount < 5) {
            updateOrder(new OrderMoveParameters(orderID, desiredStopLevelPrice, desiredLimitLevelPrice));
        } else {
            Log.warn("TS order " + orderID + " was not updated to new price level, "
                            + "too many attempts to set price "
                            + "STP:" + desiredStopLevelPrice
                            + ", LMT: " + desiredLimitLevelPrice);
        }
    }

    /**
     * Floors the move to a whole number of size-tick steps. Example: move 0.75, pips 0.25 and size
     * 2 give 1.5 steps, floored to 1, which returns 0.5. The 1e-8 keeps a result such as
     * 0.99999999 steps from flooring to 0.
     */
    private static double roundToTicks(double desiredMove, double pips, double size) {
        return pips * (int) (Math.round(Math.floor(desiredMove / pips / size + 1e-8))) * size;
    }

    /**
     * An STP_LMT counts as a stop only while working is false. Working is the value getActivePrice
     * receives as the triggered flag, so a triggered stop-limit is trailed as a limit.
     */
    private static boolean isStopType(OrderEntry order) {
        switch (order.type) {
        case STP:
            return true;
        case STP_LMT:
            if (!order.working) {
                return true;
            } else {
                return false;
            }
        default:
            return false;
        }
    }

    /**
     * Active price for an incoming update; onOrderUpdated treats NaN as unusable.
     */
    private static double computeTriggerPrice(OrderInfoUpdate update) {
        return ThreadUtils.getActivePrice(update.type, update.stopPrice,
                                                          update.limitPrice, update.stopTriggered);
    }

    /**
     * Same computation for a stored entry, with working passed as the triggered flag.
     */
    private static double computeOrderPrice(OrderEntry order) {
        return ThreadUtils.getActivePrice(order.type, order.stopPrice,
                                                          order.limitPrice, order.working);
    }

    // --- super methods ---

    @Override
    public final Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        // Advertises both trailing modes whatever the provider supports, since this relay emulates
        // any that are missing; the internal flags come from the constructor instead.
        final Layer1ApiProviderSupportedFeaturesBuilder builder = provider.getSupportedFeatures().toBuilder();
        builder.setTrailingStopsAsBracketChildren(true);
        builder.setTrailingStopsAsIndependentOrders(true);

        return builder.build();
    }

    // --- listeners ---

    @Override
    public final void onTrade(String instrumentAlias, double price, int size, TradeInfo tradeInfo) {
        // The trade is forwarded before any order is moved.
        super.onTrade(instrumentAlias, price, size, tradeInfo);
        updateInstrumentPosition(instrumentAlias, price);
    }

    /**
     * Rounds the trade price to an int and acts only when the rounded value changes, so repeated
     * trades at one level send no moves.
     */
    private void updateInstrumentPosition(String instrumentAlias, double position) {
        final int oldPos = positionsByAlias.getOrDefault(instrumentAlias, Integer.MAX_VALUE);
        final int newPos = (int) Math.round(position);

        if (!Double.isNaN(newPos) && oldPos != newPos) {
            positionsByAlias.put(instrumentAlias, newPos);
            final double pips = getPips(instrumentAlias);
            if (!Double.isNaN(pips)) {
                // Trails in both directions: first with getOrders as the stop map and
                // getStopOrders as the non-stop map, then with the maps swapped and isLongPos
                // false.
                updateAllTrailingOrders(true, (int)Math.round(position),
                        pips, orderStore.getOrders(instrumentAlias), orderStore.getStopOrders(instrumentAlias));
                updateAllTrailingOrders(false, (int)Math.round(position),
                        pips, orderStore.getStopOrders(instrumentAlias), orderStore.getOrders(instrumentAlias));
            }
        }
    }
}
