/*
 * Fetches feed access tokens and downloads historical trades, order-book levels and quotes from a
 * dxFeed server, then turns them into timestamped events. A token comes from a configured
 * generator or from an HTTP POST whose JSON reply becomes a TokenResponse, and it is embedded in
 * every endpoint address. Entitlement.resolve and selectEntitlement choose the token scope from
 * the entitled exchanges, the provider type and the delayed flag. downloadTrades streams
 * one-second candles until a snapshot end, while downloadDepth splits its range into day-sized
 * pieces fetched in parallel over ref-counted RMI connections held in EndpointPool. The static
 * connection map, a single-thread endpoint executor and a cached thread pool are shared by all
 * calls.
 */
package velox.api.layer1.providers.data;

import com.devexperts.qd.DataScheme;
import com.devexperts.qd.QDCollector;
import com.devexperts.qd.QDFactory;
import com.devexperts.qd.QDHistory;
import com.devexperts.qd.QDStream;
import com.devexperts.qd.QDTicker;
import com.devexperts.qd.ng.EventFlag;
import com.devexperts.rmi.RMIEndpoint;
import com.dxfeed.api.DXEndpoint;
import com.dxfeed.api.DXFeed;
import com.dxfeed.api.DXFeedEventListener;
import com.dxfeed.api.DXFeedTimeSeriesSubscription;
import com.dxfeed.api.impl.DXEndpointImpl;
import com.dxfeed.api.impl.DXFeedScheme;
import com.dxfeed.event.candle.Candle;
import com.dxfeed.event.candle.CandlePeriod;
import com.dxfeed.event.candle.CandlePriceLevel;
import com.dxfeed.event.candle.CandleSymbol;
import com.dxfeed.event.candle.CandleType;
import com.dxfeed.event.market.OrderSource;
import com.dxfeed.event.market.Quote;
import com.dxfeed.ipf.InstrumentProfile;
import com.dxfeed.orcs.api.PriceLevelService;
import com.dxfeed.orcs.qd.PriceLevelCandle;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentCoreInfo;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderByOrderBook;
import velox.api.layer1.messages.DxFeedBboEvent;
import velox.bookmap.AppConfig;
import velox.bookmap.DepthEventAliased;
import velox.bookmap.BuildConfig;
import velox.bookmap.DxFeedLoginData;
import velox.bookmap.MultiplatformProvider;
import velox.bookmap.SymbolsMapper;
import velox.bookmap.ThreadUtils;
import velox.bookmap.TradeEvent2;

public class DxFeedUtils {

	/**
	 * Contract for keeping one token per Entitlement; storing a token also takes the security
	 * name.
	 */
	public interface TokenStore {

		void storeToken(String securityName, Entitlement entitlement);

		String getToken(Entitlement entitlement);

		void clearToken(Entitlement entitlement);

	}

	/**
	 * Callback contract: onProfile receives instrument profiles one at a time, and onDone signals
	 * the end of the sequence.
	 */
	public interface ProfileListener {
		void onProfile(InstrumentProfile instrument);

		void onDone();
	}

	/**
	 * Total number of attempts, not extra retries: requestTokenWithRetry with 3 makes at most
	 * three calls before rethrowing.
	 */
	private static final Integer tokenRetryCount = 3;
	/**
	 * Cached once and written after every raw-recording line.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	/**
	 * Shared by every endpoint built here, both the DXEndpoint collectors and the RMI client
	 * endpoints.
	 */
	private static final DataScheme scheme = DXFeedScheme.getInstance();
	/**
	 * One thread shared by all endpoints from createEndpoint, so event callbacks from every such
	 * endpoint run one at a time.
	 */
	private static final Executor endpointExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Runs the per-piece candle and quote requests of downloadDepth.
	 */
	public static ExecutorService threadPool = Executors.newCachedThreadPool();

	static {
		// Raises the candle record limit for history subscriptions. It sits in the static
		// initializer, so it is set before any method of this class can create an endpoint.
		System.setProperty("com.dxfeed.api.impl.HistorySubscriptionFilterImpl.candleMaxRecordCount", "1000000");
	}

	/**
	 * A saved credential is returned without any network call only when neither a scope override
	 * nor a token generator is configured. Otherwise the server is asked, and response.token is
	 * written back to loginData unless a scope override is active, so an override-scoped token
	 * never replaces the stored one. An IOException becomes a CANNOT_REACH_TOKEN_SERVER response
	 * with a null token instead of propagating.
	 */
	public static TokenResponse fetchToken(DxFeedLoginData loginData) {
		String savedToken = loginData.getFeedCredential();
		if (savedToken != null && AppConfig.scopeOverride == null && AppConfig.tokenGenerator == null) {
			return new TokenResponse(TokenStatus.OK_FROM_CACHE.name(), savedToken);
		}
		try {
			TokenResponse response = requestToken(loginData);
			if (AppConfig.scopeOverride == null) {
				loginData.setFeedCredential(response.token);
			}
			return response;
		} catch (IOException e) {
			Log.error("Fail to connect to token server", e);
			return new TokenResponse(TokenStatus.CANNOT_REACH_TOKEN_SERVER.name(), null);
		}
	}

	/**
	 * A single attempt with no retry; the entitlement comes from the feed type stored in
	 * loginData.
	 */
	private static TokenResponse requestToken(DxFeedLoginData loginData) throws IOException {
		return requestTokenOnce(loginData.user, loginData.password, loginData.resolveFeedType());
	}

