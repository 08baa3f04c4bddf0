package velox.api.layer1.messages;

import java.io.Serializable;

import velox.api.layer1.data.ProviderType;

public class DxFeedBboEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String alias;
    public final boolean isBid;
    public final double price;
    public final long size;
    public final ProviderType providerType;

    public DxFeedBboEvent(String alias, boolean isBid, double price, long size, ProviderType providerType) {
        this.alias = alias;
        this.isBid = isBid;
        this.price = price;
        this.size = size;
        this.providerType = providerType;
    }

    public DxFeedBboEvent(String alias, DxFeedBboEvent event) {
        this(alias, event.isBid, event.price, event.size, event.providerType);
    }
}
