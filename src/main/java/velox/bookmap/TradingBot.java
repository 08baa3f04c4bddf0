/*
 * Drives a randomized order flow through an OrderRouter2. A self-rescheduling tick on the
 * scheduler thread either places a random order or cancels a random active one. The four id maps
 * are touched only inside tasks on the single-thread executor, and callers block on get() when
 * they need an answer. Gateway callbacks record placed orders, the trading listener drops finished
 * ones, and trades update lastPrice, which prices the next order.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;

public final class TradingBot implements AsyncResult {

	/**
	 * One worker thread owns the id maps. Its tasks run in submission order, which keeps the
	 * map-creating task ahead of every later access.
	 */
	final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	Map<Long, OrderSession> botsById = new HashMap<>(); // key=instrument id
	private Random random = new Random();
	private OrderRouter2 gateway;
	private long clientId;
	private long botId;
	private boolean ready = false;

	//params:
	private double volatility; // scale of the order price spread around the last market price
	private Integer[] delays; // delays between ticks, in ms
	private Integer[] sizes;
	double lastPrice; // last market price, used to place orders

	private long tickCount = 0;

	Map<Long, String> uuidByOrderId; // generated order id => order alias
	Map<String, Long> orderIdByUuid; // order alias => generated order id
	Map<Long, Long> orderIdByClientId; // client order id => order id
	Map<Long, Long> clientIdByOrderId; // order id => client order id

	private AtomicInteger orderIdCounter = new AtomicInteger(1); //order ids generator
	private boolean stopped;
	private double baseProbability; //active orders limiter: base probability
	private double rateFactor; //active orders limiter: rate factor
	private long targetPosition; //active orders limiter: target number of active orders
	private boolean verbose; //verbose logging

	public TradingBot(
			long clientId, 
			double volatility, 
			double params_p,
			double params_q,
			double params_a,
			double initialPrice, 
			long targetPosition,
			long activeOrdersCap,
			long botId, 
			OrderRouter2 gateway, 
			String delaysFile, 
			String sizesFile,
			boolean verbose) {
		this.gateway = gateway;
		this.volatility = volatility;
		this.clientId = clientId;
		this.botId = botId;
		this.lastPrice = initialPrice;
		this.targetPosition = targetPosition;
		this.verbose = verbose;
		
		// Equals the logistic value at zero active orders, where the exponent is rateFactor *
		// targetPosition = 5. So tick's cancel probability starts at exactly zero.
		this.baseProbability = 1. / (1. + Math.pow(Math.E, 5.));
		
		// Makes the logistic exponent span 5 between zero and targetPosition active orders; with
		// targetPosition 100 this is 0.05.
		this.rateFactor = 5. / targetPosition;
		
		Log.info("f0 = " + baseProbability);
		
		// Creating the maps as an executor task orders their creation before any later executor
		// task that reads them.
		executor.execute(()->{
			this.orderIdByUuid = new HashMap<>();
			this.uuidByOrderId = new HashMap<>();
			this.orderIdByClientId = new HashMap<>();
			this.clientIdByOrderId = new HashMap<>();
		});

		{
			LinkedList<Integer> acc = new LinkedList<>();
			// Each line must hold one integer, or NumberFormatException is thrown; read failures
			// are rethrown unchecked. The file needs at least one line, because tick draws with
			// random.nextInt(delays.length).
			try (BufferedReader br = new BufferedReader(new FileReader(new File(delaysFile)))) {
				String line;
				while ((line = br.readLine()) != null) {
					acc.add(Integer.parseInt(line));
				}
			} catch (IOException e) {
				throw new RuntimeException("should not happen", e);
			}
			this.delays = acc.toArray(new Integer[acc.size()]);
		}

		{
			LinkedList<Integer> acc = new LinkedList<>();
			// Uses the same one-integer-per-line format. sendOrder draws entries uniformly, so a
			// repeated value weights that size; a zero is only logged and is still kept.
			try (BufferedReader br = new BufferedReader(new FileReader(new File(sizesFile)))) {
				String line;
				while ((line = br.readLine()) != null) {
					int parseInt = Integer.parseInt(line);
					if(parseInt==0)Log.info("size");
					acc.add(parseInt);
				}
			} catch (IOException e) {
				throw new RuntimeException("should not happen", e);
			}
			this.sizes = acc.toArray(new Integer[acc.size()]);
		}

		// Each instrument gets its own session, but every session shares this bot's lastPrice and
		// id maps.
		for (InstrumentCatalog.Instrument instrument : gateway.getInstruments()) {
			botsById.put(instrument.id, new OrderSession(instrument.id, clientId, instrument.symbol, new Layer1ApiDataListener() {
				@Override
				public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
					// A trade on any instrument overwrites lastPrice, which centres the next
					// sendOrder price.
					lastPrice = price;
				}

				@Override
				public void onMarketMode(String alias, MarketMode mode) {
				}

				@Override
				public void onDepth(String alias, boolean isBid, int price, int size) {
				}

			}, new Layer1ApiTradingListener() {

				private TradingBot owner = TradingBot.this;

				@Override
				public void onStatus(StatusInfo status) {
				}

				@Override
				public void onOrderUpdated(OrderInfoUpdate orderUpdate) {
					OrderStatus status = orderUpdate.status;
					// Only cancelled or filled updates release an order's entries; any other
					// status keeps it counted by activeOrderCount.
					if (status == OrderStatus.CANCELLED || status == OrderStatus.FILLED) {
						owner.executor.execute(() -> {
							// Each removed value is the key for the next removal, all in one
							// executor task. If an entry is absent, unboxing the null throws
							// inside the task and the remaining removals are skipped.
							long clientOrderId = owner.orderIdByUuid.remove(orderUpdate.orderId);
							long orderId = owner.orderIdByClientId.remove(clientOrderId);
							owner.uuidByOrderId.remove(clientOrderId);
							owner.clientIdByOrderId.remove(orderId);
						});
					}
				}

				@Override
				public void onOrderExecuted(ExecutionInfo executionInfo) {
				}

				@Override
				public void onBalance(BalanceInfo balanceInfo) {
				}

			}));
		}

		// connect
		gateway.connect(clientId, new OrderGateway() {
			private long expectedClientId = clientId;
			private TradingBot bot = TradingBot.this;

			@Override
			public final void placeOrder(long instrumentId, boolean isBid, long price, long size, OrderKey key) {
				// A failed connection result drops the request with only an error log; moveOrder
				// and cancelOrder open with the same guard.
				if (key.connection.ok == false) {
					Log.error("something wrong on send");
					return;
				}
				// Only keys with this bot's client id record the id pair. getClientId throws first
				// if the key's client id is zero.
				if (key.getClientId() == expectedClientId) {
					bot.executor.execute(() -> {
						long orderId = key.getOrderId();
						long clientOrderId = key.getClientOrderId();
						bot.orderIdByClientId.put(clientOrderId, orderId);
						bot.clientIdByOrderId.put(orderId, clientOrderId);
					});
				}
				// The forward happens for every key that passes the connection check and is not
				// queued behind the recording task.
				bot.botsById.get(instrumentId).placeOrder(instrumentId, isBid, price, size, key);
			}

			@Override
			public final void moveOrder(long instrumentId, long orderId, long price, long size, OrderKey key) {
				if (key.connection.ok == false) {
					Log.error("something wrong on replace");
					return;
				}
				bot.botsById.get(instrumentId).moveOrder(instrumentId, orderId, price, size, key);
			}

			@Override
			public final void cancelOrder(long instrumentId, long orderId, OrderKey key) {
				if (key.connection.ok == false) {
					Log.error("something wrong on cancel");
					return;
				}
				bot.botsById.get(instrumentId).cancelOrder(instrumentId, orderId, key);
			}
		}, new MessageHandler2() {
			@Override
			public void handle(OrderBook2 book) {
				botsById.get(book.instrumentId).updateDepth(book);
			}
		});
		
		gateway.sendDepth(clientId, botId);

		// The first tick runs at once on the scheduler thread, and each tick then schedules its
		// successor.
		scheduler.execute(() -> { tick(); });
		
	}

	private void tick() {

		tickCount += 1;
		
		double rnd = random.nextDouble();
		
		long n0 = this.targetPosition;
		int n = this.activeOrderCount();
		
		// logistic limiter on the number of active orders
		double x0 = 1./( 1. + Math.pow(Math.E, -rateFactor*(n - n0)) );
		double x = x0;
		
		double fx = x;
		// Rescales the logistic so zx is 0 at zero active orders and approaches 1 as the count
		// grows. With n equal to targetPosition, x is 0.5 and zx ≈ (0.5 - 0.0067) / 0.9933 ≈
		// 0.497.
		double zx = ( fx - this.baseProbability ) / ( 1 - this.baseProbability );
		
		String operation; //for verbose logs
		
		// With probability zx the tick tries a cancel, falling back to a send when no order is
		// active. In that fallback, operation still reads cancel.
		if (rnd < zx) {
			
			//is there orders to cancel?
			long randomActiveOrderId = randomActiveOrderId();
			if(randomActiveOrderId!=0) {
				this.gateway.cancelOrder(botId, randomActiveOrderId(), new OrderKey(clientId));
			}
			else {
				sendOrder();
			}
			
			operation = "cancel";
		}
		else {
			sendOrder();
			operation = "send";
		}
		
		if(verbose) {
			Log.info("rnd=" + rnd);
			Log.info("x0=" + x0);
			Log.info("x=" + x);
			Log.info("fx=" + fx);
			Log.info("zx=" + zx);
			Log.info("operation=" + operation);
		}
		
		// Every delay entry is equally likely. Once stopped is set, the current tick finishes but
		// schedules no successor.
		int delay = delays[random.nextInt(delays.length)];
		if(!stopped)scheduler.schedule(() -> { tick(); }, delay, TimeUnit.MILLISECONDS);
	}

	private void sendOrder() {
		// The offset is volatility * tan(pi * (u - 0.5)) for uniform u, a heavy-tailed spread
		// centred on lastPrice. For example, u = 0.75 gives tan(pi/4) = 1, so the price is
		// lastPrice + volatility, rounded to a long.
		this.gateway.placeOrder(
				botId, 
				random.nextBoolean(),

				// input and output prices are long, but calculated
				// with double precision
				Math.round(lastPrice + volatility * Math.tan(Math.PI * (random.nextDouble() - 0.5))),

				sizes[random.nextInt(sizes.length)],

				new OrderKey(nextOrderId(), clientId));
	}

	/**
	 * On the executor, allocates an id and a fresh UUID alias and registers the alias with the
	 * bot's session and both alias maps, while the caller waits for the id. The counter increments
	 * before use, so the first id is 2.
	 */
	private long nextOrderId() {
		try {
			return executor.submit(() -> {
				long orderId = this.orderIdCounter.incrementAndGet();
				String uuid = UUID.randomUUID().toString(); 

				this.botsById.get(botId).registerAlias(orderId, uuid);
				this.orderIdByUuid.put(uuid, orderId);
				this.uuidByOrderId.put(orderId, uuid);

				return orderId;
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException("Exception on botExecutor.submit", e);
		}
	}

	/**
	 * Counts recorded order pairs, so an order is active from the gateway's placeOrder callback
	 * until a cancelled or filled update.
	 */
	private int activeOrderCount() {
		try {
			return executor.submit(() -> {
				return this.clientIdByOrderId.size();
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException("Exception on botExecutor.submit", e);
		}
	}

	/**
	 * Picks a uniform index into the key set and walks the iterator to it. A result of 0 means
	 * none; a recorded key cannot be 0, because getOrderId throws on zero.
	 */
	private long randomActiveOrderId() {
		try {
			return executor.submit(() -> {
				
				Set<Long> keySet = clientIdByOrderId.keySet();
				int size = keySet.size();
				
				if(size>0) {
					int ii = new Random().nextInt(size);
					int i = 0;
					for(Long l:keySet) {
						if(i++==ii)return l;
					}
				}
				
				return 0L;
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException("Exception on botExecutor.submit", e);
		}
	}

	@Override
	public void stop() {
		this.stopped=true;
		gateway.subscribe(clientId, botId);
	}

	@Override
	public boolean isDone() {
		return false;
	}

	/**
	 * Reads the depth hash of the session for botId directly, without waiting on the executor or
	 * for the bot to stop.
	 */
	@Override
	public long getResult() throws InterruptedException, ExecutionException {
		return botsById.get(botId).depthHash();
	}
	
	
}
