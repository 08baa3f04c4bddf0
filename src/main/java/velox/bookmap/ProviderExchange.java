/*
 * Lists the exchanges with their ProviderType and SimpleExchange. At construction each one keeps,
 * in declaration order, the CurrencyPair constants whose supportedByExchange accepts its
 * SimpleExchange. getExchangeFromJson turns a name into a constant. getCurrencyPairByRawAlias maps
 * a channel name specific to an exchange back to a pair.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.util.Arrays;

import velox.api.layer1.data.ProviderType;

/**
 * Supported exchanges. 
 * 
 */
public enum ProviderExchange {
    BITMEX(ProviderType.BITMEX, SimpleExchange.BITMEX),
    BITFINEX(ProviderType.BITFINEX, SimpleExchange.BITFINEX),
    /**
     * With no SimpleExchange, POLONIEX gets a null currencyPairs, and the methods that iterate
     * that array throw for it.
     */
    POLONIEX(null, null),
    OK_COIN(ProviderType.OKCOIN, SimpleExchange.OK_COIN),
    GDAX(ProviderType.GDAX, SimpleExchange.GDAX),
    OKEX(ProviderType.OKEX, SimpleExchange.OKEX);
    
    public final ProviderType providerType;
    public final CurrencyPair[] currencyPairs;
    public final SimpleExchange simpleExchange;
    
    public boolean wasWritten;
    
    /**
     * One Gson instance shared through this static field.
     */
    public static final Gson GSON = new Gson();
    
    private ProviderExchange(ProviderType providerType, SimpleExchange simpleExchange) {
        this.providerType = providerType;
        this.simpleExchange = simpleExchange;
        if (simpleExchange == null) {
            this.currencyPairs = null;
        } else {
            this.currencyPairs = Arrays.asList(CurrencyPair.values()).stream().filter(t -> t.supportedByExchange(simpleExchange)).toArray(CurrencyPair[]::new);
        }
    }
    
    /**
     * Exact, case-sensitive match on the constant name; an unknown name throws RuntimeException
     * and null throws NullPointerException.
     */
    public static ProviderExchange getExchangeFromJson(String providerName) {
        for (ProviderExchange value : ProviderExchange.values()) {
            if (providerName.equals(value.name())) {
                return value;
            } else {
                continue;
            }
        }
        throw new RuntimeException("exchange not suppported");
    }
    
    /**
     * Returns the first pair, in currencyPairs order, whose entry for this exchange lists alias in
     * channelRawNames; returns null when none matches.
     */
    public final CurrencyPair getCurrencyPairByRawAlias(String alias) {
        for (CurrencyPair currencyPair : currencyPairs) {
            for (ExchangeMessages messages : currencyPair.messagesForExchange) {
                if (messages.simpleExchange.equals(simpleExchange)) {
                    for (String rawName : messages.channelRawNames) {
                        if (rawName.equals(alias)) {
                            return currencyPair;
                        }
                    }
                }
            }
        }
        
        return null;
    }
}
