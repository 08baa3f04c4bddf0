/*
 * Turns exchange websocket messages into Layer1 instrument, depth and trade events for each
 * subscribed instrument. Text is parsed by buildMessage into subscribe or update messages, and
 * process dispatches them: a successful subscription creates the instrument's order-by-order book
 * and, for the order table, announces the instrument; order updates change that book and broadcast
 * the resulting level size; trades are broadcast directly. Both maps are shared state keyed by
 * instrument, and setPipsSizeMultiplier must have stored a scale for an instrument before its
 * messages are processed, because every path reads pips or sizeMultiplier from it.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderByOrderBook;
import velox.bookmap.BitmexMessage.BitmexOrder;
import velox.bookmap.BitmexMessage.BitmexTrade;
import velox.bookmap.BitmexMessage.TableType;
import velox.bookmap.ExchangeConfig.Exchange;
import velox.bookmap.ExchangeConfig.Instrument;

public class CacheBookProvider extends ProviderBase {

    private Exchange                                venue;
    /**
     * One book per instrument, created only on a successful subscribe; an order update for an
     * instrument with no book gets null from getBook.
     */
    private Map<Instrument, OrderByOrderBook>       books  = new ConcurrentHashMap<>();
    /**
     * Price step (pips) and size multiplier per instrument, filled by setPipsSizeMultiplier and
     * read on every subscribe, order and trade message.
     */
    private Map<Instrument, PipsSizeMultiplierInfo> scales = new ConcurrentHashMap<>();

    public CacheBookProvider(Layer1ApiDataListener listener, Layer1ApiInstrumentListener instrumentListener,
            Exchange venue) {
        addDataListener(listener);
        addInstrumentListener(instrumentListener);
        this.venue = venue;
    }

    public BitmexMessage buildMessage(long timestamp, String message) {
        return BitmexMessage.getMessage(timestamp, message);
    }

    @Override
    public void process(MessageBase messageBase) {
        if (messageBase instanceof BitmexMessage.SubscribeMessage) {
            BitmexMessage.SubscribeMessage message = (BitmexMessage.SubscribeMessage) messageBase;
            if (message.success) {
                if (message.currencyPair != null) {
                    // An existing book is kept on a repeated subscribe, so subscribing to a second
                    // table does not discard orders already tracked.
                    if (!books.containsKey(message.currencyPair)) {
                        books.put(message.currencyPair, new OrderByOrderBook());
                    }
                    if (TableType.ORDER.equals(message.table)) {
                        String alias = message.currencyPair.getSymbol();
                        // Set InstrumentInfo
                        PipsSizeMultiplierInfo sm = scales.get(message.currencyPair);
                        // The instrument is announced only for the order table, using its symbol
                        // as alias and the stored pips as price step.
                        broadcastInstrumentAdded(alias, new InstrumentInfo(alias, venue.toString(), null, sm.pips, 1, venue.toString(), true));
                    }
                }
            }
        } else if (messageBase instanceof BitmexMessage.UpdateMessage) {
            BitmexMessage.UpdateMessage message = (BitmexMessage.UpdateMessage) messageBase;
            switch (message.table) {
            case ORDER:
                for (BitmexOrder order : message.orders) {
                    // Entries without a resolved instrument are skipped and the rest of the batch
                    // is still processed.
                    if (order.currencyPair == null) {
                        continue;
                    }
                    Instrument symbol = order.currencyPair;
                    String alias = symbol.getSymbol();
                    OrderByOrderBook book = getBook(symbol);
                    PipsSizeMultiplierInfo sm = scales.get(symbol);
                    switch (message.action) {
                    // A partial snapshot entry is handled exactly like a fresh insert.
                    case PARTIAL:
                    case INSERT: {
                        // Price becomes an integer count of pips, e.g. 100.5 with pips 0.5 gives
                        // 201; size is scaled by 1E08 into a long, so 0.5 becomes 50,000,000, and
                        // the level total returned by the book is scaled back: 50,000,000 ×
                        // sizeMultiplier 100 / 1E08 = 50.
                        int price = clampPrice(roundToInt(order.price / sm.pips, order.isBid));
                        double newSize = book.addOrder(order.id, order.isBid, price,
                                Math.round(order.size * 1E08));
                        long displaySize = Math.round(newSize * sm.sizeMultiplier / 1E08);
                        broadcastDepth(alias, order.isBid, price, displaySize);
                        break;
                    }
                    case DELETE: {
                        // The price comes from the book's record of the order, so it has to be
                        // read before removeOrder drops that record.
                        int price = clampPrice(book.getLastPriceOfOrder(order.id));
                        double newSize = book.removeOrder(order.id);
                        long displaySize = Math.round(newSize * sm.sizeMultiplier / 1E08);
                        broadcastDepth(alias, order.isBid, price, displaySize);
                        break;
                    }
                    case UPDATE: {
                        // The order stays at its last known price and only its size changes;
                        // toSize is the new total at that level, rescaled like inserts.
                        int price = clampPrice(book.getLastPriceOfOrder(order.id));
                        long displaySize = Math.round(book.updateOrder(order.id, price,
                                Math.round(order.size * 1E08)).toSize * sm.sizeMultiplier / 1E08);
                        broadcastDepth(alias, order.isBid, price, displaySize);
                        break;
                    }
                    }
                }
                break;
            case TRADE:
                for (BitmexTrade trade : message.trades) {
                    if (trade.currencyPair == null) {
                        continue;
                    }
                    String alias = trade.currencyPair.getSymbol();
                    PipsSizeMultiplierInfo sm = scales.get(trade.currencyPair);
                    // Trade prices round with the opposite side flag from book orders, and size is
                    // rounded up, so 0.003 with multiplier 100 reports 1 rather than 0.
                    broadcastTrade(alias, clampPrice(roundToInt(trade.price / sm.pips, !trade.isBid)),
                            (int) Math.ceil(trade.size * sm.sizeMultiplier), new TradeInfo(false, trade.isBid));
                }
                break;
            }
        }
    }

    public OrderByOrderBook getBook(Instrument instrument) {
        return books.get(instrument);
    }

    private int clampPrice(int price) {
        // Any negative price is reported as Integer.MAX_VALUE.
        return price < 0 ? Integer.MAX_VALUE : price;
    }

    @Override
    public void setPipsSizeMultiplier(Instrument alias, PipsSizeMultiplierInfo sci) {
        scales.put(alias, sci);
    }

    @Override
    public MessageBase parseMessage(long timestamp, String message) {
        // Parsing goes through buildMessage, so both entry points yield the same message objects.
        return buildMessage(timestamp, message);
    }
}
