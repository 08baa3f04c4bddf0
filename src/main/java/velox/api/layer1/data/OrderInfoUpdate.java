package velox.api.layer1.data;

public class OrderInfoUpdate extends OrderInfo {

    public final boolean filledChanged;
    public final boolean unfilledChanged;
    public final boolean averageFillPriceChanged;
    public final boolean durationChanged;
    public final boolean statusChanged;
    public final boolean limitPriceChanged;
    public final boolean stopPriceChanged;
    public final boolean stopTriggeredChanged;
    public final boolean modificationTimeChanged;
    public final boolean isDuplicate;

    public OrderInfoUpdate(String instrumentAlias, String orderId, boolean isBuy, OrderType type, String clientId,
            boolean doNotIncrease, int filled, boolean filledChanged, int unfilled, boolean unfilledChanged,
            double averageFillPrice, boolean averageFillPriceChanged, OrderDuration duration,
            boolean durationChanged, OrderStatus status, boolean statusChanged, double limitPrice,
            boolean limitPriceChanged, double stopPrice, boolean stopPriceChanged, boolean stopTriggered,
            boolean stopTriggeredChanged, long modificationUtcTime, boolean modificationTimeChanged) {
        this(instrumentAlias, orderId, isBuy, type, clientId, doNotIncrease, filled, filledChanged, unfilled,
                unfilledChanged, averageFillPrice, averageFillPriceChanged, duration, durationChanged, status,
                statusChanged, limitPrice, limitPriceChanged, stopPrice, stopPriceChanged, stopTriggered,
                stopTriggeredChanged, modificationUtcTime, modificationTimeChanged, false);
    }

    public OrderInfoUpdate(String instrumentAlias, String orderId, boolean isBuy, OrderType type, String clientId,
            boolean doNotIncrease, int filled, boolean filledChanged, int unfilled, boolean unfilledChanged,
            double averageFillPrice, boolean averageFillPriceChanged, OrderDuration duration,
            boolean durationChanged, OrderStatus status, boolean statusChanged, double limitPrice,
            boolean limitPriceChanged, double stopPrice, boolean stopPriceChanged, boolean stopTriggered,
            boolean stopTriggeredChanged, long modificationUtcTime, boolean modificationTimeChanged,
            boolean isDuplicate) {
        super(instrumentAlias, orderId, isBuy, type, clientId, doNotIncrease, filled, unfilled, averageFillPrice,
                duration, status, limitPrice, stopPrice, stopTriggered, modificationUtcTime);
        this.filledChanged = filledChanged;
        this.unfilledChanged = unfilledChanged;
        this.averageFillPriceChanged = averageFillPriceChanged;
        this.durationChanged = durationChanged;
        this.statusChanged = statusChanged;
        this.limitPriceChanged = limitPriceChanged;
        this.stopPriceChanged = stopPriceChanged;
        this.stopTriggeredChanged = stopTriggeredChanged;
        this.modificationTimeChanged = modificationTimeChanged;
        this.isDuplicate = isDuplicate;
    }

    public OrderInfoUpdate(OrderInfo info) {
        this(info.instrumentAlias, info.orderId, info.isBuy, info.type, info.clientId, info.doNotIncrease,
                info.filled, true, info.unfilled, true, info.averageFillPrice, true, info.duration, true,
                info.status, true, info.limitPrice, true, info.stopPrice, true, info.stopTriggered, true,
                info.modificationUtcTime, true);
    }

    public OrderInfoBuilder toBuilder() {
        return new OrderInfoBuilder(this).setDuplicate(isDuplicate);
    }

    @Override
    public String toString() {
        return "OrderInfoUpdate [" + super.toString() + ", filledChanged=" + filledChanged + ", unfilledChanged="
                + unfilledChanged + ", averageFillPriceChanged=" + averageFillPriceChanged + ", durationChanged="
                + durationChanged + ", statusChanged=" + statusChanged + ", limitPriceChanged=" + limitPriceChanged
                + ", stopPriceChanged=" + stopPriceChanged + ", stopTriggeredChanged=" + stopTriggeredChanged
                + ", modificationTimeChanged=" + modificationTimeChanged + ", isDuplicate=" + isDuplicate + "]";
    }
}
