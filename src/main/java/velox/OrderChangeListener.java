package velox;

import com.dxfeed.event.market.Order;

public interface OrderChangeListener {
    /** type 1: the order's size is added to its level, type 2: the order's size is removed from its level */
    void change(int type, Order order);
}
