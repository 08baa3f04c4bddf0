package velox.api.layer1.data;

public abstract class AbstractSimpleOrderSendParametersBuilder<T extends AbstractSimpleOrderSendParametersBuilder<T>> {
    protected String alias;
    protected boolean isBuy;
    protected int size;
    protected OrderDuration duration;
    protected double limitPrice;
    protected double stopPrice;
    protected int takeProfitOffset;
    protected int stopLossOffset;
    protected int stopLossTrailingStep;
    protected int trailingStep;
    protected boolean doNotIncrease;
    protected String clientId;
    protected String takeProfitClientId;
    protected String stopLossClientId;

    protected AbstractSimpleOrderSendParametersBuilder(SimpleOrderSendParameters params) {
        alias = params.alias;
        isBuy = params.isBuy;
        size = params.size;
        duration = params.duration;
        limitPrice = params.limitPrice;
        stopPrice = params.stopPrice;
        takeProfitOffset = params.takeProfitOffset;
        stopLossOffset = params.stopLossOffset;
        stopLossTrailingStep = params.stopLossTrailingStep;
        trailingStep = params.trailingStep;
        doNotIncrease = params.doNotIncrease;
        clientId = params.clientId;
        takeProfitClientId = params.takeProfitClientId;
        stopLossClientId = params.stopLossClientId;
    }

    @SuppressWarnings("unchecked")
    public T setAlias(String alias) {
        this.alias = alias;
        return (T) this;
    }

    public SimpleOrderSendParameters build() {
        return new SimpleOrderSendParameters(alias, isBuy, size, duration, limitPrice, stopPrice, takeProfitOffset,
                stopLossOffset, stopLossTrailingStep, trailingStep, doNotIncrease, clientId, takeProfitClientId,
                stopLossClientId);
    }
}
