/*
 * Per-alias container of historical market data, grouped into arrays of time-stamped events by
 * kind: trades, direct trades, depth changes, market open/close modes and BBO snapshots, plus
 * reset ranges and a load state. Every event extends TimedEvent, so each one carries a single long
 * timestamp. Several toString methods divide it by 1_000_000 before building a Date, so the stamps
 * are read as nanoseconds.
 */
package velox.bookmap;

import java.util.Date;

import velox.api.layer1.messages.DxFeedBboEvent;

public final class HistoricalData {
    /**
     * Common base that gives every event kind an immutable timestamp.
     */
    public abstract static class TimedEvent {
        protected final long timestamp;

        public TimedEvent(long timestamp) {
            this.timestamp = timestamp;
        }

        public final long getTimestamp() {
            return timestamp;
        }
    }

    public final String alias;
    public final TradeEvent[] trades;
    public final DirectTradeEvent[] directTrades;
    public final DepthEvent[] depthEvents;
    public final MarketModeEvent[] marketModes;
    public final BboHistoryEvent[] bboEvents;
    public final ThreadUtils.ResetPointsPanelHolder<Long, Long>[] ranges;
    /**
     * Not final, unlike the arrays, so the load state can be swapped after construction.
     */
    public HistoricalLoadState loadState;

    public static final class MarketModeEvent extends TimedEvent {
        public final boolean isOpen;

        public MarketModeEvent(long timestamp, boolean isOpen) {
            super(timestamp);
            this.isOpen = isOpen;
        }

        @Override
        public final String toString() {
            // Date takes milliseconds, so the nanosecond stamp is scaled down first, e.g.
            // 1_500_000_000 becomes 1500 ms.
            return "MarketMode @ " + new Date(timestamp / 1_000_000) + " [isOpen=" + isOpen + "]";
        }
    }

    public static final class TradeEvent extends TimedEvent {
        public final double price;
        public final long size;
        public final int tradeFlags;

        public TradeEvent(long timestamp, double price, long size, int tradeFlags) {
            super(timestamp);
            this.price = price;
            this.size = size;
            this.tradeFlags = tradeFlags;
        }

        @Override
        public final String toString() {
            return "Trade @ " + new Date(timestamp / 1_000_000) + " " + price + " " + size + " " + tradeFlags;
        }
    }

    public static final class DirectTradeEvent extends TimedEvent {
        private final double priceInTicks;
        private final long size;

        public DirectTradeEvent(long timestamp, double priceInTicks, long size) {
            super(timestamp);
            this.priceInTicks = priceInTicks;
            this.size = size;
        }

        @Override
        public final String toString() {
            // Unlike the other events, this prints the raw nanosecond stamp instead of a Date.
            return "DirectTrade [priceInTicks=" + priceInTicks + ", size=" + size + ", timeStamp=" + timestamp + "]";
        }
    }

    /**
     * Base type for the entries in depthEvents, which may hold DepthUpdateEvent or
     * ActiveDepthEvent instances.
     */
    public static class DepthEvent extends TimedEvent {
        public DepthEvent(long timestamp) {
            super(timestamp);
        }
    }

    public static final class DepthUpdateEvent extends DepthEvent {
        public final boolean isBid;
        public final int size;
        public final int price;

        /**
         * The parameter order is price then size, the reverse of the field declaration order, so
         * callers must pass price before size.
         */
        public DepthUpdateEvent(long timestamp, boolean isBid, int price, int size) {
            super(timestamp);
            this.isBid = isBid;
            this.size = size;
            this.price = price;
        }

        @Override
        public final String toString() {
            return "DepthUpdate [isBid=" + isBid + ", size=" + size + ", price=" + price + ", timeStamp="
                    + new Date(timestamp / 1_000_000) + "]";
        }
    }

    /**
     * The active price bounds are public and non-final, so they can be changed after creation.
     */
    public static final class ActiveDepthEvent extends DepthEvent {
        public int firstActivePrice;
        public int lastActivePrice;

        public ActiveDepthEvent(long timestamp, int firstActivePrice, int lastActivePrice) {
            super(timestamp);
            this.firstActivePrice = firstActivePrice;
            this.lastActivePrice = lastActivePrice;
        }

        @Override
        public final String toString() {
            return "ActiveDepthUpdate [firstActivePrice=" + firstActivePrice + ", lastActivePrice=" + lastActivePrice
                    + " @ " + new Date(timestamp / 1_000_000) + "]";
        }
    }

    public static final class BboHistoryEvent extends TimedEvent {
        /**
         * Mutable, so the wrapped BBO event can be replaced in place.
         */
        public DxFeedBboEvent bboEvent;

        public BboHistoryEvent(long timestamp, DxFeedBboEvent bboEvent) {
            super(timestamp);
            this.bboEvent = bboEvent;
        }

        @Override
        public final String toString() {
            return "HistoricalDxFeedBboEvent [dxFeedBboEvent=" + bboEvent + ", timeStamp=" + new Date(timestamp / 1_000_000) + "]";
        }
    }

    /**
     * Stores every array and the load state by reference without copying them.
     */
    public HistoricalData(final String alias, final TradeEvent[] trades, final DirectTradeEvent[] directTrades,
            final DepthEvent[] depthEvents, final MarketModeEvent[] marketModes, final BboHistoryEvent[] bboEvents,
                          final ThreadUtils.ResetPointsPanelHolder<Long, Long>[] ranges, final HistoricalLoadState loadState) {
        this.alias = alias;
        this.trades = trades;
        this.directTrades = directTrades;
        this.depthEvents = depthEvents;
        this.marketModes = marketModes;
        this.bboEvents = bboEvents;
        this.ranges = ranges;
        this.loadState = loadState;
    }

    /**
     * Gives the same data a new alias: every array and the load state object are shared with
     * copyFrom, so changing an element in one shows in both.
     */
    public HistoricalData(String alias, HistoricalData copyFrom) {
        this(alias, copyFrom.trades, copyFrom.directTrades, copyFrom.depthEvents, copyFrom.marketModes,
                copyFrom.bboEvents, copyFrom.ranges, copyFrom.loadState);
    }

    /**
     * Trades-only data: every other array is empty rather than null, so loops over them do
     * nothing, and loadState is null.
     */
    public HistoricalData(String alias, TradeEvent[] trades) {
        this(alias, trades, new DirectTradeEvent[0], new DepthEvent[0], new MarketModeEvent[0], new BboHistoryEvent[0],
                new ThreadUtils.ResetPointsPanelHolder[0], null);
    }
}
