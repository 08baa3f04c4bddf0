/*
 * Rebuilds one instrument's book order by order from position-based queue updates that arrive
 * through the StrategyListener from createUpdater, and emits aggregated depth and suspected
 * iceberg orders. Each side keeps a list in queue order plus a map from tick price to the orders
 * resting there. A per-price cache suppresses depth events that repeat the last sent size. Trades
 * draw down remaining size from the queue head; removing a fully traded head records a pending
 * fill, which the next matching add can turn into an iceberg report.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.providers.data.Combination;

public class IcebergOrderBook {
    private static final long FREEZE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(15);
    /**
     * Tick price to the ask orders resting there; a key is removed once its set empties.
     */
    private final ConcurrentSkipListMap<Integer, Set<IcebergOrder>> askLevels = new ConcurrentSkipListMap<>();
    /**
     * Queue order: position p sits at index size-1-p, so the head is the last element.
     */
    private final ArrayList<IcebergOrder> askOrders = new ArrayList<>();
    private final ConcurrentSkipListMap<Integer, Set<IcebergOrder>> bidLevels = new ConcurrentSkipListMap<>();
    private final ArrayList<IcebergOrder> bidOrders = new ArrayList<>();
    /**
     * Last size sent per bid price, so fireDepth emits only changes.
     */
    private final ConcurrentHashMap<Integer, Integer> bidSizes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Integer> askSizes = new ConcurrentHashMap<>();
    private final Layer1ApiDataListener dataListener;
    private final Layer1ApiAdminListener adminListener;
    private final IcebergListener icebergListener;
    private final double tickSize;
    private final String alias;
    /**
     * Advanced by setActive on each real flip; a fill only matches an add while the count is still
     * the one stored at the fill.
     */
    private long changeCount = 0;
    private boolean active = true;
    /**
     * Pending fill: a non-zero time means a head order was just traded out and removed. The fields
     * below keep the count, total traded size, tick price and side at that moment.
     */
    private long lastFillNanos = 0;
    private long sequenceAtFill = 0;
    private int sizeAtFill;
    private int priceAtFill;
    private int lastPrice;
    private boolean fillIsBid;

    public IcebergOrderBook(String alias, double tickSize, Layer1ApiDataListener dataListener,
                            Layer1ApiAdminListener adminListener, IcebergListener icebergListener) {
        // The upper-cased alias is the listener id and the alias in every callback.
        this.alias = alias.toUpperCase();
        this.dataListener = dataListener;
        this.adminListener = adminListener;
        this.icebergListener = icebergListener;
        this.tickSize = tickSize;
    }

    public StrategyListener createUpdater() {
        return new StrategyListener() {
            // Separate from the outer flag: it starts true and only prepare() clears it, after
            // which each isActive-guarded method does nothing.
            private boolean active = true;

            @Override
            public String getId() {
                return alias;
            }

            @Override
            public synchronized StrategyListener prepare() {
                active = false;
                return this;
            }

            public synchronized boolean isActive() {
                return active;
            }

            @Override
            public synchronized void onPriceUpdate(int newPosition, boolean isBid, float price, int size) {
                addOrder(newPosition, isBid, price, size, true);
            }

            // Inserts an order at a queue position and reports its level. Example: with positions
            // 0..3 stored, position 2 goes to index 2, the old positions 2 and 3 become 3 and 4,
            // and positions 0 and 1 keep their numbers.
            private synchronized void addOrder(int newPosition, boolean isBid, float price, int size, boolean detectIceberg) {
                if (isActive()) {
                    setActive(true);
                    ConcurrentSkipListMap<Integer, Set<IcebergOrder>> levels = getLevels(isBid);
                    ArrayList<IcebergOrder> orders = getOrders(isBid);
                    int priceInT = PriceCalculator.toTicks(price, tickSize);
                    // the same size reappears at the just filled price right after the fill
                    if (detectIceberg
                            && lastFillNanos != 0
                            && NanoClock.currentTimeNanos() - lastFillNanos < TimeUnit.MILLISECONDS.toNanos(50)
                            && sequenceAtFill == changeCount
                            && sizeAtFill == size
                            && priceAtFill == priceInT
                            && lastPrice == priceInT
                            && fillIsBid == isBid) {
                        // Reached only for adds from onPriceUpdate, within 50 ms of a recorded
                        // fill with changeCount unchanged, when size, tick price and side equal
                        // the fill and the price is the last traded one. Example: a 100-lot head
                        // bid at tick 5000 is traded out, then a new 100-lot bid arrives at 5000.
                        icebergListener.onIceberg(alias, isBid, price, size);
                    }
                    // Any add consumes the pending fill, so only the first add after a fill can
                    // match.
                    lastFillNanos = 0;
                    IcebergOrder order = new IcebergOrder(newPosition, priceInT, size);
                    // Both lists empty means this is the first order after an empty or cleared
                    // book, which sends the freeze request with true.
                    if (bidOrders.size() == 0 && askOrders.size() == 0) {
                        notifyFreeze(true);
                    }
                    // fill array list
                    if (orders.size() == 0 || newPosition == 0) {
                        // An empty list or position 0 appends, making this the new head; the loop
                        // below renumbers all older orders.
                        orders.add(order);
                    } else {
                        // Inserting at size-p gives the order position p; orders ahead of it shift
                        // up one index but keep their numbers.
                        if (newPosition < orders.size()) {
                            //put our order in line according to its position
                            orders.add(orders.size() - newPosition, order);
                            // These checks only trace-log when price order among nearby entries
                            // looks inverted; nothing is rejected.
                            if (newPosition > 1) {
                                IcebergOrder orderBefore = orders.get(orders.size() - (newPosition - 1));
                                if(!isBid && order.price < orderBefore.price ||
                                      isBid && order.price > orderBefore.price) {
                                    Log.trace(alias + "During adding order on position " + order.position
                                       + " was found that previous position price NOT better, this price is " + order.price
                                       + " previous position price is " + orderBefore.price + ", isBid=" + isBid);
                                }
                            }
                            if (newPosition < orders.size() - 1) {
                                IcebergOrder orderAfter= orders.get(orders.size() - (newPosition + 1));
                                if(!isBid && order.price > orderAfter.price ||
                                      isBid && order.price < orderAfter.price) {
                                    Log.trace(alias + "During adding order on position " + order.position
                                       + " was found that next position price NOT worse, this price is " + order.price
                                       + " next position price is " + orderAfter.price + ", isBid=" + isBid);
                                }
                            }
                        } else if (newPosition == orders.size()) {
                            orders.add(0, order);
                        } else {
                            // A position past the back would leave a gap in the queue.
                            throw new IllegalStateException(alias + " not filled positions " + orders.size() + " : " +
                               (newPosition - 1) + " before order with price " + priceInT + " and position "
                               + newPosition + ", total recorded orders " + orders.size());
                        }
                    }
                    // fill price map
                    Set<IcebergOrder> levelOrders = levels.get(priceInT);
                    if (levelOrders == null) {
                        levelOrders = Collections.newSetFromMap(new ConcurrentHashMap<>());
                    }
                    levelOrders.add(order);
                    levels.put(priceInT, levelOrders);
                    // update positions
                    for (int i = 0; i <= orders.size() - 1 - (newPosition + 1); i++) {
                        IcebergOrder changedOrder = orders.get(i);
                        if (changedOrder != null) {
                            // Renumbers the orders behind the new one, at the indices below it.
                            changedOrder.position = orders.size() - 1 - i;
                        }
                    }
                    if (isActive()) {
                        if (size > 0) fireDepth(isBid, priceInT);
                    }
                }
            }

            @Override
            public synchronized void onTradeUpdate(int newPosition, int oldPosition, boolean isBid,
                                                   float price, int newSize) {
                // Same position and same tick price changes the order's size in place. Any other
                // case removes the order and re-adds it at the new position, carrying over its
                // filled count. Out-of-range positions are only warned about.
                if (isActive()) {
                    setActive(true);
                    boolean needAdd = true;
                    ArrayList<IcebergOrder> orders = getOrders(isBid);
                    if (newPosition >= orders.size() || oldPosition >= orders.size()) {
                        Log.warn("Request of updating order with position that does'nt exists: total:" + orders.size() + ", " +
                                alias + ", oldPosition=" + oldPosition +
                                ", newPosition=" + newPosition + ", isBid=" + isBid + ", price=" + price +
                                ", quantity=" + newSize);
                    }
                    if (newPosition == oldPosition) {
                        int i = orders.size() - 1 - newPosition;
                        // A negative index means the position lies beyond the list, and nothing
                        // changes.
                        needAdd = i >= 0;
                        if (needAdd && i < orders.size()) {
                            IcebergOrder order = orders.get(i);
                            int priceInT = PriceCalculator.toTicks(price, tickSize);
                            if (order.price == priceInT) {
                                if(order.size < newSize) {
                                    // size grew: drop the pending fill
                                    lastFillNanos = 0;
                                }
                                order.size = newSize;
                                // remaining restarts at the new size while filled keeps
                                // accumulating across updates.
                                order.remaining = order.size;
                                if (isActive()) fireDepth(isBid, priceInT);
                                needAdd = false;
                            }
                        }
                    } else {
                        Log.warn("Request of moving order to other position, total:" + orders.size() + ", " +
                                alias + ", oldPosition=" + oldPosition +
                                ", newPosition=" + newPosition + ", isBid=" + isBid + ", price=" + price +
                                ", quantity=" + newSize);
                    }
                    if (needAdd) {
                        IcebergOrder oldOrder = orders.get(orders.size() - 1 - oldPosition);
                        // filled=true marks a move, so a taken order records no fill and clears
                        // any pending one; the re-add below also skips the iceberg check.
                        updateOrders(BookUpdateType.CURRENT_POSITION.getCode(), isBid, oldPosition, true);
                        addOrder(newPosition, isBid, price, newSize, false);
                        IcebergOrder addedOrder = orders.get(orders.size() - 1 - newPosition);
                        // Keeping the traded amount lets a later fill of this order report its
                        // full traded size.
                        addedOrder.filled = oldOrder.filled;
                    }
                }
            }

            @Override
            public synchronized void onCancel(int bufferPosition) {
                if (isActive()) {
                    // The argument serves as an update-type code for both sides: 3 clears bids and
                    // asks, and any other code warns once per side.
                    onActivate(bufferPosition, true);
                    onActivate(bufferPosition, false);
                }
            }

            @Override
            public synchronized void onActivate(int updateType, boolean isBid) {
                if (isActive()) {
                    setActive(true);
                    BookUpdateType updateTypeEnum = BookUpdateType.fromCode(updateType);
                    ConcurrentSkipListMap<Integer, Set<IcebergOrder>> levels = getLevels(isBid);
                    ArrayList<IcebergOrder> orders = getOrders(isBid);
                    Set<Integer> changedLevels = new HashSet<>();
                    // Prices are copied before clearing, so each later fireDepth finds no orders
                    // and sends 0 for prices it had sent.
                    if (BookUpdateType.ALL_OFFERS.equals(updateTypeEnum)) {
                        changedLevels.addAll(levels.keySet());
                        levels.clear();
                        orders.clear();
                        if (isActive()) fireDepthUpdates(isBid, changedLevels);
                    } else {
                        Log.warn("Unknown order book updating type");
                    }
                }
            }

            @Override
            public synchronized void onSizeUpdate(int updateType, boolean isBid, int bufferPosition) {
                updateOrders(updateType, isBid, bufferPosition, false);
            }

            // Codes 1 and 3 take the one order at the position; code 2 takes every order from the
            // head through the position. A code with no constant makes fromCode return null, and
            // switching on null throws NullPointerException.
            public synchronized void updateOrders(int updateType, boolean isBid, int bufferPosition, boolean filled) {
                if (isActive()) {
                    setActive(true);
                    BookUpdateType updateTypeEnum = BookUpdateType.fromCode(updateType);
                    ConcurrentSkipListMap<Integer, Set<IcebergOrder>> levels = getLevels(isBid);
                    ArrayList<IcebergOrder> orders = getOrders(isBid);
                    switch (updateTypeEnum) {
                        case ALL_OFFERS:
                        case CURRENT_POSITION: {
                            Combination<Boolean, IcebergOrder> onPosition = takeOrderAt(levels, orders, bufferPosition, isBid,
                                    filled);
                            // Depth is resent only if an order was taken and it had a non-zero
                            // size.
                            if (onPosition.first && onPosition.second.size > 0 && isActive())
                                fireDepth(isBid, onPosition.second.price);
                            break;
                        }
                        case ALL_OFFERS_WITH_BETTER_PRICE:
                            Set<Integer> changedLevels = takeOrdersUpTo(levels, orders, bufferPosition, isBid, filled);
                            if (isActive()) fireDepthUpdates(isBid, changedLevels);
                            break;
                        default: {
                            Log.warn("Unknown order book updating type");
                            break;
                        }
                    }
                }
            }

            @Override
            public void onOrderPlaced(double price, int quantity, boolean isAsk, boolean affectsOrderbook) {
                // Applies a trade from the head backwards, moving quantity from each order's
                // remaining to its filled. Example: 150 against remaining 100 then 80 leaves 0 and
                // 30, with filled up by 100 and 50.
                if (isActive() && affectsOrderbook) {
                    setActive(false);
                    // Kept for the iceberg check, which requires the re-added order to sit at the
                    // last traded tick price.
                    lastPrice = PriceCalculator.toTicks(price, tickSize);
                    List<IcebergOrder> orders = isAsk ? askOrders : bidOrders;
                    int count = orders.size();
                    if (count > 0) {
                        // distribute the traded quantity starting from position 0
                        int remaining = quantity;
                        for (int i = count - 1; remaining > 0 && i >= 0; i--) {
                            IcebergOrder lastOrder = orders.get(i);
                            // update remaining and filled
                            if (lastOrder.remaining > 0) {
                                int fill = Math.min(lastOrder.remaining, remaining);
                                lastOrder.remaining -= fill;
                                lastOrder.filled += fill;
                                remaining -= fill;
                            }
                        }
                    }
                }
            }

            @Override
            public void finish() {
                // Sends the freeze request with false, the counterpart of the true sent when an
                // empty book receives its first order.
                notifyFreeze(false);
            }
        };
    }

    protected void setActive(boolean active) {
        if (this.active != active) {
            changeCount++;
            this.active = active;
        }
    }

    /**
     * Passes the flag on in a FreezeRequest together with an end time 15 seconds from now.
     */
    private void notifyFreeze(boolean isBid) {
        Log.info("Order book freeze for " + alias + " " + isBid);
        long endTimestampNanos = NanoClock.currentTimeNanos() + FREEZE_TIMEOUT_NANOS;
        adminListener.onUserMessage(new DepthFreezeRelay.FreezeRequest(alias, isBid, endTimestampNanos));
    }

    /**
     * Removes the order at a position, renumbers those behind it and drops its level once empty;
     * returns (true, order), or (false, null) when the position is out of range. Taking a fully
     * traded head outside a move records a pending fill; anything else clears it. Example:
     * removing the head of four orders moves the rest from 1..3 to 0..2.
     */
    private Combination<Boolean, IcebergOrder> takeOrderAt(ConcurrentSkipListMap<Integer, Set<IcebergOrder>> levels,
                                                  ArrayList<IcebergOrder> orders, int position, boolean isBid, boolean filled) {
        Combination<Boolean, IcebergOrder> onPosition = new Combination<>(false, null);
        if (position < orders.size()) {
            // remove order at position
            IcebergOrder order = orders.remove(orders.size() - 1 - position);
            if(!filled && position == 0 && order.remaining == 0) {
                lastFillNanos = NanoClock.currentTimeNanos();
                sequenceAtFill = changeCount;
                priceAtFill = order.price;
                // With remaining zero here, this is the total traded from the order.
                sizeAtFill = order.filled + order.remaining;
                fillIsBid = isBid;
            } else {
                lastFillNanos = 0;
            }
            onPosition = new Combination<>(order != null, order);
            if (order != null && onPosition.first) {
                // update positions
                for (int i = 0; i <= orders.size() - 1 - position; i++) {
                    IcebergOrder changedOrder = orders.get(i);
                    if (changedOrder != null) {
                        changedOrder.position = orders.size() - 1 - i;
                    }
                }
                // first get old price
                Set<IcebergOrder> oldLevelOrders = levels.get(order.price);
                if (PriceCalculator.isNotEmpty(oldLevelOrders)) oldLevelOrders.remove(order);
                // clean old price
                if (!PriceCalculator.isNotEmpty(oldLevelOrders)) levels.remove(order.price);
            }
        }
        return onPosition;
    }

    /**
     * Removes position+1 orders from the head and returns their tick prices for depth updates;
     * outside a move, the last one removed becomes the pending fill whatever its remaining size.
     * Example: position 2 among 0..4 removes three orders, and the two left go from 3 and 4 to 0
     * and 1.
     */
    private Set<Integer> takeOrdersUpTo(ConcurrentSkipListMap<Integer, Set<IcebergOrder>> levels,
                                  ArrayList<IcebergOrder> orders, int position, boolean isBid, boolean filled) {
        Set<Integer> changedLevels = new HashSet<>();
        if (position < orders.size()) {
            Set<IcebergOrder> removedOrders = new HashSet<>();
            // remove orders up to position
            for (int i = 0; i <= position; i++) {
                int lastIndex = orders.size() - 1;
                IcebergOrder lastOrder = orders.remove(lastIndex);
                removedOrders.add(lastOrder);
                changedLevels.add(lastOrder.price);
                if(!filled && i == position) {
                    lastFillNanos = NanoClock.currentTimeNanos();
                    sequenceAtFill = changeCount;
                    priceAtFill = lastOrder.price;
                    sizeAtFill = lastOrder.filled + lastOrder.remaining;
                    fillIsBid = isBid;
                }
            }
            // clean old prices
            for (Integer priceChanged : changedLevels) {
                Set<IcebergOrder> oldLevelOrders = levels.get(priceChanged);
                if (PriceCalculator.isNotEmpty(oldLevelOrders)) oldLevelOrders.removeAll(removedOrders);
                if (!PriceCalculator.isNotEmpty(oldLevelOrders)) levels.remove(priceChanged);
            }
            // reorganize other orders
            for (int i = 0; i <= orders.size() - 1; i++) {
                IcebergOrder changedOrder = orders.get(i);
                changedOrder.position -= position + 1;
            }
        }
        return changedLevels;
    }

    private void fireDepthUpdates(boolean isBid, Set<Integer> pricesInTicks) {
        pricesInTicks.forEach(priceInT -> fireDepth(isBid, priceInT));
    }

    /**
     * Sums order sizes at each price and sends the total only when it differs from the cached
     * size, caching it or removing it at zero; a price with no orders left sends 0 once if it was
     * cached. Price 0 updates the cache but is never sent. Example: orders of 30 and 70 with 100
     * cached send nothing; after one goes, 70 is sent.
     */
    private void fireDepth(boolean isBid, Integer... pricesInTicks) {
        for (Integer priceInTicks : pricesInTicks) {
            Map<Integer, Integer> sizes = getSizes(isBid);
            Set<IcebergOrder> levelOrders = getLevels(isBid).get(priceInTicks);
            int size = 0;
            if (PriceCalculator.isNotEmpty(levelOrders)) {
                for (IcebergOrder levelOrder : levelOrders) size += levelOrder.size;
                // fire only if the stored size changed
                if (!ObjectUtils.firstNonNull(sizes.get(priceInTicks), 0).equals(size)) {
                    if (size == 0) {
                        sizes.remove(priceInTicks);
                    } else {
                        sizes.put(priceInTicks, size);
                    }
                    if(priceInTicks != 0) dataListener.onDepth(alias, isBid, priceInTicks, size);
                }
            } else {
                if (sizes.containsKey(priceInTicks)) {
                    sizes.remove(priceInTicks);
                    if(priceInTicks != 0) dataListener.onDepth(alias, isBid, priceInTicks, 0);
                }
            }
        }
    }

    private Map<Integer, Integer> getSizes(boolean isBid) {
        return isBid ? bidSizes : askSizes;
    }

    private ConcurrentSkipListMap<Integer, Set<IcebergOrder>> getLevels(boolean isBid) {
        return isBid ? bidLevels : askLevels;
    }

    private ArrayList<IcebergOrder> getOrders(boolean isBid) {
        return isBid ? bidOrders : askOrders;
    }

    @FunctionalInterface
    public interface IcebergListener {
        /**
         * Receives the alias, side, the price as passed to the update, and the size.
         */
        void onIceberg(String alias, boolean isBid, double price, int size);
    }
}
