package velox.api.layer1.data;

public class OrderInfoBuilder {

    private String instrumentAlias;
    private String orderId;
    private final boolean isBuy;
    private final OrderType type;
    private String clientId;
    private boolean doNotIncrease;
    private int filled;
    private int unfilled;
    private double averageFillPrice = Double.NaN;
    private OrderDuration duration;
    private OrderStatus status;
    private double limitPrice = Double.NaN;
    private double stopPrice = Double.NaN;
    private boolean stopTriggered;
    private long modificationUtcTime;
    private boolean isDuplicate;

    private boolean filledChanged;
    private boolean unfilledChanged;
    private boolean averageFillPriceChanged;
    private boolean durationChanged;
    private boolean statusChanged;
    private boolean limitPriceChanged;
    private boolean stopPriceChanged;
    private boolean stopTriggeredChanged;
    private boolean modificationTimeChanged;

    public OrderInfoBuilder(String instrumentAlias, String orderId, boolean isBuy, OrderType type, String clientId,
            boolean doNotIncrease) {
        this.instrumentAlias = instrumentAlias;
        this.orderId = orderId;
        this.isBuy = isBuy;
        this.type = type;
        this.clientId = clientId;
        this.doNotIncrease = doNotIncrease;
    }

    OrderInfoBuilder(OrderInfo info) {
        this(info.instrumentAlias, info.orderId, info.isBuy, info.type, info.clientId, info.doNotIncrease);
        filled = info.filled;
        unfilled = info.unfilled;
        averageFillPrice = info.averageFillPrice;
        duration = info.duration;
        status = info.status;
        limitPrice = info.limitPrice;
        stopPrice = info.stopPrice;
        stopTriggered = info.stopTriggered;
        modificationUtcTime = info.modificationUtcTime;
    }

    public OrderInfoUpdate build() {
        OrderInfoUpdate update = new OrderInfoUpdate(instrumentAlias, orderId, isBuy, type, clientId, doNotIncrease,
                filled, filledChanged, unfilled, unfilledChanged, averageFillPrice, averageFillPriceChanged,
                duration, durationChanged, status, statusChanged, limitPrice, limitPriceChanged, stopPrice,
                stopPriceChanged, stopTriggered, stopTriggeredChanged, modificationUtcTime, modificationTimeChanged,
                isDuplicate);
        markAllUnchanged();
        return update;
    }

    private void markAllUnchanged() {
        filledChanged = false;
        unfilledChanged = false;
        averageFillPriceChanged = false;
        durationChanged = false;
        statusChanged = false;
        limitPriceChanged = false;
        stopPriceChanged = false;
        stopTriggeredChanged = false;
        modificationTimeChanged = false;
    }

    public String getInstrumentAlias() {
        return instrumentAlias;
    }

    public OrderInfoBuilder setInstrumentAlias(String instrumentAlias) {
        this.instrumentAlias = instrumentAlias;
        return this;
    }

    public String getOrderId() {
        return orderId;
    }

    public OrderInfoBuilder setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public boolean isBuy() {
        return isBuy;
    }

    public OrderType getType() {
        return type;
    }

    public String getClientId() {
        return clientId;
    }

    public OrderInfoBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public boolean isDoNotIncrease() {
        return doNotIncrease;
    }

    public OrderInfoBuilder setDoNotIncrease(boolean doNotIncrease) {
        this.doNotIncrease = doNotIncrease;
        return this;
    }

    public int getFilled() {
        return filled;
    }

    public OrderInfoBuilder setFilled(int filled) {
        this.filled = filled;
        filledChanged = true;
        return this;
    }

    public int getUnfilled() {
        return unfilled;
    }

    public OrderInfoBuilder setUnfilled(int unfilled) {
        this.unfilled = unfilled;
        unfilledChanged = true;
        return this;
    }

    public double getAverageFillPrice() {
        return averageFillPrice;
    }

    public OrderInfoBuilder setAverageFillPrice(double averageFillPrice) {
        this.averageFillPrice = averageFillPrice;
        averageFillPriceChanged = true;
        return this;
    }

    public OrderDuration getDuration() {
        return duration;
    }

    public OrderInfoBuilder setDuration(OrderDuration duration) {
        this.duration = duration;
        durationChanged = true;
        return this;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public OrderInfoBuilder setStatus(OrderStatus status) {
        this.status = status;
        statusChanged = true;
        return this;
    }

    public double getLimitPrice() {
        return limitPrice;
    }

    public OrderInfoBuilder setLimitPrice(double limitPrice) {
        this.limitPrice = limitPrice;
        limitPriceChanged = true;
        return this;
    }

    public double getStopPrice() {
        return stopPrice;
    }

    public OrderInfoBuilder setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
        stopPriceChanged = true;
        return this;
    }

    public boolean isStopTriggered() {
        return stopTriggered;
    }

    public OrderInfoBuilder setStopTriggered(boolean stopTriggered) {
        this.stopTriggered = stopTriggered;
        stopTriggeredChanged = true;
        return this;
    }

    public OrderInfoBuilder setModificationUtcTime(long modificationUtcTime) {
        this.modificationUtcTime = modificationUtcTime;
        modificationTimeChanged = true;
        return this;
    }

    public OrderInfoBuilder setDuplicate(boolean isDuplicate) {
        this.isDuplicate = isDuplicate;
        return this;
    }
}
