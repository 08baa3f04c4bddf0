package velox;

import java.util.List;

import com.dxfeed.event.market.TimeAndSale;

public interface TimeAndSaleListener {
    void onTimeAndSale(List<TimeAndSale> timeAndSales);
}