	/**
	 * Retries by recursion, counting down total attempts. With retries 3, it tries at 3, 2 and 1,
	 * then rethrows the third IOException. Any value of 1 or less allows exactly one attempt.
	 */
	private static TokenResponse requestTokenWithRetry(String login, String password, Entitlement entitlement,
			int retries) throws IOException {
		try {
			return requestTokenOnce(login, password, entitlement);
		} catch (IOException e) {
			if (retries > 1) {
				return requestTokenWithRetry(login, password, entitlement, retries - 1);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Scope priority is AppConfig.scopeOverride first, then the entitlement's scope, then an empty
	 * string for a null entitlement. With a tokenGenerator set, the computed token is returned
	 * with code OK and no request is sent.
	 */
	private static TokenResponse requestTokenOnce(String login, String password, Entitlement entitlement)
			throws IOException {

		String scope = AppConfig.scopeOverride != null ? AppConfig.scopeOverride
				: entitlement == null ? "" : entitlement.scope;

		if (AppConfig.tokenGenerator != null) {
			String computed = AppConfig.tokenGenerator.apply(scope);
			return new TokenResponse(TokenStatus.OK.name(), computed);
		}

		Log.info("generateToken " + scope);

		URL url = new URL(AppConfig.dxFeedTokenUrl);
		// The body is form-encoded: null login or password becomes an empty string before URL
		// encoding, and scope is appended without encoding.
		String urlParameters = "login=" + URLEncoder.encode(ObjectUtils.firstNonNull(login, ""), "UTF-8")
				+ "&password=" + URLEncoder.encode(ObjectUtils.firstNonNull(password, ""), "UTF-8")
				+ "&scope=" + scope;

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);

		// Send request
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.writeBytes(urlParameters);
		wr.flush();
		// Closing the output stream completes the request body before the response stream is
		// opened.
		wr.close();

		// Get response
		BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		// Response lines are concatenated without separators, so the JSON must not depend on line
		// breaks.
		StringBuffer response = new StringBuffer();
		String line;
		while ((line = rd.readLine()) != null) {
			response.append(line);
		}
		rd.close();

		// Gson fills the code and token fields of TokenResponse from the JSON keys of the same
		// names.
		return new Gson().fromJson(response.toString(), TokenResponse.class);

	}

	/**
	 * Converts any code other than OK's name into an IllegalStateException, so callers get either
	 * a usable token or an exception.
	 */
	private static String requireToken(String login, String password, Entitlement entitlement, int retries)
			throws IOException {
		TokenResponse response = requestTokenWithRetry(login, password, entitlement, retries);
		if (!TokenStatus.OK.name().equals(response.code)) {
			throw new IllegalStateException("Token generation failed with code " + response.code);
		}
		return response.token;
	}

	/**
	 * Joins login, password and the orcs flag with "$" plus a constant suffix, then applies
	 * ThreadUtils.hash exactly 2000 times, each round hashing the previous output. Equal inputs
	 * therefore always give the same result.
	 */
	public static String hashToken(String login, String password, boolean withOrcs) {
		String s = login + "$" + password + "$" + withOrcs + "$" + "<TOKEN_SALT>";
		for (int i = 0; i != 2000; i++) {
			s = ThreadUtils.hash(s);
		}
		return s;
	}

	/**
	 * orderSource is the depth source queried for the exchange, and NBBO's null is filtered out in
	 * downloadDepth. The futures flag splits exchanges into groups for Entitlement.resolve.
	 */
	public enum Exchange {
		NBBO(null, false, true), NASDAQ(OrderSource.NTV, false, true), EDGX(OrderSource.DEX, false,
				true), CME(OrderSource.GLBX, true, false), CBOT(OrderSource.GLBX, true, false), NYMEX(OrderSource.GLBX,
						true, false), COMEX(OrderSource.GLBX, true, false), ICE(OrderSource.ICE, false, false),
		INDICATORS(OrderSource.DEFAULT, false, false), INDEXES(OrderSource.DEFAULT, false, false);

		public final OrderSource orderSource;
		public final boolean futures;
		public final boolean equity;

		Exchange(OrderSource orderSource, boolean futures, boolean equity) {
			this.orderSource = orderSource;
			this.futures = futures;
			this.equity = equity;
		}
	}

	/**
	 * Each constant ties a token scope to an orcs flag, a delayed flag and a set of exchanges.
	 * Constants with no exchanges (NTV_DELAYED, CME_ONLYORCS, ICE_ONLYORCS) can never win resolve,
	 * because their intersection size of 0 never exceeds the starting matchedSize of 0.
	 * selectEntitlement returns the two ONLYORCS constants directly.
	 */
	public enum Entitlement {
		NTV_DELAYED("demo", false),
		NTV_NOORCS("rt1", false, Exchange.NASDAQ), NTV_NBBO_NOORCS("rt2", false, Exchange.NASDAQ,
				Exchange.NBBO), EDGX_NOORCS("rt3", false, Exchange.EDGX), EDGX_NBBO_NOORCS("rt4", false, Exchange.EDGX,
						Exchange.NBBO), NBBO_NOORCS("rt5", false,
								Exchange.NBBO), NTV_EDGX_NOORCS("rt10", false, Exchange.NASDAQ, Exchange.EDGX),
		NTV_WITHORCS("rt1-orcs", true, Exchange.NASDAQ), NTV_NBBO_WITHORCS("rt2-orcs", true, Exchange.NASDAQ,
				Exchange.NBBO), EDGX_WITHORCS("rt3-orcs", true, Exchange.EDGX), EDGX_NBBO_WITHORCS("rt4-orcs", true,
						Exchange.EDGX, Exchange.NBBO), NBBO_WITHORCS("rt5-orcs", true,
								Exchange.NBBO), NTV_EDGX_WITHORCS("rt10-orcs", true, Exchange.NASDAQ, Exchange.EDGX),
		NTV_EDGX_NBBO_WITHORCS("rt6-orcs", true, Exchange.NASDAQ, Exchange.EDGX,
				Exchange.NBBO), CME_CBOT_NYMEX_COMEX_WITHORCS("b8", true, Exchange.CME, Exchange.CBOT, Exchange.NYMEX,
						Exchange.COMEX), CME_WITHORCS("b8_1", true, Exchange.CME), CBOT_WITHORCS("b8_2", true,
								Exchange.CBOT), NYMEX_WITHORCS("b8_3", true,
										Exchange.NYMEX), COMEX_WITHORCS("b8_4", true,
												Exchange.COMEX), ICE_WITHORCS("b9", true, Exchange.ICE), INDICATORS(
														"b14", true,
														Exchange.INDICATORS), INDEXES("b15", true, Exchange.INDEXES),
		CME_ONLYORCS("orcs7", true), ICE_ONLYORCS("orcs8", true), CME_CBOT_NYMEX_COMEX_DELAYED("b8-delayed", false,
				true, Exchange.CME, Exchange.CBOT, Exchange.NYMEX,
				Exchange.COMEX), CME_DELAYED("b8_1-delayed", false, true, Exchange.CME), CBOT_DELAYED("b8_2-delayed",
						false, true, Exchange.CBOT), NYMEX_DELAYED("b8_3-delayed", false, true,
								Exchange.NYMEX), COMEX_DELAYED("b8_4-delayed", false, true,
										Exchange.COMEX), ICE_DELAYED("b9-delayed", false, true, Exchange.ICE),
		INDICATORS_DELAYED("b14-delayed", false, true,
				Exchange.INDICATORS), INDEXES_DELAYED("b15-delayed", false, true, Exchange.INDEXES);

		public final boolean delayed;
		public final String scope;
		public final boolean withOrcs;
		public final Set<Exchange> exchanges;

		/**
		 * Shorthand for the non-delayed constants.
		 */
		Entitlement(String scope, boolean withOrcs, Exchange... exchanges) {
			this(scope, withOrcs, false, exchanges);
		}

		Entitlement(String scope, boolean withOrcs, boolean delayed, Exchange... exchanges) {
			this.delayed = delayed;
			this.scope = scope;
			this.withOrcs = withOrcs;
			// The varargs array is copied into an unmodifiable set, so an empty argument list
			// gives an empty set.
			this.exchanges = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(exchanges)));
		}

		public static Entitlement resolve(Set<Exchange> exchanges, boolean withOrcs, ProviderType type,
				boolean delayed) {
			// Every delayed constant has withOrcs false, so orcs is forced off whenever delayed
			// data is requested; otherwise nothing could match.
			withOrcs = delayed ? false : withOrcs;
			Set<Exchange> filteredExchanges = new HashSet<>();
			// ICE, INDEXES and INDICATORS provider types keep only their own exchange. Other types
			// keep futures exchanges for DXFEED_CME and non-futures ones otherwise. Example:
			// {NASDAQ, NBBO, CME} with type DXFEED keeps {NASDAQ, NBBO}.
			if (type == ProviderType.DXFEED_ICE) {
				for (Exchange ice : exchanges)
					if (ice == Exchange.ICE)
						filteredExchanges.add(ice);
			} else if (type == ProviderType.DXFEED_INDEXES) {
				for (Exchange idx : exchanges)
					if (idx == Exchange.INDEXES)
						filteredExchanges.add(idx);
			} else if (type == ProviderType.DXFEED_INDICATORS) {
				for (Exchange ind : exchanges)
					if (ind == Exchange.INDICATORS)
						filteredExchanges.add(ind);
			} else {
				boolean futures = type == ProviderType.DXFEED_CME;
				for (Exchange exchange : exchanges) {
					if (exchange.futures == futures) {
						filteredExchanges.add(exchange);
					}
				}
			}
			Entitlement best = null;
			int matchedSize = 0;
			// A candidate must be fully covered by the filtered set, and the one covering most
			// exchanges wins, with ties kept by declaration order. Continuing the example with
			// orcs: NTV_WITHORCS scores 1 and NTV_NBBO_WITHORCS scores 2. NTV_EDGX_NBBO_WITHORCS
			// is skipped because it needs EDGX, so NTV_NBBO_WITHORCS is returned. The result is
			// null when nothing fits.
			for (Entitlement entitlement : Entitlement.values()) {
				if (delayed != entitlement.delayed || withOrcs != entitlement.withOrcs) {
					continue;
				}
				if (filteredExchanges.containsAll(entitlement.exchanges)) {
					int matches = CollectionUtils.intersection(filteredExchanges, entitlement.exchanges).size();
					if (matches > matchedSize) {
						matchedSize = matches;
						best = entitlement;
					}
				}
			}
			return best;
		}

		/**
		 * Only three orcs constants add source suffixes. downloadTrades requests one candle series
		 * per suffix, so NTV_EDGX_WITHORCS downloads two series and every other constant downloads
		 * the bare symbol once.
		 */
		public String[] getSymbolSuffixes() {
			switch (this) {
			case EDGX_WITHORCS:
				return new String[] { "&K" };
			case NTV_WITHORCS:
				return new String[] { "&Q" };
			case NTV_EDGX_WITHORCS:
				return new String[] { "&K", "&Q" };
			default:
				return new String[] { "" };
			}
		}
	}

