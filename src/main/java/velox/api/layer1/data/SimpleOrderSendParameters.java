package velox.api.layer1.data;

public class SimpleOrderSendParameters extends SingleOrderSendParameters {
    public final boolean isBuy;
    public final int size;
    public final OrderDuration duration;
    public final double limitPrice;
    public final double stopPrice;
    public final int takeProfitOffset;
    public final int stopLossOffset;
    public final int stopLossTrailingStep;
    public final int trailingStep;
    public final boolean doNotIncrease;
    public final String takeProfitClientId;
    public final String stopLossClientId;

    public SimpleOrderSendParameters(String alias, boolean isBuy, int size, OrderDuration duration, double limitPrice,
            double stopPrice, int takeProfitOffset, int stopLossOffset, int stopLossTrailingStep, int trailingStep,
            boolean doNotIncrease) {
        this(alias, isBuy, size, duration, limitPrice, stopPrice, takeProfitOffset, stopLossOffset,
                stopLossTrailingStep, trailingStep, doNotIncrease, generateClientId(), generateClientId(),
                generateClientId());
    }

    SimpleOrderSendParameters(String alias, boolean isBuy, int size, OrderDuration duration, double limitPrice,
            double stopPrice, int takeProfitOffset, int stopLossOffset, int stopLossTrailingStep, int trailingStep,
            boolean doNotIncrease, String clientId, String takeProfitClientId, String stopLossClientId) {
        super(alias, clientId);
        this.isBuy = isBuy;
        this.size = size;
        this.duration = duration;
        this.limitPrice = limitPrice;
        this.stopPrice = stopPrice;
        this.takeProfitOffset = takeProfitOffset;
        this.stopLossOffset = stopLossOffset;
        this.stopLossTrailingStep = stopLossTrailingStep;
        this.trailingStep = trailingStep;
        this.doNotIncrease = doNotIncrease;
        this.takeProfitClientId = takeProfitClientId;
        this.stopLossClientId = stopLossClientId;
    }

    public SimpleOrderSendParametersBuilder toBuilder() {
        return new SimpleOrderSendParametersBuilder(this);
    }

    @Override
    public String toString() {
        return "SimpleOrderSendParameters [alias=" + alias + ", clientId=" + clientId + ", isBuy=" + isBuy
                + ", size=" + size + ", duration=" + duration + ", limitPrice=" + limitPrice + ", stopPrice="
                + stopPrice + ", takeProfitOffset=" + takeProfitOffset + ", stopLossOffset=" + stopLossOffset
                + ", stopLossTrailingStep=" + stopLossTrailingStep + ", trailingStep=" + trailingStep
                + ", doNotIncrease=" + doNotIncrease + ", takeProfitClientId=" + takeProfitClientId
                + ", stopLossClientId=" + stopLossClientId + "]";
    }
}
