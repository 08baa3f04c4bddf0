/*
 * Carries offered symbols to a chooser and back: setAliases replaces the chosen aliases, then
 * counts down the inherited latch, so a thread waiting on it sees the full choice.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class SymbolsResponse extends LatchHolder {
	public final Map<String, InstrumentKey> symbolsByAlias;
	public final boolean isFiltered;
	public final Collection<String> aliases = new ArrayList<>();

	public void setAliases(Collection<String> aliases) {
		this.aliases.clear();
		this.aliases.addAll(aliases);
		this.latch.countDown();
	}

	public SymbolsResponse(Map<String, InstrumentKey> symbolsByAlias, boolean isFiltered) {
		this.symbolsByAlias = symbolsByAlias;
		this.isFiltered = isFiltered;
	}
}
