/*
 * Base for trade consumers. TradeHandler keys each subclass by its upper-cased name, passes parsed
 * trades to onTrade and end markers to onTradeEnd, and calls deactivate when the alias is
 * unregistered.
 */
package velox.bookmap;

import java.time.LocalDateTime;

/**
 * Receives trades parsed from GQT messages.
 */
public abstract class AbstractTradeListener {

    protected boolean active = true;

    public AbstractTradeListener deactivate() {
        active = false;
        return this;
    }

    public abstract String getName();

    public abstract void onTrade(String alias, double price, int size, boolean isBidAggressor, boolean isNew,
                                 String eventType, LocalDateTime tradeTime);

    public abstract void onTradeEnd(String alias);
}
