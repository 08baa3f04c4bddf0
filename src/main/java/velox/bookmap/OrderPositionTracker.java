/*
 * Keeps running totals of the unfilled quantity of working buy orders and working sell orders,
 * remembering each order's last counted amount by order id so every update replaces rather than
 * adds to it; all methods are synchronized on the tracker.
 */
package velox.bookmap;

import java.util.HashMap;

import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderStatus;

public final class OrderPositionTracker
{
    private final HashMap<String, Integer> sellOrders = new HashMap<>();
    private final HashMap<String, Integer> buyOrders = new HashMap<>();

    private int sellUnfilled = 0;
    private int buyUnfilled = 0;

    public OrderPositionTracker()
    {
    }

    public synchronized int getBuyUnfilled()
    {
        return buyUnfilled;
    }

    public synchronized int getSellUnfilled()
    {
        return sellUnfilled;
    }

    /**
     * Takes back the order's previously counted amount, then counts it again only while WORKING.
     * For example, a buy working with 5 unfilled gives 5; an update to 3 gives 5-5+3=3; a FILLED
     * update gives 3-3=0 and forgets the id.
     */
    public synchronized void updateOrder(OrderInfo info)
    {
        if(info.isBuy)
        {
            Integer order = buyOrders.get(info.orderId);
            if (order != null) buyUnfilled -= order;
        } else
        {
            Integer order = sellOrders.get(info.orderId);
            if (order != null) sellUnfilled -= order;
        }

        if (info.status == OrderStatus.WORKING)
        {
            if(info.isBuy)
            {
                buyOrders.put(info.orderId, info.unfilled);
                buyUnfilled += info.unfilled;
            }
            else
            {
                sellOrders.put(info.orderId, info.unfilled);
                sellUnfilled += info.unfilled;
            }
        } else
        {
            (info.isBuy ? buyOrders : sellOrders).remove(info.orderId);
        }
    }
}
