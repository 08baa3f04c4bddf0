package velox.api.layer1.correlationtracker.beans;

public enum PriceCalculationMode {
    LAST_TRADE,
    MID_PRICE
}
