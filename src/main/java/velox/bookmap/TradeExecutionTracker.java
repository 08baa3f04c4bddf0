package velox.bookmap;

/**
 * Groups trades into executions; when a trade starts a new execution, the previous execution is reported as ended.
 */
public class TradeExecutionTracker extends AbstractLayer1Provider.ExecutionTracker {

    @FunctionalInterface
    public interface ExecutionEndListener {
        void onExecutionEnd(double price, Boolean isBid, Boolean isOtc);
    }

    private final ExecutionEndListener listener;
    private boolean hasTrade = false;
    private double lastPrice;
    private boolean lastIsBid;
    private boolean lastIsOtc;

    public TradeExecutionTracker(ExecutionEndListener listener) {
        this.listener = listener;
    }

    /** @return true when the trade starts a new execution */
    public synchronized boolean processTrade(double price, String tradeId, boolean isBid, boolean isOtc) {
        boolean isStart = isExecutionStart(price, tradeId, isBid, isOtc);
        if (isStart && hasTrade) {
            listener.onExecutionEnd(lastPrice, lastIsBid, lastIsOtc);
        }
        hasTrade = true;
        lastPrice = price;
        lastIsBid = isBid;
        lastIsOtc = isOtc;
        return isStart;
    }
}
