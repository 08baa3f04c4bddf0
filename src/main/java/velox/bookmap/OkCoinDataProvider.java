/*
 * Data provider for one websocket exchange: login builds the ChannelDataHandler and the websocket
 * client, and subscribe and unsubscribe then send channel messages through that client, so login
 * has to come first. Incoming messages are parsed and handled by messageHandler, which publishes
 * through the data listener broadcaster. Subscriptions are tracked by symbol in the inherited
 * subscriptions map. pendingResubscribe holds aliases for which a FreezeRequest with false is sent
 * when their next depth sequence arrives.
 */
package velox.bookmap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.data.DefaultAndList;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SubscribeInfoCrypto;

public final class OkCoinDataProvider extends BaseTradingProvider {
	private Layer1ApiInstrumentListener instrumentListener = getInstrumentListenerBroadcaster();
	Layer1ApiAdminListener adminListener = getAdminListenerBroadcaster();
	private Layer1ApiDataListener dataListener = getDataListenerBroadcaster();
	boolean loggedIn = false;
	ChannelDataHandler messageHandler;
	WebSocketClient2 webSocket;
	/**
	 * Aliases waiting for a depth sequence; the message listener removes each one and sends its
	 * FreezeRequest. Nothing in this class adds to it.
	 */
	Set<String> pendingResubscribe = new HashSet<>();

	@Override
	public final void subscribe(SubscribeInfo subscribeInfo) {
		String symbol = subscribeInfo.symbol;
		String exchange = subscribeInfo.exchange;
		String type = subscribeInfo.type;
		PipsSizeMultiplierInfo pipsSizeMultiplier = null;

		// Only crypto subscribe info carries pips and a size multiplier; for other requests they
		// are left null and supplied later.
		if (subscribeInfo instanceof SubscribeInfoCrypto) {
			SubscribeInfoCrypto cryptoSubscribeInfo = (SubscribeInfoCrypto) subscribeInfo;
			pipsSizeMultiplier = new PipsSizeMultiplierInfo(cryptoSubscribeInfo.pips, cryptoSubscribeInfo.sizeMultiplier);
		}
		CurrencyPair pair = CurrencyPair.getBySymbol(symbol);
		String symbol_ = symbol;
		String exchange_ = exchange;
		String type_ = type;
		PipsSizeMultiplierInfo finalPipsSizeMultiplier = pipsSizeMultiplier;
		// Unknown symbols and pairs this exchange does not support are reported as not found.
		if ((pair != null) && pair.supportedByExchange(Exchange.OK_COIN)) {

			// A symbol already in subscriptions is reported as already subscribed and not
			// subscribed twice.
			if (subscriptions.containsKey(symbol_)) {
				this.instrumentListener.onInstrumentAlreadySubscribed(symbol_, exchange_, type_);
				return;
			} else {
				// Completes a subscription once pips and size multiplier are known: announce the
				// instrument, record it, prepare the handler for the pair, and only then send the
				// subscribe messages.
				Consumer<PipsSizeMultiplierInfo> consumer = (pipsSizeMultiplierInfo) -> {
					InstrumentInfo instrumentInfo = new InstrumentInfo(symbol_, exchange_, type_,
							pipsSizeMultiplierInfo.pips, 1.0d, null, true,
							pipsSizeMultiplierInfo.sizeMultiplier);
					this.instrumentListener.onInstrumentAdded(symbol_, instrumentInfo);
					this.subscriptions.put(symbol_, new SubscribedInstrument(symbol_, instrumentInfo));
					this.messageHandler.handleSubscribe(new InstrumentReference(pair), pipsSizeMultiplierInfo);
					this.webSocket
							.sendAll(CurrencyPair.getMessageForSubscribe(pair, ProviderExchange.OK_COIN));
				};

				// Without pips info the consumer is handed to admin listeners inside an
				// InstrumentSubscription and runs only if one of them calls it; otherwise it runs
				// at once.
				if (finalPipsSizeMultiplier == null) {
					InstrumentSubscription fetchChannelNames = new InstrumentSubscription(
							ProviderExchange.OK_COIN, new InstrumentReference(pair), consumer);
					adminListener.onUserMessage(fetchChannelNames);
				} else {
					consumer.accept(finalPipsSizeMultiplier);
				}

				return;
			}
		} else {
			this.instrumentListener.onInstrumentNotFound(symbol_, exchange_, type_);
			return;
		}
	}

