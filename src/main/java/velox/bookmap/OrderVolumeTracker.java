/*
 * Keeps running totals of unfilled volume across working buy and sell orders. Each order's last
 * counted size is remembered by id, so every update first subtracts the order's old contribution
 * and then adds its new one if the order is still working. All methods synchronize on the
 * instance, so totals and maps change together.
 */
package velox.bookmap;

import java.util.HashMap;

import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderStatus;

public class OrderVolumeTracker {

    private final HashMap<String, Integer> sellOrdersById = new HashMap<>();
    private final HashMap<String, Integer> buyOrdersById = new HashMap<>();

    private int sellVolume = 0;
    private int buyVolume = 0;

    public synchronized int getBuyVolume() {
        return buyVolume;
    }

    public synchronized int getSellVolume() {
        return sellVolume;
    }

    /**
     * Subtracting the remembered size first makes repeated updates for one id replace, not
     * accumulate, its contribution.
     */
    public synchronized void onOrderUpdate(OrderInfo orderInfo) {

        if (orderInfo.isBuy) {
            Integer lastOrderVolume = buyOrdersById.get(orderInfo.orderId);
            if (lastOrderVolume != null) {
                buyVolume -= lastOrderVolume;
            }
        } else {
            Integer lastOrderVolume = sellOrdersById.get(orderInfo.orderId);
            if (lastOrderVolume != null) {
                sellVolume -= lastOrderVolume;
            }
        }

        // Trace: buy order A arrives WORKING with 5 unfilled, so buyVolume becomes 5; an update
        // with 3 unfilled subtracts 5 and adds 3, giving 3; a CANCELLED update subtracts 3 and
        // drops A from the map.
        if (orderInfo.status == OrderStatus.WORKING) {

            if (orderInfo.isBuy) {
                buyOrdersById.put(orderInfo.orderId, orderInfo.unfilled);
                buyVolume += orderInfo.unfilled;
            } else {
                sellOrdersById.put(orderInfo.orderId, orderInfo.unfilled);
                sellVolume += orderInfo.unfilled;

            }

        } else {

            (orderInfo.isBuy ? buyOrdersById : sellOrdersById).remove(orderInfo.orderId);

        }

    }
}
