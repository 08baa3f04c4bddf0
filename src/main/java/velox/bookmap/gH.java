package velox.bookmap;

import java.util.List;
import java.util.Map;

import velox.api.layer1.layers.utils.OrderBook;

/**
 * The HFT calculator's order book: tells for each depth update how much quoted volume it changed and whether it
 * moved the best price of its side (such an update starts a new observation).
 */
public class gH {

    /** The result of one update: {@link #a} the volume changed, {@link #b} whether the best price of its side moved. */
    public static class a {
        public final int a;
        public final boolean b;

        public a(int a, boolean b) {
            this.a = a;
            this.b = b;
        }
    }

    private final OrderBook book = new OrderBook();

    public gH() {
    }

    /** A copy of the given book. */
    public gH(OrderBook orderBook) {
        for (Map.Entry<Integer, Long> level : orderBook.getBidMap().entrySet()) {
            book.onUpdate(true, level.getKey(), level.getValue());
        }
        for (Map.Entry<Integer, Long> level : orderBook.getAskMap().entrySet()) {
            book.onUpdate(false, level.getKey(), level.getValue());
        }
    }

    public a a(boolean isBid, int price, int size) {
        int bestBefore = isBid ? book.getBestBidPriceOrNone() : book.getBestAskPriceOrNone();
        long sizeBefore = book.getSizeFor(isBid, price, 0);
        book.onUpdate(isBid, price, size);
        int bestAfter = isBid ? book.getBestBidPriceOrNone() : book.getBestAskPriceOrNone();
        return new a((int) Math.abs(size - sizeBefore), bestBefore != bestAfter);
    }

    /** The volume of both sides at the prices from..to (both included). */
    public int a(int from, int to) {
        long volume = 0;
        for (Map<Integer, Long> side : List.of(book.getBidMap(), book.getAskMap())) {
            for (Map.Entry<Integer, Long> level : side.entrySet()) {
                if (level.getKey() >= from && level.getKey() <= to) {
                    volume += level.getValue();
                }
            }
        }
        return (int) volume;
    }
}
