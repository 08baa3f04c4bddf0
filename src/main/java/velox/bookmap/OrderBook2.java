/*
 * Keeps a price-time order book for one id. Each side maps a price to a FIFO list of orders, and
 * the bid map is sorted in reverse, so firstKey on either side is its best price. Three index maps
 * (order by id, order ids by client, client by order) are updated together with the lists by
 * addOrder, removeOrder and removeBestOrder. The copy constructor copies every order and rebuilds
 * the indexes, which gives an independent snapshot. removeBestOrder and replaceBestOrder assume
 * the requested side holds an order.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class OrderBook2 {

	private final TreeMap<Long, LinkedList<Order2>> bids = new TreeMap<>(Collections.reverseOrder());
	private final TreeMap<Long, LinkedList<Order2>> asks = new TreeMap<>();
	private final Map<Long, Order2> ordersById = new HashMap<>();
	private final Map<Long, Set<Long>> idsByClient = new HashMap<>();
	private final Map<Long, Long> clientByOrder = new HashMap<>();
	
	private final long id;
	
	public OrderBook2(long id) {
		this.id = id;
	}
	
	public OrderBook2(OrderBook2 source) {
		this.id = source.id;
		
		copyLevels(bids, source.bids);
		copyLevels(asks, source.asks);
	}

	/**
	 * Each order is copied before it is indexed, so the new book's lists and maps refer only to
	 * its own Order2 objects. The getOrDefault-then-put step creates a client's id set the first
	 * time that client is seen.
	 */
	private void copyLevels(TreeMap<Long, LinkedList<Order2>> to, TreeMap<Long, LinkedList<Order2>> from) {
		for (Map.Entry<Long, LinkedList<Order2>> level : from.entrySet()) {
			long price = level.getKey();
			LinkedList<Order2> linkedList = level.getValue();
			LinkedList<Order2> ll = new LinkedList<Order2>();
			for (Order2 o : linkedList) {
				o = new Order2(o);
				ordersById.put(o.getId(), o);
				Set<Long> toids = idsByClient.getOrDefault(o.getClientId(), new HashSet<>());
				toids.add(o.getId());
				idsByClient.put(o.getClientId(), toids);
				clientByOrder.put(o.getId(), o.getClientId());
				ll.add(o);
			}
			to.put(price, ll);
		}
	}
	
	public long bestPrice(boolean isBid) {
		TreeMap<Long, LinkedList<Order2>> map = isBid ? bids : asks;
		if (map.isEmpty()) {
			// An empty side is reported as 0 for bids and Integer.MAX_VALUE for asks rather than
			// by throwing, so callers must read these values as "no price".
			return isBid ? 0 : Integer.MAX_VALUE;
		}
		return map.firstKey();
	}

	public Order2 bestOrder(boolean isBid) {
		TreeMap<Long, LinkedList<Order2>> map = isBid ? bids : asks;
		if (map.isEmpty()) {
			return null;
		}
		// peek returns the order that arrived first at the best price.
		return map.firstEntry().getValue().peek();
	}

	/**
	 * Removes the oldest order at the best price and clears it from all three indexes. The level
	 * is looked up again by the order's own price, so that price must equal its level key. A level
	 * left empty is dropped, so firstKey still points at a live price.
	 */
	public void removeBestOrder(boolean isBid) {
		TreeMap<Long, LinkedList<Order2>> map = isBid ? bids : asks;
		Order2 order = map.firstEntry().getValue().remove();
		ordersById.remove(order.getId());
		clientByOrder.remove(order.getId());
		idsByClient.get(order.getClientId()).remove(order.getId());
		if (idsByClient.get(order.getClientId()).isEmpty()) {
			idsByClient.remove(order.getClientId());
		}
		if (map.get(order.getPrice()).isEmpty()) {
			map.remove(order.getPrice());
		}
	}

	/**
	 * Overwrites the head of the best level. Only the level list changes; the id and client maps
	 * are left as they are.
	 */
	public void replaceBestOrder(boolean isBid, Order2 order) {
		TreeMap<Long, LinkedList<Order2>> map = isBid ? bids : asks;
		map.firstEntry().getValue().set(0, order);
	}

	/**
	 * Appends the order to the tail of its price level, which keeps time priority within that
	 * level, and indexes it by id and by client.
	 */
	public void addOrder(Order2 order) {
		TreeMap<Long, LinkedList<Order2>> sideMap = order.isBid() ? bids : asks;
		LinkedList<Order2> priceMap = sideMap.getOrDefault(order.getPrice(), new LinkedList<Order2>());
		priceMap.add(order);
		sideMap.put(order.getPrice(), priceMap);
		ordersById.put(order.getId(), order);
		Set<Long> idsByClient = this.idsByClient.getOrDefault(order.getClientId(), new HashSet<>());
		idsByClient.add(order.getId());
		this.idsByClient.put(order.getClientId(), idsByClient);
		clientByOrder.put(order.getId(), order.getClientId());
	}

	/**
	 * Returns null and changes nothing when the id is unknown or belongs to another client.
	 * Otherwise it removes the order from the indexes and from its level, drops the level if it
	 * becomes empty, and returns the order.
	 */
	public Order2 removeOrder(long orderId, long clientId) {
		Order2 order = ordersById.get(orderId);
		if (order == null || clientId != order.getClientId()) {
			return null;
		}
		ordersById.remove(orderId);
		clientByOrder.remove(order.getId());
		idsByClient.get(order.getClientId()).remove(order.getId());
		if (idsByClient.get(order.getClientId()).isEmpty()) {
			idsByClient.remove(order.getClientId());
		}
		TreeMap<Long, LinkedList<Order2>> map = order.isBid() ? bids : asks;
		if (map.get(order.getPrice()).remove(order)) {
			if (map.get(order.getPrice()).isEmpty()) {
				map.remove(order.getPrice());
			}
		}
		return order;
	}

	public Order2 getOrder(long orderId) {
		return ordersById.get(orderId);
	}

	/**
	 * Sums sizes per price. For example, orders of size 3 and 5 at price 100 give one
	 * PriceLevel(100, 8). The result is a HashSet, so it carries no price order.
	 */
	public Set<PriceLevel> getLevels(boolean isBid) {
		Set<PriceLevel> result = new HashSet<>();
		TreeMap<Long, LinkedList<Order2>> map = isBid ? bids : asks;
		for (Map.Entry<Long, LinkedList<Order2>> entry : map.entrySet()) {
			long price = entry.getKey();
			long totalSize = 0;
			for (Order2 order : entry.getValue()) {
				totalSize += order.getSize();
			}

			result.add(new PriceLevel(price, totalSize));
		}

		return result;
	}

	@Override
	public String toString() {
		return "VeOrderBook [" + System.lineSeparator() + "bidMap=" + bids + System.lineSeparator() + ", askMap=" + asks
				+ System.lineSeparator() + ", ordersById=" + ordersById + "]" + System.lineSeparator()
				+ System.lineSeparator();
	}

	public long getId() {
		return id;
	}

	public long sizeAtPrice(boolean isBid, long price) {
		TreeMap<Long, LinkedList<Order2>> side = isBid ? bids : asks;
		LinkedList<Order2> orders = side.get(price);
		long size = 0;
		if (orders != null) {
			for (Order2 o : orders) {
				size += o.getSize();
			}
		}
		return size;
	}

	/**
	 * Derived from the text of both sides, which lists each order's id, side, price and size. The
	 * two int hash codes are multiplied as ints and only then widened to long.
	 */
	public long stateHash() {

		return bids.toString().hashCode() * asks.toString().hashCode();
	}
}
