/*
 * Connects the matching engine to the Layer1 listeners. It keeps its own book, turns placed,
 * amended and cancelled events into trade and depth notifications, and tracks orders whose client
 * id equals accountId. For those it keeps an OrderInfoBuilder per client order id and reports
 * updates, executions and a running position status. Four maps link client order ids, string ids
 * and engine ids; forgetOrder drops all links once an order is filled, cancelled or rejected. Stop
 * orders are held locally until a trade reaches the stop, then sent as limit orders through the
 * stored exchange handler.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * An adapter that is used to convert bookmap commands to exchange commands and
 * construct bookmap responses from exchange response.
 * 
 */
public class Layer1OrderAdapter extends AbstractOrderProcessor {
	private Layer1ApiDataListener dataListener;
	private Layer1ApiTradingListener tradingListener;
	/**
	 * Keyed by client order id with the engine order id as value; internalIdByExternal holds the
	 * reverse mapping.
	 */
	private Map<Long, Long> externalIdByInternal;
	private Map<Long, Long> internalIdByExternal;
	/**
	 * Client order id to string order id; internalIdByClientId holds the reverse.
	 */
	private Map<Long, String> clientOrderIds;
	private Map<String, Long> internalIdByClientId;
	/**
	 * Per-client-order state as last reported to the trading listener; applyOwnFill also sums
	 * working sizes from it.
	 */
	private Map<Long, OrderInfoBuilder> orderBuilders;
	private String symbol;
	private long accountId;
	/** Own stop orders not triggered yet: held here, sent to the exchange when a trade reaches the stop price. */
	private final Set<Long> heldStops = new HashSet<>();
	/**
	 * Set by holdStopOrder and used by releaseStop, so a stop can only be released after
	 * holdStopOrder has run.
	 */
	private OrderEventHandler exchange;
	/**
	 * position, volume, averagePrice and realizedPnl are fed only by own fills: signed position,
	 * total filled size, average entry price (NaN while flat) and realized profit.
	 */
	private int position;
	private int volume;
	private double averagePrice = Double.NaN;
	private double realizedPnl;

	public Layer1OrderAdapter(long instanceId, long accountId, String symbol, Layer1ApiDataListener dataListener,
			Layer1ApiTradingListener tradingListener) {
		super(instanceId);
		// This task is queued after the superclass's setup task, so these fields are ready before
		// any event queued later.
		executor.execute(() -> {
			this.dataListener = dataListener;
			this.tradingListener = tradingListener;
			this.symbol = symbol;
			this.accountId = accountId;
			this.externalIdByInternal = new HashMap<>();
			this.internalIdByExternal = new HashMap<>();
			this.clientOrderIds = new HashMap<>();
			this.internalIdByClientId = new HashMap<>();
			this.orderBuilders = new HashMap<>();
		});
	}

	@Override
	protected long resolveId(OrderRequest req) {
		// The engine id is taken from the request rather than generated, so this book uses the id
		// the request already carries.
		return req.getOrderId();
	}

