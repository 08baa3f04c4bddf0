/*
 * Holds a fixed catalog of three instruments, each pairing a symbol with a numeric id, built once
 * when the catalog is constructed.
 */
package velox.bookmap;

import java.util.HashSet;

public final class InstrumentCatalog {

	public final class Instrument {

		public final String symbol;
		public final long id;

		public Instrument(final String symbol, final long id) {
			this.symbol = symbol;
			this.id = id;
		}
	}

	final HashSet<Instrument> instruments;

	public InstrumentCatalog() {
		instruments = new HashSet<Instrument>();
		instruments.add(new Instrument("A", 1));
		instruments.add(new Instrument("B", 2));
		instruments.add(new Instrument("C", 3));
	}
}
