package velox;

import java.util.List;

import com.dxfeed.event.market.Order;

public interface CompositeOrdersListener {
    void onCompositeOrders(List<Order> orders);
}