	@Override
	protected void onOrderPlaced(long instanceId, boolean isBid, long price, long size, OrderRequest req,
			TradeTracker trades, Set<Long> changedPrices) {
		if (req.getContext().succeeded) {
			if (req.getClientId() == accountId) {
				// Links the client order id and the engine id once the engine id is known.
				externalIdByInternal.put(req.getClientOrderId(), req.getOrderId());
				internalIdByExternal.put(req.getOrderId(), req.getClientOrderId());
				OrderInfoBuilder veOrder = orderBuilders.get(req.getClientOrderId());
				// A builder already exists for a released stop, created by holdStopOrder, so its
				// stop fields are kept; other orders get a fresh WORKING limit order.
				if (veOrder == null) {
					String oid = clientOrderIds.get(req.getClientOrderId());
					veOrder = new OrderInfoBuilder(symbol, oid, isBid, OrderType.LMT, oid, false);
					veOrder.setStopPrice(0).setLimitPrice(price).setUnfilled((int) size).setFilled(0)
							.setAverageFillPrice(0).setDuration(OrderDuration.GTC).setStatus(OrderStatus.WORKING);
					orderBuilders.put(req.getClientOrderId(), veOrder);
				}
				tradingListener.onOrderUpdated(veOrder.build());
			}
			if (trades.hasTrades()) {
				// One trade print per traded price level, tagged with the aggressor's side.
				for (Entry<Long, Long> entry : trades.getPriceSizes().entrySet()) {
					dataListener.onTrade(symbol, entry.getKey(), entry.getValue().intValue(),
							new TradeInfo(false, trades.isBidAggressor()));
				}
				if (req.getClientId() == accountId) {
					// Example: size 10 filled 4 at 100 and 6 at 101 gives filledTotal 10 and
					// average 1006 / 10 = 100.6. The status becomes FILLED and the order is
					// forgotten.
					int filledTotal = (int) trades.getTotalSize();
					double weightedSum = trades.getAveragePrice();
					OrderInfoBuilder order = orderBuilders.get(req.getClientOrderId());
					order.setFilled(filledTotal);
					order.setUnfilled((int) size - filledTotal);
					order.setAverageFillPrice(weightedSum);
					order.setStatus(size == filledTotal ? OrderStatus.FILLED : OrderStatus.WORKING);
					String oid = clientOrderIds.get(req.getClientOrderId());
					long ts = System.currentTimeMillis();
					tradingListener.onOrderExecuted(new ExecutionInfo(oid, filledTotal, weightedSum, oid + ts, ts));
					tradingListener.onOrderUpdated(order.build());
					applyOwnFill(isBid, filledTotal, weightedSum);
					if (size == filledTotal) {
						forgetOrder(req.getClientOrderId());
					}
				}
				// Own resting orders hit by this aggressor are updated after the aggressor, then
				// held stops are checked against the traded prices.
				applyFills(trades);
				triggerStops(trades);
			}
			// Both sides are republished for every touched price, using the book's current size
			// there.
			for (long changedLevel : changedPrices) {
				dataListener.onDepth(symbol, true, (int) changedLevel, (int) book.sizeAtPrice(true, changedLevel));
				dataListener.onDepth(symbol, false, (int) changedLevel, (int) book.sizeAtPrice(false, changedLevel));
			}
		}
	}

	private void forgetOrder(long clientOrderId) {
		// Removing from clientOrderIds returns the string id, which is the key to remove from
		// internalIdByClientId. The engine id chain works the same way.
		internalIdByClientId.remove(clientOrderIds.remove(clientOrderId));
		internalIdByExternal.remove(externalIdByInternal.remove(clientOrderId));
		orderBuilders.remove(clientOrderId);
	}

