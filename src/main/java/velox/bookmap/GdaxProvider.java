/*
 * Connects the trading platform to a crypto exchange, using a websocket for market data and
 * HMAC-signed REST calls for orders, accounts, ledgers and fills; when a replay file is
 * configured, it feeds recorded lines instead of opening a socket. login must run first, because
 * it creates the signer, the GdaxBookSync (orderManager), the socket or replay thread and the
 * price history that the other methods dereference. Order sends and updates run on one static
 * single-thread executor, while subscriptions, order sync and balance refresh share a per-instance
 * one and with it the status and balance maps. GdaxBookSync reports back through ProviderCallbacks
 * and ConnectionListener, which update working counts and balances or trigger a reconnect.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.BalanceInfo.BalanceInCurrency;
import velox.api.layer1.data.BmSimpleHistoricalDataInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.StatusInfoBuilder;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SubscribeInfoCrypto;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder.GdaxRawInstrument;
import velox.bookmap.ExchangeConfig.Exchange;
import velox.bookmap.ExchangeConfig.Instrument;
import velox.bookmap.GdaxMessage.GdaxAccount;
import velox.bookmap.GdaxMessage.GdaxCurrentOrder;
import velox.bookmap.GdaxMessage.GdaxFillMessage;
import velox.bookmap.GdaxMessage.GdaxLedger;
import velox.bookmap.DepthFreezeRelay.FreezeRequest;
import velox.bookmap.WebSocketClient2.LogSink;

public class GdaxProvider extends AbstractLayer1Provider {
	
    /**
     * True when no replay file is configured; it is static final, so it is fixed at class load and
     * later changes to AppConfig.replayFile do not affect it.
     */
    static final boolean  liveMode = AppConfig.replayFile == null;

    /**
     * Shared by every instance, so order sends and order updates from all providers run one at a
     * time in submission order.
     */
    private static final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
	private Layer1ApiInstrumentListener instrumentListener = getInstrumentListenerBroadcaster();
	private Layer1ApiTradingListener tradingListener = getTradingListenerBroadcaster();
	Layer1ApiAdminListener adminListener = getAdminListenerBroadcaster();
	private Layer1ApiDataListener dataListener = getDataListenerBroadcaster();

	/**
	 * Serializes subscriptions, open-order sync, balance refresh and balance-change callbacks, so
	 * these tasks read and write statusByAlias, balanceByCurrency, balanceInfo and quoteCurrency
	 * one after another; close shuts it down.
	 */
	final ExecutorService subscribeExecutor = Executors.newSingleThreadExecutor();
	
	Set<GdaxRawInstrument> gdaxInstruments = new HashSet<>();
	/**
	 * Latest StatusInfo per instrument alias. refreshBalances writes an entry for every known
	 * instrument, and syncOrders and updateWorkingCounts build on the stored entry, so they need
	 * it to exist already.
	 */
	private Map<String, StatusInfo> statusByAlias = new HashMap<>();
	/**
	 * Keyed as "BASE_QUOTE", e.g. "BTC_USD" when the quote currency is USD; filled by
	 * refreshBalances and read by updateBalanceValue.
	 */
	private Map<String, BalanceInfo.BalanceInCurrency> balanceByCurrency = new HashMap<>();
	/**
	 * Stays null until login reaches the connection stage, where it is parsed from the stored
	 * credential value; close writes it back as JSON under the same key.
	 */
	private Map<String, Map<Long, Double>> pricesHistory;
	/**
	 * Most recently published balance snapshot; updateBalanceValue copies it entry by entry and
	 * only swaps the entry that changed.
	 */
	private BalanceInfo balanceInfo;
	private static final Gson gson = GdaxMessage.GSON;
	
	WebSocketClient2 webSocket;
	GdaxBookSync orderManager;
	boolean connected = false;
	
	private RequestSigner signer;
	private ProviderCallbacks orderCallbacks = new ProviderCallbacks() {
		
		@Override
		public void onWorkingCountsChanged(String alias, Boolean isUpdatedBuy, Boolean isUpdatedSell) {
			updateWorkingCounts(alias, isUpdatedBuy, isUpdatedSell);
		}
		
		@Override
		public void onBalanceRefreshRequested() {
			refreshBalances();
		}
		
		@Override
		public void onBalanceChanged(String currency, double balance) {
			// Queued behind any running refreshBalances, so quoteCurrency and balanceInfo are
			// already set when the update is applied.
			subscribeExecutor.execute(() -> {
				// The key is applied only when it contains the quote currency, e.g. "BTC_USD"
				// while quoteCurrency is "USD"; with trading disabled, nothing is applied.
				if (tradingEnabled && currency.contains(quoteCurrency)) {
					updateBalanceValue(currency, balance);
				}
			});
		}
	};
	
	/**
	 * Reconnects at most once per outage: the flag is cleared after reconnecting and set again
	 * only by onConnectionRestored, so repeated loss reports in between are ignored.
	 */
	ConnectionListener connectionListener = new ConnectionListener() {
		
		private boolean reconnectNeeded = true;
				
		@Override
		public void onConnectionLost() {
			if (reconnectNeeded) {
				reconnect();
				reconnectNeeded = false;
			}
		}
		
		@Override
		public void onConnectionRestored() {
			reconnectNeeded = true;
		}
	};
	
	/**
	 * Every subscribe message is rebuilt from this whole set, so it must hold all instruments
	 * currently wanted on the socket.
	 */
	volatile Set<GdaxRawInstrument> subscribedInstruments = new HashSet<>();
	/**
	 * Set to NOT_ASKED when an instrument's pips are received and to UNSUBSCRIBED when it is
	 * removed.
	 */
	volatile Map<GdaxRawInstrument, SubscriptionState> instrumentStates = new HashMap<>();
	/**
	 * Wrapped in a synchronized set so that several threads can add and remove entries.
	 */
	Set<GdaxRawInstrument> syncedInstruments = Collections.synchronizedSet(new HashSet<>());
	private boolean tradingEnabled;
	/**
	 * Written by refreshBalances: it starts as "USD" and is replaced by a major currency account
	 * with a positive balance.
	 */
	private String quoteCurrency;
	/**
	 * Set near the end of login's credential checks; before that, sendWithRetry returns 5xx
	 * responses instead of reconnecting and retrying.
	 */
	private boolean loginCompleted;
	static final LinkedList<Long> recentTimestamps = new LinkedList<Long>();

    public GdaxProvider(boolean tradingEnabled) {
        this.tradingEnabled = tradingEnabled;
    }

    /**
     * webSocket exists only after a live-mode login, so this must not be called earlier.
     */
    protected void reconnect() {
		Log.info("GdaxProvider reconnect");
		webSocket.reconnect();
    }

    /**
     * Resolves the raw instrument and the optional pips on the caller's thread, then queues the
     * real work on subscribeExecutor.
     */
    @Override
	public void subscribe(SubscribeInfo subscribeInfo) {
		final String symbol = subscribeInfo.symbol;
		final String exchange = subscribeInfo.exchange;
		final String type = subscribeInfo.type;
		PipsSizeMultiplierInfo pipsSizeInfo = null;
		if (subscribeInfo instanceof SubscribeInfoCrypto) {
			SubscribeInfoCrypto info = (SubscribeInfoCrypto) subscribeInfo;
			pipsSizeInfo = new PipsSizeMultiplierInfo(info.pips, info.sizeMultiplier);
		}
		final GdaxRawInstrument instrument = GdaxRawInstrumentsHolder.getInstance().instrumentsBySymbol.get(symbol);
		
		final PipsSizeMultiplierInfo finalPipsInfo = pipsSizeInfo;
		subscribeExecutor.execute(() -> {
			subscribeInstrument(symbol, exchange, type, instrument, finalPipsInfo);
		});
	}

	/**
	 * Reports an unknown symbol or a duplicate subscription. Otherwise it builds onPipsReceived,
	 * which registers the instrument and sends the subscribe message, and runs it either at once
	 * with the supplied pips or later, once the user has chosen pips through a PairConfig message.
	 */
	private void subscribeInstrument(final String symbol, final String exchange, final String type,
			final GdaxRawInstrument instrument, final PipsSizeMultiplierInfo pipsSizeInfo) {
		if (instrument == null) {
			instrumentListener.onInstrumentNotFound(symbol, exchange, type);
		} else if (instruments.containsKey(symbol)) {
			instrumentListener.onInstrumentAlreadySubscribed(symbol, exchange, type);
		} else {
			CountDownLatch latch = new CountDownLatch(1);
			Consumer<PipsSizeMultiplierInfo> onPipsReceived = info -> {
				// Clears any leftover state first, so a re-added instrument starts with a fresh
				// book-sync entry and a NOT_ASKED state.
				removeInstrument(symbol, instrument);
				
				instrumentStates.put(instrument, SubscriptionState.NOT_ASKED);
				
				InstrumentInfo instrumentInfo = new InstrumentInfo(symbol, exchange, type, info.pips, 1.0, null, true,
						info.sizeMultiplier);
				instrumentListener.onInstrumentAdded(symbol, instrumentInfo);
				instruments.put(symbol, new InstrumentEntry(symbol, instrumentInfo));

				subscribedInstruments.add(instrument);
				orderManager.setPipsSizeMultiplier(new Instrument(instrument), info);
				if (liveMode) {
					// Resends subscriptions for every instrument in subscribedInstruments, not
					// only the new one; with credentials, each message is signed and asks for the
					// full channel.
					webSocket.sendAll(signSubscribeMessages(
						GdaxRawInstrument.getMessagesForSubscribe(subscribedInstruments)));
				} else {
					Log.info("In raw data replay mode - not sending subscribe to socket");
				}
				// Released before syncOrders, so a replay-mode wait ends as soon as the instrument
				// is registered.
				latch.countDown();
				// Only queues work, so the callback returns without waiting for the order REST
				// call.
				syncOrders(symbol);
			};
					
			// With no pips in the request, the callback travels inside PairConfig and may run
			// later on another thread.
			if (pipsSizeInfo == null) {
				Consumer<PipsSizeMultiplierInfo> consumer = onPipsReceived;
				PairConfig pairConfig = new PairConfig(Exchange.GDAX, new Instrument(instrument), consumer);
				adminListener.onUserMessage(pairConfig);
			} else {
				onPipsReceived.accept(pipsSizeInfo);
			}
			
			// In replay mode, the executor thread blocks until the callback has run; every other
			// task queued on subscribeExecutor waits behind it.
			if (!liveMode) {
				try {
					Log.warn("Waiting for latch (raw data replay mode)");
					Log.warn("In raw data replay mode manual subscriptions can lead to freeze");
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			
			// Queued after the order sync, so the working counts it reads already include the
			// synced orders.
			refreshBalances();
		}
	}

	/**
	 * Local state is removed on the caller's thread right away; only the socket message is queued.
	 * In replay mode, the queued task throws UnsupportedOperationException instead of sending.
	 */
	@Override
	public void unsubscribe(String symbol) {
		GdaxRawInstrument instrument = GdaxRawInstrumentsHolder.getInstance().instrumentsBySymbol.get(symbol);
		removeInstrument(symbol, instrument);
		subscribeExecutor.execute(() -> {
			if (liveMode) {
				webSocket.sendAll(instrument.getMessageForUnsubscribe());
			} else {
				throw new UnsupportedOperationException("Unsubscribe not supported in raw data replay for GDAX");
			}
		});
	}
    
	/**
	 * Takes the instrument out of the socket set, marks it UNSUBSCRIBED, drops it from book sync
	 * and then from the instrument registry.
	 */
	public void removeInstrument(String symbol, GdaxRawInstrument instrument) {
		subscribedInstruments.remove(instrument);
		
		instrumentStates.put(instrument, SubscriptionState.UNSUBSCRIBED);
		
		orderManager.removeInstrument(new Instrument(instrument));
		instruments.remove(symbol);
	}
	
    /**
     * Runs on sendExecutor. If the credentials' demo flag is off, or a stop order is on the wrong
     * side, the order is published first as PENDING_SUBMIT and then as REJECTED, so the platform
     * sees it open and close, and a failure text is shown. OCO and OSO parameters throw inside the
     * queued task.
     */
    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        sendExecutor.execute(() -> {
            if (orderSendParameters instanceof SimpleOrderSendParameters) {
                SimpleOrderSendParameters params = (SimpleOrderSendParameters) orderSendParameters;
                if (!signer.credentials.demo) {
                	OrderInfoBuilder orderInfoBuilder = new OrderInfoBuilder(params.alias, params.clientId, params.isBuy,
    						OrderType.getTypeFromPrices(params.stopPrice, params.limitPrice), params.clientId, params.doNotIncrease)
						.setStopPrice(params.stopPrice).setLimitPrice(params.limitPrice).setUnfilled(params.size)
						.setDuration(params.duration).setStatus(OrderStatus.PENDING_SUBMIT);
    				tradingListener.onOrderUpdated(orderInfoBuilder.build());
    				orderInfoBuilder.setStatus(OrderStatus.REJECTED);
    				tradingListener.onOrderUpdated(orderInfoBuilder.build());
    				adminListener.onSystemTextMessage("Authenticate with credentials to send orders", SystemTextMessageType.ORDER_FAILURE);
                } else {
                	if (isWrongSideStopOrder(params)) {
                		OrderInfoBuilder orderInfoBuilder = new OrderInfoBuilder(params.alias, params.clientId, params.isBuy,
        						OrderType.getTypeFromPrices(params.stopPrice, params.limitPrice), params.clientId, params.doNotIncrease)
    							.setStopPrice(params.stopPrice).setLimitPrice(params.limitPrice).setUnfilled(params.size)
    							.setDuration(params.duration).setStatus(OrderStatus.PENDING_SUBMIT);
        				tradingListener.onOrderUpdated(orderInfoBuilder.build());
        				orderInfoBuilder.setStatus(OrderStatus.REJECTED);
        				tradingListener.onOrderUpdated(orderInfoBuilder.build());
        				adminListener.onSystemTextMessage("Wrong side for stop order", SystemTextMessageType.ORDER_FAILURE);
                	} else {
                		OrderRequest order = new OrderRequest(params);
                		sendOrderRequest(order);
                	}
                }
            } else if ((orderSendParameters instanceof OcoOrderSendParameters)
                    || (orderSendParameters instanceof OsoOrderSendParameters)) {
                throw new UnsupportedOperationException("Oco and Oso Orders are not supported by GDAX");
            }
        });
    }
    
    /**
     * Only STP and STP_LMT are checked. Example: with a best ask of 100, a buy stop at 99 is on
     * the wrong side; with a best bid of 100, a sell stop at 101 is on the wrong side.
     */
    private boolean isWrongSideStopOrder(SimpleOrderSendParameters params) {
		OrderType type = OrderType.getTypeFromPrices(params.stopPrice, params.limitPrice);
		if (type.equals(OrderType.STP) || type.equals(OrderType.STP_LMT)) {
			double ask = orderManager.getBestPrice(false, params.alias);
			double bid = orderManager.getBestPrice(true, params.alias);
			if (params.isBuy && params.stopPrice < ask) return true;
			if (!params.isBuy && params.stopPrice > bid) return true;
		}

		return false;
	}

	/**
	 * New orders carry no earlier order info, so submitOrder builds their state from the send
	 * parameters.
	 */
	private JsonObject sendOrderRequest(OrderRequest order) {
        return submitOrder(order, null);
    }
    
	/**
	 * Fetches the live order over REST to find its product and symbol, and requires that symbol to
	 * be subscribed. Anything other than a cancel is done as cancel-then-resubmit: a
	 * PendingOrderUpdate is stored in pendingUpdates before the DELETE, so it can be found when
	 * the cancel result arrives, and it is also told directly when the REST cancel is confirmed. A
	 * plain cancel only sends the DELETE.
	 */
	@Override
	public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
		sendExecutor.execute(() -> {
			String orderId = orderUpdateParameters.orderId;
			GdaxCurrentOrder currentOrder = fetchOrder(orderId);
			
			String symbol = GdaxRawInstrumentsHolder.getInstance().instrumentsById.get(currentOrder.productId).symbol;
			if (!instruments.containsKey(symbol)) {
				adminListener.onSystemTextMessage("You need to subscribe to " + symbol + " to operate orders.",
						SystemTextMessageType.UNCLASSIFIED);
				return;
			}
			
			OrderInfoBuilder builder = orderManager.orderBuilders.get(orderId);

			PendingOrderUpdate modifyOrderTask = null;
			boolean incrementCount = !(orderUpdateParameters instanceof OrderCancelParameters);
			if (incrementCount) {
				modifyOrderTask = new PendingOrderUpdate(this, currentOrder, builder, orderUpdateParameters, orderManager);
				orderManager.pendingUpdates.put(orderId, modifyOrderTask);
			}
			
			boolean isCanceled = cancelOrder(orderId);
			if (isCanceled && incrementCount) {
				modifyOrderTask.onCancelResult(true);
			}
		});
	}

    /**
     * Sends a signed GET for one order id and maps the JSON body onto GdaxCurrentOrder.
     */
    private GdaxCurrentOrder fetchOrder(String orderId) {
    	SignedRequest orderRequest = signer.createSignedRequest("GET", "/orders/" + orderId, "");
    	return gson.fromJson(sendSignedRequestBody(orderRequest), GdaxCurrentOrder.class);
	}
    
	/**
	 * Returns true at once when the body is exactly "[null]" and the status is 200; "[null]" with
	 * another status shows a failure text and then continues. Next, a JSON array counts as success
	 * if it contains orderId, for example body ["abc"] with orderId "abc"; otherwise it throws. A
	 * JSON object has its "message" shown as a rejection and returns false.
	 */
	private boolean cancelOrder(String orderId) {
		SignedRequest cancelRequest = signer.createSignedRequest("DELETE", "/orders/" + orderId, "");
		ResponseWithPagination response = sendWithRetry(cancelRequest);
		String body = response.body;
		boolean isCanceled = body.equals("[null]");
		boolean isRejected = response.responseCode == 200;
		if (isCanceled) {
			if (isRejected) {
				return true;
			} else {
				adminListener.onSystemTextMessage("Something wrong with order cancellation", SystemTextMessageType.ORDER_FAILURE);
			}
		}
		Log.error("cancelOrder api repaired, remove crutch");
		JsonElement jsonElement = gson.fromJson(body, JsonElement.class);
		if (jsonElement.isJsonArray()) {
			List<String> ids = gson.fromJson(body, new TypeToken<ArrayList<String>>() {}.getType());
			for (String id : ids) {
				if (id.equals(orderId)) {
					return true;
				}
			}
			throw new IllegalArgumentException("order was not canceled");
		} else if (jsonElement.isJsonObject()) {
			JsonObject jsonObject = gson.fromJson(jsonElement, JsonObject.class);
			adminListener.onSystemTextMessage(
					"Order update rejected. " + jsonObject.get("message").getAsString(), SystemTextMessageType.ORDER_FAILURE);
			return false;
		} else {
			throw new IllegalArgumentException("should not happen");
		}
	}
    
    /**
     * Trading, durations, stop types and balances are advertised only when trading is enabled.
     * Known instruments, pips and size multipliers come from the raw instrument holder; an unknown
     * symbol yields null for pips and multipliers.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        if (tradingEnabled) { // Check if user would like trading provider to be activated
            builder.setTrading(true);
            // GTC_PO is offered for limit orders only; OrderRequest turns it into GTC with
            // post_only set.
            builder.setSupportedLimitDurations(Arrays.asList(OrderDuration.GTC_PO, OrderDuration.GTC, OrderDuration.FOK,
            		OrderDuration.IOC));
            builder.setSupportedStopDurations(Arrays.asList(OrderDuration.GTC, OrderDuration.FOK,
            		OrderDuration.IOC));
            builder.setSupportedStopOrders(Arrays.asList(OrderType.MKT, OrderType.LMT));
            builder.setBalanceSupported(true);
        }
        
        builder.setKnownInstruments(GdaxRawInstrumentsHolder.getInstance().instrumentsBySymbol.keySet().stream()
                .map(symbol -> new SubscribeInfo(symbol, null, null)).collect(Collectors.toList()));

        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        
		builder.setPipsFunction(subscribeInfo -> {
			GdaxRawInstrument instr = GdaxRawInstrumentsHolder.getInstance().instrumentsBySymbol.get(subscribeInfo.symbol);
			return instr == null ? null : instr.pipsDefaultAndList;
		});
		builder.setSizeMultiplierFunction(subscribeInfo -> {
			GdaxRawInstrument instr = GdaxRawInstrumentsHolder.getInstance().instrumentsBySymbol.get(subscribeInfo.symbol);
			return instr == null ? null : instr.sizeMultiplierDefaultAndList;
		});
        
        builder.setHistoricalDataInfo(new BmSimpleHistoricalDataInfo("http://gdax.historical-data.example:8080/historicaldataserver/"));
        
        return builder.build();
    }
    
    /**
     * Casts to CredentialsLoginData, so other login data types throw. With the demo flag on,
     * credentials must be complete and /users/self/verify must return an "id" before anything
     * connects. With the flag off, it connects without any REST check.
     */
    @Override
    public void login(LoginData loginData) {
    	CredentialsLoginData credentials = (CredentialsLoginData) loginData;
    	
    	signer = new RequestSigner(credentials);
    	
    	String profileId = null;
        if (credentials.demo) {
	        if (credentials.isIncomplete()) {
	            adminListener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, "Some of credential are empty");
	        } else {
	        	SignedRequest verification = null;
				try {
					verification = signer.createSignedRequest("GET", "/users/self/verify", "");
				} catch (Exception e) {
					Log.warn("Signature creation exception ", e);
				}
	        	// If signing failed, verification is null and login fails with a null message.
	        	JsonObject response = verification == null ? null : gson.fromJson(sendSignedRequestBody(verification), JsonObject.class);
	        	if (response != null && response.has("id")) {
	        		JsonObject json = gson.fromJson(response, JsonObject.class);
	        		profileId = json.get("id").getAsString();
	            } else {
	            	adminListener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, response == null ? null : response.toString());
	            }
	        }
        }
        
        // Set on every path, including failed verification, so later 5xx responses trigger a
        // reconnect and retry.
        loginCompleted = true;
        
		// Connects after a verified profile id, or whenever the demo flag is off.
		if (profileId != null || !signer.credentials.demo) {
			URI serverUri;
	    	try {
				serverUri = new URI(AppConfig.gdaxFeedUrl);
			} catch (URISyntaxException e) {
				throw new RuntimeException("should not happen");
			}
	    	ConnectionSettings connectionSettings = new ConnectionSettings();
	    	connectionSettings.autoReconnect = true;
	    	// Raw socket text goes to onRawData only when AppConfig.logRawData is set.
	    	LogSink logSink = new LogSink() {
				
				@Override
				public void log(String msg) {
					if (AppConfig.logRawData) {
						onRawData(msg);
					}
				}
			};
	    	WebSocketClient2.ConnectionListener statusListener = new WebSocketClient2.ConnectionListener() {
				
				@Override
				public void onStatus(String msg) {
					adminListener.onSystemTextMessage(msg, SystemTextMessageType.UNCLASSIFIED);
				}
			};
			MessageReceiver messageReceiver = new MessageReceiver(this);
			ConnectionStateListener connectionStateListener = new ConnectionStateListener(this);
			// orderManager is created only here; subscribe, order and balance code dereference it.
			orderManager = new GdaxBookSync(orderCallbacks, connectionListener);
			orderManager.addDataListener(dataListener);
			orderManager.addStringConsumer(this::onRawData);
			connected = true;
			
			if (liveMode) {
				webSocket = new WebSocketClient2(serverUri, connectionSettings, logSink, messageReceiver,
					statusListener, connectionStateListener);
			} else {
				// Replay thread: after reporting the connection as opened, it reads lines until
				// interrupted and skips lines that match the listed log prefixes and markers. Each
				// line is held back by one step: a following "snapshots " line is joined to it
				// with "////snapshots////" and sent as one message, otherwise the held line is
				// sent and the new one is held. Example: A, "snapshots X", B sends
				// "A////snapshots////snapshots X" and then holds B.
				new Thread(() -> {
					connectionStateListener.onOpened();
					ReplaySource replaySrc = new ReplaySource(AppConfig.replayFile);
					String snapshot = null;
					while(!Thread.currentThread().isInterrupted()) {
						String s = replaySrc.nextLine();
						if (s.startsWith("sendRestMessage ") || s.startsWith("//")
								 || s.startsWith("probably a market order") ||
								s.startsWith("sendMessage ") ||
								s.contains(" | http") ||
								s.contains("ok_sub") || s.contains("onDepth") || s.contains("OnDepth") || s.startsWith("[{") || s.contains("{\"event\":\"pong\"}")) {
							continue;
						}
						if (snapshot != null) {
							if (s.startsWith("snapshots ")) {
								messageReceiver.onMessage2(NanoClock.currentTimeNanos(), snapshot + "////snapshots////" + s);
								snapshot = null;
							} else {
								messageReceiver.onMessage2(NanoClock.currentTimeNanos(), snapshot);
								snapshot = s;
							}
						} else {
							snapshot = s;
						}
					}
				}).start();
			}
			
			// If no value is stored, Gson returns null and an empty map is used instead.
			final String key = "gdax_prices_key";
    		String pricesString = credentials.getStoredValue(key);
    		Type type = new TypeToken<HashMap<String, HashMap<Long, Double>>>(){}.getType();
    		this.pricesHistory = gson.fromJson(pricesString, type);
    		if (pricesHistory == null) {
    			pricesHistory = new HashMap<>();
    		}
			
			// Queues the first balance refresh, which also stores a status entry for every known
			// instrument, ahead of any subscription task.
			refreshBalances();
		}
    }
 
	/**
	 * Only with the demo flag on. It lists open orders for the product (alias "BTC_USD" becomes
	 * product "BTC-USD"), publishes each as WORKING with a fresh client id, attaches it to book
	 * sync and counts buys and sells. The counts replace the working totals in the alias's stored
	 * status, which must already exist.
	 */
	private void syncOrders(String alias) {
		if (signer.credentials.demo) {
			subscribeExecutor.execute(() -> {
				Instrument instrument = new Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsBySymbol.get(alias));
				String productId = alias.replace("_", "-");
				SignedRequest orderRequest = signer.createSignedRequest("GET", "/orders?product_id=" + productId, "");
				List<GdaxCurrentOrder> orders = gson.fromJson(sendSignedRequestBody(orderRequest), GdaxCurrentOrder.LIST_TOKEN);
				int buysCount = 0;
				int sellsCount = 0;
				
				for (GdaxCurrentOrder gdaxOrder : orders) {
					boolean isBuy = gdaxOrder.side.equals("buy");
					if (isBuy) {
						buysCount++;
					} else {
						sellsCount++;
					}
					
					OrderType type = null;
					double stopPrice = Double.NaN;
					double limitPrice = Double.NaN;
					// Exchange sizes are decimals; scaleToInt converts them to the instrument's
					// integer lots.
					int size = orderManager.scaleToInt(instrument, gdaxOrder.size.doubleValue());
					int filledSize = orderManager.scaleToInt(instrument, gdaxOrder.filledSize.doubleValue());
					if (gdaxOrder.type.equals("limit")) {
						type = OrderType.LMT;
						limitPrice = gdaxOrder.price.doubleValue();
					} else if (gdaxOrder.type.equals("market")) {
						// An open market order is not expected, and one aborts the whole sync
						// task.
						throw new UnsupportedOperationException("Cannot be open market order");
					} else if (gdaxOrder.type.equals("stop")) {
						// A stop order's price is used as its stop price and its limit price stays
						// NaN.
						type = OrderType.STP;
						stopPrice = gdaxOrder.price.doubleValue();
					}

					OrderInfoBuilder builder = new OrderInfoBuilder(instrument.getSymbol(), gdaxOrder.id, isBuy,
							type, newClientOrderId(), false)
						.setStopPrice(stopPrice).setLimitPrice(limitPrice).setUnfilled(size).setFilled(filledSize)
						.setDuration(gdaxOrder.timeInForce).setStatus(OrderStatus.WORKING);
					tradingListener.onOrderUpdated(builder.build());
					orderManager.attachOrderContext(gdaxOrder.id, builder, tradingListener, orderCallbacks);
				}
				
				StatusInfo oldStatusInfo = statusByAlias.get(alias);
				StatusInfo newStatusInfo = oldStatusInfo.toBuilder()
						.setInstrumentAlias(alias)
						.setWorkingBuys(buysCount)
						.setWorkingSells(sellsCount)
						.build();
				statusByAlias.put(alias, newStatusInfo);
				tradingListener.onStatus(newStatusInfo);
			});
		}
	}

	/**
	 * For each side, true adds one, false subtracts one and null leaves the count as it is.
	 * Example: with 2 working buys and 1 sell, (true, null) gives 3 buys and 1 sell. The alias
	 * must already have a stored status.
	 */
	private void updateWorkingCounts(String alias, Boolean isUpdatedBuy, Boolean isUpdatedSell) {
		StatusInfo oldStatusInfo = statusByAlias.get(alias);
		int buysCount = oldStatusInfo.workingBuys;
		if (isUpdatedBuy != null) {
			if (isUpdatedBuy) {
				buysCount++;
			} else if (!isUpdatedBuy) {
				buysCount--;
			}
		}
		int sellsCount = oldStatusInfo.workingSells;
		if (isUpdatedSell != null) {
			if (isUpdatedSell) {
				sellsCount++;
			} else if (!isUpdatedSell) {
				sellsCount--;
			}
		}
		
		StatusInfo newStatusInfo = oldStatusInfo.toBuilder()
				.setWorkingBuys(buysCount)
				.setWorkingSells(sellsCount)
				.build();
		statusByAlias.put(alias, newStatusInfo);
		tradingListener.onStatus(newStatusInfo);
	}
	
	/**
	 * Fiat accounts get their reference price from a conversion-rate request rather than a ticker.
	 */
	private static final List<String> fiatCurrencies = Arrays.asList("USD", "EUR", "GBP");
	/**
	 * Accounts in these currencies with a positive balance become the quote currency.
	 */
	private static final List<String> majorCurrencies = Arrays.asList("USD", "EUR");
	
	/**
	 * Only with the demo flag on. The quote currency starts as USD and is overwritten by each
	 * major-currency account with a positive balance, so the last one in the response wins. Each
	 * account gets a reference price, a ledger history and a start-of-day balance, and the
	 * collected balances are published. Then every known instrument gets a status built from its
	 * base-currency balance and today's fill volume, keeping its stored working counts.
	 */
	private void refreshBalances() {
		if (signer.credentials.demo) {
			subscribeExecutor.execute(() -> {
				quoteCurrency = "USD";
				
				List<BalanceInCurrency> balances = new ArrayList<>();
				List<GdaxAccount> accounts = new ArrayList<>();
				SignedRequest accountsRequest = signer.createSignedRequest("GET", "/accounts", "");
				JsonArray jsonAccounts = gson.fromJson(sendSignedRequestBody(accountsRequest), JsonArray.class);
				for (JsonElement jsonAccount : jsonAccounts) {
					GdaxAccount account = GdaxMessage.getAccount(jsonAccount);
					if (majorCurrencies.contains(account.currency) && account.balance > 0) {
						quoteCurrency=account.currency;
					}
					accounts.add(account);
				}
				
				Map<String, Double> balanceMap = new HashMap<>();
				for (GdaxAccount account : accounts) {
					String productId = account.currency + "-" + quoteCurrency;
					String currency = account.currency + "_" + quoteCurrency;
					
					// Example with quote USD: the USD account gets null, EUR gets the EUR-to-USD
					// rate, and BTC gets the BTC-USD ticker price.
					Double prevDayPrice = (account.currency.equals(quoteCurrency))
							? null : 
								((fiatCurrencies.contains(account.currency)) ?
										fetchConversionRate(account.currency, quoteCurrency)
										: fetchPrice(productId));
					// A ticker price of -1 leaves the currency out of the published balances, but
					// its balance still goes into balanceMap for positions.
					if (prevDayPrice == null || prevDayPrice.doubleValue() != -1) {
						double pnlReal = Double.NaN;
						double pnlUnreal = Double.NaN;
						
						double netLiq = account.balance;
						loadLedgers(account);
						double prevDayBalance = getBalanceAtDayStart(account);
						
						BalanceInCurrency balInCurrency = new BalanceInCurrency(account.balance, pnlReal,
								pnlUnreal, prevDayBalance, netLiq, account.currency, prevDayPrice);
						balanceByCurrency.put(currency, balInCurrency);
						balances.add(balInCurrency);
					}
					
					balanceMap.put(account.currency, account.balance);
				}

				this.balanceInfo = new BalanceInfo(balances);
				tradingListener.onBalance(new BalanceInfo(balances));

				for (GdaxRawInstrument instrument : GdaxRawInstrumentsHolder.getInstance().instrumentsBySymbol.values()) {
					Instrument inst = new Instrument(instrument);
					String symbol = instrument.symbol;
					String productId = instrument.id;
					String baseCurrency = productId.split("-")[0];
					// This local shadows the field: it is the instrument's own quote, e.g.
					// "ETH-BTC" gives base ETH and quote BTC.
					String quoteCurrency = productId.split("-")[1];
					
					// An instrument whose base currency has no account gets position 0.
					double balance = balanceMap.containsKey(baseCurrency) ? balanceMap.get(baseCurrency) : 0;

					// get volume
					List<GdaxFillMessage> ledgers = fetchFills(new ArrayList<>(), null, productId);
					double volume = sumFillSizes(ledgers);
					
					int position = 0;
					int volumeInLots = 0;
					// Subscribed instruments use book sync's scaling. Others use the default size
					// multiplier, e.g. balance 0.5 with multiplier 1000 gives position 500.
					if (instruments.containsKey(instrument.symbol)) {
						position = orderManager.scaleToInt(inst, balance);
						volumeInLots = orderManager.scaleToInt(inst, volume);
					} else {
						position = (int) Math.round(balance * instrument.sizeMultiplierDefaultAndList.valueDefault);
						volumeInLots = (int) Math.round(volume * instrument.sizeMultiplierDefaultAndList.valueDefault);
					}
					
					StatusInfo oldStatusInfo = statusByAlias.get(symbol);
					int workingBuys = oldStatusInfo == null ? 0 : oldStatusInfo.workingBuys;
					int workingSells = oldStatusInfo == null ? 0 : oldStatusInfo.workingSells;
					final StatusInfo statusInfo = new StatusInfoBuilder()
						.setInstrumentAlias(symbol).setCurrency(quoteCurrency).setPosition(position).setVolume(volumeInLots)
						.setWorkingBuys(workingBuys).setWorkingSells(workingSells).build();
					statusByAlias.put(symbol, statusInfo);
					tradingListener.onStatus(statusInfo);
				}
			});
		}
	}
	
	/**
	 * Adds the sizes of fills created strictly after today's UTC midnight.
	 */
	private double sumFillSizes(List<GdaxFillMessage> ledgers) {
		double volume = 0;
		for (GdaxFillMessage fill : ledgers) {
			if (isCreatedToday(fill)) {
				volume += fill.size;
			}
		}
		
		return volume;
	}

	/**
	 * Uses an unauthenticated GET, since addHeaders is false. It returns rates[quote] from the
	 * JSON, and 1 for equal currencies, an empty response or missing fields.
	 */
	private double fetchConversionRate(String baseCurrency, String quoteCurrency) {
		if (!baseCurrency.equals(quoteCurrency)) {
			ResponseWithPagination responseObj = doHttpRequest("https://api.fixer.io/latest?base=" +
					baseCurrency + "&symbols=" + quoteCurrency,
					null, null, 0, null, null, "GET", false);
			String response = responseObj == null ? null : responseObj.body;
			if (response == null || response.isEmpty()) return 1;
			JsonElement rateObj = gson.fromJson(response, JsonElement.class);
			if (rateObj.isJsonObject()) {
				JsonObject jsonObj = rateObj.getAsJsonObject();
				if (jsonObj.has("rates")) {
					JsonObject rates = jsonObj.get("rates").getAsJsonObject();
					if (rates.has(quoteCurrency)) {
						return rates.get(quoteCurrency).getAsDouble();
					}
				}
			}
		}
		return 1;
	}

	/**
	 * Finds the stored entry for the key, rebuilds the snapshot with that entry's fields, and puts
	 * the new value in the last constructor argument, where refreshBalances puts the reference
	 * price. It needs both balanceByCurrency and balanceInfo to be filled already.
	 */
	protected void updateBalanceValue(String currency, double value) {
		BalanceInCurrency oldBalanceInCur = balanceByCurrency.get(currency);
		
		List<BalanceInCurrency> balanceList = new ArrayList<>();
		for (BalanceInCurrency balInCurr : balanceInfo.balancesInCurrency) {
			if (balInCurr.currency.equals(oldBalanceInCur.currency)) {
				balanceList.add(new BalanceInCurrency(oldBalanceInCur.balance, oldBalanceInCur.realizedPnl,
						oldBalanceInCur.unrealizedPnl,  oldBalanceInCur.previousDayBalance, oldBalanceInCur.netLiquidityValue,
						oldBalanceInCur.currency, value));
			} else {
				balanceList.add(balInCurr);
			}
		}
		
		balanceInfo = new BalanceInfo(balanceList);
		tradingListener.onBalance(balanceInfo);
	}
	
	/**
	 * Stores the fetched ledger entries on the account for getBalanceAtDayStart.
	 */
	private void loadLedgers(GdaxAccount account) {
		List<GdaxLedger> ledgers = fetchLedgers(new ArrayList<>(), account, null);
		account.ledgers = ledgers;
	}
	
	/**
	 * Scans the entries in the order returned and uses the balance of the first one created before
	 * today's UTC midnight; with no such entry it returns 0.
	 */
	private double getBalanceAtDayStart(GdaxAccount account) {
		Date dayStart = startOfToday();
		for (GdaxLedger ledger : account.ledgers) {
			if (ledger.createdAt.before(dayStart)) return ledger.balance;
		}
		return 0;
	}
	
	/**
	 * Requests pages of 100. A page is parsed and added only when the response carries a CB-AFTER
	 * cursor, and the method then recurses with that cursor.
	 */
	private List<GdaxLedger> fetchLedgers(ArrayList<GdaxLedger> existingLedgers, GdaxAccount account, String after) {
		final String afterParam = after == null ? "" : "&after=" + after;
		SignedRequest ledgerRequest = signer.createSignedRequest("GET", "/accounts/" + account.id + "/ledger?limit=100" + afterParam, "");
		ResponseWithPagination response = sendWithRetry(ledgerRequest);
		if (response.cbAfter != null) {
			List<GdaxLedger> ledgers = gson.fromJson(response.body, GdaxLedger.LIST_TOKEN);
			existingLedgers.addAll(ledgers);
			return fetchLedgers(existingLedgers, account, response.cbAfter);
		}

		return existingLedgers;
	}
	
	private Date startOfToday() {
		// Epoch day times 86,400,000 ms gives UTC midnight; for example, epoch day 2 gives
		// 172,800,000.
		return new Date(TimeUnit.DAYS.toMillis(LocalDate.now(ZoneOffset.UTC).toEpochDay()));
	}
	
	private boolean isCreatedToday(GdaxFillMessage ledger) {
		Date dayStart = startOfToday();
		// Strictly after, so a fill stamped exactly at midnight does not count as today.
		return ledger.createdAt.after(dayStart);
	}
	
	/**
	 * Pages of 100 for one product; stops when there is no CB-AFTER cursor or a page comes back
	 * empty.
	 */
	private List<GdaxFillMessage> fetchFills(List<GdaxFillMessage> existingFills, String after, String productId) {
		final String afterParam = after == null ? "" : "&after=" + after;
		final String productIdParam = "&" + "product_id=" + productId;
		SignedRequest fillsRequest = signer.createSignedRequest("GET", "/fills?limit=100" + afterParam + productIdParam, "");
		ResponseWithPagination response = sendWithRetry(fillsRequest);
		if (response.cbAfter != null) {
			List<GdaxFillMessage> fills = gson.fromJson(response.body, GdaxFillMessage.LIST_TOKEN);
			if (fills.isEmpty()) return existingFills;
			existingFills.addAll(fills);
			return fetchFills(existingFills, response.cbAfter, productId);
		}

		return existingFills;
	}
	
	/**
	 * Returns the ticker's "price", or -1 when it is absent, which refreshBalances uses to skip
	 * that currency.
	 */
	private double fetchPrice(String productId) {
		SignedRequest ledgerRequest = signer.createSignedRequest("GET", "/products/" + productId + "/ticker", "");
		JsonObject response = gson.fromJson(sendSignedRequestBody(ledgerRequest), JsonObject.class);
		if (response.has("price")) {
			return response.get("price").getAsDouble();
		}
		
		//something wrong;
		return -1;
	}

    /**
     * Posts the order JSON and reads the reply. A "message" is an error keyed by the client id;
     * status "rejected" is an error whose reason is reworded for time-in-force and post-only
     * cases; otherwise the returned id is used. Rejections are published as REJECTED with a
     * failure text, and accepted orders are attached to book sync with PENDING_SUBMIT state.
     */
    private JsonObject submitOrder(OrderRequest order, OrderInfoBuilder deprecatedOrderInfo) {
        String orderJson = gson.toJson(order);
        SignedRequest orderRequest = signer.createSignedRequest("POST", "/orders", orderJson);
        JsonObject respJsonObj = gson.fromJson(sendSignedRequestBody(orderRequest), JsonObject.class);
        boolean error = false;
    	String reason = null;
    	String orderId = null;
        if (respJsonObj.has("message")) {
        	error = true;
        	reason = respJsonObj.get("message").getAsString();
        	orderId = order.clientOId;
        } else if (respJsonObj.get("status").getAsString().equals("rejected")) {
        	error = true;
        	reason = respJsonObj.get("reject_reason").getAsString();
        	if ("time in force".equals(reason)) {
        		reason = "FOK order rejected";
        	} else if ("post only".equals(reason)) {
        		reason = "Order was rejected because of GTC_PO. If you want to execute it immediately, use GTC duration.";
        	}
        	orderId = respJsonObj.get("id").getAsString();
        } else {
        	orderId = respJsonObj.get("id").getAsString();
        }
        
        OrderInfoBuilder builder = null;
        // New orders take their fields from the send parameters; resubmitted orders copy the
        // earlier OrderInfoBuilder under the new exchange id.
        if (deprecatedOrderInfo == null) {
        	builder = new OrderInfoBuilder(order.params.alias, orderId, order.params.isBuy,
					order.orderType, order.params.clientId, order.params.doNotIncrease)
				.setStopPrice(order.params.stopPrice).setLimitPrice(order.params.limitPrice).setUnfilled(order.params.size)
				.setDuration(order.params.duration).setStatus(OrderStatus.PENDING_SUBMIT);
        } else {
        	builder = new OrderInfoBuilder(deprecatedOrderInfo.getInstrumentAlias(), orderId, deprecatedOrderInfo.isBuy(),
        			deprecatedOrderInfo.getType(), deprecatedOrderInfo.getClientId(), deprecatedOrderInfo.isDoNotIncrease())
				.setStopPrice(deprecatedOrderInfo.getStopPrice()).setLimitPrice(deprecatedOrderInfo.getLimitPrice())
				.setUnfilled(deprecatedOrderInfo.getUnfilled()).setDuration(deprecatedOrderInfo.getDuration())
				.setStatus(OrderStatus.PENDING_SUBMIT);
        }
        
        if (error) {
            builder.setStatus(OrderStatus.REJECTED);
            tradingListener.onOrderUpdated(builder.build());
            adminListener.onSystemTextMessage(reason, SystemTextMessageType.ORDER_FAILURE);
        } else {
        	orderManager.attachOrderContext(orderId, builder, tradingListener, orderCallbacks);
        }
        return respJsonObj;
    }
    
	private String newClientOrderId() {
    	return UUID.randomUUID().toString();
    }
    
	private String sendSignedRequestBody(SignedRequest request) {
		return sendWithRetry(request).body;
	}
    
	/**
	 * On HTTP 429 it waits 2 seconds and resends the same signed request, repeating while 429
	 * persists. On 5xx after login, it reconnects the socket, notifies the user and retries with a
	 * fresh signature, because the old timestamp is stale. Other codes, and 5xx before login, are
	 * returned as they are.
	 */
	private ResponseWithPagination sendWithRetry(SignedRequest request) {
		ResponseWithPagination response = sendPaginated(request);
		if (response.responseCode == 429) {
			Log.error(response.body);
			try {
				TimeUnit.SECONDS.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException("should not happen");
			}
			return sendWithRetry(request);
		} else if (response.responseCode >= 500) {
			Log.error(response.body);
			if (loginCompleted) {
				reconnect();
				adminListener.onSystemTextMessage("Failed to get data from GDAX. Requesting it again.",
						SystemTextMessageType.UNCLASSIFIED);
				return sendWithRetry(signer.resign(request));
			}
		}
		return response;
	}
    
    /**
     * Response body, the CB-AFTER and CB-BEFORE pagination cursors, and the HTTP status; the
     * status is -1 when even the error stream could not be read.
     */
    class ResponseWithPagination {
    	public String body;
    	public String cbAfter;
    	public String cbBefore;
    	public int responseCode;
    	
    	public ResponseWithPagination(String response, String cbAfter, String cbBefore, int responseCode) {
    		this.body = response;
    		this.cbAfter = cbAfter;
    		this.cbBefore = cbBefore;
    		this.responseCode = responseCode;
    		Log.info(toString());
    	}

		public ResponseWithPagination(String response, int responseCode) {
			this(response, null, null, responseCode);
    		Log.info(toString());
		}

		@Override
		public String toString() {
			return "ResponseWithPagination [response=" + body + ", cbAfter=" + cbAfter + ", cbBefore="
					+ cbBefore + ", responseCode=" + responseCode + "]";
		}
    }
    
    /**
     * Prefixes the configured API base URL and sends the signed headers.
     */
    private ResponseWithPagination sendPaginated(SignedRequest request) {
    	Log.info("doRequestWithPagination " + request);
    	return doHttpRequest(AppConfig.gdaxApiUrl + request.requestPath, request.apiKey, 
    			request.signature, request.timestamp, request.passphrase, request.requestBody,
    			request.method, true);
    }
    
	/**
	 * Sends a JSON request, adding the four signed CB-ACCESS headers when asked, and writes the
	 * body only if it is non-empty. HttpURLConnection throws IOException from getInputStream on
	 * error statuses, so 429 and 5xx replies come through the catch branch, which reads the error
	 * stream and status instead.
	 */
	private ResponseWithPagination doHttpRequest(String url, String apiKey, String signature,
			long timestamp, String passphrase, String body, String method, boolean addHeaders) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod(method);
			connection.setRequestProperty("content-type", "application/json; charset=utf-8");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			
			if (addHeaders) {
				connection.setRequestProperty("CB-ACCESS-KEY", apiKey);
				connection.setRequestProperty("CB-ACCESS-SIGN", signature);
				connection.setRequestProperty("CB-ACCESS-TIMESTAMP", new Long(timestamp).toString());
				connection.setRequestProperty("CB-ACCESS-PASSPHRASE", passphrase);
			}
			
			if (body != null && !body.isEmpty()) {
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(body.getBytes("UTF-8"));
				outputStream.flush();
				outputStream.close();
			}
			
			String cbBefore = connection.getHeaderField("CB-BEFORE");
			String cbAfter = connection.getHeaderField("CB-AFTER");
			String response = readStream(connection.getInputStream());
			Log.info("response " + response);
			return new ResponseWithPagination(response, cbAfter, cbBefore, connection.getResponseCode());
		} catch (IOException e) {
			try {
				String error = readStream(connection.getErrorStream());
				Log.info("response " + error);
				return new ResponseWithPagination(error, connection.getResponseCode());
			} catch (IOException e1) {
				Log.error("IOException on read from ErrorStream" , e1);
				return new ResponseWithPagination(null, -1);
			}
		}
	}
	
	/**
	 * Joins lines with no separators, which is enough for JSON; a null stream gives null.
	 */
	private String readStream(InputStream inputStream) throws IOException {
		if (inputStream != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

			return response.toString();
		}
		
		return null;
	}
    
	/**
	 * Sends a freeze request for every instrument currently in subscribedInstruments.
	 */
	final void notifyInstrumentsSubscribed() {
		for (GdaxRawInstrument inst : subscribedInstruments) {
			adminListener.onUserMessage(new FreezeRequest(inst.symbol, true));
		}
	}

	/**
	 * Sends the matching unfreeze request for one instrument.
	 */
	void notifyInstrumentUnsubscribed(GdaxRawInstrument inst) {
		adminListener.onUserMessage(new FreezeRequest(inst.symbol, false));
	}

    @Override
    public String getSource() {
        return ProviderType.GDAX.toString();
    }
    
    /**
     * Saves the price history through the credentials, disconnects the socket in live mode, then
     * gives subscribeExecutor 3 seconds to finish before forcing shutdownNow.
     */
    @Override
    public void close() {
		signer.credentials.storeValue("gdax_prices_key", gson.toJson(pricesHistory));
		
		connected = false;
		if (liveMode && webSocket != null) {
			webSocket.disconnect();
		}
		try {
			subscribeExecutor.shutdown();
			if (!subscribeExecutor.awaitTermination(3, TimeUnit.SECONDS)){
				subscribeExecutor.shutdownNow();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * Holds the auth header values for one REST call. The timestamp is taken in seconds at
     * construction and the signature is computed from it, so a request sent later must be rebuilt
     * through resign.
     */
    class SignedRequest {
		private final String apiKey;
		private final String passphrase;
		private final String signature;
		private final String secret;
		private final long timestamp;
		private final String method;
		private final String requestPath;
		private final String requestBody;
		
		public SignedRequest(String apiKey, String passphrase, String secret, String method, String requestPath, String requestBody)
				throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
			this.apiKey = apiKey;
			this.passphrase = passphrase;
			this.secret = secret;
			this.method = method;
			this.requestPath = requestPath;
			this.requestBody = requestBody;
			
			this.timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		
			this.signature = computeSignature();
		}
		
		/**
		 * HMAC-SHA256 over timestamp, method, path and body concatenated, e.g. "1000GET/accounts"
		 * for an empty body, keyed with the base64-decoded secret; the digest is returned
		 * base64-encoded.
		 */
		private String computeSignature() throws UnsupportedEncodingException,
		                                         NoSuchAlgorithmException,
		                                         InvalidKeyException {
			String prehash = timestamp + method + requestPath + requestBody;
	
			byte[] secretBytes = Base64.getDecoder().decode(secret.getBytes("UTF-8"));
	
			Mac sha256 = Mac.getInstance("HmacSHA256");
			sha256.init(new SecretKeySpec(secretBytes, "HmacSHA256"));
	
			return java.util.Base64.getEncoder().encodeToString(sha256.doFinal(prehash.getBytes("UTF-8")));
		}

		@Override
		public String toString() {
			return "Sign [timestamp=" + timestamp
					+ ", method=" + method + ", requestPath=" + requestPath
					+ ", body=" + requestBody + "]";
		}
	}
    
    /**
     * The order body serialized by Gson; the transient fields are left out of the JSON and carry
     * local context for submitOrder.
     */
    class OrderRequest {
		@SerializedName("product_id")
		public String productId;
		@SerializedName("client_oid")
		public String clientOId;
		@SerializedName("type")
		public String type;
		@SerializedName("size")
		public Double size;
		@SerializedName("price")
		public Double price;
		@SerializedName("side")
		public String side;
		@SerializedName("time_in_force")
		public OrderDuration timeInForce;
		@SerializedName("post_only")
		public Boolean postOnly;
		@SerializedName("stop_price")
		public Double stopPrice;
		@SerializedName("stop")
		public String stop;
		
		public transient OrderType orderType;
		public transient SimpleOrderSendParameters params;
		
		/**
		 * Converts lots to an exchange size and rounds prices to pips. STP becomes a market order
		 * with stop "entry" for a buy or "loss" for a sell; STP_LMT becomes a limit order with
		 * both prices; MKT sets only the type. Example: a GTC_PO limit buy on "BTC_USD" gives
		 * product "BTC-USD", type "limit", time_in_force GTC and post_only true.
		 */
		public OrderRequest(SimpleOrderSendParameters params) {
			this.orderType = OrderType.getTypeFromPrices(params.stopPrice, params.limitPrice);
			this.params = params;
			this.productId = params.alias.replace("_", "-");
			this.clientOId = newClientOrderId();
			this.side = params.isBuy ? "buy" : "sell";
			GdaxRawInstrument instr = GdaxRawInstrumentsHolder.getInstance().instrumentsBySymbol.get(params.alias);

			Instrument inst = new Instrument(instr);
			this.size = orderManager.scaleToDouble(inst, params.size);
			
			switch (orderType) {
				case STP:
					this.type = "market";
					this.stop = params.isBuy ? "entry" : "loss";
					this.timeInForce = params.duration;
					this.stopPrice = orderManager.roundToPips(inst, params.stopPrice);
					break;
				case LMT:
					this.type = "limit";
					this.timeInForce = params.duration;
					this.price = params.limitPrice;
					this.price = orderManager.roundToPips(inst, this.price);
					if (timeInForce == OrderDuration.GTC_PO) {
						this.timeInForce = OrderDuration.GTC;
						this.postOnly = true;
					} else if (timeInForce == OrderDuration.GTC){
						this.postOnly = false;
					}
					break;
				case STP_LMT:
					this.type = "limit";
					this.stop = params.isBuy ? "entry" : "loss";
					this.timeInForce = params.duration;
					this.stopPrice = orderManager.roundToPips(inst, params.stopPrice);
					this.price = orderManager.roundToPips(inst, params.limitPrice);
					break;
				case MKT:
					this.type = "market";
					break;
				default:
					break;
			}
		}
		
		/**
		 * Copies an existing order's fields under a new client id, for cancel-and-resubmit.
		 */
		public OrderRequest(GdaxCurrentOrder order) {
			this.clientOId = newClientOrderId();
			this.productId = order.productId;
			this.type = order.type;
			this.size = order.size;
			this.price = order.price;
			this.side = order.side;
			this.timeInForce = order.timeInForce;
			this.postOnly = order.postOnly;
			this.stopPrice = order.stopPrice;
			this.stop = order.stop;
		}

		@Override
		public String toString() {
			return "Order [orderType=" + orderType + ", productId=" + productId + ", clientOId="
					+ clientOId + ", type=" + type + ", size=" + size + ", price=" + price
					+ ", side=" + side + ", timeInForce=" + timeInForce + ", postOnly=" + postOnly + "]";
		}
	}
    
    /**
     * Maps the credentials to auth values: username is the API key, password the passphrase and
     * demoAccount the secret. It returns null when the demo flag is off, so request paths run only
     * behind a demo-flag check.
     */
    class RequestSigner {
		
		CredentialsLoginData credentials;

		public RequestSigner(CredentialsLoginData credentials) {
			this.credentials = credentials;
		}

		public SignedRequest createSignedRequest(String method, String requestPath, String body) {
			if (credentials.demo) {
				try {
					return new SignedRequest(
							credentials.username, 
							credentials.password, 
							credentials.demoAccount,
							method,
							requestPath,
							body);
				} catch (InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
					throw new RuntimeException("Should not happen", e);
				}
			} else {
				return null;
			}
		}
		
		/**
		 * Rebuilds the request with a fresh timestamp and signature.
		 */
		public SignedRequest resign(SignedRequest request) {
			return createSignedRequest(request.method, request.requestPath, request.requestBody);
		}
	}
    
    /**
     * Entry point used to place an order again after its cancel, keeping the earlier order info.
     */
    public void resubmitOrder(GdaxCurrentOrder order, OrderInfoBuilder deprecatedOrderInfo) {
    	submitOrder(new OrderRequest(order), deprecatedOrderInfo);
	}

	/**
	 * Callbacks from GdaxBookSync into this provider for balances and working-order counts.
	 */
	public interface ProviderCallbacks {
		
		void onBalanceRefreshRequested();

		void onBalanceChanged(String currency, double value);

		void onWorkingCountsChanged(String alias, Boolean isUpdatedBuy, Boolean isUpdatedSell);
		
	}

	/**
	 * Socket health notifications from GdaxBookSync; the implementation above reconnects once per
	 * outage.
	 */
	public interface ConnectionListener {
		
		void onConnectionLost();
		void onConnectionRestored();
	}

	/**
	 * Subscription progress per instrument, stored in instrumentStates.
	 */
	enum SubscriptionState {
		NOT_ASKED,
		ASKED,
		UNSUBSCRIBED,
	}
	
	/**
	 * With the demo flag on, every message gets its channels replaced by ["full"] and the auth
	 * fields from one shared signed verify request. Otherwise the messages are returned unchanged.
	 */
	Collection<String> signSubscribeMessages(List<String> rawSubscribeMessages) {
		if (signer.credentials.demo) {
			List<String> messages = new ArrayList<>();
			SignedRequest signed = signer.createSignedRequest("GET", "/users/self/verify", "");
			for (String message : rawSubscribeMessages) {
				JsonObject json = gson.fromJson(message, JsonObject.class);
				JsonArray channels = new JsonArray();
				channels.add("full");
				json.add("channels", channels);
				json.addProperty("signature", signed.signature);
				json.addProperty("key", signed.apiKey);
				json.addProperty("passphrase", signed.passphrase);
				json.addProperty("timestamp", signed.timestamp);
				messages.add(gson.toJson(json));
			}
			return messages;
		} else {
			return rawSubscribeMessages;
		}
	}

}
