package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class IcebergDetectorTest {

    private long now;
    private final List<String> found = new ArrayList<>();
    private final IcebergDetector detector = new IcebergDetector(() -> now);

    {
        detector.setListener((price, delta, isBuy, mode, delay) -> found.add(delta + "@" + price + " " + (isBuy ? "bid" : "ask")
                + " " + mode + " " + delay));
    }

    @Test
    void tradesBeyondTheShownSizeAndARefillRightAfterATradeShowHiddenSize() {
        // underflow: 5 shown on the ask, buyers take 8
        detector.updateOrderSize(101, 5, false);
        detector.onOrderReduced(101, 8, true);
        // post-trade increase: 4 of 10 taken from the bid, 2 ms later the level shows 9 (3 more than the 6 left)
        detector.updateOrderSize(99, 10, true);
        detector.onOrderReduced(99, 4, false);
        detector.updateOrderSize(99, 6, true);
        now += TimeUnit.MILLISECONDS.toNanos(2);
        detector.updateOrderSize(99, 9, true);
        // a refill later than the recent window is not counted, nor are trades of the level's own side
        detector.onOrderReduced(99, 2, false);
        now += IcebergDetector.recentWindowNanos;
        detector.updateOrderSize(99, 20, true);
        detector.onOrderReduced(99, 50, true);
        assertEquals(List.of("3@101 ask UNDERFLOW 0", "3@99 bid POST_TRADE_INCREASE 2000000"), found);
    }
}
