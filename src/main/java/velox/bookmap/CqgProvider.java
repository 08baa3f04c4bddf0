/*
 * Bridges a CQG Web API adapter to the Layer1 provider interface. Platform requests such as
 * subscribe, login and orders go out through the adapter, and the adapter calls back here as its
 * ExtendedDataListener. Instrument data from the adapter fills a symbol-to-alias map and registers
 * instruments under the alias, and that alias then serves as the instrument key for subscriptions
 * and orders. Warnings, start and stop events, account lists and balances become admin-listener
 * notifications, while many market and order callbacks are left empty. Order requests are
 * dispatched on their exact parameter class to single-order, order-group or order-update calls on
 * the adapter.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.AccountInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.UserPasswordDemoLoginData;
import velox.api.layer1.messages.SelectAccountMessage;

public class CqgProvider extends ProviderBridgeBase implements ExtendedDataListener {
	/**
	 * Maps a raw symbol to its alias. It is filled only by onInstrumentData for valid contracts,
	 * and a symbol with no entry is used as its own alias.
	 */
	private final HashMap<String, String> symbolAliases = new HashMap<>();
	/**
	 * Built with this provider as its listener, so every adapter callback below arrives on this
	 * object.
	 */
	private final CqgWebApiAdapter cqgApi;

	/**
	 * Set by onStop and never cleared, so after the first stop each later onStart reports a
	 * restored connection rather than a fresh login.
	 */
	private boolean connectionLost = false;

	public CqgProvider() {
		cqgApi = new CqgWebApiAdapter(this);
	}

	@Override
	public void subscribe(SubscribeInfo subscribeInfo) {
		String symbol = subscribeInfo.symbol;
		String exchange = subscribeInfo.exchange;
		String type = subscribeInfo.type;
		// Uses the alias recorded by onInstrumentData. Before any instrument data arrives for the
		// symbol, the key is simply the symbol itself.
		String alias = symbolAliases.getOrDefault(symbol, symbol);
		Log.debug("subscribe " + alias + ", " + exchange + ", " + type);
		String instrumentKey = makeInstrumentKey(alias, exchange, type);
		// An entry already marked subscribed only triggers onInstrumentAlreadySubscribed. Anything
		// else, including a known but unsubscribed entry, goes to the adapter's releaseSymbol with
		// the alias.
		if (instruments.containsKey(instrumentKey) && instruments.get(instrumentKey).subscribed) {
			for (Layer1ApiInstrumentListener listener : instrumentListeners) {
				listener.onInstrumentAlreadySubscribed(alias, exchange, type);
			}
		} else {
			cqgApi.releaseSymbol(alias);
		}
	}

	@Override
	public void unsubscribe(String instrumentKey) {
		InstrumentEntry instrumentEntry = instruments.get(instrumentKey);
		// Unknown keys are ignored without notifying listeners.
		if (instrumentEntry == null) {
			return;
		}
		// Cleared before the adapter call so that a later subscribe for the same key reaches the
		// adapter again instead of being reported as already subscribed.
		instrumentEntry.subscribed = false;
		cqgApi.unsubscribe(instrumentKey);
		for (Layer1ApiInstrumentListener listener : instrumentListeners) {
			listener.onInstrumentRemoved(instrumentKey);
		}
	}

	@Override
	public void login(LoginData loginData) {
		// Only UserPasswordDemoLoginData is accepted; any other LoginData fails this cast with
		// ClassCastException. User, password, demo flag and kick flag go straight to the adapter.
		var userPasswordLoginData = (UserPasswordDemoLoginData) loginData;
		cqgApi.connect(userPasswordLoginData.user, userPasswordLoginData.password, userPasswordLoginData.isDemo, userPasswordLoginData.kick);
	}

	@Override
	public void close() {
		cqgApi.close();
	}

	// BEGIN ProviderBridgeBase overrides
	@Override
	protected String makeInstrumentKey(String symbol, String exchange, String type) {
		// Exchange and type are ignored, matching the features that declare neither one used for
		// subscription. The key is the alias mapped from the symbol, or the symbol itself.
		return symbolAliases.getOrDefault(symbol, symbol);
	}

	@Override
	protected boolean isPriceValid(double price, int size) {
		// Any price whose magnitude is above 1e-06 counts as valid, and size is not checked. For
		// example, 0.0 and 5e-07 are rejected while -2.5 is accepted.
		return Math.abs(price) > 1e-06;
	}
	// END ProviderBridgeBase overrides

	@Override
	public void onInstrumentData(String symbol, String exchange, String type, String currency, String venue, String contractName, String alias, String vendorDescription, Double tickSize, Double priceQuoteUnits, Boolean contractsIsValid) {
		// A valid contract records its alias and registers the instrument under that alias,
		// described as the alias, a dash and the vendor description. An invalid one is reported to
		// every instrument listener as not found.
		if (contractsIsValid) {
			symbolAliases.put(symbol, alias);
			addInstrument(alias, new VenueInstrumentInfo(symbol, venue, null, tickSize, priceQuoteUnits, currency, alias + " - " + vendorDescription));
		} else {
			for (Layer1ApiInstrumentListener listener : instrumentListeners) {
				listener.onInstrumentNotFound(symbol, exchange, type);
			}
		}
	}

	/**
	 * Markers are dropped; this body, like those of onOrderDetails and onOrderSubmitted, is empty.
	 */
	@Override
	public void onMarker(Marker marker) {

	}

	@Override
	public void onOrderDetails(String orderId, String symbol, boolean isBuy, double px, double sl, Proto.Order.OrderType clientType, int quantity, Proto.OrderStatus.Status status, String statusDescription, int filledQuantity, String instrumentAlias, long clientTimestamp, List<Proto.TransactionStatus> transactionStatuses, long updateTimestamp, double averageFillPrice) {

	}

	@Override
	public void onOrderSubmitted(String orderId, String account, boolean isBuy, double px, double sl, Proto.Order.OrderType clientType, int quantity, long timestamp, Proto.OrderStatus.Status status, String statusDescription, int filledQuantity) {

	}

	@Override
	public void on_trade(String alias, double price, int size, int aggressor, int totalVolume, String quoteTime) {
		// Trade size is raised to at least 1, so 0 or -3 become 1, and the total volume argument
		// is replaced by 0 before the base class handles the trade.
		super.on_trade(alias, price, Math.max(size, 1), aggressor, 0, quoteTime);
	}

	@Override
	public void on_warn(String message, boolean canBeKicked) {
		// There are three cases. A connection-failure message becomes a login failure. A
		// no-internet message becomes a login failure only when canBeKicked is set. Anything else
		// is logged and, when canBeKicked is set, shown as an unclassified system message.
		if (message.startsWith("CQG Web API connection failed:")) {
			// Replace the 30-character prefix with a login failure prefix
			String adaptedMessage = "Login failed." + message.substring(30);
			// For example, the prefix followed by " timeout" becomes "Login failed. timeout".
			// canBeKicked selects the kickable simultaneous-connection reason instead of UNKNOWN.
			if (canBeKicked) {
				for (Layer1ApiAdminListener listener : adminListeners) {
					listener.onLoginFailed(LoginFailedReason.SIMULTANEOUS_CONNECTION_KICKABLE, adaptedMessage);
				}
			} else {
				for (Layer1ApiAdminListener listener : adminListeners) {
					listener.onLoginFailed(LoginFailedReason.UNKNOWN, adaptedMessage);
				}
			}
		} else if (message.startsWith("Please check your internet connection.") && canBeKicked) {
			// Without canBeKicked this message falls through to the last branch and is only
			// logged.
			for (Layer1ApiAdminListener listener : adminListeners) {
				listener.onLoginFailed(LoginFailedReason.NO_INTERNET_CONNECTION, message);
			}
		} else {
			// Logged in every case; listeners see it only when canBeKicked is true.
			Log.warn("CqgWebProvider.on_warn: " + message);
			if (canBeKicked) {
				for (Layer1ApiAdminListener listener : adminListeners) {
					listener.onSystemTextMessage(message, SystemTextMessageType.UNCLASSIFIED);
				}
			}
		}
	}

	/**
	 * This handler and the ones through onCancel have empty bodies. As a result, order requests,
	 * resets, pairs, levels, removals, prices, quotes, feature sets and cancels from the adapter
	 * are not forwarded.
	 */
	@Override
	public void onOrderRequest(String orderId, String accountId, String orderSnapshotId, String symbol) {

	}

	@Override
	public void onReset() {

	}

	@Override
	public void onPair(String symbol, String venue) {

	}

	@Override
	public void onPairRemoved(String symbol, String venue) {

	}

	@Override
	public void onLevel(String symbol, String venue, boolean isBid, double price, int size) {

	}

	@Override
	public void onLevelExtended(String symbol, String venue, double price, int size, int position) {

	}

	@Override
	public void onRemove(String depth) {

	}

	@Override
	public void onPrice(String symbol, double price) {

	}

	@Override
	public void onQuote(String symbol, String venue, double price, int size) {

	}

	@Override
	public void onFeatures(Trade2 featureSet) {

	}

	@Override
	public void onCancel(String orderId) {

	}

	@Override
	public int onLookup(String accounts) {
		// The comma-separated list becomes one AccountInfo per entry, so "A,B,C" gives three
		// accounts. The returned int is the chosen entry, with 0 meaning the first.
		AccountInfo[] accountInfos = Arrays.stream(accounts.split(",")).map(AccountInfo::new).toArray(AccountInfo[]::new);
		int account = 0;
		// With no admin listener nobody can answer, so the first account (0) is used without
		// asking.
		if (adminListeners.size() > 0) {
			SelectAccountMessage message = new SelectAccountMessage(accountInfos);
			for (Layer1ApiAdminListener listener : adminListeners) {
				listener.onUserMessage(message);
			}
			try {
				// Blocks until a listener answers the selection message; if the wait is
				// interrupted, account stays 0.
				account = message.get();
			} catch (InterruptedException e) {
				Log.error("Account selection failed - using the first one", e);
			}
		}
		return account;
	}

	@Override
	public void onStart() {
		for (Layer1ApiAdminListener listener : adminListeners) {
			// The first start reports a successful login; once onStop has run, starts are reported
			// as restored connections.
			if (connectionLost) {
				listener.onConnectionRestored();
			} else {
				listener.onLoginSuccessful();
			}
		}
	}

	@Override
	public void onStop() {
		// Set before notifying so that the next onStart is reported as a restoration. The reason
		// is always UNKNOWN and no message text is given.
		connectionLost = true;
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onConnectionLost(DisconnectionReason.UNKNOWN, null);
		}
	}

	@Override
	public void onConfig(BarMessage message) {
		// Configuration and history objects are passed unchanged to admin listeners as user
		// messages.
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onUserMessage(message);
		}
	}

	@Override
	public void onHistory(HistoricalDataSet history) {
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onUserMessage(history);
		}
	}

	@Override
	public void onBalance(double balance, double realizedPnl, double unrealizedPnl, double previousDayBalance, double netLiquidityValue, String currency, double rateToBase) {
		// Balance values pass unchanged to the base publisher, with null for the final argument.
		publishBalance(balance, realizedPnl, unrealizedPnl, previousDayBalance, netLiquidityValue, currency, rateToBase, null);
	}

	@Override
	public String getSource() {
		return "CQG";
	}

	@Override
	public String formatPrice(String alias, double price) {
		// Formatting is left to the adapter, which receives the alias as given.
		return cqgApi.formatPrice(alias, price);
	}

	@Override
	public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
		// Declares trading with OCO, OSO and brackets, four order durations, MKT and LMT stop
		// orders, conversion to market, and balance reporting.
		Layer1ApiProviderSupportedFeaturesBuilder supportedFeatures = new Layer1ApiProviderSupportedFeaturesBuilder();
		supportedFeatures.setTrading(true);
		supportedFeatures.setOco(true);
		supportedFeatures.setOso(true);
		supportedFeatures.setBrackets(true);
		supportedFeatures.setSupportedOrderDurations(Arrays.asList(OrderDuration.DAY, OrderDuration.GTC, OrderDuration.FOK, OrderDuration.IOC));
		supportedFeatures.setSupportedStopOrders(Arrays.asList(OrderType.MKT, OrderType.LMT));
		supportedFeatures.setConvertOrderToMkt(true);
		supportedFeatures.setBalanceSupported(true);

		// Both flags are false because makeInstrumentKey builds keys from the symbol alone.
		supportedFeatures.setExchangeUsedForSubscription(false);
		supportedFeatures.setTypeUsedForSubscription(false);

		return supportedFeatures.build();
	}

	@Override
	public void sendOrder(OrderSendParameters orderSendParameters) {
		// resolveAlias and the instruments map come from the base class. An instrument never added
		// through onInstrumentData cannot take orders.
		String instrumentKey = resolveAlias(orderSendParameters);
		InstrumentEntry instrumentEntry = this.instruments.get(instrumentKey);
		if (instrumentEntry == null) {
			throw new LayerException("You should subscribe to instrument data before you can send orders.");
		}

		InstrumentInfo instrumentInfo = instrumentEntry.getInstrumentInfo();
		// Recomputes the alias from the stored instrument info so that the adapter gets the same
		// key used for subscription.
		String alias = makeInstrumentKey(instrumentInfo.symbol, instrumentInfo.exchange, instrumentInfo.type);

		// Dispatch compares exact classes, so a subclass of these parameter types matches no
		// branch and nothing is sent.
		if (orderSendParameters.getClass() == SimpleOrderSendParameters.class) {
			SimpleOrderSendParameters simpleOrderSendParameters = (SimpleOrderSendParameters) orderSendParameters;

			double stopPrice = simpleOrderSendParameters.stopPrice;
			double limitPrice = simpleOrderSendParameters.limitPrice;

			String duration = durationToString(simpleOrderSendParameters.duration);

			int takeProfitOffset = simpleOrderSendParameters.takeProfitOffset;
			int stopLossOffset = simpleOrderSendParameters.stopLossOffset;

			// One order, with its optional take-profit and stop-loss offsets and their client ids,
			// is sent as a single call.
			cqgApi.placeOrder(alias, simpleOrderSendParameters.clientId, simpleOrderSendParameters.isBuy, limitPrice, stopPrice, simpleOrderSendParameters.trailingStep, takeProfitOffset, stopLossOffset, simpleOrderSendParameters.takeProfitClientId, simpleOrderSendParameters.stopLossClientId, simpleOrderSendParameters.stopLossTrailingStep, simpleOrderSendParameters.size, duration);
		} else if ((orderSendParameters.getClass() == OsoOrderSendParameters.class) || (orderSendParameters.getClass() == OcoOrderSendParameters.class)) {
			String orderGroupType;
			List<SimpleOrderSendParameters> orders;

			if (orderSendParameters.getClass() == OsoOrderSendParameters.class) {
				orderGroupType = "oso";
				orders = ((OsoOrderSendParameters) orderSendParameters).orders;
            } else {
				orderGroupType = "oco";
				orders = ((OcoOrderSendParameters) orderSendParameters).orders;
			}

			// Group orders are sent as parallel arrays: index i in every array describes
			// orders.get(i). The alias is repeated for each entry because all orders share this
			// instrument, so two OCO legs give arrays of length 2.
			cqgApi.placeOrderGroup(orderGroupType,
					orders.stream().map(o -> alias).toArray(String[]::new),
					orders.stream().map(o -> o.clientId).toArray(String[]::new),
					PrimitiveArrays.toBooleanArray(orders.stream().map(o -> o.isBuy).toArray(Boolean[]::new)),
					orders.stream().mapToDouble(o -> o.limitPrice).toArray(),
					orders.stream().mapToDouble(o -> o.stopPrice).toArray(),
					orders.stream().mapToInt(o -> o.trailingStep).toArray(),
					orders.stream().mapToInt(o -> o.takeProfitOffset).toArray(),
					orders.stream().mapToInt(o -> o.stopLossOffset).toArray(),
					orders.stream().map(o -> o.takeProfitClientId).toArray(String[]::new),
					orders.stream().map(o -> o.stopLossClientId).toArray(String[]::new),
					orders.stream().mapToInt(o -> o.stopLossTrailingStep).toArray(),
					orders.stream().mapToInt(o -> o.size).toArray(),
					orders.stream().map(o -> durationToString(o.duration)).toArray(String[]::new)
			);
		}
	}

	@Override
	public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
		String orderId = orderUpdateParameters.orderId;
		// Expects the base class to hold an order builder for this id already; the alias recorded
		// there decides which instrument the adapter acts on.
		OrderInfoBuilder orderData = orderBuilders.get(orderUpdateParameters.orderId);

		String instrumentAlias = orderData.getInstrumentAlias();

		// An exact class match picks the adapter call; update types not listed here are ignored.
		if (orderUpdateParameters.getClass() == OrderCancelParameters.class) {
			cqgApi.cancelOrder(instrumentAlias, orderId);
		} else if (orderUpdateParameters.getClass() == OrderMoveParameters.class) {
			OrderMoveParameters orderMoveParameters = (OrderMoveParameters) orderUpdateParameters;
			cqgApi.modifyOrderPrices(instrumentAlias, orderId, orderMoveParameters.stopPrice, orderMoveParameters.limitPrice);
		} else if (orderUpdateParameters.getClass() == OrderMoveToMarketParameters.class) {
			OrderMoveToMarketParameters orderMoveToMarketParameters = (OrderMoveToMarketParameters) orderUpdateParameters;
			cqgApi.modifyOrderQuantity(instrumentAlias, orderId, orderMoveToMarketParameters.offset);
		} else if (orderUpdateParameters.getClass() == OrderResizeParameters.class) {
			OrderResizeParameters orderResizeParameters = (OrderResizeParameters) orderUpdateParameters;
			cqgApi.cancelQuantity(instrumentAlias, orderId, orderResizeParameters.size);
		}
	}
}
