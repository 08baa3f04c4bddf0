package velox.bookmap;

/** Price axis settings of a currency pair (CurrencyPair2 has none yet). */
public class AxisRules {
}