	@Override
	protected void onOrderAmended(long instanceId, long orderId, long price, long size, OrderRequest req,
			long oldPrice, TradeTracker trades) {
		if (req.getContext().succeeded) {
			// Both the old and the new price are refreshed, since the order left one level and may
			// rest at another.
			Set<Long> updatedPrices = new HashSet<>();
			updatedPrices.add(price);
			updatedPrices.add(oldPrice);
			updatedPrices.addAll(trades.getTradedPrices());
			for (Entry<Long, Long> entry : trades.getPriceSizes().entrySet()) {
				dataListener.onTrade(symbol, entry.getKey(), entry.getValue().intValue(),
						new TradeInfo(false, trades.isBidAggressor()));
			}
			// Null for orders that are not this account's; those get only trade and depth updates.
			Long clientOrderId = internalIdByExternal.get(orderId);
			OrderInfoBuilder order = orderBuilders.get(clientOrderId);
			if (clientOrderId != null) {
				order = orderBuilders.get(clientOrderId);
				order.setLimitPrice(price);
				// unfilled is first set to the whole amended size; the fill handling below
				// subtracts this pass's fills from it.
				order.setUnfilled((int) size);
				tradingListener.onOrderUpdated(order.build());
			}
			// Forgetting waits until applyFills and triggerStops have run, so the maps still hold
			// this order while trades are processed.
			Set<Long> clientIdsToForget = new HashSet<>();
			if (trades.hasTrades()) {
				boolean isCompletelyFilled = trades.isOwnOrderFilled();
				if (order != null) {
					// The average is rebuilt from running sums. Example: 2 already filled at 100
					// (200), plus 3 now at 102 (306), gives filled 5 and average 506 / 5 = 101.2.
					double priceSum = order.getFilled() * order.getAverageFillPrice();
					double fillsSum = 0;
					int totalFilled = 0;
					for (Entry<Long, Long> entry : trades.getPriceSizes().entrySet()) {
						fillsSum += entry.getKey() * entry.getValue();
						totalFilled += entry.getValue();
					}
					int filled = order.getFilled() + totalFilled;
					priceSum = priceSum + fillsSum;
					order.setFilled(filled);
					order.setUnfilled(order.getUnfilled() - totalFilled);
					order.setAverageFillPrice(priceSum / filled);
					order.setStatus(isCompletelyFilled ? OrderStatus.FILLED : OrderStatus.WORKING);
					String oid = clientOrderIds.get(clientOrderId);
					long ts = System.currentTimeMillis();
					tradingListener
							.onOrderExecuted(new ExecutionInfo(oid, totalFilled, fillsSum / totalFilled, oid + ts, ts));
					tradingListener.onOrderUpdated(order.build());
					applyOwnFill(order.isBuy(), totalFilled, fillsSum / totalFilled);
					if (isCompletelyFilled) {
						clientIdsToForget.add(clientOrderId);
					}
				}
				applyFills(trades);
				triggerStops(trades);
			}
			for (long clientId : clientIdsToForget) {
				forgetOrder(clientId);
			}
			for (long changedLevel : updatedPrices) {
				dataListener.onDepth(symbol, true, (int) changedLevel, (int) book.sizeAtPrice(true, changedLevel));
				dataListener.onDepth(symbol, false, (int) changedLevel, (int) book.sizeAtPrice(false, changedLevel));
			}
		}
	}

	/**
	 * Reports fills of own resting orders that the aggressor hit. Fully filled ones are found by
	 * engine id in filledIds; partly filled ones come from the tracker's copies of changed orders.
	 */
	private void applyFills(TradeTracker trades) {
		Set<Long> totallyFilled = new HashSet<>();
		long aggressorId = trades.getOrder().getId();
		String oid = null;
		for (long id : trades.getFilledIds()) {
			if (id == aggressorId) {
				// the aggressor's own order is updated by the caller
				continue;
			}
			for (Entry<Long, Long> entry : externalIdByInternal.entrySet()) {
				// This is a linear scan because the map is keyed by client order id, not by engine
				// id.
				if (entry.getValue() == id) {
					long clientOrderId = entry.getKey();
					OrderInfoBuilder order = orderBuilders.get(clientOrderId);
					int totalSize = order.getFilled() + order.getUnfilled();
					// A resting order trades at its own limit, so its whole remaining size is
					// priced at the limit.
					double execPrice = order.getLimitPrice();
					// Example: 2 filled at average 99 plus 3 unfilled at limit 100 gives priceSum
					// 198 + 300 = 498, total 5, average 99.6 and justFilled 3.
					double priceSum = order.getFilled() * order.getAverageFillPrice()
							+ order.getUnfilled() * order.getLimitPrice();
					int justFilled = order.getUnfilled();
					order.setFilled(totalSize);
					order.setUnfilled(0);
					order.setAverageFillPrice(priceSum / totalSize);
					order.setStatus(OrderStatus.FILLED);
					oid = clientOrderIds.get(clientOrderId);
					long ts = System.currentTimeMillis();
					tradingListener.onOrderExecuted(new ExecutionInfo(oid, justFilled, execPrice, oid + ts, ts));
					tradingListener.onOrderUpdated(order.build());
					applyOwnFill(order.isBuy(), justFilled, execPrice);
					// Collected and forgotten after the loop, because forgetOrder removes entries
					// from the map being iterated.
					totallyFilled.add(clientOrderId);
				}
			}
		}
		for (Order2 changedOrder : trades.getChangedOrders()) {
			long clientOrderId = changedOrder.getClientOrderId();
			OrderInfoBuilder order = orderBuilders.get(clientOrderId);
			if (order != null && changedOrder.getClientId() == accountId) {
				int unfilled = order.getUnfilled();
				int filled = order.getFilled();
				int totalSize = unfilled + filled;
				// The changed order's size is its remainder after the trade. Example: total 10, 2
				// already filled, now 5 unfilled gives nowFilled 5 and justFilled 3.
				int nowUnfilled = (int) changedOrder.getSize();
				int nowFilled = totalSize - nowUnfilled;
				int justFilled = nowFilled - filled;
				double newPriceSum = order.getFilled() * order.getAverageFillPrice() + justFilled * order.getLimitPrice();
				order.setFilled(nowFilled);
				order.setUnfilled(nowUnfilled);
				order.setAverageFillPrice(newPriceSum / nowFilled);
				order.setStatus(OrderStatus.WORKING);
				oid = clientOrderIds.get(clientOrderId);
				long ts = System.currentTimeMillis();
				tradingListener.onOrderExecuted(
						new ExecutionInfo(oid, justFilled, order.getLimitPrice(), oid + ts, ts));
				tradingListener.onOrderUpdated(order.build());
				applyOwnFill(order.isBuy(), justFilled, order.getLimitPrice());
			}
		}
		for (long clientId : totallyFilled) {
			forgetOrder(clientId);
		}
	}

