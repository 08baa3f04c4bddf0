package velox.bookmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.Layer1ApiUserMessageSubscribeActiveDepth;

/**
 * Active depth: per instrument, the prices the book holds, from the lowest bid (or best ask, without bids) to the
 * highest ask (or best bid, without asks). Kept from the depth updates; each subscriber of
 * {@link Layer1ApiUserMessageSubscribeActiveDepth} is told the limits when it subscribes and whenever they change.
 */
public class fz {

    /** The active depth limits: {@link #a} the first (lowest) active price, {@link #b} the last (highest) one. */
    public static final class a {
        public final int a;
        public final int b;

        public a(int a, int b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof a && ((a) o).a == a && ((a) o).b == b;
        }

        @Override
        public int hashCode() {
            return Objects.hash(a, b);
        }
    }

    private final Map<String, OrderBook> books = new HashMap<>();
    private final Map<String, a> limits = new HashMap<>();
    private final List<Layer1ApiUserMessageSubscribeActiveDepth.a> listeners = new CopyOnWriteArrayList<>();

    public synchronized void onSubscribe(Layer1ApiUserMessageSubscribeActiveDepth message) {
        if (!message.isAdd) {
            listeners.remove(message.listener);
            return;
        }
        listeners.add(message.listener);
        limits.forEach(message.listener::onActiveDepth);
    }

    /** @return whether the update changed the book (removing a level that side does not have changes nothing) */
    public synchronized boolean onDepth(String alias, boolean isBid, int price, int size) {
        OrderBook book = books.computeIfAbsent(alias, k -> new OrderBook());
        boolean changed = book.getSizeFor(isBid, price, 0) != size;
        book.onUpdate(isBid, price, size);
        if (book.isEmpty()) {
            limits.remove(alias);
            return changed;
        }
        int first = book.getBidMap().isEmpty() ? book.getBestAskPriceOrNone() : book.getWorstBidPriceOrNone();
        int last = book.getAskMap().isEmpty() ? book.getBestBidPriceOrNone() : book.getWorstAskPriceOrNone();
        a newLimits = new a(first, last);
        if (!newLimits.equals(limits.put(alias, newLimits))) {
            listeners.forEach(listener -> listener.onActiveDepth(alias, newLimits));
        }
        return changed;
    }

    public synchronized void onInstrumentRemoved(String alias) {
        books.remove(alias);
        limits.remove(alias);
    }
}
