package velox.api.layer1.data;

public class SubscribeInfo {

    public final String symbol;
    public final String exchange;
    public final String type;

    public SubscribeInfo(String symbol, String exchange, String type) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.type = type;
    }

    @Override
    public String toString() {
        return "SubscribeInfo [symbol=" + symbol + ", exchange=" + exchange + ", type=" + type + "]";
    }
}
