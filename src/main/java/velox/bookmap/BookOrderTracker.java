/*
 * Rebuilds the total bid and ask size at each price for one symbol from a stream of per-order
 * events, and reports each level change and each execution to an EventListener. apply switches on
 * the event's type character. 'B' and 'S' add an order, 'C' reduces it, 'D' deletes it, 'E' and
 * 'F' record a partial or full execution, and 'T' and 'X' report a trade without touching any
 * level. Each live order's side, price and remaining size are kept in ordersById, so later events
 * that carry only an id and a size can find the level to adjust. Every level change goes through
 * updateLevel.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

public class BookOrderTracker
{
    /**
     * Mutable record of one order event; type selects the branch in apply, and price is an integer
     * price value used directly as the level key.
     */
    public static class BookEvent
    {
        public long time;
        public String symbol;
        public long orderId;
        public char type;
        public int size;
        public int price;

        @Override
        public String toString()
        {
            return symbol + "@" + time +": "+ orderId + " " + type + " " + size + " @" + price;
        }
    }

    public interface EventListener
    {
        void onLevelUpdate(String symbol, long time, boolean isBid, int price, int size);
        void onTradeEvent(String symbol, long time, double price, int size, boolean isBidTrade);
    }

    /**
     * Live orders keyed by order id: active holds the side (true for a 'B' order), limit the price
     * and offset the remaining size.
     */
    private HashMap<Long, InstrumentState> ordersById = new HashMap<>();

    /**
     * Reverse order puts the highest bid first, so the first key is the best bid; asks use natural
     * order, lowest first.
     */
    private TreeMap<Integer, Integer> bidLevels = new TreeMap<>(Collections.reverseOrder());
    private TreeMap<Integer, Integer> askLevels = new TreeMap<>();
    private double tickSize = 0.01;
    private String symbol;
    private EventListener listener;

    public BookOrderTracker(String symbol, EventListener listener)
    {
        this.symbol = symbol;
        this.listener = listener;
    }

    public void apply(BookEvent be)
    {
        switch (be.type)
        {
            case 'B':
            case 'S':
                // The order's side, price and size are stored before the level is raised, so
                // cancel, delete and execute events that carry only the id can find it.
                InstrumentState instrumentState = new InstrumentState();
                instrumentState.active = be.type == 'B';
                instrumentState.offset = be.size;
                instrumentState.limit = be.price;
                ordersById.put(be.orderId, instrumentState);
                updateLevel(be.time, instrumentState.active, instrumentState.limit, instrumentState.offset);
                break;

            case 'C':
                instrumentState = ordersById.get(be.orderId);
                // A partial cancel subtracts the event size from both the stored remaining size
                // and the level; the id must already be present from an earlier 'B' or 'S'.
                instrumentState.offset -= be.size;
                updateLevel(be.time, instrumentState.active, instrumentState.limit, -be.size);
                break;

            case 'D':
                // Delete removes whatever is left, e.g. an order of 100 already cut by a cancel of
                // 30 takes 70 off its level.
                instrumentState = ordersById.remove(be.orderId);
                updateLevel(be.time, instrumentState.active, instrumentState.limit, -instrumentState.offset);
                break;

            case 'E':
                instrumentState = ordersById.get(be.orderId);
                instrumentState.offset -= be.size;
                // The execution is reported with the opposite side flag to the resting order (a
                // fill against a bid passes false), then the filled size leaves the level.
                notifyLevel(be.time, !instrumentState.active, instrumentState.limit, be.size);
                updateLevel(be.time, instrumentState.active, instrumentState.limit, -be.size);
                break;

            case 'F':
                instrumentState = ordersById.remove(be.orderId);
                // A full fill reports and removes the order's entire remaining size in one step.
                notifyLevel(be.time, !instrumentState.active, instrumentState.limit, instrumentState.offset);
                updateLevel(be.time, instrumentState.active, instrumentState.limit, -instrumentState.offset);
                break;

            case 'T':
            case 'X':
                // 'T' and 'X' drop the id if present and report the event's own price and size;
                // neither book tree changes.
                ordersById.remove(be.orderId);
                notifyTrade(be.time, be.price, be.size);
                break;

            default:
                break;
        }

    }

    private void notifyLevel(long time, boolean isBid, int price, int size)
    {
        // Reports an execution through onTradeEvent; the int price widens to double and isBid is
        // passed as the trade side flag.
        listener.onTradeEvent(symbol, time, price, size, isBid);
    }

    private void notifyTrade(long time, int price, int size)
    {
        // Trades from 'T' and 'X' always carry false as the side flag.
        listener.onTradeEvent(symbol, time, price, size, false);
    }

    private void updateLevel(long time, boolean isBid, int price, int delta)
    {
        // Adds delta to the level total, counting a missing level as zero. For example, a level of
        // 200 with delta -200 reaches 0 and is removed. The assert is checked only when the JVM
        // runs with assertions enabled.
        TreeMap<Integer, Integer> tree = isBid ? bidLevels : askLevels;

        Integer oldSize = tree.get(price);
        int newSize = oldSize == null ? delta : oldSize + delta;
        assert(newSize >= 0);

        if (newSize == 0)
        {
            tree.remove(price);
        }
        else
        {
            tree.put(price, newSize);
        }

        // The listener receives the new total, including 0 when the level was just removed.
        listener.onLevelUpdate(symbol, time, isBid, price, newSize);
    }
}
