/*
 * Enforces a do-not-increase rule on orders. Client ids are marked when the order is sent, and
 * they map to order ids when updates for them come back. Resize requests for marked orders are
 * then checked against the last known unfilled size. Order updates for marked clients are
 * re-emitted with the flag set. One lock guards all three collections, and the calls to super run
 * outside it.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.HashSet;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.layers.Layer1ApiRelay;

public final class DoNotIncreaseRelay extends Layer1ApiRelay {
    
    private final Object lock = new Object();
    /**
     * Client ids from sendOrder. Every take-profit and stop-loss client id is added here, whatever
     * the doNotIncrease flag says.
     */
    private final HashSet<String> doNotIncreaseClientIds = new HashSet<>();
    private final HashSet<String> doNotIncreaseOrderIds = new HashSet<>();
    private final HashMap<String, OrderInfoUpdate> ordersById = new HashMap<>();

    public DoNotIncreaseRelay(Layer1ApiProvider p) {
        super(p);
    }
    
    @Override
    public final void sendOrder(OrderSendParameters sendParameters) {
        synchronized (lock) {
            // Exact class match, so subclasses of SimpleOrderSendParameters are neither marked nor
            // cast.
            if (sendParameters.getClass() == SimpleOrderSendParameters.class) {
                if ( ((SimpleOrderSendParameters) sendParameters).doNotIncrease ) {
                    doNotIncreaseClientIds.add( ((SimpleOrderSendParameters) sendParameters).clientId );
                }
                
                doNotIncreaseClientIds.add( ((SimpleOrderSendParameters) sendParameters).takeProfitClientId);
                doNotIncreaseClientIds.add( ((SimpleOrderSendParameters) sendParameters).stopLossClientId);
            }
        }
        
        super.sendOrder(sendParameters);
    }
    
    @Override
    public final void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        boolean allowed = true;
        
        synchronized (lock) {
            String orderId = orderUpdateParameters.orderId;
            // Only exact OrderResizeParameters are checked. Other update types for marked orders
            // pass unchanged.
            if ( doNotIncreaseOrderIds.contains(orderId) && orderUpdateParameters.getClass() == OrderResizeParameters.class) {
                OrderInfoUpdate oiu = ordersById.get(orderId);
                if (oiu != null) {
                    int newSize = ((OrderResizeParameters) orderUpdateParameters).size;
                    // Rejects only growth beyond the remaining quantity. With unfilled 5, a resize
                    // to 7 is dropped, while a resize to 5 or 3 is forwarded. An unknown order id
                    // is logged but still forwarded, because allowed stays true.
                    if (oiu.unfilled < newSize) {
                        allowed = false;
                        Log.debug("Order size increase attempt rejected because of doNotIncrease flag");
                    }
                } else {
                    Log.error("Attempt to modify an order with unknown orderId=" + orderId);
                }
            }
        }
        
        if (allowed) {
            super.updateOrder(orderUpdateParameters);
        }
    }

    @Override
    public final void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        synchronized (lock) {
            String clientId = orderInfoUpdate.clientId;
            String orderId = orderInfoUpdate.orderId;
            
            if (doNotIncreaseClientIds.contains(clientId)) {
                doNotIncreaseOrderIds.add(orderId);
                
                OrderInfoBuilder builder = orderInfoUpdate.toBuilder();
                builder.setDoNotIncrease(true);
                orderInfoUpdate = builder.build();
            }
            
            // Every update, marked or not, replaces the stored one, so unfilled reflects the
            // latest report.
            ordersById.put(orderId, orderInfoUpdate);
        }
        
        super.onOrderUpdated(orderInfoUpdate);
    }
}