	@Override
	protected void onOrderCancelled(long instanceId, long orderId, Order2 order, OrderRequest req) {
		// On success the order is non-null, since removeOrder sets SUCCESS only when it found one.
		if (req.getContext().succeeded) {
			dataListener.onDepth(symbol, true, (int) order.getPrice(),
					(int) book.sizeAtPrice(true, order.getPrice()));
			dataListener.onDepth(symbol, false, (int) order.getPrice(),
					(int) book.sizeAtPrice(false, order.getPrice()));
			if (req.getClientId() == accountId) {
				OrderInfoBuilder veOrder = orderBuilders.get(order.getClientOrderId());
				// With no builder only a log line is written, and no status is sent.
				if (veOrder == null) {
					Log.info(veOrder + "");
					return;
				}
				veOrder.setStatus(OrderStatus.CANCELLED);
				tradingListener.onOrderUpdated(veOrder.build());
				forgetOrder(order.getClientOrderId());
			}
		}
	}

	/**
	 * Swaps in the given book on the executor and publishes every level on both sides, so
	 * listeners get the full snapshot before later events.
	 */
	public void attachBook(OrderBook2 book) {
		executor.execute(() -> {
			this.book = book;
			for (PriceLevel level : book.getLevels(true)) {
				dataListener.onDepth(symbol, true, (int) level.price, (int) level.size);
			}
			for (PriceLevel level : book.getLevels(false)) {
				dataListener.onDepth(symbol, false, (int) level.price, (int) level.size);
			}
		});

	}

	public PriceBounds getBestQuotes() throws InterruptedException, ExecutionException {
		// Blocks until every earlier task has run, so the quotes reflect them. Calling it from a
		// task on this same executor would wait forever.
		return executor.submit(() -> new PriceBounds(book.bestPrice(true), book.bestPrice(false))).get();
	}

	/**
	 * Queued like the events, so it is applied before any event queued after it; placements look
	 * up the string id here.
	 */
	public void registerClientOrderId(long clientOrderId, String oid) {
		executor.execute(() -> {
			clientOrderIds.put(clientOrderId, oid);
			internalIdByClientId.put(oid, clientOrderId);
		});
	}

