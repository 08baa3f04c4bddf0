/*
 * Turns parsed BitmexMessage objects into depth and trade events for the registered listeners. A
 * successful subscribe message creates the instrument's OrderByOrderBook and, for the ORDER table,
 * announces the instrument. Update messages then either apply each order row to that book and
 * broadcast the resulting depth, or broadcast each trade row. Conversion uses the
 * PipsSizeMultiplierInfo stored by handleSubscribe, which must come first for each instrument.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderByOrderBook;

public final class TableDataHandler extends ListenerBroadcaster {

    private ProviderExchange currencyPairResolver;
    private Map<InstrumentReference, OrderByOrderBook> orderBooks = new ConcurrentHashMap<>();
    /**
     * Read without a fallback for every row of a pair.
     */
    private Map<InstrumentReference, PipsSizeMultiplierInfo> instrumentConfigs = new ConcurrentHashMap<>();

    public TableDataHandler(Layer1ApiDataListener layer1ApiDataListener, Layer1ApiInstrumentListener layer1ApiInstrumentListener,
        ProviderExchange providerExchange) {
        addDataListener(layer1ApiDataListener);
        addInstrumentListener(layer1ApiInstrumentListener);
       currencyPairResolver = providerExchange;
    }

    @Override
    public final void handleParsed(BookMessage message2) {
        if (message2 instanceof BitmexMessage.SubscribeMessage) {
            final BitmexMessage.SubscribeMessage subscribeMessage =((BitmexMessage.SubscribeMessage) message2);
            // Failed subscriptions, and those without a resolved pair, change nothing.
            if (!subscribeMessage.success || subscribeMessage.currencyPair == null) {
                return;
            }
            // A repeated subscription keeps the book and its orders.
            if (!orderBooks.containsKey(subscribeMessage.currencyPair)) {
                orderBooks.put(subscribeMessage.currencyPair, new OrderByOrderBook());
            }
            // Subscribing to other tables creates the book but announces nothing.
            if(BitmexMessage.TableType.ORDER.equals(subscribeMessage.table)) {
                final String symbol = subscribeMessage.currencyPair.getSymbol();
                final PipsSizeMultiplierInfo instrumentInfo = instrumentConfigs.get(subscribeMessage.currencyPair);
                broadcastInstrumentAdded(symbol,
                    new InstrumentInfo(symbol, currencyPairResolver.toString(), null, instrumentInfo.pips, 1,
                        currencyPairResolver.toString(), true));
            }
            return;
        }
        if (message2 instanceof BitmexMessage.UpdateMessage) {
            final BitmexMessage.UpdateMessage message = (BitmexMessage.UpdateMessage) message2;
            switch (message.table) {
                case ORDER:
                    for (final BitmexMessage.BitmexOrder queueOrder : message.orders) {
                        // Rows without a resolved pair are skipped; the rest of the message is
                        // still applied.
                        if (queueOrder.currencyPair == null) {
                            continue;
                        }
                        final String symbol = queueOrder.currencyPair.getSymbol();
                        final InstrumentReference pair = queueOrder.currencyPair;
                        final OrderByOrderBook orderBook = orderBooks.get(pair);
                        final PipsSizeMultiplierInfo instrumentInfo = instrumentConfigs.get(pair);
                        final long toSize;
                        final long toDepth;
                        final int price;
                        switch (message.action) {
                            // PARTIAL rows are added exactly like INSERT rows. Example: a price of
                            // 50.25 with pips 0.25 gives 201 ticks, and a size of 2 is stored as
                            // 200,000,000 units; with sizeMultiplier 10, a returned 200,000,000
                            // gives a depth of 20.
                            case PARTIAL:
                            case INSERT:
                                price = roundToInt(queueOrder.price / instrumentInfo.pips, queueOrder.isBid);
                                toSize = orderBook.addOrder(queueOrder.id, queueOrder.isBid, clampPrice(price),
                                    Math.round(queueOrder.size * 1E08));
                                toDepth = Math.round(toSize * instrumentInfo.sizeMultiplier / 1E08);
                                broadcastDepth(symbol, queueOrder.isBid, clampPrice(price), toDepth);
                                break;
                            case DELETE:
                                // The price is taken from the book before removeOrder, since the
                                // row's own price is not used and the order then leaves the book.
                                price = orderBook.getLastPriceOfOrder(queueOrder.id);
                                toSize = orderBook.removeOrder(queueOrder.id);
                                toDepth = Math.round(toSize * instrumentInfo.sizeMultiplier / 1E08);
                                broadcastDepth(symbol, queueOrder.isBid, clampPrice(price), toDepth);
                                break;
                            case UPDATE:
                                // UPDATE keeps the price the book already holds for the id and
                                // changes only its size; any price in the row is ignored.
                                price = orderBook.getLastPriceOfOrder(queueOrder.id);
                                toSize = orderBook.updateOrder(queueOrder.id, clampPrice(price),
                                    Math.round(queueOrder.size * 1E08)).toSize;
                                toDepth = Math.round(toSize * instrumentInfo.sizeMultiplier / 1E08);
                                broadcastDepth(symbol, queueOrder.isBid, clampPrice(price), toDepth);
                                break;
                        }
                    }
                    return;
                case TRADE:
                    for (final BitmexMessage.BitmexTrade trade : message.trades) {
                        if (trade.currencyPair == null) {
                            continue;
                        }
                        final String symbol = trade.currencyPair.getSymbol();
                        final PipsSizeMultiplierInfo instrumentInfo = instrumentConfigs.get(trade.currencyPair);
                        // As in the other handler, the rounding flag is the opposite of the trade
                        // side and the size is rounded up: 1.25 with sizeMultiplier 10 gives 12.5,
                        // which is broadcast as 13.
                        broadcastTrade(symbol, clampPrice(roundToInt(trade.price / instrumentInfo.pips, !trade.isBid)),
                            (int) Math.ceil(trade.size * instrumentInfo.sizeMultiplier), new TradeInfo(false, trade.isBid));
                    }
                    return;
                // Other tables in update messages are ignored, as is any message type other than
                // subscribe and update.
                default:
                    return;
            }
        }
    }


    /**
     * A negative tick count is broadcast as Integer.MAX_VALUE, and for inserts it is also stored
     * that way; non-negative values pass through unchanged.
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
        return BitmexMessage.getMessage(time, message);
    }
}
