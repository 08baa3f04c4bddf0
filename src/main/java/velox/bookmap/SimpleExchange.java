/*
 * Lists the exchanges this package builds messages for and maps the layer's ProviderType values
 * onto them.
 */
package velox.bookmap;

import velox.api.layer1.data.ProviderType;

public enum SimpleExchange {
    OK_COIN, GDAX, BITFINEX, BITMEX, OKEX;

    public static SimpleExchange fromProviderType(ProviderType providerType) {
        switch (providerType) {
        case BITFINEX:
            return BITFINEX;
        case GDAX:
            return GDAX;
        case OKCOIN:
            return OK_COIN;
        case BITMEX:
            return BITMEX;
        case OKEX:
            return OKEX;
        // Any other provider type yields null, so callers must check the result before use.
        default:
            return null;
        }
    }
}
