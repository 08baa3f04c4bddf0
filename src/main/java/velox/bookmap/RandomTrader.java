/*
 * Runs a bot that, once a second, randomly adds, changes or removes orders on one instrument
 * through the router until a set duration has passed. The constructor wraps every instrument in an
 * adapter with empty listeners. It then connects handlers that forward events to the matching
 * adapter and track this client's live order ids, resets the instance, and starts the timer. The
 * timer thread and the router callbacks share activeOrderIds, which is guarded by locking on the
 * trader.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;

public class RandomTrader implements Session2 {

	private Map<Long, Layer1OrderAdapter> clientsById = new HashMap<>();
	/**
	 * Ids of this client's orders that have been reported added and not yet removed. It is touched
	 * only while holding the trader's lock.
	 */
	private java.util.HashSet<Long> activeOrderIds = new HashSet<>();
	private java.util.Random random = new java.util.Random();
	private OrderRouter exchange;
	private long clientId;
	private long symbolId;
	private boolean finished = false;
	private final Timer timer = new Timer();

	public RandomTrader(long clientId, long priceRandomness, long addOrderW, long changeOrderW, long removeOrderW,
			long symbolId, long sizeMax, OrderRouter exchange, long duration) {

		this.exchange = exchange;
		this.clientId = clientId;
		this.symbolId = symbolId;
		for (ClientDirectory.ClientEntry client : exchange.getInstruments()) {

			clientsById.put(client.id, new Layer1OrderAdapter(client.id, clientId, client.name,
					new Layer1ApiDataListener() {

						@Override
						public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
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
						}

						@Override
						public void onOrderExecuted(ExecutionInfo executionInfo) {
						}

						@Override
						public void onBalance(BalanceInfo balanceInfo) {
						}
					}));
		}

		// Supplies client order ids for new orders, starting at 1 and rising by one per add.
		AtomicInteger i = new AtomicInteger(1);
		exchange.connectAll(clientId, new OrderEventHandler() {

			@Override
			public void onAdded(long instrumentId, boolean isBid, long price, long size, OrderRequest reason) {

				clientsById.get(instrumentId).onAdded(instrumentId, isBid, price, size, reason);

				// Only this client's orders are tracked, so change and remove requests pick among
				// the bot's own orders.
				if (reason.getClientId() == clientId) {
					synchronized (RandomTrader.this) {
						activeOrderIds.add(reason.getOrderId());
					}
				}
			}

			@Override
			public void onChanged(long instrumentId, long orderId, long fromPrice, long toPrice, OrderRequest reason) {
				clientsById.get(instrumentId).onChanged(instrumentId, orderId, fromPrice, toPrice, reason);
			}

			@Override
			public void onRemoved(long instrumentId, long orderId, OrderRequest reason) {

				clientsById.get(instrumentId).onRemoved(instrumentId, orderId, reason);
				if (reason.getClientId() == clientId) {
					synchronized (RandomTrader.this) {
						activeOrderIds.remove(orderId);
					}
				}
			}
		}, new UpdateListener() {

			@Override
			public void onUpdate(OrderBook2 event) {

				// The book's id is used as the instrument key into the adapters.
				clientsById.get(event.getId()).attachBook(event);
			}
		});

		exchange.resetInstance(clientId, symbolId);

		long start = System.currentTimeMillis();

		// The first run comes after one second and then one runs every second, all on the timer's
		// single thread.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				// Draws a value from 0 to 3599 and compares it against cumulative weights. For
				// example, add 1200, change 1200 and remove 600 mean that 0–1199 adds, 1200–2399
				// changes, 2400–2999 removes, and 3000–3599 does nothing on this run.
				int operation = random.nextInt(3600);
				if (operation < addOrderW) {

					exchange.onAdded(symbolId, random.nextBoolean(), randomPrice(symbolId),
							1 + random.nextInt((int) sizeMax), new OrderRequest(i.getAndIncrement(), clientId));

				} else if (operation < addOrderW + changeOrderW) {

					exchange.onChanged(symbolId, randomActiveOrderId(), randomPrice(symbolId),
							1 + random.nextInt((int) sizeMax), new OrderRequest(0, clientId));

				} else if (operation < addOrderW + changeOrderW + removeOrderW) {

					exchange.onRemoved(symbolId, randomActiveOrderId(), new OrderRequest(0, clientId));
				}

				// Once duration milliseconds have passed since start, the task cancels itself and
				// marks the bot finished.
				if (start + duration < System.currentTimeMillis()) {
					Log.info("Bot finished clientId = " + clientId);
					cancel();
					finished = true;
				}
			}

			// The argument is the symbolId from the callers and selects the adapter. With low 100,
			// high 104 and priceRandomness 10: from = 90 and diff = 104 + 50 − 90 = 64, so the
			// price falls in 90..153. With an empty ask side, high becomes 100 and the range
			// becomes 90..149. The lower end never goes below 1.
			private long randomPrice(long clientId) {

				PriceBounds bid;
				try {
					bid = clientsById.get(clientId).getBestQuotes();
				} catch (InterruptedException | ExecutionException e) {
					throw new RuntimeException("exception on getRandomPrice ", e);
				}
				// an empty ask side is reported as Integer.MAX_VALUE
				long high = bid.high == Integer.MAX_VALUE ? bid.low : bid.high;
				long diff = high - bid.low;
				if (diff < 0) {
					throw new RuntimeException("getRandomPrice diff < 0 | diff = " + diff);
				}
				long from = bid.low - priceRandomness;
				if (from <= 0) {
					from = 1;
				}

				diff = (high + 50) - from;

				return from + random.nextInt((int) diff);
			}

			// Picks a uniformly random tracked id by walking the set to a random index, and
			// returns 0 when none are tracked; that value is passed on to the router as is.
			private long randomActiveOrderId() {

				synchronized (RandomTrader.this) {
					int size = activeOrderIds.size();
					if (size > 0) {
						int index = new Random().nextInt(size);
						int i = 0;
						for (long o : activeOrderIds) {
							if (i == index) {
								return o;
							}
							i++;
						}
						return 0;
					}
					return 0;
				}
			}
		}, 1000, 1000);
	}

	@Override
	public void disconnect() {
		// Stops further timer runs before the router applies the client's position.
		timer.cancel();
		exchange.applyPosition(clientId, symbolId);
	}

	@Override
	public boolean isConnected() {
		return finished;
	}

	@Override
	public long getStatus() throws InterruptedException, ExecutionException {

		// Reads the server time from the adapter stored under instrument id 1.
		return clientsById.get(1L).getServerTime();
	}
}
