/*
 * Strategy message that exposes a symbol through getSymbol; the symbol is fixed at construction
 * since nothing else sets it.
 */
package velox.bookmap;

import velox.api.layer1.messages.Layer1ApiStrategyMessageSymboled;

public final class StrategySymbolMessage implements Layer1ApiStrategyMessageSymboled {

	private String symbol;

	public StrategySymbolMessage(final String symbol) {
		this.symbol = symbol;
	}

	@Override
	public final String getSymbol() {
		return symbol;
	}

}
