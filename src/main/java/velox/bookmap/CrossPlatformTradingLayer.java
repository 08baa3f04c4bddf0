/*
 * Lets an order placed against one provider's instrument be routed through a paired trading
 * provider and shown back on the originating side. Each successful login rebuilds the pairs from
 * provider features and stores them in a bidirectional map from originating provider to trading
 * provider. Outgoing orders get their alias translated to the trading provider. Order updates,
 * executions and statuses coming back are forwarded for the trading provider and again as
 * duplicates under the originating alias and a suffixed order id. Updates and statuses that arrive
 * before a pair exists are stored and replayed when the instrument is added or a login completes,
 * while snapshots and trades are pushed to other providers on one shared background thread.
 */
package velox.bookmap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.AbstractSimpleOrderSendParametersBuilder;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiInjectorRelay;
import velox.api.layer1.providers.data.ProviderSelectorMessage;

/**
 * Relay that mirrors orders, statuses and trades between paired providers for cross platform trading.
 */
public class CrossPlatformTradingLayer extends Layer1ApiInjectorRelay {
	
	/**
	 * Request that sendUserMessage answers with the trading provider paired to providerType, or
	 * null when that provider has no pair.
	 */
	public static class ProviderTypeRequest {
		public final ProviderType providerType;

		public ProviderTypeRequest(ProviderType providerType) {
			this.providerType = providerType;
		}
	}
	
	/**
	 * Alias change callbacks: onInstrumentRenamed is fired from onInstrumentAdded and
	 * onOrderRenamed from sendOrder, each with the alias before and after translation.
	 */
	public interface AliasChangeListener {
		void onInstrumentRenamed(String nameInConnected, String nameInTradingVia);
		void onOrderRenamed(String nameInConnected, String nameInTradingVia);
		void onAliasCleared(String clearedName, String tradingAlias);
		void onAliasRestored(String clearedName, String tradingAlias);
	}
	
	/**
	 * Provider of the current login, taken from the last ProviderSelectorMessage seen in
	 * onUserMessage; onLoginSuccessful, onLoginFailed and onConnectionLost act on it, so the
	 * selector message must arrive before them.
	 */
	private ProviderType sourceProviderType;
	private AliasChangeListener listener;
	
	/**
	 * Static, so one worker thread is shared by every instance and runs snapshot and trade
	 * forwarding in submission order.
	 */
	private final static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Providers that have logged in and have not been removed; only these take part in pairing.
	 */
	private final HashSet<ProviderType> enabledProviders = new HashSet<>();
	/**
	 * Originating provider to trading provider; each provider appears at most once as a key and
	 * once as a value, and the reverse lookup lets order and status handling find the originating
	 * provider from the trading one.
	 */
	private final BidiMap<ProviderType, ProviderType> providerPairs = new DualHashBidiMap<>();
	
	/**
	 * Instrument infos kept to send a snapshot of them into the trading provider.
	 */
	private final Map<String, InstrumentInfo> instrumentInfos = new HashMap<>();
	/**
	 * Latest update per order id, replayed in full by onLoginSuccessful once a pair is complete.
	 */
	private final Map<String, OrderInfoUpdate> orderUpdates = new HashMap<>();
	/**
	 * Latest status per instrument alias, replayed together with orderUpdates.
	 */
	private final Map<String, StatusInfo> statusUpdates = new HashMap<>();
	
	/**
	 * Trading provider order id to its suffixed mirror id, such as 42 to 42:R; updateOrder reads
	 * it in reverse to turn a mirror id back into the real one.
	 */
	private final BidiMap<String, String> orderIdMap = new DualHashBidiMap<>();
	/**
	 * Suffix used for each order id, reused so that mirrored execution ids stay distinct from the
	 * real ones.
	 */
	private final Map<String, String> orderSuffixes = new HashMap<>();

	// orders and statuses stored per alias until the instrument is added and they can be replayed
	private final Map<String, Map<String, OrderInfoUpdate>> pendingOrders = new HashMap<>();
	/**
	 * Latest unmatched status per alias; a newer one replaces it.
	 */
	private final Map<String, StatusInfo> pendingStatuses = new HashMap<>();
	
