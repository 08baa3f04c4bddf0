package velox.api.layer1.data;

public class ExecutionInfo {

    public final String orderId;
    public final int size;
    public final double price;
    public final String executionId;
    public final long time;
    public final boolean isSimulated;

    public ExecutionInfo(String orderId, int size, double price, String executionId, long time) {
        this(orderId, size, price, executionId, time, false);
    }

    public ExecutionInfo(String orderId, int size, double price, String executionId, long time,
            boolean isSimulated) {
        this.orderId = orderId;
        this.size = size;
        this.price = price;
        this.executionId = executionId;
        this.time = time;
        this.isSimulated = isSimulated;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return "ExecutionInfo [orderId=" + orderId + ", size=" + size + ", price=" + price + ", executionId="
                + executionId + ", time=" + time + ", isSimulated=" + isSimulated + "]";
    }

    public static class Builder {
        private String orderId;
        private int size;
        private double price;
        private String executionId;
        private long time;
        private boolean isSimulated;

        Builder(ExecutionInfo info) {
            orderId = info.orderId;
            size = info.size;
            price = info.price;
            executionId = info.executionId;
            time = info.time;
            isSimulated = info.isSimulated;
        }

        public Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setExecutionId(String executionId) {
            this.executionId = executionId;
            return this;
        }

        public ExecutionInfo build() {
            return new ExecutionInfo(orderId, size, price, executionId, time, isSimulated);
        }
    }
}
