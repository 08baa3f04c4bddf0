package velox.api.layer1.data;

public enum SystemTextMessageType {
    UNCLASSIFIED,
    ORDER_FAILURE,
    SUBSCRIPTION_LIMIT;
}