	@Override
	public final void unsubscribe(String alias) {
		CurrencyPair pair = CurrencyPair.getBySymbol(alias);
		this.subscriptions.remove(alias);
		Collection<String> messages = CurrencyPair.getMessageForUnsubscribe(pair, ProviderExchange.OK_COIN);
		this.webSocket.sendAll(messages);

		// Removing the last subscription reports a fatal connection loss to admin listeners.
		if (this.subscriptions.isEmpty()) {
			adminListener.onConnectionLost(DisconnectionReason.FATAL, "Need to be subscribed to the instrument");
		}
	}

	@Override
	public void sendOrder(OrderSendParameters orderSendParameters) {
	}

	@Override
	public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
	}

	@Override
	public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
		Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
		// Known instruments are this exchange's pair names with no exchange or type, matching the
		// two false flags below.
		builder.setKnownInstruments(Arrays.stream(ProviderExchange.OK_COIN.currencyPairs)
				.map(i -> new SubscribeInfo(i.name(), null, null)).collect(Collectors.toList()));

		builder.setExchangeUsedForSubscription(false);
		builder.setTypeUsedForSubscription(false);

		// Pips and size-multiplier choices come from the pair's default and option arrays, boxed
		// into lists; a symbol with no pair yields null.
		builder.setPipsFunction(info -> {
			CurrencyPair pair = CurrencyPair.getBySymbol(info.symbol);
			if(pair == null) {
				return null;
			}
			
			return new DefaultAndList<>(
					pair.defaultPricePips,
					Arrays.asList(ArrayUtils.toObject(pair.pricePipsOptions)));
		});

		builder.setSizeMultiplierFunction(info -> {
			CurrencyPair pair = CurrencyPair.getBySymbol(info.symbol);
			if(pair == null) {
				return null;
			}
			
			return new DefaultAndList<>(
					pair.defaultSizeMultiplier,
					Arrays.asList(ArrayUtils.toObject(pair.sizeMultiplierOptions)));
		});

		return builder.build();
	}

	@Override
	public void login(LoginData loginData) {
		final URI virtualServer;
		try {
			virtualServer = new URI("wss://real.okcoin.com:10440/websocket/okcoinapi");
		} catch (URISyntaxException e) {
			throw new RuntimeException("should not happen");
		}

		KeepAlive keepAlive = new KeepAlive("{'event':'ping'}",
				30000L);
		WebSocketClient2.LogSink messageSink = new WebSocketClient2.LogSink() {

			@Override
			public void write(String message) {
				// Raw text goes to onRawData only while CedroConfig.rawDataEnabled is set.
				if (CedroConfig.rawDataEnabled) {
					onRawData(message);
				}
			}
		};
		WebSocketClient2.Sink errorSink = WebSocketClient2.defaultLogger;
		WebSocketClient2.MessageListener messageListener = new WebSocketClient2.MessageListener() {

			@Override
			public void onMessage2(long timestamp, String message) {
				if (CedroConfig.rawDataEnabled) {
					onRawData(message);
				}

				// Each message is parsed and handled before the resubscribe check, so a depth
				// sequence reaches listeners before its alias is released.
				OkCoinMessage msg = OkCoinDataProvider.this.messageHandler.extractSingleMessage(timestamp, message);
				OkCoinDataProvider.this.messageHandler.handleParsed(msg);

				if ((!OkCoinDataProvider.this.pendingResubscribe.isEmpty())
						&& (msg instanceof OkCoinMessage.OkCoinDepthSequence)) {
					// The channel name is mapped to its currency pair's string form, which is the
					// alias kept in pendingResubscribe.
					String alias = ((OkCoinMessage.OkCoinDepthSequence) msg).channel;
					alias = ProviderExchange.OK_COIN.getCurrencyPairByRawAlias(alias).toString();
					OkCoinDataProvider.this.pendingResubscribe.remove(alias);
					OkCoinDataProvider.this.adminListener
							.onUserMessage(new DepthFreezeRelay.FreezeRequest(alias, false));
				}
			}

		};
		WebSocketClient2.ConnectionListener connectionListener = new ConnectionStateListener(this);

		// messageHandler is created before the websocket client, since the message listener reads
		// it for every message.
		this.loggedIn = true;
		this.messageHandler = new ChannelDataHandler(this.dataListener, null,
				ProviderExchange.OK_COIN);
		this.messageHandler.addStringConsumer(this::onRawData);
		this.webSocket = new WebSocketClient2(virtualServer, keepAlive, messageSink, messageListener, errorSink,
				connectionListener);
	}

	@Override
	public String getSource() {
		return ProviderType.OKCOIN.toString();
	}

	@Override
	public void close() {
		this.loggedIn = false;
		this.webSocket.disconnect();
	}
}
