package velox.api.layer1.data;

public class TradeInfo {

    public final boolean isOtc;
    public final boolean isBidAggressor;
    public final boolean isExecutionStart;
    public final boolean isExecutionEnd;
    public final String aggressorOrderId;
    public final String passiveOrderId;

    public TradeInfo(boolean isOtc, boolean isBidAggressor) {
        this(isOtc, isBidAggressor, true, true);
    }

    public TradeInfo(boolean isOtc, boolean isBidAggressor, boolean isExecutionStart, boolean isExecutionEnd) {
        this(isOtc, isBidAggressor, isExecutionStart, isExecutionEnd, null, null);
    }

    public TradeInfo(boolean isOtc, boolean isBidAggressor, boolean isExecutionStart, boolean isExecutionEnd,
            String aggressorOrderId, String passiveOrderId) {
        this.isOtc = isOtc;
        this.isBidAggressor = isBidAggressor;
        this.isExecutionStart = isExecutionStart;
        this.isExecutionEnd = isExecutionEnd;
        this.aggressorOrderId = aggressorOrderId;
        this.passiveOrderId = passiveOrderId;
    }

    @Override
    public String toString() {
        return "TradeInfo [isOtc=" + isOtc + ", isBidAggressor=" + isBidAggressor + ", isExecutionStart="
                + isExecutionStart + ", isExecutionEnd=" + isExecutionEnd + ", aggressorOrderId=" + aggressorOrderId
                + ", passiveOrderId=" + passiveOrderId + "]";
    }
}