	/**
	 * from is in nanoseconds. The call blocks until the endpoint is connected and every suffix
	 * series has delivered its snapshot. Each candle yields two trade events at VWAP measured in
	 * ticks: one sized by bid volume and one by ask volume.
	 */
	public static List<TimedEvent> downloadTrades(String instrumentExchange, String securityName, double tickSize,
			long from, boolean recordRaw, long connectionTimeMillis, Set<Exchange> entitledExchanges,
			ProviderType type, boolean delayed) throws InterruptedException, IOException {
		Log.info("DxFeed trades download started for " + securityName);
		List<TimedEvent> history = new ArrayList<>();
		Entitlement entitlement = selectEntitlement(instrumentExchange, entitledExchanges, type, delayed);
		String serverAddress = getServerAddress(type, delayed);
		// The build-config login with an empty password is used. For "US" with no matching
		// entitlement, the entitlement is null, and the token is requested with an empty scope.
		String token = requireToken(BuildConfig.feedLogin, "", entitlement, tokenRetryCount);
		// The token rides in the address as a bracketed login property.
		String endpointAddress = serverAddress + "[login=entitle:" + token + "]";
		DXEndpoint endpoint = createEndpoint();
		DXFeed feed = endpoint.connect(endpointAddress).getFeed();
		// Polls every 100 ms. On interrupt the endpoint is closed before the exception is
		// rethrown, so no connection is left open.
		while (endpoint.getState() != DXEndpoint.State.CONNECTED) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				endpoint.close();
				throw e;
			}
		}
		// A failure to open the recording file is only logged, and the download continues without
		// recording.
		FileWriter rawRecorderTmp = null;
		if (recordRaw) {
			try {
				File dir = new File("..//DxFeedRawRecordings//");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Slashes and colons are replaced so the symbol forms one file name; for example
				// "/ES:XCME" becomes "_slash_ES_colon_XCME".
				File recordingFile = new File(dir, "dxfeed_" + connectionTimeMillis + "_"
						+ securityName.replace("/", "_slash_").replace(":", "_colon_") + "_trades.txt");
				rawRecorderTmp = new FileWriter(recordingFile);
				Log.info("Raw trades will be recorded to " + recordingFile.getAbsolutePath());
			} catch (IOException e) {
				Log.error(e.toString());
			}
		}
		// A final copy is needed so the anonymous listener can capture the writer.
		final FileWriter rawRecorder = rawRecorderTmp;
		try {
			for (String suffix : (entitlement == null ? new String[] { "" } : entitlement.getSymbolSuffixes())) {
				String symbol = securityName + suffix;
				Log.info("DxFeed trades download started for " + symbol);
				// Requests one-second candles at price level 0 for the suffixed symbol.
				String candleSymbol = CandleSymbol
						.valueOf(symbol, CandlePeriod.valueOf(1, CandleType.SECOND), CandlePriceLevel.valueOf(0))
						.toString();
				DXFeedTimeSeriesSubscription<Candle> subscription = feed
						.createTimeSeriesSubscription(Candle.class);
				// Converts nanoseconds to milliseconds by dividing by 1,000,000; for example
				// 1,700,000,000,000,000,000 becomes 1,700,000,000,000.
				subscription.setFromTime(from / 1000000);
				// Released by the listener at the first snapshot end or snip, which lets the loop
				// move to the next suffix.
				CountDownLatch worker = new CountDownLatch(1);
				subscription.addEventListener(new DXFeedEventListener<Candle>() {
					// Once set, later candles are ignored, including any remaining in the same
					// batch. The candle carrying the end flag is still added, because done is
					// checked before the flag is applied.
					private boolean done = false;

					@Override
					public void eventsReceived(List<Candle> events) {
						for (Candle candle : events) {
							boolean transactionEnd = false;
							if (EventFlag.SNAPSHOT_END.in(candle.getEventFlags())
									|| EventFlag.SNAPSHOT_SNIP.in(candle.getEventFlags())) {
								transactionEnd = true;
							}
							Log.trace("DxFeed trade received: " + candle.toString());
							if (!done) {
								long timeNanos = TimeUnit.MILLISECONDS.toNanos(candle.getTime());
								// Each candle is written as one raw line; write errors are logged
								// and never stop the download.
								if (recordRaw && rawRecorder != null) {
									synchronized (rawRecorder) {
										try {
											rawRecorder.append(candle.toString()).append(getLineSeparator());
										} catch (IOException e) {
											Log.error(e.toString());
										}
									}
								}
								// Price is VWAP divided by tickSize and keeps fractions; for
								// example VWAP 100.25 with tick 0.25 gives 401.0. Volumes are cast
								// to int, dropping any fraction. The second TradeInfo flag is
								// false for the bid-volume event and true for the ask-volume
								// event.
								TimedTradeCandle askTrade = new TimedTradeCandle(securityName,
										candle.getVWAP() / tickSize, (int) candle.getBidVolume(),
										new TradeInfo(false, false), timeNanos);
								TimedTradeCandle bidTrade = new TimedTradeCandle(securityName,
										candle.getVWAP() / tickSize, (int) candle.getAskVolume(),
										new TradeInfo(false, true), timeNanos);
								history.add(askTrade);
								history.add(bidTrade);
							}
							if (transactionEnd) {
								done = true;
								worker.countDown();
							}
						}
					}
				});
				// Symbols are set only after the listener is attached, so the listener is in place
				// when data for the symbol arrives.
				subscription.setSymbols(new Object[] { candleSymbol });
				try {
					// Waits with no timeout; the finally block clears the subscription even if the
					// wait is interrupted.
					worker.await();
				} finally {
					subscription.clear();
				}
			}
		} finally {
			// The endpoint is closed whether the loop ends normally or with an exception.
			endpoint.close();
		}
		Log.info("DxFeed trades received for " + securityName + "(" + history.size() + ")");
		if (rawRecorder != null) {
			try {
				rawRecorder.flush();
				rawRecorder.close();
			} catch (IOException e) {
				Log.info(e.toString());
			}
		}
		return history;
	}

	/**
	 * Always asks resolve for orcs, which resolve switches off for delayed data. CME and ICE fall
	 * back to their ONLYORCS constant when the best match lacks that exchange. "US" may return
	 * null, and any other string throws.
	 */
	private static Entitlement selectEntitlement(String instrumentExchange, Set<Exchange> entitledExchanges,
			ProviderType type, boolean delayed) {
		Entitlement best = Entitlement.resolve(entitledExchanges, true, type, delayed);
		switch (instrumentExchange) {
		case "CME":
			return best == null || !best.exchanges.contains(Exchange.CME) ? Entitlement.CME_ONLYORCS : best;
		case "ICE":
			return best == null || !best.exchanges.contains(Exchange.ICE) ? Entitlement.ICE_ONLYORCS : best;
		case "US":
			return best;
		default:
			throw new RuntimeException("Unsupported exchange");
		}
	}

	/**
	 * Each call builds fresh ticker, stream and history collectors over the shared scheme and
	 * delivers callbacks on the shared single-thread executor.
	 */
	public static DXEndpoint createEndpoint() {
		QDTicker ticker = QDFactory.getDefaultFactory().createTicker(scheme);
		QDStream stream = QDFactory.getDefaultFactory().createStream(scheme);
		QDHistory history = QDFactory.getDefaultFactory().createHistory(scheme);
		return new DXEndpointImpl(DXEndpoint.Role.FEED, new QDCollector[] { ticker, stream, history })
				.executor(endpointExecutor);
	}

	/**
	 * A configured server override always wins. Delayed data goes to one of two delayed servers,
	 * chosen by whether the type is DXDEMO or DXFEED. Real-time data uses a single authenticated
	 * server.
	 */
	public static String getServerAddress(ProviderType type, boolean delayed) {
		if (AppConfig.serverOverride != null) {
			return AppConfig.serverOverride;
		}
		if (delayed) {
			return (type == ProviderType.DXDEMO || type == ProviderType.DXFEED) ? "delayed8.ec2.dxfeed.com:7902"
					: "delayed9.ec2.dxfeed.com:7903";
		} else {
			return "orcs-auth.ec2.dxfeed.com:7901";
		}
	}

	/**
	 * fromNanos and toNanos are in nanoseconds. The result is depth events, newest first, followed
	 * by BBO quote events in ascending time.
	 */
	public static List<TimedEvent> downloadDepth(String instrumentExchange, String securityName, double tickSize,
			boolean recordRaw, long connectionTimeMillis, long fromNanos, long toNanos,
			Map<String, Integer> realtimePeriodForExchanges, String dxPeriod, Set<Exchange> entitledExchanges,
			ProviderType type, boolean delayed)
			throws InterruptedException, IOException, IllegalStateException, ExecutionException {

		Log.info("DxFeed depth download started for " + securityName);

		Entitlement bestEntitlement = selectEntitlement(instrumentExchange, entitledExchanges, type, delayed);

		String serverAddress = getServerAddress(type, delayed);

		// A negative span is clamped to zero, and minutesAgo rounds up to whole minutes; for
		// example 90 seconds gives 1 full minute plus a remainder, so 2 minutes.
		long nanosAgo = Math.max(0, toNanos - fromNanos);
		long minutesAgo = nanosAgo / TimeUnit.MINUTES.toNanos(1)
				+ (nanosAgo % TimeUnit.MINUTES.toNanos(1) == 0 ? 0 : 1);

		// CME uses GLBX and ICE uses ICE. Otherwise the order sources of all entitled exchanges
		// are used, with NBBO's null and any duplicates dropped.
		OrderSource[] sources = instrumentExchange.equals("CME") ? new OrderSource[] { OrderSource.GLBX }
				: instrumentExchange.equals("ICE") ? new OrderSource[] { OrderSource.ICE }
						: entitledExchanges.stream().map(e -> e.orderSource).filter(s -> s != null).distinct()
								.toArray(OrderSource[]::new);

		// The per-exchange granularity in seconds is formatted first, and a non-empty dxPeriod
		// replaces it.
		String period = formatGranularity(realtimePeriodForExchanges.get(instrumentExchange));
		if (dxPeriod != null && !dxPeriod.isEmpty()) {
			Log.info("Using forced granularity: " + dxPeriod);
			period = dxPeriod;
		}

		CandleSymbol candleSymbol = CandleSymbol.valueOf(securityName + "{=d,gr=" + period + "}");

		// The start is measured back from toNanos in whole minutes, so it can fall up to a minute
		// before fromNanos.
		long fromTime = TimeUnit.NANOSECONDS.toMillis(toNanos) - TimeUnit.MINUTES.toMillis(minutesAgo);
		long tillTime = TimeUnit.NANOSECONDS.toMillis(toNanos);

		// One piece per started day; for example 36 hours gives 2 pieces of 18 hours each. toNanos
		// must exceed fromNanos: an empty range makes dataPieces 0, and the long division below
		// then throws ArithmeticException.
		long dataPieces = Math.round(Math.ceil(1.0D * (tillTime - fromTime) / TimeUnit.DAYS.toMillis(1)));
		long piecePeriod = (tillTime - fromTime) / dataPieces;

		List<List<PriceLevelCandle>> depths = new ArrayList<List<PriceLevelCandle>>();
		List<Quote> quotes = new ArrayList<Quote>();

		Log.info(securityName + " historical data pieces = " + dataPieces);

		List<Future<List<List<PriceLevelCandle>>>> depthFutures = new ArrayList<>();
		List<Future<List<Quote>>> quoteFutures = new ArrayList<>();

		for (int i = 0; i < dataPieces; i++) {
			long from = fromTime + piecePeriod * i;
			// Each end is counted back from tillTime, so the last piece always ends exactly at
			// tillTime. With a span of 10 ms and 3 pieces (piecePeriod 3), the pieces are 0–4, 3–7
			// and 6–10, overlapping by the 1 ms remainder.
			long till = tillTime - piecePeriod * (dataPieces - i - 1);

			Log.info(securityName + " historical data request from - till = " + from + " - " + till);

			depthFutures.add(requestCandlesAsync(serverAddress, bestEntitlement, sources, candleSymbol, from, till));
			// Quotes are fetched only for the real-time DXFEED provider.
			if (type == ProviderType.DXFEED && !delayed) {
				quoteFutures.add(requestQuotesAsync(serverAddress, bestEntitlement, candleSymbol, from, till));
			}
		}
		// Futures are awaited in submission order, and the first failed piece surfaces as an
		// ExecutionException.
		for (Future<List<List<PriceLevelCandle>>> future : depthFutures) {
			depths.addAll(future.get());
		}
		for (Future<List<Quote>> future : quoteFutures) {
			quotes.addAll(future.get());
		}

		List<PriceLevelCandle> candles = depths.stream().flatMap(List::stream).collect(Collectors.toList());
		// Raw depth is recorded in download order, before sorting.
		recordDepth(securityName, recordRaw, connectionTimeMillis, candles);

		// List.sort is stable, so candles with equal timestamps keep the order the server
		// returned.
		candles.sort((c1, c2) -> Long.compare(c1.getTime(), c2.getTime()));
		quotes.sort((c1, c2) -> Long.compare(c1.getTime(), c2.getTime()));

		List<TimedEvent> events = buildDepthCandles(securityName, tickSize, candles);
		Log.info("DxFeed depth download finished for " + securityName + "(" + events.size()
				+ "), adding quotes if any");
		events.addAll(buildQuoteCandles(securityName, tickSize, quotes, type));
		Log.info("Adding quotes for " + securityName + "(total: " + events.size() + "), finished");
		return events;
	}

	/**
	 * Treats each (price, exchange, side) level as a synthetic order in an OrderByOrderBook. An
	 * event is emitted with whatever size the book reports, and a zero-size update for an unknown
	 * level produces nothing.
	 */
	private static List<TimedEvent> buildDepthCandles(String securityName, double tickSize,
			List<PriceLevelCandle> candles) {
		List<TimedEvent> events = new ArrayList<TimedEvent>();
		OrderByOrderBook orders = new OrderByOrderBook();
		HashMap<Integer, Integer> exchangeMap = new HashMap<>();
		for (PriceLevelCandle candle : candles) {
			// A negative size on either side zeroes both sides, so any existing orders at that
			// level are removed.
			if (candle.getAskSize() < 0 || candle.getBidSize() < 0) {
				Log.error("Invalid candle: " + candle);
				candle.setBidSize(0);
				candle.setAskSize(0);
			}
			long timeNanos = TimeUnit.MILLISECONDS.toNanos(candle.getTime());
			// Rounds the price to the nearest tick index.
			int price = (int) Math.round(candle.getPrice() / tickSize);
			OrderSource orderSource = candle.getSource();
			// Sources are numbered from 1 in order of first appearance, and a null source gets 0.
			Integer exchangeId;
			if (orderSource == null) {
				exchangeId = 0;
			} else {
				exchangeId = exchangeMap.get(orderSource.id());
				if (exchangeId == null) {
					exchangeId = exchangeMap.size() + 1;
					exchangeMap.put(orderSource.id(), exchangeId);
				}
			}
			for (boolean isBid : new boolean[] { false, true }) {
				// Packs price, source number and side into one id; for example price 400, source
				// 1, bid gives (8000 + 1) * 2 + 1 = 16003, and the ask gives 16002. Ids stay
				// distinct while there are fewer than 20 source numbers.
				long id = (10 * 2L * price + exchangeId) * 2 + (isBid ? 1 : 0);
				int size = isBid ? candle.getBidSize() : candle.getAskSize();
				long sizeResult;
				if (size > 0) {
					if (orders.hasOrder(id)) {
						sizeResult = orders.updateOrder(id, price, size).toSize;
					} else {
						sizeResult = orders.addOrder(id, isBid, price, size);
					}
				} else {
					if (orders.hasOrder(id)) {
						sizeResult = orders.removeOrder(id);
					} else {
						sizeResult = -1;
					}
				}
				// -1 is the marker for a removal of a level the book never held.
				if (sizeResult != -1) {
					TimedDepthCandle depth = new TimedDepthCandle(securityName, isBid, price, (int) sizeResult,
							timeNanos);
					events.add(depth);
				}
			}
		}
		// Candles arrive in ascending time, so reversing leaves the newest event first.
		Collections.reverse(events);
		return events;
	}

	/**
	 * Each quote yields up to two BBO events, skipping a side whose size is zero. Prices stay
	 * fractional in ticks, times go from milliseconds to nanoseconds, and the input order is kept.
	 */
	private static List<TimedEvent> buildQuoteCandles(String securityName, double tickSize, List<Quote> quotes,
			ProviderType type) {
		List<TimedEvent> events = new ArrayList<TimedEvent>();
		for (Quote qd : quotes) {
			long timeNanos = TimeUnit.MILLISECONDS.toNanos(qd.getTime());
			if (qd.getBidSize() > 0) {
				TimedBboEvent bboUpdate = new TimedBboEvent(securityName, true, qd.getBidPrice() / tickSize,
						qd.getBidSize(), type, timeNanos);
				events.add(bboUpdate);
			}
			if (qd.getAskSize() > 0) {
				TimedBboEvent bboUpdate = new TimedBboEvent(securityName, false, qd.getAskPrice() / tickSize,
						qd.getAskSize(), type, timeNanos);
				events.add(bboUpdate);
			}
		}
		return events;
	}

	/**
	 * When recordRaw is set, each call creates a "_depth.txt" file named by connection time and
	 * symbol. IO errors are logged, not thrown.
	 */
	private static void recordDepth(String securityName, boolean recordRaw, long connectionTimeMillis,
			List<PriceLevelCandle> candles) {
		if (recordRaw) {
			try {
				FileWriter rawRecorder = null;
				File dir = new File("..//DxFeedRawRecordings//");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File recordingFile = new File(dir, "dxfeed_" + connectionTimeMillis + "_"
						+ securityName.replace("/", "_slash_").replace(":", "_colon_") + "_depth.txt");
				rawRecorder = new FileWriter(recordingFile);
				Log.info("Raw depth will be recorded to " + recordingFile.getAbsolutePath());
				for (PriceLevelCandle candle : candles) {
					synchronized (rawRecorder) {
						try {
							rawRecorder.append(candle.toString()).append(lineSeparator);
						} catch (IOException e) {
							Log.error(e.toString());
						}
					}
				}
				rawRecorder.flush();
				rawRecorder.close();
			} catch (IOException e) {
				Log.error(e.toString());
			}
		}
	}

	/**
	 * Runs on threadPool. Inside, a fixed pool with one thread per source requests each source's
	 * candles concurrently over a pooled connection. Results come back in source order, and any
	 * single failure fails the whole piece with a RuntimeException. An empty source array returns
	 * an empty list without connecting.
	 */
	private static Future<List<List<PriceLevelCandle>>> requestCandlesAsync(String address, Entitlement entitlement,
			OrderSource[] sources, CandleSymbol candleSymbol, long from, long till) throws InterruptedException {
		return threadPool.submit(() -> {
			if (sources.length == 0) {
				return Collections.emptyList();
			}
			ExecutorService executor = Executors.newFixedThreadPool(sources.length);
			List<Future<List<PriceLevelCandle>>> futures;
			List<List<PriceLevelCandle>> result;
			try {
				futures = Arrays.stream(sources).map(src -> {
					return executor.submit(() -> {
						// acquire is paired with release in finally, so the reference count drops
						// even when getCandles throws.
						RMIEndpoint endpoint = EndpointPool.acquire(address, entitlement);
						try {
							return endpoint.getClient().getProxy(PriceLevelService.class).getCandles(candleSymbol,
									src.id(), from, till, "DepthClient");
						} finally {
							EndpointPool.release(address, entitlement);
						}
					});
				}).collect(Collectors.toList());
				result = new ArrayList<>(futures.size());
				for (Future<List<PriceLevelCandle>> future : futures) {
					result.add(future.get());
				}
			} catch (ExecutionException e) {
				throw new RuntimeException("Failed to get candles for one of sources", e);
			} finally {
				// shutdownNow in finally stops the per-call pool on both success and failure.
				executor.shutdownNow();
			}
			Log.info("Downloaded "
					+ result.stream().map(c -> c.size()).collect(Collectors.toList())
					+ " candles " + from + " - " + till + " , processing...");
			return result;
		});

	}

	/**
	 * Uses the same pooled connection as candle requests for that address and entitlement.
	 */
	private static Future<List<Quote>> requestQuotesAsync(String address, Entitlement entitlement,
			CandleSymbol candleSymbol, long from, long till) {
		return threadPool.submit(() -> {
			RMIEndpoint endpoint = EndpointPool.acquire(address, entitlement);
			try {
				List<Quote> quotes = endpoint.getClient().getProxy(PriceLevelService.class)
						.getQuotes(candleSymbol, from, till, "DepthClient");
				return quotes;
			} finally {
				EndpointPool.release(address, entitlement);
			}
		});
	}

	/**
	 * Keeps one RMI client connection per (address, entitlement), shared by concurrent requests.
	 * The connection is created on the first acquire and closed when the count falls back to zero.
	 * Every access holds the lock on the map, and the token request and connect run under that
	 * lock, so other acquires and releases wait for them.
	 */
	public static class EndpointPool {

		static class PooledConnection {
			RMIEndpoint endpoint;
			int refCount = 0;

			private PooledConnection() {
			}
		}

		/**
		 * Keys compare by address and entitlement values, so separate pair instances find the same
		 * entry.
		 */
		private static HashMap<ImmutablePair<String, Entitlement>, PooledConnection> connections = new HashMap<>();

		public static RMIEndpoint acquire(String address, Entitlement entitlement) {
			synchronized (connections) {
				// computeIfAbsent records nothing when its function throws, so a failed connect
				// leaves no entry, and the next acquire tries again.
				PooledConnection pooledConnection = connections.computeIfAbsent(
						new ImmutablePair<String, DxFeedUtils.Entitlement>(address, entitlement), pair -> {
							try {
								Log.info("Establishing new connection to " + address + "/" + entitlement);
								// The IOException is wrapped because computeIfAbsent's function
								// cannot throw checked exceptions.
								String token = requireToken(BuildConfig.feedLogin, "", pair.right, tokenRetryCount);
								String endpointAddress = address + "[login=entitle:" + token + "]";
								RMIEndpoint endpoint = RMIEndpoint.newBuilder().withScheme(scheme)
										.withSide(RMIEndpoint.Side.CLIENT).build();
								// Closes the freshly built endpoint if connect fails, then
								// rethrows the failure.
								boolean created = false;
								try {
									endpoint.connect(endpointAddress);
									PooledConnection pc = new PooledConnection();
									pc.endpoint = endpoint;
									created = true;
									return pc;
								} catch (Throwable throwable) {
									Log.error("Exception thrown while establishing connection", throwable);
									throw throwable;
								} finally {
									if (!created) {
										endpoint.close();
									}
								}
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						});
				// Counts both new and reused connections.
				pooledConnection.refCount++;
				return pooledConnection.endpoint;
			}
		}

		/**
		 * Must follow an acquire for the same key. At zero the connection is closed and removed,
		 * so a later acquire reconnects with a fresh token.
		 */
		public static void release(String address, Entitlement entitlement) {
			ImmutablePair<String, Entitlement> key = new ImmutablePair<>(address, entitlement);
			synchronized (connections) {
				PooledConnection connection = connections.get(key);
				connection.refCount--;
				if (connection.refCount <= 0) {
					Log.info("Shutting down connection to " + address + "/" + entitlement);
					connection.endpoint.close();
					connections.remove(key);
				}
			}
		}
	}

	/**
	 * Filled by Gson from the token server's JSON or built locally; code holds a TokenStatus name
	 * as a string.
	 */
	public static class TokenResponse {
		public String code;
		public String token;

		public TokenResponse(String code, String token) {
			this.code = code;
			this.token = token;
		}

		@Override
		public String toString() {
			return "TokenGenerationResponse [code=" + code + ", token=" + token + "]";
		}

	}

	/**
	 * requireToken accepts only OK's name, and fetchToken itself produces OK_FROM_CACHE and
	 * CANNOT_REACH_TOKEN_SERVER.
	 */
	public enum TokenStatus {
		DUPLICATE_SESSION, INVALID_CREDENTIALS, NOT_ALLOWED_BY_LICENSE, INTERNAL_ERROR_LOCK, CANNOT_REACH_TOKEN_SERVER, OK_FROM_CACHE, OK, DXFEED_ABORT;
	}

	/**
	 * Returns null for types rejected by isDxFeedProvider. For dxFeed types the result is "CME"
	 * (exchange XCME or type DXFEED_CME, checked first), then "ICE", otherwise "US". Other
	 * accepted types are looked up in SymbolsMapper, which gives null for unknown symbols.
	 */
	public static String getExchangeFor(InstrumentCoreInfo instrumentInfo) {

		ProviderType type = MultiplatformProvider.parseProviderType(instrumentInfo.type);

		if (!isDxFeedProvider(type)) {
			return null;
		}

		if (type.isDxFeed()) {
			return instrumentInfo.exchange.equals("XCME") || type == ProviderType.DXFEED_CME ? "CME"
					: instrumentInfo.exchange.equals("ICE") || type == ProviderType.DXFEED_ICE ? "ICE" : "US";
		}

		SymbolsMapper.SymbolInfo symbolInfo = SymbolsMapper.getInstance().getSymbolInfo(instrumentInfo);

		return symbolInfo == null ? null : symbolInfo.dxFeedExchange;

	}

	/**
	 * Gate for getExchangeFor: the dxFeed types plus the listed other provider types.
	 */
	public static boolean isDxFeedProvider(ProviderType type) {
		return type == ProviderType.DXFEED || type == ProviderType.DXDEMO || type == ProviderType.DXFEED_CME
				|| type == ProviderType.DXFEED_ICE || type == ProviderType.DXFEED_INDEXES
				|| type == ProviderType.DXFEED_INDICATORS || type == ProviderType.S5 || type == ProviderType.GAIN
				|| type == ProviderType.RITHMIC || type == ProviderType.TRANSACT || type == ProviderType.IQFEED
				|| type == ProviderType.XTRADER || type == ProviderType.CQG || type == ProviderType.IB;
	}

	/**
	 * Turns seconds into a period string: 30 gives "30s", 120 gives "2m". Values like 90, zero,
	 * negative or null fall back to "5m".
	 */
	private static String formatGranularity(Integer g) {
		String defaultValue = "5m";
		if (g == null) {
			return defaultValue;
		}
		if (0 < g && g < 60) {
			return g + "s";
		}
		if (g >= 60 && (g % 60) == 0) {
			return (g / 60) + "m";
		}
		return defaultValue;
	}

	/**
	 * Lets trades, depth and BBO events share lists; every implementation here stores nanoseconds.
	 */
	public static interface TimedEvent {

		long getTime();

	}

	public static class TimedBboEvent extends DxFeedBboEvent implements TimedEvent {

		/**
		 * Nanoseconds, converted from the quote's millisecond time.
		 */
		final public long time;

		public TimedBboEvent(String symbol, boolean isBid, double price, long size, ProviderType providerType,
				long time) {
			super(symbol, isBid, price, size, providerType);
			this.time = time;
		}

		@Override
		public long getTime() {
			return time;
		}

		@Override
		public String toString() {
			return "DxFeedBboEventTimed [time=" + time + ", alias=" + alias + ", isBid=" + isBid + ", price="
					+ price + ", size=" + size + ", providerType=" + providerType + "]";
		}

	}

	public static class TimedTradeCandle extends TradeEvent2 implements TimedEvent {

		/**
		 * Nanoseconds, converted from the candle's millisecond time.
		 */
		public final long time;

		public TimedTradeCandle(String alias, double price, int size, TradeInfo info, long time) {
			super(alias, price, size, info);
			this.time = time;
		}

		public long getTime() {
			return time;
		}

		@Override
		public String toString() {
			return "TradeCandle [time=" + time + ", alias=" + alias + ", price=" + price + ", size=" + size + ", tradeInfo="
					+ info + "]";
		}

	}

	public static class TimedDepthCandle extends DepthEventAliased implements TimedEvent {

		/**
		 * UNIX time in nanoseconds
		 */
		public final long time;

		public TimedDepthCandle(String alias, boolean isBid, int price, int size, long time) {
			super(alias, isBid, price, size);
			this.time = time;
		}

		public long getTime() {
			return time;
		}

		@Override
		public String toString() {
			return "DepthCandle [time=" + time + ", alias=" + alias + ", isBid=" + isBid + ", price=" + price + ", size="
					+ size + "]";
		}

	}

	/**
	 * Returns the separator cached at class load.
	 */
	public static String getLineSeparator() {
		return lineSeparator;
	}

}
