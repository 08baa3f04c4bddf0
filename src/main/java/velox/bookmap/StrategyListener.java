/*
 * Declares the callbacks a strategy observer receives for price, trade, cancel, activation, size
 * and order-placement events, plus an id and prepare and finish hooks, where prepare returns the
 * StrategyListener to use.
 */
package velox.bookmap;

public interface StrategyListener {
    
    String getId();

    void onPriceUpdate(int clientId, boolean add, float price, int volume);

    void onTradeUpdate(int clientId, int tradeVolume, boolean isBuy, float price, int remainingSize);

    void onCancel(int clientId);

    void onActivate(int clientId, boolean isBuy);

    void onSizeUpdate(int clientId, boolean add, int volume);

    void onOrderPlaced(double limitPrice, int size, boolean isBuy, boolean isActivable);

    StrategyListener prepare();

    void finish();
}