	/**
	 * The listener is called without a null check in sendOrder and onInstrumentAdded, so it must
	 * be non-null when those paths run.
	 */
	public CrossPlatformTradingLayer(Layer1ApiProvider provider, AliasChangeListener listener) {
		super(provider);
		this.listener = listener;
	}
	
	/**
	 * Updates come from the trading provider, so the pair is looked up by value to find the
	 * originating provider. With a pair, the update goes on with its client id suffixed, followed
	 * by a duplicate carrying the originating alias, the suffixed order id and the original client
	 * id. For example, order 42 with client id c1 and short name R yields client id c1:R, then a
	 * duplicate with order id 42:R and client id c1. Without a pair, the update is kept as pending
	 * and forwarded unchanged.
	 */
	@Override
	public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
		orderUpdates.put(orderInfoUpdate.orderId, orderInfoUpdate);
		MultiplatformProvider.ProviderInstrumentKey namePair = resolveRoute(orderInfoUpdate.instrumentAlias);
		ProviderType to = providerPairs.getKey(namePair.providerType);
		
		if (to != null) {
			String newAlias = (String) provider.sendUserMessage(new MultiplatformProvider.ProviderAliasRequest(to, namePair.alias));
			
			String suffix = ":" + to.getShortName();
			
			String newOrderId = orderInfoUpdate.orderId + suffix;
			String originalClientId = orderInfoUpdate.clientId;
			String newClientId = originalClientId + suffix;
			// Recorded before forwarding, so executions and modifications that reach this layer
			// later can map between both ids.
			orderIdMap.put(orderInfoUpdate.orderId, newOrderId);
			orderSuffixes.put(orderInfoUpdate.orderId, suffix);
			
			OrderInfoUpdate toConn = orderInfoUpdate.toBuilder().setClientId(newClientId).build();
			super.onOrderUpdated(toConn);
			super.onOrderUpdated(toConn.toBuilder().setInstrumentAlias(newAlias).setOrderId(newOrderId).setClientId(originalClientId).setDuplicate(true).build());
		} else {
			storePendingOrder(orderInfoUpdate, namePair.providerType);
			super.onOrderUpdated(orderInfoUpdate);
		}
	}
	
	/**
	 * Every execution is forwarded as received. One whose order has a mirror id is sent again
	 * under that id with the same suffix on its execution id, so execution e7 of order 42 also
	 * appears as e7:R on order 42:R.
	 */
	@Override
	public void onOrderExecuted(ExecutionInfo executionInfo) {
		super.onOrderExecuted(executionInfo);
		String newClientId = orderIdMap.get(executionInfo.orderId);
		if (newClientId != null) {
			String suffix = orderSuffixes.get(executionInfo.orderId);
			super.onOrderExecuted(executionInfo.toBuilder().setOrderId(newClientId).setExecutionId(executionInfo.executionId + suffix).build());
		}
	}
	
	/**
	 * Forwards the status as received and stores it for replay. When the instrument's provider
	 * trades for some originating provider, a duplicate goes out under the originating alias;
	 * otherwise the status waits in pendingStatuses.
	 */
	@Override
	public void onStatus(StatusInfo statusInfo) {
		super.onStatus(statusInfo);
		statusUpdates.put(statusInfo.instrumentAlias, statusInfo);
		MultiplatformProvider.ProviderInstrumentKey namePair = resolveRoute(statusInfo.instrumentAlias);
		ProviderType to = providerPairs.getKey(namePair.providerType);
		
		if (to != null) {
			String newAlias = (String) provider.sendUserMessage(new MultiplatformProvider.ProviderAliasRequest(to, namePair.alias));
			super.onStatus(statusInfo.toBuilder().setInstrumentAlias(newAlias).setDuplicate(true).build());
		} else {
			storePendingStatus(statusInfo, namePair.providerType);
		}
	}
	
	/**
	 * Keeps only live orders per alias: an update whose status is known and inactive removes that
	 * order, and one with a null status counts as live. The per-alias map is created on first use
	 * and put back after each change.
	 */
	private void storePendingOrder(OrderInfoUpdate orderInfoUpdate, ProviderType originalProviderType) {
		Map<String, OrderInfoUpdate> updates = pendingOrders.getOrDefault(orderInfoUpdate.instrumentAlias, new HashMap<>());
		if (orderInfoUpdate.status != null && !orderInfoUpdate.status.isActive()) {
			updates.remove(orderInfoUpdate.orderId);
		} else {
			updates.put(orderInfoUpdate.orderId, orderInfoUpdate);
		}
		pendingOrders.put(orderInfoUpdate.instrumentAlias, updates);
	}
	
	private void storePendingStatus(StatusInfo statusInfo, ProviderType originalProviderType) {
		pendingStatuses.put(statusInfo.instrumentAlias, statusInfo);
	}
	
	/**
	 * Orders arrive against the originating alias and are rewritten to the trading provider's
	 * alias before going upstream; with no pair they go on unchanged. OCO and OSO groups are
	 * matched by exact class and must share one alias, because a single translation is applied to
	 * every child. Any other non-simple type is rejected with a RuntimeException.
	 */
	@Override
	public void sendOrder(OrderSendParameters orderSendParameters) {
		// converting instrument alias in orders for trading provider
		OrderSendParameters original = orderSendParameters;
		
		if (orderSendParameters.getClass() == OcoOrderSendParameters.class || orderSendParameters.getClass() == OsoOrderSendParameters.class) {
			List<SimpleOrderSendParameters> orders = orderSendParameters.getClass() == OcoOrderSendParameters.class ? 
					((OcoOrderSendParameters) orderSendParameters).orders :
					((OsoOrderSendParameters) orderSendParameters).orders;
			
			// Assumes at least one child order; an empty list throws at get(0).
			String alias = orders.get(0).alias;
			boolean allOrdersTheSame = orders.stream().allMatch(o -> o.alias.equals(alias));
			
			if (!allOrdersTheSame) {
				throw new RuntimeException("OCO/OSO with orders on different instruments not supported");
			}
			
			String newAlias = translateAlias(alias);
			if (newAlias != null) {
				// Each child is rebuilt through its builder with only the alias changed, and the
				// group is recreated as the same type.
				List<SimpleOrderSendParameters> newOrders = orders.stream().map(o -> ((AbstractSimpleOrderSendParametersBuilder) o.toBuilder().setAlias(newAlias)).build()).collect(Collectors.toList());
				orderSendParameters = orderSendParameters.getClass() == OcoOrderSendParameters.class ? 
						new OcoOrderSendParameters(newOrders) : 
						new OsoOrderSendParameters(newOrders);
				listener.onOrderRenamed(alias, newAlias);
			}
			
		} else if (orderSendParameters instanceof SimpleOrderSendParameters) {
			SimpleOrderSendParameters simpleOrderSendParameters = (SimpleOrderSendParameters) orderSendParameters;
			String originalAlias = simpleOrderSendParameters.alias;
			String newAlias = translateAlias(originalAlias);
			if (newAlias != null) {
				orderSendParameters = ((AbstractSimpleOrderSendParametersBuilder) simpleOrderSendParameters.toBuilder().setAlias(newAlias)).build();
				listener.onOrderRenamed(originalAlias, newAlias);
			}
		} else {
			throw new RuntimeException("Order types not supported by multiplatform provider");
		}
		
		super.sendOrder(orderSendParameters);
	}
	
	/**
	 * Finds the instrument's provider and in-provider alias, then asks upstream for the alias the
	 * same instrument has in the paired trading provider; returns null when the provider has no
	 * pair.
	 */
	private String translateAlias(String originalAlias) {
		MultiplatformProvider.ProviderInstrumentKey providerInstrumentKey = resolveRoute(originalAlias);
		ProviderType originalProviderType = providerInstrumentKey.providerType;
		
		ProviderType miroredProviderType;
		synchronized (providerPairs) {
			miroredProviderType = providerPairs.get(originalProviderType);
		}

		String newAlias = null;
		if (miroredProviderType != null) {
			String aliasInProvider = resolveRoute(originalAlias).alias;
			newAlias = (String) provider.sendUserMessage(new MultiplatformProvider.ProviderAliasRequest(miroredProviderType, aliasInProvider));
		}
		
		return newAlias;
	}
	
	/**
	 * A modification addressed to a mirror id such as 42:R is rebuilt with the real id 42 so the
	 * trading provider recognizes it. Only the four listed parameter classes, matched exactly, are
	 * rewritten; any other class, or an id not in the map, passes through unchanged.
	 */
	@Override
	public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
		// converting order id when modifying orders
		
		String newClientId = orderIdMap.getKey(orderUpdateParameters.orderId);
		if (newClientId != null) {
			if (orderUpdateParameters.getClass() == OrderCancelParameters.class) {
				orderUpdateParameters = new OrderCancelParameters(newClientId);
			} else if (orderUpdateParameters.getClass() == OrderMoveParameters.class) {
				OrderMoveParameters orderMoveParameters = (OrderMoveParameters) orderUpdateParameters;
				orderUpdateParameters = new OrderMoveParameters(newClientId, orderMoveParameters.stopPrice, orderMoveParameters.limitPrice);
			} else if (orderUpdateParameters.getClass() == OrderMoveToMarketParameters.class) {
				OrderMoveToMarketParameters orderMarketMoveParameters = (OrderMoveToMarketParameters) orderUpdateParameters;
				orderUpdateParameters = new OrderMoveToMarketParameters(newClientId, orderMarketMoveParameters.offset);
			} else if (orderUpdateParameters.getClass() == OrderResizeParameters.class) {
				OrderResizeParameters orderResizeParameters = (OrderResizeParameters) orderUpdateParameters;
				orderUpdateParameters = new OrderResizeParameters(newClientId, orderResizeParameters.size);
			}
		}
		
		super.updateOrder(orderUpdateParameters);
	}

	/**
	 * Every instrument is stored for later snapshots. When its provider has an enabled trading
	 * provider, that provider receives a snapshot of this provider's instruments, and the alias is
	 * rewritten by swapping the provider name after the @, so X@A with pair A to B becomes X@B.
	 * Pending orders and status stored under the rewritten alias are then replayed.
	 */
	@Override
	public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		super.onInstrumentAdded(alias, instrumentInfo);
		ProviderType type = MultiplatformProvider.parseProviderType(instrumentInfo.type);
		
		synchronized (instrumentInfos) {
			instrumentInfos.put(alias, instrumentInfo);
		}

		ProviderType type2 = providerPairs.get(type);
		if (type2 != null && enabledProviders.contains(type2)) {
			Log.info("Instrument added " + alias + ", trading via " + type2 + ", sending snapshot");
			sendInstrumentsTo(type, type2);
			String aliasInTradingVia = alias.replace("@" + type.name(), "@" + type2.name());
			replayPending(aliasInTradingVia, type);
			listener.onInstrumentRenamed(alias, aliasInTradingVia);
		}
	}
	
	/**
	 * Runs through inject, and the replay goes through onOrderUpdated and onStatus, which now find
	 * the pair and emit the duplicates; the pending entries themselves are left in place.
	 */
	private void replayPending(String alias, ProviderType type) {
		inject(() -> {
			if (pendingOrders.containsKey(alias)) {
				for (OrderInfoUpdate oiu : pendingOrders.get(alias).values()) {
					onOrderUpdated(oiu);
				}
			}
			
			StatusInfo statusInfo = pendingStatuses.get(alias);
			if (statusInfo != null) {
				onStatus(statusInfo);
			}
		});
	}

	/**
	 * Adds the newly logged-in provider, rebuilds the pairs, pushes the paired provider's
	 * instruments to it and sends a notification for each complete pair involving it. When its
	 * trading provider is also enabled, every stored order update and status is run through the
	 * handlers again, so duplicates for the new pair are emitted.
	 */
	@Override
	public void onLoginSuccessful() {
		super.onLoginSuccessful();

		enabledProviders.add(sourceProviderType);
		
		registerCrossPairs();

		ProviderType type = providerPairs.get(sourceProviderType);
		if (type != null) {
			// sending instruments of the paired provider to the source provider
			sendInstrumentsTo(type, sourceProviderType);
		}
		
		providerPairs.forEach((source, target) -> {
			if ((source == sourceProviderType || target == sourceProviderType) && enabledProviders.contains(source) && enabledProviders.contains(target)) {
				inject(() -> onUserMessage(new CrossTradingNotification("Cross platform trading enabled",
						"<html>Cross platform trading is enabled. You are currently trading from"
								+ "<br><b>" + source + "</b> to <b>" + target + "</b><br>Please note that trading provider name is written in brackets" 
								+ "<br>in chart's bottom panel connection info" +"</html>",
						"Layer1ApiCrossPlatformTradingLayer.CrossTradingEnabled")));
			}
		});
		
		if (type != null && enabledProviders.contains(type)) {
			// replaying stored orders and statuses now that both providers of the pair are enabled
			for (OrderInfoUpdate oiu : new ArrayList<>(orderUpdates.values())) {
				onOrderUpdated(oiu);
			}
			
			for (StatusInfo st : new ArrayList<>(statusUpdates.values())) {
				onStatus(st);
			}
		}
	}
	
	/**
	 * Tries every ordered pair of distinct enabled providers; a pair qualifies if the first lists
	 * the second in tradingVia or the second lists the first in tradingFrom. If A lists B in
	 * tradingVia, A maps to B unless A already has a trading provider or B already trades for
	 * another provider. When several candidates exist, set iteration order decides which one wins,
	 * and existing pairs are never replaced here.
	 */
	private void registerCrossPairs() {
		for (ProviderType from : enabledProviders) {
			for (ProviderType via : enabledProviders) {
				if (from != via) {
					Layer1ApiProviderSupportedFeatures fromFeatures = getProviderFeatures(from);
					Layer1ApiProviderSupportedFeatures viaFeatures = getProviderFeatures(via);
					if (fromFeatures.tradingVia.contains(via.getProgrammaticName()) || viaFeatures.tradingFrom.contains(from.getProgrammaticName())) {
						if (!providerPairs.containsKey(from) && !providerPairs.containsValue(via)) {
							providerPairs.put(from, via);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Goes to super.sendUserMessage because this class's own override answers a
	 * ProviderFeaturesRequest with the features of the paired provider instead.
	 */
	private Layer1ApiProviderSupportedFeatures getProviderFeatures(ProviderType type) {
		return (Layer1ApiProviderSupportedFeatures) super.sendUserMessage(new MultiplatformProvider.ProviderFeaturesRequest(type));
	}

	/**
	 * Expects a ProviderLoginData. If its inner login data is null, the provider and its pairs are
	 * dropped after the login call has been passed on.
	 */
	@Override
	public void login(LoginData loginData) {
		super.login(loginData);
		ProviderLoginData pld = (ProviderLoginData) loginData;
		if (pld.loginData == null) {
			removeProvider(pld.providerType);
		}
	}
	
	/**
	 * Removing the provider from both sides of the pair map leaves its partner unpaired, and
	 * listeners are told through an injected ProviderRemovedMessage.
	 */
	private void removeProvider(ProviderType type) {
		enabledProviders.remove(type);
		providerPairs.remove(type);
		providerPairs.removeValue(type);

		inject(() -> onUserMessage(new ProviderRemovedMessage()));
	}

	@Override
	public void onLoginFailed(LoginFailedReason reason, String message) {
		super.onLoginFailed(reason, message);
		removeProvider(sourceProviderType);
	}

	/**
	 * Only a fatal disconnection removes the provider; other losses keep its pairing.
	 */
	@Override
	public void onConnectionLost(DisconnectionReason reason, String error) {
		super.onConnectionLost(reason, error);
		if (reason == DisconnectionReason.FATAL) {
			removeProvider(sourceProviderType);
		}
	}

	/**
	 * A trade from an originating provider with an enabled trading provider is also sent to that
	 * provider as a CrossTradingTrade under the in-provider alias. It runs on the shared executor
	 * so this call does not wait, and if the target provider is gone when the task runs, the trade
	 * is only logged.
	 */
	@Override
	public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
		super.onTrade(alias, price, size, tradeInfo);
		
		MultiplatformProvider.ProviderInstrumentKey tuple = resolveRoute(alias);
		ProviderType type1 = tuple.providerType;
		
		ProviderType type2 = providerPairs.get(type1);
		
		if (type2 != null && enabledProviders.contains(type2)) {
			String alias2 = tuple.alias;
			
			executor.execute(() -> {
				sendUserMessage(new MultiplatformProvider.ProviderFunctionRequest(type2, provider -> {
					if (provider != null) {
						return provider.sendUserMessage(new CrossTradingTrade(alias2, price, size, tradeInfo));
					} else {
						Log.debug("Failed to forward trade - provider " + type2 + " not present");
						return null;
					}
				}));
			});
		}
	}

	/*
	 * Asks the upstream provider which provider and alias the given alias belongs to.
	 */
	private MultiplatformProvider.ProviderInstrumentKey resolveRoute(String alias) {
		// Every caller uses the result without a null check, so this lookup must resolve every
		// alias it is given.
		return  (MultiplatformProvider.ProviderInstrumentKey) provider.sendUserMessage(new MultiplatformProvider.AliasLookup(alias));
	}

	/**
	 * Records the provider named by a ProviderSelectorMessage, matched by exact class, before
	 * passing every message on; the login callbacks rely on this value.
	 */
	@Override
	public void onUserMessage(Object data) {
		if (data.getClass() == ProviderSelectorMessage.class) {
			ProviderSelectorMessage providerSelectorMessage = (ProviderSelectorMessage) data;
			sourceProviderType = providerSelectorMessage.sourceProviderType;
		}
		super.onUserMessage(data);
	}
	
	/**
	 * Under the instrumentInfos lock, builds a snapshot of only those instruments whose route
	 * resolves to from, keyed by their alias inside that provider, then delivers it to the to
	 * provider on the shared executor. Collectors.toMap throws IllegalStateException if two stored
	 * aliases resolve to the same inner alias.
	 */
	private void sendInstrumentsTo(ProviderType from, ProviderType to) {
		InstrumentsSnapshot snap;
		synchronized (instrumentInfos) {
			// converting aliases

			Map<String, InstrumentInfo> converted = instrumentInfos.entrySet().stream().map((e) -> {
				MultiplatformProvider.ProviderInstrumentKey namePair = resolveRoute(e.getKey());
				if (namePair.providerType == from) {
					String connectedInstrumentAlias = namePair.alias;
					return new AbstractMap.SimpleEntry<>(connectedInstrumentAlias, e.getValue());
				} else {
					return null;
				}
			}).filter(Objects::nonNull).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			
			snap = new InstrumentsSnapshot(converted);
		}
		executor.execute(() -> {
			sendUserMessage(new MultiplatformProvider.ProviderFunctionRequest(to, provider -> provider.sendUserMessage(snap)));
		});
	}
	
	/**
	 * Answers three request types itself. ProviderTypeRequest gets the paired trading provider,
	 * possibly null. ProviderFeaturesRequest and AliasFeaturesRequest get the features of the
	 * trading provider paired to the requested provider or to the alias's provider. Feature
	 * requests with no pair, and all other messages, go upstream.
	 */
	@Override
	public Object sendUserMessage(Object data) {
		if (data.getClass() == ProviderTypeRequest.class) {
			ProviderTypeRequest ptr = (ProviderTypeRequest) data;
			return providerPairs.get(ptr.providerType);
		} else if (data.getClass() == MultiplatformProvider.ProviderFeaturesRequest.class) {
			MultiplatformProvider.ProviderFeaturesRequest pfr = (MultiplatformProvider.ProviderFeaturesRequest) data;
			ProviderType tradeVia = providerPairs.get(pfr.providerType);
			if (tradeVia != null) {
				return getProviderFeatures(tradeVia);
			}
		} else if (data.getClass() == MultiplatformProvider.AliasFeaturesRequest.class) {
			MultiplatformProvider.AliasFeaturesRequest afr = (MultiplatformProvider.AliasFeaturesRequest) data;
			// Resolves the alias's provider upstream first, then maps it to its trading provider.
			ProviderType tradeVia = (ProviderType) super.sendUserMessage(new MultiplatformProvider.AliasRequest(afr.alias));
			tradeVia = providerPairs.get(tradeVia);
			if (tradeVia != null) {
				return getProviderFeatures(tradeVia);
			}
		}
		return super.sendUserMessage(data);
	}
}
