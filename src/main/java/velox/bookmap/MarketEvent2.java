/*
 * Serializable marker type with no methods, implemented by market events such as TradeEvent2.
 */
package velox.bookmap;

import java.io.Serializable;

public interface MarketEvent2 extends Serializable {
    
}
