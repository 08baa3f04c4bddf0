/*
 * Carries a fixed symbol as a symbol-bearing strategy message and returns it from getSymbol.
 */
package velox.bookmap;

import velox.api.layer1.messages.Layer1ApiStrategyMessageSymboled;

public class SymbolMessage implements Layer1ApiStrategyMessageSymboled {
    public final String symbol;

    public SymbolMessage(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }
}
