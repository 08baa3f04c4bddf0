package velox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import com.dxfeed.api.DXFeed;
import com.dxfeed.api.DXFeedSubscription;
import com.dxfeed.event.market.MarketEvent;
import com.dxfeed.event.market.Order;
import com.dxfeed.event.market.Scope;
import com.dxfeed.event.market.TimeAndSale;
import com.dxfeed.model.market.OrderBookModelListener;

import velox.bookmap.DxFeedProvider;

/**
 * Order book of one symbol: keeps the live orders by index and reports each order change
 * (type 1 = added, 2 = removed), the trades, the composite (BBO) orders and then "model changed".
 */
public class DxFeedOrderBookModel {
    private static final int ADDED = 1;
    private static final int REMOVED = 2;

    private final List<OrderBookModelListener> listeners = new CopyOnWriteArrayList<>();
    private final List<OrderChangeListener> orderChangeListeners = new CopyOnWriteArrayList<>();
    private final List<TimeAndSaleListener> tradeListeners = new CopyOnWriteArrayList<>();
    private final List<CompositeOrdersListener> compositeOrdersListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private String symbol;
    private Executor executor = Runnable::run;
    private DXFeedSubscription<MarketEvent> subscription;

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void addListener(OrderBookModelListener listener) {
        listeners.add(listener);
    }

    public void addOrderChangeListener(OrderChangeListener listener) {
        orderChangeListeners.add(listener);
    }

    public void addTradeListener(TimeAndSaleListener listener) {
        tradeListeners.add(listener);
    }

    public void addCompositeOrdersListener(CompositeOrdersListener listener) {
        compositeOrdersListeners.add(listener);
    }

    public synchronized void attach(DXFeed feed) {
        subscription = feed.createSubscription(Order.class, TimeAndSale.class);
        subscription.addEventListener(events -> executor.execute(() -> process(events)));
        subscription.addSymbols((Object[]) DxFeedProvider.symbolVariants(symbol));
    }

    public synchronized void detach(DXFeed feed) {
        if (subscription != null) {
            subscription.close();
            subscription = null;
        }
    }

    public synchronized void clear() {
        orders.clear();
    }

    private synchronized void process(List<MarketEvent> events) {
        List<TimeAndSale> trades = new ArrayList<>();
        List<Order> compositeOrders = new ArrayList<>();
        boolean changed = false;
        for (MarketEvent event : events) {
            if (event instanceof TimeAndSale) {
                trades.add((TimeAndSale) event);
            } else if (event instanceof Order) {
                Order order = (Order) event;
                if (order.getScope() == Scope.COMPOSITE) {
                    compositeOrders.add(order);
                }
                applyOrder(order);
                changed = true;
            }
        }
        if (!trades.isEmpty()) {
            for (TimeAndSaleListener listener : tradeListeners) {
                listener.onTimeAndSale(trades);
            }
        }
        if (!compositeOrders.isEmpty()) {
            for (CompositeOrdersListener listener : compositeOrdersListeners) {
                listener.onCompositeOrders(compositeOrders);
            }
        }
        if (changed) {
            OrderBookModelListener.Change change = new OrderBookModelListener.Change();
            for (OrderBookModelListener listener : listeners) {
                listener.modelChanged(change);
            }
        }
    }

    private void applyOrder(Order order) {
        String key = order.getEventSymbol() + "#" + order.getScope() + "#" + order.getIndex();
        Order previous = order.getSize() > 0 ? orders.put(key, order) : orders.remove(key);
        if (previous != null) {
            fireChange(REMOVED, previous);
        }
        if (order.getSize() > 0) {
            fireChange(ADDED, order);
        }
    }

    private void fireChange(int type, Order order) {
        for (OrderChangeListener listener : orderChangeListeners) {
            listener.change(type, order);
        }
    }
}
