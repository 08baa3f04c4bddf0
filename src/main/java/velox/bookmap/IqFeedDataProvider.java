/*
 * Turns data callbacks from an IqFeedProvider client into Layer1 instrument, trade, depth and
 * admin notifications. login creates the client and reports success or one of three failure
 * messages; subscribe and unsubscribe call into the client. Instruments live in the inherited
 * instruments map, created by onSummary and replaced by onTrade. Depth, trade, history and bar
 * callbacks for symbols not in the map are ignored. Prices are converted to price levels by
 * dividing by the instrument's pips. Order sending and updating throw.
 */
package velox.bookmap;

import java.util.List;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.data.UserPasswordDemoLoginData;

public class IqFeedDataProvider extends AbstractLayer1Provider implements DataSink {

	/**
	 * Set by login; subscribe and unsubscribe use it without a null check, so login must have
	 * succeeded first, while close checks for null.
	 */
	private AdminListener client;

	public IqFeedDataProvider() {
	}

	@Override
	public void subscribe(SubscribeInfo subscribeInfo) {
		// An empty or missing symbol is reported as not found, and one already subscribed as
		// already subscribed. Otherwise the symbol goes to the client; no entry is created here.
		String alias = subscribeInfo.symbol;
		String fullName = subscribeInfo.exchange;
		String type = subscribeInfo.type;

		if (alias == null || alias.isEmpty()) {
			for (Layer1ApiInstrumentListener instrumentListener : instrumentListeners) {
				instrumentListener.onInstrumentNotFound(alias, fullName, type);
			}
			return;
		}

		InstrumentEntry entry = instruments.get(alias);
		if (entry != null && entry.subscribed) {
			for (Layer1ApiInstrumentListener instrumentListener : instrumentListeners) {
				instrumentListener.onInstrumentAlreadySubscribed(alias, fullName, type);
			}
			return;
		}

		client.onAdminMessage(alias, null, null);
	}

	@Override
	public void unsubscribe(String alias) {
		// Unknown aliases are ignored; a known entry stays in instruments with subscribed cleared.
		InstrumentEntry entry = instruments.get(alias);
		if (entry == null) {
			return;
		}
		entry.subscribed = false;
		client.onStatus(entry.getInstrumentInfo().symbol);
		for (Layer1ApiInstrumentListener instrumentListener : instrumentListeners) {
			instrumentListener.onInstrumentRemoved(alias);
		}
	}

	@Override
	public void login(LoginData loginData) {
		// The cast requires login data of type UserPasswordDemoLoginData.
		UserPasswordDemoLoginData userPasswordDemoLoginData = (UserPasswordDemoLoginData) loginData;
		try {
			// Each of ConnectionException, ProviderException and WrappedException during
			// construction maps to a FATAL login failure with its own message.
			client = new IqFeedProvider(this, userPasswordDemoLoginData.user, userPasswordDemoLoginData.password);
			for (Layer1ApiAdminListener adminListener : adminListeners) {
				adminListener.onLoginSuccessful();
			}
		} catch (ConnectionException e) {
			Log.warn("", e);
			for (Layer1ApiAdminListener adminListener : adminListeners) {
				adminListener.onLoginFailed(LoginFailedReason.FATAL, "IQFeed Client is not available.");
			}
		} catch (ProviderException e) {
			Log.warn("", e);
			for (Layer1ApiAdminListener adminListener : adminListeners) {
				adminListener.onLoginFailed(LoginFailedReason.FATAL, "Obsolete IQConnect version. Please, update your IQFeed Client.");
			}
		} catch (WrappedException e) {
			Log.warn("", e);
			for (Layer1ApiAdminListener adminListener : adminListeners) {
				adminListener.onLoginFailed(LoginFailedReason.FATAL, "Cannot start IQConnect. Please install IQFeed Client.");
			}
		}
	}

	protected boolean isNonZero(double price, int size) {
		// Only the price is checked: a magnitude of 0.000001 or less counts as zero, whatever the
		// size.
		return Math.abs(price) > 0.000001;
	}

	@Override
	public String getSource() {
		return "IQFeed";
	}

	// Trading
	@Override
	public void sendOrder(OrderSendParameters osp) {
		throw new RuntimeException("Iqfeed does not support trading");
	}

	@Override
	public void updateOrder(OrderUpdateParameters oup) {
		throw new RuntimeException("Iqfeed does not support trading");
	}

	@Override
	public void close() {
		if (client != null) {
			client.onReady();
		}
	}

	@Override
	public void onBookLevel(String symbol, boolean isBid, double price, long size) {
		if (!isNonZero(price, (int) size)) {
			return; // zero-price levels are skipped
		}

		InstrumentEntry entry = instruments.get(symbol);
		if (entry == null) {
			return;// unknown symbol
		}

		// Rounding absorbs floating-point error in the division, e.g. 12.34 with pips 0.01 gives
		// level 1234.
		int priceLine = (int) Math.round(price / entry.getInstrumentInfo().pips);
		entry.depthTracker.setBest(isBid, priceLine, (int) size);
	}

	@Override
	public void onSummary(String symbol, String firstExchange, String secondExchange, String fullName) {
		// The full name becomes "symbol - name", or stays null when none was given.
		fullName = fullName == null ? null : symbol + " - " + fullName;
		// Pips and minimum price start as NaN; onTrade later builds a new entry with real values.
		InstrumentInfo instrumentInfo = new InstrumentInfo(symbol, null, null, Double.NaN, Double.NaN, fullName, false);
		InstrumentEntry instrumentEntry = new InstrumentEntry(symbol, instrumentInfo);
		instruments.put(symbol, instrumentEntry);
		instrumentEntry.subscribed = true;
		for (Layer1ApiInstrumentListener instrumentListener : instrumentListeners) {
			instrumentListener.onInstrumentAdded(symbol, instrumentInfo);
		}
	}

