/*
 * Infers hidden liquidity at single price levels from size updates and reductions, and reports it
 * to a HiddenOrderListener. A reduction opens a short per-level baseline. If the level then
 * refills above the baseline minus executed volume, the excess is reported at once as
 * POST_TRADE_INCREASE. If reductions exceed the visible size, the overshoot is reported as
 * UNDERFLOW. During bursts of more than 500 underflows in a second, underflows are merged per
 * price and side into one pending event. The listener must be set before any event fires.
 */
package velox.bookmap;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import velox.api.layer1.config.beans.IcebergIndicatorSettings.IcebergDetectionMode;

public class IcebergDetector {
    /**
     * Reductions within this span share one baseline, and a refill counts only this soon after the
     * baseline opened.
     */
    public static final long recentWindowNanos = TimeUnit.MILLISECONDS.toNanos(200);
    private static final long cancelWindowNanos = TimeUnit.MILLISECONDS.toNanos(10);
    /**
     * Sliding window used to count underflow detections.
     */
    private static final long burstWindowNanos = TimeUnit.SECONDS.toNanos(1);
    private IcebergDetector.HiddenOrderListener listener;
    private Supplier<Long> clock;
    /**
     * Holds one entry per price seen, created on first use and then kept.
     */
    private Map<Integer, IcebergDetector.OrderLevel> levels = new HashMap();
    /**
     * Marks when the merged pending underflow began; a pendingSize of 0 means nothing is pending.
     */
    private long icebergStartNanos = 0L;
    private int pendingPrice;
    private int pendingSize;
    private boolean pendingIsBuy;
    /**
     * Times of recent underflow detections, used to recognize bursts
     */
    private Queue<Long> tradeTimes = new ArrayDeque();

    public IcebergDetector(Supplier<Long> clock) {
        this.clock = clock;
    }

    public void setListener(IcebergDetector.HiddenOrderListener listener) {
        this.listener = listener;
    }

    public void updateOrderSize(int price, int size, boolean isBuySide) {
        this.flushStale();
        IcebergDetector.OrderLevel lvl = this.getLevel(price);
        // Only a rise in visible size while a baseline is open can reveal a refill. Example: a
        // baseline of 100 with 30 executed leaves 70 expected, so a same-side size of 120 within
        // 200 ms reports 50.
        if (lvl.pendingBaseline != 2147483647 && lvl.lastSize < size) {
            int baseHidden = lvl.pendingBaseline - lvl.executedSinceBaseline;
            long lastUpdate = this.clock.get() - lvl.lastUpdateNanos;
            if (baseHidden < size && lvl.isBuy == isBuySide && lastUpdate < recentWindowNanos) {
                // The elapsed time is below 200 ms here, so it fits the int cast.
                this.emitOrAccumulate(price, size - baseHidden, isBuySide, IcebergDetectionMode.POST_TRADE_INCREASE, (int)lastUpdate);
            }

            // The baseline is consumed whether or not a refill was reported.
            lvl.pendingBaseline = 2147483647;
        }

        lvl.lastSize = size;
        if (lvl.isBuy != isBuySide) {
            lvl.pendingBaseline = 2147483647;
        }

        // Zero size becomes the no-order sentinel, which makes onOrderReduced ignore the level.
        lvl.orderSize = size == 0 ? 2147483647 : size;
        lvl.isBuy = isBuySide;
    }

    public void onOrderReduced(int price, int sizeReduced, boolean isTrade) {
        this.flushStale();
        IcebergDetector.OrderLevel lvl = this.getLevel(price);
        // A reduction is tracked only if the level holds a live order on the side opposite the
        // flag and the amount is nonzero. Here lvl.isBuy equals !isTrade, so an underflow is
        // reported on the level's side.
        if (lvl.orderSize != 2147483647 && lvl.isBuy != isTrade && sizeReduced != 0) {
            long now = this.clock.get();
            // A new baseline records the size before this reduction and the current time.
            if (lvl.pendingBaseline == 2147483647 || now - lvl.lastUpdateNanos > recentWindowNanos) {
                lvl.pendingBaseline = lvl.orderSize;
                lvl.lastUpdateNanos = now;
                lvl.executedSinceBaseline = 0;
            }

            lvl.executedSinceBaseline += sizeReduced;
            lvl.orderSize -= sizeReduced;
            // More was removed than was visible. Example: size 50 reduced by 80 reports 30 hidden
            // and clamps the level to 0.
            if (lvl.orderSize < 0) {
                this.emitOrAccumulate(price, -1 * lvl.orderSize, !isTrade, IcebergDetectionMode.UNDERFLOW, 0);
                lvl.orderSize = 0;
            }

        }
    }

    private void emitOrAccumulate(int price, int delta, boolean isBuy, IcebergDetectionMode mode, int liveDeltaNanos) {
        if (mode == IcebergDetectionMode.POST_TRADE_INCREASE) {
            this.listener.onHiddenOrder(price, delta, isBuy, mode, liveDeltaNanos);
        } else {
            long now = this.clock.get();
            this.tradeTimes.add(now);

            while(!this.tradeTimes.isEmpty() && Math.abs(this.tradeTimes.peek() - now) > burstWindowNanos) {
                this.tradeTimes.poll();
            }

            if (this.tradeTimes.size() > (long)500) {
                // A different price or side flushes the old merged event and starts a new one.
                if (this.pendingSize == 0 || this.pendingIsBuy != isBuy || this.pendingPrice != price) {
                    if (this.pendingSize > 0) {
                        this.flushPending();
                    }

                    this.icebergStartNanos = now;
                    this.pendingPrice = price;
                    this.pendingIsBuy = isBuy;
                }

                this.pendingSize += delta;
            } else {
                // Flushing first keeps the merged event ahead of this one in listener order.
                if (this.pendingSize > 0) {
                    this.flushPending();
                }

                this.listener.onHiddenOrder(price, delta, isBuy, mode, 0);
            }
        }
    }

    private void flushStale() {
        long now = this.clock.get();
        // A merged event is held at most 10 ms past its start, checked only when the next update
        // or reduction arrives.
        if (this.pendingSize > 0 && Math.abs(this.icebergStartNanos - now) > cancelWindowNanos) {
            this.flushPending();
        }

    }

    private void flushPending() {
        this.listener.onHiddenOrder(this.pendingPrice, this.pendingSize, this.pendingIsBuy, IcebergDetectionMode.UNDERFLOW, 0);
        this.pendingSize = 0;
    }

    private IcebergDetector.OrderLevel getLevel(int price) {
        IcebergDetector.OrderLevel lvl = this.levels.get(price);
        if (lvl == null) {
            lvl = new IcebergDetector.OrderLevel();
            this.levels.put(price, lvl);
        }

        return lvl;
    }

    static class OrderLevel {
        public int orderSize = 0;
        public boolean isBuy = false;
        public long lastUpdateNanos = -1L;
        public int pendingBaseline = 2147483647;
        public int executedSinceBaseline = 0;
        public int lastSize = 0;

        private OrderLevel() {
        }
    }

    public interface HiddenOrderListener {
        void onHiddenOrder(int price, int delta, boolean isBuy, IcebergDetectionMode mode, int liveDeltaNanos);
    }
}
