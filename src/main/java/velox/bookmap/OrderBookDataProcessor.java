/*
 * Turns parsed exchange messages into depth, trade and instrument events for one provider. A
 * SUBSCRIBED event binds a channel id to an instrument and ensures an order-by-order book exists
 * for it. Book snapshots and order updates then go through that book, whose returned size is
 * scaled and broadcast, while executed trades are broadcast directly. Prices are divided by the
 * instrument's pip size and sizes scaled by its size multiplier, both set through
 * setPipsSizeMultiplier, so that call and the subscription must come before data for the
 * instrument.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderByOrderBook;
import velox.bookmap.ExchangeConfig.Exchange;
import velox.bookmap.ExchangeConfig.Instrument;

public class OrderBookDataProcessor extends ProviderBase {

    private Exchange provider;
    /**
     * One book per instrument, reused if the instrument is subscribed again under a new channel
     * id.
     */
    private Map<Instrument, OrderByOrderBook> orderBooks = new ConcurrentHashMap<>();
    private Map<Instrument, PipsSizeMultiplierInfo> instrumentInfos = new ConcurrentHashMap<>();
    /**
     * Channel id from the subscription event to instrument; data messages carry only the channel
     * id, and an unknown id fails on the null instrument.
     */
    private Map<Integer, Instrument> channelPairs = new ConcurrentHashMap<>();

    public OrderBookDataProcessor(Layer1ApiDataListener listener, Layer1ApiInstrumentListener instrumentListener, Exchange provider) {
        // Registers the listeners through the base class before any message is processed.
        addDataListener(listener);
        addInstrumentListener(instrumentListener);
        this.provider = provider;
    }

    public BitfinexMessage buildMessage(long receivedTimeMs, String rawMessage) {
        return BitfinexMessage.getMessage(receivedTimeMs, rawMessage);
    }

    @Override
    public void process(MessageBase message) {
        if (message instanceof BitfinexMessage.EventMessage) {
            BitfinexMessage.EventMessage eventMessage = (BitfinexMessage.EventMessage) message;
            switch (eventMessage.event) {
                case SUBSCRIBED:
                    // book subscribed - create book for this channel
                    Instrument instrument = new Instrument(provider.getCurrencyPairByRawAlias(eventMessage.pair));
                    // A later subscription with the same channel id replaces this mapping.
                    channelPairs.put(eventMessage.chanId, instrument);
                    if (!orderBooks.containsKey(instrument)) {
                        orderBooks.put(instrument, new OrderByOrderBook());
                    }
                    switch (eventMessage.channel) {
                        case BOOK:
                            // define instruments
                            String alias = instrument.getSymbol();
                            // info.pips is read without a null check, so pip data must already be
                            // set for this instrument.
                            PipsSizeMultiplierInfo info = instrumentInfos.get(instrument);
                            broadcastInstrumentAdded(alias, new InstrumentInfo(
                                    alias,
                                    provider.toString(),
                                    null,
                                    info.pips,
                                    1.0,
                                    provider.toString(),
                                    true
                            ));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (message instanceof BitfinexMessage.OrdersSnapshot) {
            BitfinexMessage.OrdersSnapshot messageSnapshot = (BitfinexMessage.OrdersSnapshot) message;
            Instrument instrument = channelPairs.get(messageSnapshot.channelId);
            String alias = instrument.getSymbol();
            PipsSizeMultiplierInfo info = instrumentInfos.get(instrument);
            OrderByOrderBook orderByOrderBook = getOrderBook(instrument);
            // add orders from snapshot to book
            for (MessageBase.Order2 order : messageSnapshot.orders) {
                // Prices become pip steps, e.g. 101.5 with pips 0.5 gives 203, and negative
                // results are clamped before the book sees them.
                int price = clampPosition(roundToInt(order.price / info.pips, order.isBid));
                // Sizes enter the book as fixed-point longs with eight decimals, e.g. 0.25 becomes
                // 25,000,000; the returned long is scaled back with the size multiplier, so with
                // multiplier 100 a returned 25,000,000 gives 25.
                long newSize = orderByOrderBook.addOrder(order.id, order.isBid, price, Math.round(order.size * 1e8));
                newSize = Math.round(newSize * info.sizeMultiplier / 1e8);
                broadcastDepth(alias, order.isBid, price, newSize);
            }
        } else if (message instanceof BitfinexMessage.TradesSnapshot) {
            // ignored
        } else if (message instanceof BitfinexMessage.TextMessage) {
            // ignored
        } else if (message instanceof BitfinexMessage.OrderUpdate) {
            // process book entries that can be updated, same as for books snapshot
            BitfinexMessage.OrderUpdate messageSnapshot = (BitfinexMessage.OrderUpdate) message;
            Instrument instrument = channelPairs.get(messageSnapshot.channelId);
            String alias = instrument.getSymbol();
            PipsSizeMultiplierInfo info = instrumentInfos.get(instrument);
            OrderByOrderBook orderByOrderBook = getOrderBook(instrument);
            MessageBase.Order2 order = messageSnapshot.order;
            int price;
            long newSize;
            // A zero price marks a deletion.
            if(order.price == 0) {
                // removing order
                price = orderByOrderBook.getLastPriceOfOrder(order.id);
                newSize = orderByOrderBook.removeOrder(order.id);
            } else {
                //  update/create order in orders list
                price = roundToInt(order.price / info.pips, order.isBid);
                // Known ids are updated, taking the size from the update result's toSize; unknown
                // ids are added.
                if(orderByOrderBook.hasOrder(order.id)) {
                    newSize = orderByOrderBook.updateOrder(order.id, price, Math.round(order.size * 1e8)).toSize;
                } else {
                    newSize = orderByOrderBook.addOrder(order.id, order.isBid, price, Math.round(order.size * 1e8));
                }
            }
            // Unlike snapshots, the book here keeps the unclamped price; only the broadcast price
            // is clamped.
            price = clampPosition(price);
            newSize = Math.round(newSize * info.sizeMultiplier / 1e8);
            broadcastDepth(alias, order.isBid, price, newSize);
        } else if (message instanceof BitfinexMessage.TradeUpdate) {
            // ignored
        } else if (message instanceof BitfinexMessage.TradeExecuted) {
            // process executed trade
            BitfinexMessage.TradeExecuted messageSnapshot = (BitfinexMessage.TradeExecuted) message;
            Instrument instrument = channelPairs.get(messageSnapshot.channelId);
            String alias = instrument.getSymbol();
            PipsSizeMultiplierInfo info = instrumentInfos.get(instrument);
            // Trade sizes are scaled by the multiplier and rounded up, so 0.013 with multiplier
            // 100 gives 2, and a positive size never becomes 0.
            MessageBase.Trade2 trade = messageSnapshot.trade;
            // price level is taken for the opposite side of the trade
            broadcastTrade(alias, clampPosition(roundToInt(trade.price / info.pips, !trade.isBid)),
                    (int) Math.ceil(trade.size * info.sizeMultiplier),
                    new TradeInfo(false, trade.isBid));
        }
    }

    public OrderByOrderBook getOrderBook(Instrument instrument) {
        // Returns null for an instrument never subscribed.
        return orderBooks.get(instrument);
    }

    private int clampPosition(int position) {
        // treat negative values as a very far position (Integer.MAX_VALUE)
        return position < 0 ? Integer.MAX_VALUE : position;
    }

    @Override
    public void setPipsSizeMultiplier(Instrument symbol, PipsSizeMultiplierInfo info) {
        // Replaces any earlier info for the instrument; later conversions read the current value.
        instrumentInfos.put(symbol, info);
    }

    @Override
    public MessageBase parseMessage(long receivedTimeMs, String rawMessage) {
        // Delegates to buildMessage, which leaves parsing to BitfinexMessage.getMessage.
        return buildMessage(receivedTimeMs, rawMessage);
    }
}
