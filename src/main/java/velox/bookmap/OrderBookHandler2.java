/*
 * Turns parsed BitfinexMessage objects into order book and trade events for the registered
 * listeners. SUBSCRIBED events bind a channel id to an instrument and create its OrderByOrderBook,
 * and a BOOK subscription announces the instrument. Order snapshots and updates are then looked up
 * by channel id, applied to that book and broadcast as depth, while trades with ids are broadcast
 * as trades. Prices become integer tick counts by dividing by pips; sizes are scaled by 1E08
 * inside the book and by sizeMultiplier for listeners. handleSubscribe must store an instrument's
 * config before its messages arrive.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderByOrderBook;

public final class OrderBookHandler2 extends ListenerBroadcaster {

    /**
     * Filled only by SUBSCRIBED events; a snapshot, update or trade for a channel id not yet seen
     * here finds no instrument.
     */
    private Map<Integer, InstrumentReference> channelPairs = new ConcurrentHashMap<>();
    private ProviderExchange currencyPairResolver;
    private Map<InstrumentReference, OrderByOrderBook> orderBooks = new ConcurrentHashMap<>();
    /**
     * Written by handleSubscribe and read directly for every message, with no fallback when a pair
     * is absent.
     */
    private Map<InstrumentReference, PipsSizeMultiplierInfo> instrumentConfigs = new ConcurrentHashMap<>();

    public OrderBookHandler2(Layer1ApiDataListener layer1ApiDataListener, Layer1ApiInstrumentListener layer1ApiInstrumentListener,
        ProviderExchange providerExchange) {
        addDataListener(layer1ApiDataListener);
        addInstrumentListener(layer1ApiInstrumentListener);
        currencyPairResolver = providerExchange;
    }

    @Override
    public final void handleParsed(BookMessage BookMessage) {
        if (BookMessage instanceof BitfinexMessage.EventMessage) {
            BitfinexMessage.EventMessage message;
            message = (BitfinexMessage.EventMessage) BookMessage;
            switch (message.event) {
                case ERROR:
                case INFO:
                    return;
                case SUBSCRIBED: {
                    final InstrumentReference pair = new InstrumentReference(currencyPairResolver.getCurrencyPairByRawAlias(message.pair));
                    channelPairs.put(message.chanId, pair);
                    // A repeated subscription keeps the existing book and its orders.
                    if (!orderBooks.containsKey(pair)) {
                        orderBooks.put(pair, new OrderByOrderBook());
                    }
                    // Only the BOOK channel announces the instrument to listeners.
                    switch (message.channel) {
                        case BOOK:
                            final String symbol = pair.getSymbol();
                            final PipsSizeMultiplierInfo instrumentInfo = instrumentConfigs.get(pair);
                            broadcastInstrumentAdded(symbol,
                                new InstrumentInfo(symbol, currencyPairResolver.toString(), null, instrumentInfo.pips, 1,
                                    currencyPairResolver.toString(), true));
                            return;
                    }
                    return;
                }
                default:
                    return;
            }
        }

        if (BookMessage instanceof  BitfinexMessage.OrdersSnapshot) {

            final BitfinexMessage.OrdersSnapshot snapshotMessage =
                (BitfinexMessage.OrdersSnapshot) BookMessage;

            final InstrumentReference pair = channelPairs.get(snapshotMessage.channelId);
            final String symbol = pair.getSymbol();
            final PipsSizeMultiplierInfo instrumentInfo = instrumentConfigs.get(pair);
            final OrderByOrderBook orderBook = getOrderBook(pair);

            for (BookMessage.Order2 order : snapshotMessage.orders) {
                // Example: a price of 100.5 with pips 0.5 gives 201 ticks before roundToInt
                // applies the side flag.
                int price = roundToInt(order.price / instrumentInfo.pips, order.isBid);
                price = clampPrice(price);
                long toSize = orderBook.addOrder(order.id, order.isBid, price,
                    Math.round(order.size * 1E08));
                // toSize comes back from the book in 1E08 units; a returned 25,000,000 with
                // sizeMultiplier 100 gives a depth of 25,000,000 × 100 / 1E08 = 25.
                long toDepth =
                    Math.round(toSize * instrumentInfo.sizeMultiplier / 1E08);
                broadcastDepth(symbol, order.isBid, price, toDepth);
            }

            return;
        }

        if (BookMessage instanceof BitfinexMessage.TradesSnapshot||BookMessage instanceof BitfinexMessage.InfoMessage) {
            return;
        }
        if( BookMessage instanceof BitfinexMessage.OrderUpdate) {
            final BitfinexMessage.OrderUpdate orderUpdate =
                (BitfinexMessage.OrderUpdate) BookMessage;

            final InstrumentReference pair = channelPairs.get(orderUpdate.channelId);
            final String symbol = pair.getSymbol();
            final PipsSizeMultiplierInfo instrumentInfo = instrumentConfigs.get(pair);
            final OrderByOrderBook orderBook = getOrderBook(pair);

            final BookMessage.Order2 order = orderUpdate.order;
            final int price;
            final long toSize;
            // A zero price removes the order
            if (order.price == 0) {
                // The price is read before removeOrder, so the level being reduced is still known
                // after the order is gone; toSize is whatever removeOrder returns.
                price = orderBook.getLastPriceOfOrder(order.id);
                toSize = orderBook.removeOrder(order.id);
            } else {
                price = roundToInt(order.price / instrumentInfo.pips, order.isBid);
                // A nonzero price updates a known id and inserts an unknown one, so an update for
                // a missed order still enters the book.
                if (orderBook.hasOrder(order.id)) {
                    toSize = orderBook
                        .updateOrder(order.id, price,
                            Math.round(order.size * 1E08)).toSize;
                } else {
                    toSize = orderBook.addOrder(order.id, order.isBid, price,
                        Math.round(order.size * 1E08));
                }
            }

            final long toDepth =
                Math.round(toSize * instrumentInfo.sizeMultiplier / 1E08);
            // In this path the book keeps the unclamped tick price; only the broadcast price is
            // clamped.
            broadcastDepth(symbol, order.isBid, clampPrice(price), toDepth);
        }else{
            if(BookMessage instanceof BitfinexMessage.TradeUpdate){
            }else if(BookMessage instanceof BitfinexMessage.TradeUpdateWithId){
                final BitfinexMessage.TradeUpdateWithId trade =
                    (BitfinexMessage.TradeUpdateWithId) BookMessage;

                final InstrumentReference pair = channelPairs.get(trade.channelId);
                final String symbol = pair.getSymbol();
                final PipsSizeMultiplierInfo instrumentInfo = instrumentConfigs.get(pair);

                BookMessage.Trade2 trade2 = trade.trade;
                // The side flag passed to roundToInt is the opposite of the trade's isBid.
                int trade2price = clampPrice(roundToInt(trade2.price / instrumentInfo.pips, !trade2.isBid));
                // Trade size is rounded up: 0.0131 with sizeMultiplier 1000 gives 13.1, which is
                // broadcast as 14.
                broadcastTrade(symbol, trade2price, (int) Math.ceil(trade2.size * instrumentInfo.sizeMultiplier),
                                            new TradeInfo(false, trade2.isBid));
            }
        }
    }


    private OrderByOrderBook getOrderBook(InstrumentReference currencyPair) {
        return orderBooks.get(currencyPair);
    }

    /**
     * Negative tick counts are broadcast as Integer.MAX_VALUE, so -3 becomes 2147483647; other
     * values pass through unchanged.
     */
    private static int clampPrice(int price) {
        if (price < 0) {
            return Integer.MAX_VALUE;
        }
        return price;
    }

    @Override
    public final void handleSubscribe(InstrumentReference currencyPair,
                                      PipsSizeMultiplierInfo instrumentInfo) {
        instrumentConfigs.put(currencyPair, instrumentInfo);
    }

    @Override
    public final BookMessage parseMessage(long time, String message) {
        return BitfinexMessage.getMessage(time, message);
    }
}