	/**
	 * Turns an update for an own order, named by string id, into engine events. A cancel becomes
	 * onRemoved. A move becomes onChanged at the rounded limit price with the unfilled size. A
	 * resize becomes onChanged at the current limit with the new size. Held stops are changed
	 * locally instead.
	 */
	public void applyOrderUpdate(OrderUpdateParameters orderUpdateParameters, OrderEventHandler eventHandler) {
		executor.execute(() -> {
			String oid = orderUpdateParameters.orderId;
			Long clientOrderId = internalIdByClientId.get(oid);
			if (clientOrderId == null) {
				Log.info("VE: no working order " + oid + ", dropped " + orderUpdateParameters);
				return;
			}
			OrderInfoBuilder order = orderBuilders.get(clientOrderId);
			if (heldStops.contains(clientOrderId)) {
				updateHeldStop(clientOrderId, order, orderUpdateParameters);
				return;
			}
			long internalId = externalIdByInternal.get(clientOrderId);
			if (orderUpdateParameters instanceof OrderCancelParameters) {
				eventHandler.onRemoved(instanceId, internalId, new OrderRequest(clientOrderId, accountId));
			} else if (orderUpdateParameters instanceof OrderMoveParameters) {
				OrderMoveParameters moveParams = (OrderMoveParameters) orderUpdateParameters;
				eventHandler.onChanged(instanceId, internalId, Math.round(moveParams.limitPrice), order.getUnfilled(),
						new OrderRequest(clientOrderId, accountId));
			} else if (orderUpdateParameters instanceof OrderMoveToMarketParameters) {
				// Move to market prices a buy at Integer.MAX_VALUE and a sell at 1, the lowest
				// price the router accepts, so the order crosses any opposite order in the book.
				eventHandler.onChanged(instanceId, internalId, order.isBuy() ? Integer.MAX_VALUE : 1,
						order.getUnfilled(), new OrderRequest(clientOrderId, accountId));
			} else if (orderUpdateParameters instanceof OrderResizeParameters) {
				OrderResizeParameters resizeParams = (OrderResizeParameters) orderUpdateParameters;
				eventHandler.onChanged(instanceId, internalId, Math.round(order.getLimitPrice()), resizeParams.size,
						new OrderRequest(clientOrderId, accountId));
			}
		});
	}

	/** Holds an own stop order until a trade reaches its stop price. */
	public void holdStopOrder(long clientOrderId, SimpleOrderSendParameters parameters, OrderEventHandler exchange) {
		executor.execute(() -> {
			// releaseStop sends triggered stops to this handler.
			this.exchange = exchange;
			String oid = clientOrderIds.get(clientOrderId);
			OrderInfoBuilder order = new OrderInfoBuilder(symbol, oid, parameters.isBuy,
					OrderType.getTypeFromPrices(parameters.stopPrice, parameters.limitPrice), oid, false);
			order.setStopPrice(parameters.stopPrice).setLimitPrice(parameters.limitPrice).setUnfilled(parameters.size)
					.setAverageFillPrice(0).setDuration(OrderDuration.GTC).setStatus(OrderStatus.WORKING);
			orderBuilders.put(clientOrderId, order);
			heldStops.add(clientOrderId);
			tradingListener.onOrderUpdated(order.build());
		});
	}

	/**
	 * Applies the update without reaching the engine. A move always changes the stop price, and
	 * changes the limit price only for a stop-limit order. Move to market releases the stop at
	 * once at an extreme price.
	 */
	private void updateHeldStop(long clientOrderId, OrderInfoBuilder order, OrderUpdateParameters parameters) {
		if (parameters instanceof OrderCancelParameters) {
			heldStops.remove(clientOrderId);
			order.setStatus(OrderStatus.CANCELLED);
			tradingListener.onOrderUpdated(order.build());
			forgetOrder(clientOrderId);
		} else if (parameters instanceof OrderMoveParameters) {
			order.setStopPrice(((OrderMoveParameters) parameters).stopPrice);
			if (order.getType() == OrderType.STP_LMT) {
				order.setLimitPrice(((OrderMoveParameters) parameters).limitPrice);
			}
			tradingListener.onOrderUpdated(order.build());
		} else if (parameters instanceof OrderResizeParameters) {
			order.setUnfilled(((OrderResizeParameters) parameters).size);
			tradingListener.onOrderUpdated(order.build());
		} else if (parameters instanceof OrderMoveToMarketParameters) {
			releaseStop(clientOrderId, order, order.isBuy() ? Integer.MAX_VALUE : 1);
		}
	}

