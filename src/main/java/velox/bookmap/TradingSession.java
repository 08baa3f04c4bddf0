/*
 * Sets up a session over an OrderRouter. It creates one Layer1OrderAdapter per router instrument,
 * with data and trading listeners whose bodies are empty. It then connects handlers that forward
 * order events and book updates to the adapter for their instrument id, and track the ids of this
 * session's live orders. After connecting, it resets the instance and, after a one-second pause,
 * sends one removal event through the router. disconnect only calls applyPosition.
 */
package velox.bookmap;

import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;

public class TradingSession implements Session2 {

    /**
     * Filled once in the constructor, keyed by the router's instrument ids; the event handlers
     * look adapters up here.
     */
    private Map<Long, Layer1OrderAdapter> instances = new HashMap<Long, Layer1OrderAdapter>();

    /**
     * Guarded by the session object's lock, which is taken only around the add and remove below.
     */
    private HashSet<Long> liveOrderIds = new HashSet<Long>();

    private OrderRouter connection;
    /**
     * accountId holds the sessionId argument and targetId holds userId; disconnect passes both to
     * applyPosition.
     */
    private long accountId;
    private long targetId;

    public TradingSession(long sessionId, long userId, JsonArray symbols, OrderRouter connection) {
        this.connection = connection;
        this.accountId = sessionId;
        this.targetId = userId;

        for (ClientDirectory.ClientEntry entry : connection.getInstruments()) {
            // Both listeners have empty bodies, so whatever the adapter reports through them is
            // discarded.
            instances.put(entry.id, new Layer1OrderAdapter(entry.id, sessionId, entry.name, new Layer1ApiDataListener() {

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
                public void onStatus(StatusInfo info) {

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

        connection.connectAll(sessionId, new OrderEventHandler() {

            @Override
            public void onAdded(long instanceId, boolean isBid, long price, long size, OrderRequest order) {
                instances.get(instanceId).onAdded(instanceId, isBid, price, size, order);
                
                // Only this session's orders are tracked: added here, removed in onRemoved, and
                // left unchanged by onChanged.
                if (order.getClientId()==sessionId) {
                    synchronized (TradingSession.this) {
                        liveOrderIds.add(order.getOrderId());
                    }
                }
            }

            @Override
            public void onChanged(long instanceId, long oldPrice, long price, long size, OrderRequest order) {
                instances.get(instanceId).onChanged(instanceId, oldPrice, price, size, order);
            }

            @Override
            public void onRemoved(long instanceId, long size, OrderRequest order) {
                instances.get(instanceId).onRemoved(instanceId, size, order);
                
                if (order.getClientId()==sessionId) {
                    synchronized (TradingSession.this) {
                        liveOrderIds.remove(order.getOrderId());
                    }
                }
            }

        }, new UpdateListener() {

            @Override
            public void onUpdate(OrderBook2 orderBooks) {
                // The book's own id picks the adapter.
                instances.get(orderBooks.getId()).attachBook(orderBooks);
            }

        });


        // Runs after connectAll, so the handlers above are already registered when the reset is
        // issued.
        connection.resetInstance(sessionId, userId);

        try {
            // Blocks the constructor for one second; if interrupted, the error is logged and the
            // removal call below is skipped.
            Thread.sleep(1000);
            connection.onRemoved(userId, 1L, new OrderRequest(5467L, sessionId));
        } catch (InterruptedException ex) {
            Log.error("SOB operation error", ex);
        }
    }

    @Override
    public void disconnect() {
        // Does not close the router; it only applies the position for the stored account and
        // target ids.
        connection.applyPosition(accountId, targetId);
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public long getStatus() throws InterruptedException, ExecutionException {
        return 0;
    }
}
