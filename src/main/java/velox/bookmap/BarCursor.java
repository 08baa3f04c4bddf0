/*
 * Tracks one nanobar row while its bars are replayed one at a time. The start time comes from the
 * row's first two columns, and nextEventTime is that start plus the offset of the bar at barIndex.
 * Cursors sort by nextEventTime and then by creation sequence, so the TreeSet in
 * NanobarsFileReader always yields the earliest bar first. emitDepth turns one price and size pair
 * of the row into a DepthEventAliased for the sink.
 */
package velox.bookmap;

import java.util.List;
import java.util.function.Consumer;

public final class BarCursor implements Comparable {
private final long startTime;
public final static int[] levels = new int[] { 1, 2, 3, 4, 5, 6 };
int barIndex = 0;
boolean active = true;
long nextEventTime;
final String[] row;
String symbol;
final Consumer<Object> sink;
final List<Long> barEndOffsets;
private final long sequence;
private static long instanceCount = 0;

public BarCursor(String[] row, Consumer<Object> sink, List<Long> barEndOffsets) {
    this.startTime = NanobarsParsing.parseTimestamp(row[0], row[1]);
    this.row = row;
    this.sink = sink;
    this.barEndOffsets = barEndOffsets;
    // A per-instance sequence from the static counter breaks ties, so two cursors with the same
    // nextEventTime never compare equal and a TreeSet keeps both.
    this.sequence = instanceCount++;

    updateNextTime();
}

void updateNextTime() {
    // Requires barIndex < barEndOffsets.size(); for example, start 1000 ns with offsets [100, 200]
    // at barIndex 1 gives 1200.
    this.nextEventTime = startTime + barEndOffsets.get(barIndex);
}

void emitDepth(final String symbol, final String[] row, int baseOffset, boolean isBid) throws FileFormatException {
    // Size is always at baseOffset+1, and price sits after it for bids and before it for asks:
    // with baseOffset 31 a bid reads size 32 and price 33, and with baseOffset 34 an ask reads
    // price 34 and size 35.
    final String sizeS = row[baseOffset + 1];
    final String priceS = row[isBid ? baseOffset + 2 : baseOffset];

    final int price;
    final int size;
    try {
	price = Integer.parseInt(priceS);
	size = Integer.parseInt(sizeS);
    }
    catch (NumberFormatException e) {
	throw new FileFormatException(
	    "Error when parsing depth size = \"" + sizeS + "\", price = \"" + priceS + "\", error = " + e);
    }

    sink.accept(new DepthEventAliased(symbol, isBid, price, size));
}

@Override
public final int compareTo(Object o) {
    final BarCursor other = (BarCursor) o;
    if (this.nextEventTime != other.nextEventTime) {
	return new Long(this.nextEventTime).compareTo(other.nextEventTime);
    }
    return new Long(this.sequence).compareTo(other.sequence);
}
}