	private void triggerStops(TradeTracker trades) {
		// Iterates a copy because releaseStop removes entries from heldStops.
		for (Iterator<Long> it = new HashSet<>(heldStops).iterator(); it.hasNext();) {
			long clientOrderId = it.next();
			OrderInfoBuilder order = orderBuilders.get(clientOrderId);
			// A buy stop triggers on any traded price at or above its stop, and a sell stop on any
			// price at or below it. For example, a buy stop at 105 triggers on a trade at 105 or
			// 106.
			if (trades.getTradedPrices().stream()
					.anyMatch(p -> order.isBuy() ? p >= order.getStopPrice() : p <= order.getStopPrice())) {
				// A stop-limit is sent at its rounded limit price; a plain stop is sent at the
				// extreme marketable price.
				releaseStop(clientOrderId, order, order.getType() == OrderType.STP_LMT
						? Math.round(order.getLimitPrice()) : order.isBuy() ? Integer.MAX_VALUE : 1);
			}
		}
	}

	/** Sends a held stop order to the exchange as a limit order (a marketable one for a plain stop). */
	private void releaseStop(long clientOrderId, OrderInfoBuilder order, long price) {
		heldStops.remove(clientOrderId);
		order.setStopTriggered(true);
		tradingListener.onOrderUpdated(order.build());
		// The later placement callback finds this existing builder, so the order keeps its stop
		// details.
		exchange.onAdded(instanceId, order.isBuy(), price, order.getUnfilled(), new OrderRequest(clientOrderId, accountId));
	}

	/** The exchange refused an own new order (no price or no size). */
	public void rejectOrder(boolean isBid, long price, long size, OrderRequest req) {
		executor.execute(() -> {
			String oid = clientOrderIds.get(req.getClientOrderId());
			// A fresh REJECTED builder is reported but never stored; forgetOrder then drops the id
			// links.
			OrderInfoBuilder order = new OrderInfoBuilder(symbol, oid, isBid, OrderType.LMT, oid, false);
			order.setLimitPrice(price).setUnfilled((int) size).setDuration(OrderDuration.GTC)
					.setStatus(OrderStatus.REJECTED);
			tradingListener.onOrderUpdated(order.build());
			forgetOrder(req.getClientOrderId());
		});
	}

	/** Position, average price and realized profit of the own fills, sent as a status. */
	private void applyOwnFill(boolean isBuy, int size, double price) {
		int signed = isBuy ? size : -size;
		// When flat or adding in the same direction, the average is a size-weighted mean. Example:
		// long 2 at 100, then buy 3 at 105, gives (200 + 315) / 5 = 103.
		if (position == 0 || Integer.signum(position) == Integer.signum(signed)) {
			averagePrice = position == 0 ? price
					: (averagePrice * Math.abs(position) + price * size) / (Math.abs(position) + size);
		} else {
			// An opposite fill closes up to the position size. Example: long 5 at 103, sell 2 at
			// 106 realizes 2 × 3 = 6 and the average stays 103. Selling 7 instead realizes 15 and
			// resets the average to 106 for the new short of 2.
			realizedPnl += Math.min(size, Math.abs(position)) * (price - averagePrice) * Integer.signum(position);
			if (size > Math.abs(position)) {
				averagePrice = price;
			}
		}
		position += signed;
		volume += size;
		if (position == 0) {
			averagePrice = Double.NaN;
		}
		// Working totals are recomputed from every builder on each fill, including held stops,
		// which are WORKING.
		int workingBuys = 0;
		int workingSells = 0;
		for (OrderInfoBuilder order : orderBuilders.values()) {
			if (order.getStatus() == OrderStatus.WORKING) {
				if (order.isBuy()) {
					workingBuys += order.getUnfilled();
				} else {
					workingSells += order.getUnfilled();
				}
			}
		}
		// Unrealized profit is position × (latest fill price − average), and 0 when flat.
		tradingListener.onStatus(new StatusInfo(symbol, position == 0 ? 0 : position * (price - averagePrice),
				realizedPnl, "", position, averagePrice, volume, workingBuys, workingSells, false));
	}

	public long getServerTime() throws InterruptedException, ExecutionException {
		// Returns book.stateHash() computed on the executor, and blocks the same way getBestQuotes
		// does.
		return executor.submit(() -> book.stateHash()).get();
	}

}
