/*
 * Fans each strategy callback out to an ordered list of listeners, so several StrategyListener
 * implementations can observe one strategy as if they were a single listener. The constructor
 * seeds the list, add appends to it, and every forwarded call visits the listeners in insertion
 * order.
 */
package velox.bookmap;

import java.util.LinkedList;

public class CompositeStrategyListener implements StrategyListener {

    /**
     * Insertion order is kept, and there is no removal, so the listener passed to the constructor
     * always stays first.
     */
    private final LinkedList<StrategyListener> listeners = new LinkedList<>();

    public CompositeStrategyListener(StrategyListener firstListener) {
        this.listeners.add(firstListener);
    }

    public void add(StrategyListener listener1) {
        this.listeners.add(listener1);
    }

    /**
     * The id is taken from the first listener only; the constructor always adds an element, so
     * getFirst never meets an empty list.
     */
    @Override
    public String getId() {
        return listeners.getFirst().getId();
    }

    @Override
    public void onPriceUpdate(int clientId, boolean add, float price, int volume) {
        listeners.forEach(listener -> listener.onPriceUpdate(clientId, add, price, volume));
    }

    @Override
    public void onTradeUpdate(int clientId, int tradeVolume, boolean isBuy, float price, int remainingSize) {
        listeners.forEach(listener -> listener.onTradeUpdate(clientId, tradeVolume, isBuy, price, remainingSize));
    }

    @Override
    public void onCancel(int clientId) {
        listeners.forEach(listener -> listener.onCancel(clientId));
    }

    @Override
    public void onActivate(int clientId, boolean isBuy) {
        listeners.forEach(listener -> listener.onActivate(clientId, isBuy));
    }

    @Override
    public void onSizeUpdate(int clientId, boolean add, int volume) {
        listeners.forEach(listener -> listener.onSizeUpdate(clientId, add, volume));
    }

    @Override
    public void onOrderPlaced(double limitPrice, int size, boolean isBuy, boolean isActivable) {
        listeners.forEach(listener -> listener.onOrderPlaced(limitPrice, size, isBuy, isActivable));
    }

    /**
     * Each listener's prepare is called for its side effects, but the listeners it returns are
     * discarded and the composite itself is returned, so later callbacks still go through this
     * fan-out.
     */
    @Override
    public StrategyListener prepare() {
        listeners.forEach(listener -> listener.prepare());
        return this;
    }

    @Override
    public void finish() {
        listeners.forEach(listener -> listener.finish());
    }
}
