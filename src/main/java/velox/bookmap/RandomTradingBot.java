/*
 * Runs a bot that keeps sending and cancelling orders on one instrument. Delays and sizes are
 * picked from integer lists read from two files, and prices are drawn around the last trade price.
 * Each tick chooses cancel or send with a probability that rises with the number of active orders,
 * then schedules the next tick after a random delay until disconnect. The four bookkeeping maps
 * are only ever touched on a single-thread executor: every access is posted there, and
 * scheduler-side callers block on the returned future.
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

public class RandomTradingBot implements Session2 {

	private final ExecutorService orderExecutor = Executors.newSingleThreadExecutor();
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private Map<Long, Layer1OrderAdapter> clientsById = new HashMap<>();
	private java.util.Random random = new java.util.Random();
	private OrderRouter exchange;
	private long clientId;
	private long symbolId;
	private boolean finished = false;
	private double priceScale;
	private double spread;
	private double sizeScale;
	private double arrivalRate;
	private Integer[] delays;
	private Integer[] sizes;
	private double midPrice;
	private long tickCount = 0;
	private long maxOrders;
	private Map<Long, String> orderIdToUuid;
	private Map<String, Long> uuidToOrderId;
	private Map<Long, Long> clientOrderIdToOrderId;
	private Map<Long, Long> orderIdToClientOrderId;
	private AtomicInteger orderIdCounter = new AtomicInteger(1);
	private boolean stopped;
	private double baseProbability;
	private double decay;
	private long target;
	private boolean debug;

	public RandomTradingBot(long clientId, double priceScale, double arrivalRate, double sizeScale, double spread,
			double seedPrice, long target, long maxOrders, double ignored, long symbolId, OrderRouter exchange,
			String delaysFile, String sizesFile, boolean debug) {

		this.exchange = exchange;
		this.priceScale = priceScale;
		this.arrivalRate = arrivalRate;
		this.sizeScale = sizeScale;
		this.spread = spread;
		this.clientId = clientId;
		this.symbolId = symbolId;
		this.midPrice = seedPrice;
		this.maxOrders = maxOrders;
		this.target = target;
		this.debug = debug;

		// Equals the logistic in tick when no orders are active: with decay 5/target, f(0) =
		// 1/(1+e^5) ≈ 0.0067, which makes the rescaled cancel probability exactly 0 at zero
		// orders.
		baseProbability = 1 / (1 + Math.pow(Math.E, 5));
		decay = 5.0 / target;

		Log.info("f0 = " + baseProbability);

		// The maps are created on the executor thread, and because its tasks run in order, they
		// exist before any task that uses them.
		orderExecutor.execute(() -> {
			this.uuidToOrderId = new HashMap<>();
			this.orderIdToUuid = new HashMap<>();
			this.clientOrderIdToOrderId = new HashMap<>();
			this.orderIdToClientOrderId = new HashMap<>();
		});

		LinkedList<Integer> _delays = new LinkedList<>();
		LinkedList<Integer> _sizes = new LinkedList<>();

		// Reads one integer per line. A non-numeric line throws NumberFormatException, and an
		// empty file leaves the array empty, which makes the random pick in tick throw.
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(delaysFile)))) {
			String line;

			while ((line = reader.readLine()) != null) {
				_delays.add(Integer.parseInt(line));
			}
		} catch (IOException e) {
			throw new RuntimeException("should not happen", e);
		}

		delays = _delays.toArray(new Integer[_delays.size()]);

		try (BufferedReader reader = new BufferedReader(new FileReader(new File(sizesFile)))) {
			String line;

			while ((line = reader.readLine()) != null) {
				int size = Integer.parseInt(line);
				if (size == 0) {
					Log.info("size");
				}
				_sizes.add(size);
			}
		} catch (IOException e) {
			throw new RuntimeException("should not happen", e);
		}

		sizes = _sizes.toArray(new Integer[_sizes.size()]);

		for (ClientDirectory.ClientEntry client : exchange.getInstruments()) {
			clientsById.put(client.id, new Layer1OrderAdapter(client.id, clientId, client.name,
					new Layer1ApiDataListener() {

						@Override
						public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
							// Each trade price becomes the new centre for randomPrice.
							midPrice = price;
						}

						@Override
						public void onMarketMode(String alias, MarketMode marketMode) {
						}

						@Override
						public void onDepth(String alias, boolean isBid, int price, int size) {
						}
					}, new Layer1ApiTradingListener() {

						@Override
						public void onStatus(StatusInfo status) {
						}

						@Override
						public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
							OrderStatus status = orderInfoUpdate.status;
							// Only cancelled or filled orders trigger cleanup, and that cleanup is
							// posted to the executor like every other map access.
							if (status == OrderStatus.CANCELLED || status == OrderStatus.FILLED) {
								orderExecutor.execute(() -> {
									long orderId = uuidToOrderId.remove(orderInfoUpdate.orderId);
									long clientOrderId = clientOrderIdToOrderId.remove(orderId);
									orderIdToUuid.remove(orderId);
									orderIdToClientOrderId.remove(clientOrderId);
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
		exchange.connectAll(clientId, new OrderEventHandler() {

			@Override
			public void onAdded(long instrumentId, boolean isBid, long price, long size, OrderRequest reason) {
				// A failed request is only logged and is not forwarded to the adapter.
				if (reason.getContext().succeeded) {
					if (reason.getClientId() == clientId) {
						// For the bot's own orders, records the pairing of client order id and
						// order id, which activeOrderCount and randomActiveOrderId read.
						orderExecutor.execute(() -> {
							long orderId = reason.getOrderId();
							long clientOrderId = reason.getClientOrderId();
							clientOrderIdToOrderId.put(clientOrderId, orderId);
							orderIdToClientOrderId.put(orderId, clientOrderId);
						});
					}

					clientsById.get(instrumentId).onAdded(instrumentId, isBid, price, size, reason);
				} else {
					Log.error("something wrong on send");
				}
			}

			@Override
			public void onChanged(long instrumentId, long orderId, long fromPrice, long toPrice, OrderRequest reason) {
				if (reason.getContext().succeeded) {
					clientsById.get(instrumentId).onChanged(instrumentId, orderId, fromPrice, toPrice, reason);
				} else {
					Log.error("something wrong on replace");
				}
			}

			@Override
			public void onRemoved(long instrumentId, long orderId, OrderRequest reason) {
				if (reason.getContext().succeeded) {
					clientsById.get(instrumentId).onRemoved(instrumentId, orderId, reason);
				} else {
					Log.error("something wrong on cancel");
				}
			}
		}, new UpdateListener() {

			@Override
			public void onUpdate(OrderBook2 event) {
				clientsById.get(event.getId()).attachBook(event);
			}
		});

		exchange.resetInstance(clientId, symbolId);

		// The first tick runs at once on the scheduler thread, and each tick schedules the next
		// one.
		scheduler.execute(() -> {
			tick();
		});
	}

	/**
	 * Worked numbers with target 10: 0 active orders gives fx ≈ 0.0067 = y0, so zx = 0 and the
	 * tick always sends. 10 active gives fx = 0.5 and zx ≈ 0.497. 20 active gives fx ≈ 0.9933 and
	 * zx ≈ 0.9933.
	 */
	private void tick() {

		tickCount++;
		double rnd = random.nextDouble();
		double x1 = target;
		double x = activeOrderCount();
		double y0 = baseProbability;
		double r0 = decay;

		// logistic cancel probability, growing as the number of active orders exceeds the target
		double fx = 1 / (1 + Math.pow(Math.E, -r0 * (x - x1)));
		// Rescales so that zx is 0 at zero active orders and approaches 1 as the count grows.
		double zx = (fx - y0)/(1 - y0);

		String op;
		if (rnd < zx) {
			cancelRandomOrder();
			op = "cancel";
		} else {
			sendRandomOrder();
			op = "send";
		}

		if (debug) {
			Log.info("rnd=" + rnd);
			Log.info("x0=" + fx);		
			Log.info("x=" + fx);
			Log.info("fx=" + fx);
			Log.info("zx=" + zx);
			Log.info("operation=" + op);
		}

		// The delay is a uniform pick from the file's values, in milliseconds. Once stopped is
		// set, no further tick is scheduled.
		int delay = delays[random.nextInt(delays.length)];
		if (!stopped) {
			scheduler.schedule(() -> {
				tick();
			}, delay, TimeUnit.MILLISECONDS);
		}
	}

	private void cancelRandomOrder() {

		// A pick of 0 means there are no active orders, so a new order is sent instead.
		if (randomActiveOrderId() != 0) {
			exchange.onRemoved(symbolId, randomActiveOrderId(), new OrderRequest(clientId));
		} else {
			sendRandomOrder();
		}
	}

	/**
	 * The new order's client order id comes from submitNewOrder, which blocks until the executor
	 * has registered it.
	 */
	private void sendRandomOrder() {
		exchange.onAdded(symbolId, random.nextBoolean(), randomPrice(symbolId), randomSize(),
				new OrderRequest(submitNewOrder(), clientId));
	}

	private long submitNewOrder() {
		try {
			return orderExecutor.submit(() -> {
				// The counter starts at 1 and is incremented before use, so the first id issued is
				// 2. Each id gets a fresh UUID, which is registered with the instrument's adapter
				// and stored in both directions.
				long orderId = orderIdCounter.incrementAndGet();
				String uuid = UUID.randomUUID().toString();
				clientsById.get(symbolId).registerClientOrderId(orderId, uuid);
				uuidToOrderId.put(uuid, orderId);
				orderIdToUuid.put(orderId, uuid);
				return orderId;
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException("Exception on botExecutor.submit", e);
		}
	}

	private long randomSize() {
		// Uniform pick from the file's sizes.
		return sizes[random.nextInt(sizes.length)];
	}

	private long randomPrice(long instrumentId) {
		// Cauchy-distributed around midPrice: tan(π(u−0.5)) for a uniform u is a standard Cauchy
		// draw, scaled here by priceScale. For example, u = 0.75 gives tan(π/4) = 1, so the price
		// is midPrice + priceScale, and u = 0.5 gives midPrice itself. The argument is not used.
		return Math.round(midPrice + priceScale * Math.tan(Math.PI * (random.nextDouble() - 0.5)));
	}

	private int activeOrderCount() {
		try {
			// Counts the entries of orderIdToClientOrderId on the executor and returns the count
			// through the blocking future.
			return orderExecutor.submit(() -> {
				return orderIdToClientOrderId.size();
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException("Exception on botExecutor.submit", e);
		}
	}

	/**
	 * Picks an order id uniformly at random by walking the key set to a random index on the
	 * executor thread, and returns 0 when there are none.
	 */
	private long randomActiveOrderId() {
		try {
			return orderExecutor.submit(() -> {

				Set<Long> set = orderIdToClientOrderId.keySet();
				int size = set.size();
				if (size > 0) {
					int index = new Random().nextInt(size);
					int i = 0;
					for (long o : set) {
						if (i == index) {
							return o;
						}
						i++;
					}
				}
				return 0L;
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException("Exception on botExecutor.submit", e);
		}
	}

	@Override
	public void disconnect() {
		// Stops future scheduling only; a tick that is already scheduled still runs once.
		stopped = true;
		exchange.applyPosition(clientId, symbolId);
	}

	@Override
	public boolean isConnected() {
		return finished;
	}

	@Override
	public long getStatus() throws InterruptedException, ExecutionException {

		// Server time from the adapter of the traded instrument.
		return clientsById.get(symbolId).getServerTime();
	}
}