	@Override
	public void onSymbol(String alias) {
		for (Layer1ApiInstrumentListener instrumentListener : instrumentListeners) {
			instrumentListener.onInstrumentNotFound(alias, null, null);
		}
	}

	@Override
	public void onTrade(String symbol, double pips, double minPrice) {
		InstrumentEntry prevEntry = instruments.get(symbol);
		// Expects an entry for the symbol to exist already, since its full name is carried over.
		InstrumentInfo instrumentInfo = new InstrumentInfo(symbol, null, null, pips, minPrice, prevEntry.getInstrumentInfo().fullName, false);
		InstrumentEntry instrumentEntry = new InstrumentEntry(symbol, instrumentInfo);
		instruments.put(symbol, instrumentEntry);
		instrumentEntry.subscribed = true;
		for (Layer1ApiInstrumentListener instrumentListener : instrumentListeners) {
			instrumentListener.onInstrumentAdded(symbol, instrumentInfo);
		}
	}

	@Override
	public void onIndexedLevel(String symbol, boolean isBid, double price, long size, int level, boolean iffy) {
        InstrumentEntry entry = instruments.get(symbol);
        if (entry == null) {
            return; // unknown symbol
        }

        // Unlike onBookLevel, zero prices are not filtered here, and the level goes to setLevel
        // instead of setBest.
        int priceLine = (int) Math.round(price / entry.getInstrumentInfo().pips);
        entry.depthTracker.setLevel(isBid, priceLine, (int) size);
	}

	@Override
	public void onTickUpdate(String symbol, double price, int size, boolean cumSize, String exchange) {
		if (!isNonZero(price, size)) {
			return;// zero-price updates are skipped
		}

		InstrumentEntry entry = instruments.get(symbol);
		if (entry == null) {
			return;// unknown symbol
		}

		// Divided by pips but not rounded, so the trade price stays a double in pip units.
		price = price / entry.getInstrumentInfo().pips;

		// The aggressor side comes from the current depth at that price; the execution tracker
		// combines it with exchange and cumSize to flag the start of a new execution.
		boolean isBidAggressor = entry.depthTracker.isBidAggressor(price);
		TradeInfo tradeInfo = new TradeInfo(cumSize, isBidAggressor,
				entry.executionTracker.isExecutionStart(price, exchange, isBidAggressor, cumSize), false);

		for (Layer1ApiDataListener listener : dataListeners) {
			listener.onTrade(symbol, price, size, tradeInfo);
		}
	}

	@Override
	public void onHistory(String symbol, List<RawTick> ticks) {
		InstrumentEntry entry = instruments.get(symbol);
		if (entry == null) {
			return;// unknown symbol
		}

		double pips = entry.getInstrumentInfo().pips;
		int size = ticks.size();
		HistoricalDataSet.TradeEvent[] historicalBars = new HistoricalDataSet.TradeEvent[size];
		for (int i = 0; i < size; i++) {
			RawTick tick = ticks.get(i);
			// Times go from milliseconds to nanoseconds and prices to rounded pip levels; the
			// whole set is sent as one user message.
			historicalBars[i] = new HistoricalDataSet.TradeEvent(TimeUnit.MILLISECONDS.toNanos(tick.getTime()),
					(int) Math.round(tick.getPrice() / pips), tick.getSize(), tick.getFlag());
		}
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onUserMessage(new HistoricalDataSet(symbol, historicalBars));
		}
	}

	@Override
	public void onDailyBars(String symbol, List<RawBar> dailyBars) {
		InstrumentEntry entry = instruments.get(symbol);
		if (entry == null) {
			return;// unknown symbol
		}

		double pips = entry.getInstrumentInfo().pips;
		// Sorting newest first and taking the first element picks the bar with the latest time; an
		// empty list makes get throw NoSuchElementException.
		RawBar lastDailyBar = dailyBars.stream().sorted((dailyBar1, dailyBar2) -> Long
				.compare(dailyBar2.getTime(), dailyBar1.getTime())).findFirst().get();

		int openPrice = (int) Math.round(lastDailyBar.getOpen() / pips);
		int highPrice = (int) Math.round(lastDailyBar.getHigh() / pips);
		int lowPrice = (int) Math.round(lastDailyBar.getLow() / pips);
		int closePrice = (int) Math.round(lastDailyBar.getClose() / pips);
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onUserMessage(new BarMessage(symbol, openPrice, highPrice, lowPrice, closePrice));
		}
	}

	@Override
	public void onStart() {
		for (Layer1ApiAdminListener listener : adminListeners) {
			// Every admin listener is told the connection was lost, with reason FATAL.
			listener.onConnectionLost(DisconnectionReason.FATAL, "Connection to IQConnect lost.");
		}
	}

	@Override
	public void onStop() {
		for (Layer1ApiAdminListener listener : adminListeners) {
			// Reports a NO_INTERNET connection loss with no message text.
			listener.onConnectionLost(DisconnectionReason.NO_INTERNET, null);
		}
	}

	@Override
	public void onReset() {
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onConnectionRestored();
		}
	}

	@Override
	public void onFlag(String symbol, boolean prev, boolean cur) {
		for (Layer1ApiAdminListener listener : adminListeners) {
			// The symbol argument is passed as the message text, typed UNCLASSIFIED; the two flags
			// are not forwarded.
			listener.onSystemTextMessage(symbol, SystemTextMessageType.UNCLASSIFIED);
		}
	}

	@Override
	public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
		Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
		// Subscriptions depend on the symbol alone; exchange and type are not used.
		builder.setExchangeUsedForSubscription(false);
		builder.setTypeUsedForSubscription(false);
		return builder.build();
	}
}
