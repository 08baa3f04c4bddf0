/*
 * Holds the historical market data loaded for one symbol: separate arrays of trades, direct
 * trades, depth events, market-mode changes and bid/ask events, plus pairs of Long range bounds
 * and a load-cancel profile. Every event type extends HistoryEvent and carries one timestamp,
 * which the Date-printing toString methods divide by 1,000,000, so it is in nanoseconds. Apart
 * from the profile, which setProfile replaces, nothing is reassigned after construction, but the
 * arrays are stored and handed out by reference, so the set and its callers share them.
 */
package velox.bookmap;

import java.util.Date;

import velox.api.layer1.messages.DxFeedBboEvent;
import velox.bookmap.ThreadUtils.ResetPointsPanelHolder;

public final class HistoricalDataSet {

	/**
	 * Represents historic market data event
	 *
	 */
	public static abstract class HistoryEvent {
		/**
		 * Nanoseconds; for example 1,500,000,000 becomes 1,500 ms when divided by 1,000,000 to
		 * build a Date.
		 */
		protected final long timestamp;

		public HistoryEvent(long timestamp) {
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * Represents state of market periods where market was either open
	 * or closed
	 *
	 */
	public static final class MarketModeEvent extends HistoryEvent {
		private final boolean isOpen;

		/**
		 * One event marks a switch of market state at its timestamp; isOpen tells which way it
		 * went.
		 */
		public MarketModeEvent(long timeStamp, boolean isOpen) {
			super(timeStamp);
			this.isOpen = isOpen;
		}

		public boolean isOpen() {
			return isOpen;
		}

		@Override
		public String toString() {
			return "MarketMode @ " + new Date(timestamp / 1000000) + " [isOpen=" + isOpen + "]";
		}
	}

	/**
	 * Represents standard historic trade event
	 *
	 */
	public static class TradeEvent extends HistoryEvent {
		private final double price;
		private final long size;
		private final int count;

		public TradeEvent(long timestamp, double price, long size, int count) {
			super(timestamp);
			this.price = price;
			this.size = size;
			this.count = count;
		}

		public double getPrice() {
			return price;
		}

		public long getSize() {
			return size;
		}

		/**
		 * Widens the stored int count to long for callers.
		 */
		public long getCount() {
			return count;
		}

		@Override
		public String toString() {
			return "Trade @ " + new Date(timestamp / 1000000) + " " + price + " " + size + " " + count;
		}
	}

	/**
	 * Represents direct historic trade event
	 *
	 */
	public final static class DirectTradeEvent extends HistoryEvent {
		private final double priceInTicks;
		private final long size;

		public DirectTradeEvent(long timeStamp, double priceInTicks, long size) {
			super(timeStamp);
			this.priceInTicks = priceInTicks;
			this.size = size;
		}

		@Override
		public String toString() {
			// Prints the raw nanosecond timestamp rather than converting it to a Date.
			return "DirectTrade [priceInTicks=" + priceInTicks + ", size=" + size + ", timeStamp=" + timestamp + "]";
		}
	}

	/**
	 * Represents standard historic market depth event
	 *
	 */
	public static class DepthEvent extends HistoryEvent {
		/**
		 * Shared base for depth events, so the depth array can hold both per-level updates and
		 * active-range updates.
		 */
		public DepthEvent(long timestamp) {
			super(timestamp);
		}
	}

	/**
	 * Represents standard historic depth update event
	 *
	 */
	public final static class DepthUpdateEvent extends DepthEvent {
		private final boolean isBid;
		private final int size;
		private final int price;

		/**
		 * Takes price before size, while the fields are listed size first; callers must pass
		 * timestamp, isBid, price, size in that order.
		 */
		public DepthUpdateEvent(long timeStamp, boolean isBid, int price, int size) {
			super(timeStamp);
			this.isBid = isBid;
			this.size = size;
			this.price = price;
		}

		public boolean isBid() {
			return isBid;
		}

		public int getSize() {
			return size;
		}

		public int getPrice() {
			return price;
		}

		@Override
		public String toString() {
			return "DepthUpdate [isBid=" + isBid + ", size=" + size + ", price=" + price + ", timeStamp=" + new Date(timestamp / 1000000) + "]";
		}
	}


    public final static class ActiveDepthUpdateEvent extends DepthEvent {

        /**
         * Package-private and not final, unlike the other event fields, so code in this package
         * can change them after construction.
         */
        int firstActivePrice;
        int lastActivePrice;

        public ActiveDepthUpdateEvent(long timeStamp, int firstActivePrice, int lastActivePrice) {
            super(timeStamp);
            this.firstActivePrice = firstActivePrice;
            this.lastActivePrice = lastActivePrice;
        }

        public int getFirstActivePrice() {
            return firstActivePrice;
        }

        public int getLastActivePrice() {
            return lastActivePrice;
        }

        @Override
        public String toString() {
            return "ActiveDepthUpdate [firstActivePrice=" + firstActivePrice + ", lastActivePrice=" + lastActivePrice + " @ "
                    + new Date(timestamp / 1000000) + "]";
        }
    }




	/**
	 * Represents Bid/Ask historic market event
	 *
	 */
	public final static class BboHistoryEvent extends HistoryEvent {
		private DxFeedBboEvent dxFeedBboEvent;

		/**
		 * Stores the event object itself rather than a copy of its values.
		 */
		public BboHistoryEvent(long timeStamp, DxFeedBboEvent dxFeedEvent) {
			super(timeStamp);
			this.dxFeedBboEvent = dxFeedEvent;
		}

		public DxFeedBboEvent getDxFeedBboEvent() {
			return dxFeedBboEvent;
		}

		@Override
		public String toString() {
			return "HistoricalDxFeedBboEvent [dxFeedBboEvent=" + dxFeedBboEvent + ", timeStamp=" + new Date(timestamp / 1000000) + "]";
		}
	}

	/**
	 * symbol of instrument
	 */
	private final String symbol;

	/**
	 * trade events
	 */
	private final TradeEvent[] trades;

	/**
	 * direct trade events
	 */
	private final DirectTradeEvent[] directTrades;

	/**
	 * depth events
	 */
	private final DepthEvent[] depthUpdates;

	/**
	 * market mode events
	 */
	private final MarketModeEvent[] marketModes;

	/**
	 * bid/ask events
	 */
	private final BboHistoryEvent[] bboEvents;

	/**
	 * Generic array of Long pairs; the trades-only constructor fills it with an unchecked raw
	 * empty array.
	 */
	private final ResetPointsPanelHolder<Long, Long>[] ranges;

	/**
	 * The only field that is not final; setProfile replaces it, and the trades-only constructor
	 * leaves it null.
	 */
	private HistoricalLoadCancel profile;


	public HistoricalDataSet(String symbol, TradeEvent[] trades, DirectTradeEvent[] directTrades, DepthEvent[] depthUpdates, MarketModeEvent[] marketModes, BboHistoryEvent[] bboEvents, ResetPointsPanelHolder<Long, Long>[] ranges, HistoricalLoadCancel profile) {
		super();
		this.symbol = symbol;
		this.trades = trades;
		this.directTrades = directTrades;
		this.depthUpdates = depthUpdates;
		this.marketModes = marketModes;
		this.bboEvents = bboEvents;
		this.ranges = ranges;
		this.profile = profile;
	}

	/**
	 * Copies all data of another set under a new symbol
	 */
	public HistoricalDataSet(String symbol, HistoricalDataSet other) {
		// Passes the other set's array references and profile, so both sets share the same arrays
		// rather than copies.
		this(symbol, other.trades, other.directTrades, other.depthUpdates, other.marketModes, other.bboEvents, other.ranges, other.profile);
	}

	/**
	 * Creates a set containing only trades
	 */
	public HistoricalDataSet(String symbol, TradeEvent[] trades) {
		// Every other category gets an empty array, not null, so its getters return zero-length
		// arrays; only the profile is null.
		this(symbol, trades, new DirectTradeEvent[0], new DepthEvent[0], new MarketModeEvent[0], new BboHistoryEvent[0], new ResetPointsPanelHolder[0], null);
	}

	public String symbol() {
		return symbol;
	}

	/**
	 * The getters return the stored arrays themselves, so writing into one changes the set for
	 * every holder.
	 */
	public TradeEvent[] getTrades() {
		return trades;
	}

	public DirectTradeEvent[] getDirectTrades() {
		return directTrades;
	}

	public DepthEvent[] getDepthUpdates() {
		return depthUpdates;
	}

	public MarketModeEvent[] getMarketModes() {
		return marketModes;
	}

	public BboHistoryEvent[] getBboEvents() {
		return bboEvents;
	}

	public ResetPointsPanelHolder<Long, Long>[] getRanges() {
		return ranges;
	}

	public void setProfile(HistoricalLoadCancel profile) {
		this.profile = profile;
	}

	public HistoricalLoadCancel getProfile() {
		return profile;
	}
}
