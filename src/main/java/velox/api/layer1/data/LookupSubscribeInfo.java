package velox.api.layer1.data;

public class LookupSubscribeInfo extends SubscribeInfo {

    public final String description;
    public final boolean subscribable;

    public LookupSubscribeInfo(String symbol, String exchange, String type, String description) {
        this(symbol, exchange, type, description, true);
    }

    public LookupSubscribeInfo(String symbol, String exchange, String type, String description,
            boolean subscribable) {
        super(symbol, exchange, type);
        this.description = description;
        this.subscribable = subscribable;
    }
}
