/*
 * Replays nanobar rows, each holding several consecutive bars, as instrument and depth events in
 * time order. The header check also parses each bar's end offset, in nanoseconds, from the per-bar
 * column names. advance reads rows ahead and wraps each in a BarCursor while it starts no later
 * than the last bar end of the most recently scheduled row, then sets nextTime to the earliest
 * cursor. emitCurrentRow takes that cursor, emits its current bar's five bid and five ask levels,
 * and reinserts it until all of its bars are done.
 */
package velox.bookmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class NanobarsFileReader extends CsvRecordReader {
    /**
     * Timestamp of the row most recently turned into a cursor; null until the first one.
     */
    private Long windowStart;
    private TreeSet<BarCursor> activeBars;
    /**
     * A row read ahead that falls outside the current window; it is kept across advance calls
     * until it fits.
     */
    private String[] pendingRow;
    private Long pendingTime;
    /**
     * Bar end offsets from a row's start, in nanoseconds; the same list object is shared by every
     * cursor.
     */
    private List<Long> barEndTimes;
    
    public NanobarsFileReader(InputStream file, Consumer<Object> consumer) throws IOException, FileFormatException {
	super(file, consumer);
    }
    
    @Override
    protected final void onOpen() {
	// Created here because checkHeader fills barEndTimes from within the super constructor, before
	// this class's constructor body runs.
	this.activeBars = new TreeSet<>();
	this.barEndTimes = new ArrayList<>();
    }
    
    @Override
    public final void emitCurrentRow() throws FileFormatException {
	final BarCursor cursor;
	if ((cursor = activeBars.pollFirst()) != null) {
	    
	    // barIndex 0 is a row's first bar, so the instrument event goes out once per row, before
	    // its depth events, and sets the symbol that later bars use.
	    if (cursor.barIndex == 0) {
		final NanobarsInstrumentDefinitionEvent instrumentEvent = NanobarsParsing
		    .parseInstrument(cursor.row, 19);
		cursor.symbol = instrumentEvent.symbol;
		cursor.sink.accept(instrumentEvent);
	    }
	    
	    final String symbol = cursor.symbol;
	    final String[] row = cursor.row;
	    // Each bar takes 36 columns after the 31 fixed ones; barIndex 2 starts at 31 + 72 = 103.
	    final int baseOffsetB = 31 + 36 * cursor.barIndex;
	    int baseOffset = baseOffsetB;
	    
	    // Each level is a bid triple followed by an ask triple, so level 1 uses base and base+3,
	    // level 2 uses base+6 and base+9, and so on, covering 30 of the bar's 36 columns.
	    for (int level = 1; level <= 5; level++) {
		{
		    cursor.emitDepth(symbol, row, baseOffset, true);
		    baseOffset += 3;
		}
		
		cursor.emitDepth(symbol, row, baseOffset, false);
		baseOffset += 3;
	    }
	    
	    // processed one bar, updating cursor
	    cursor.barIndex++;
	    
	    // When offsets remain, nextEventTime moves to the next bar; otherwise the cursor is not
	    // reinserted.
	    if (cursor.barIndex < cursor.barEndOffsets.size()) {
		cursor.updateNextTime();
	    }
	    else {
		cursor.active = false;
	    }
	    
	    if (cursor.active) {
		// The cursor was polled out before its time changed, because a TreeSet's ordering breaks
		// if a member's sort key is changed while it is inside.
		activeBars.add(cursor);
	    }
	}
    }
    
    @Override
    protected final void parseRow(String[] row) {
	// Rows are consumed through BarCursor instances in emitCurrentRow instead.
	throw new IllegalStateException("Should not be called for NBARS");
    }
    
    private boolean isWithinWindow(long timestamp) {
	if (windowStart != null) {
	    // Requires barEndTimes to be non-empty; with windowStart 1000 and a last offset of 500,
	    // endTime is 1500, so 1500 fits and 1501 does not.
	    final long endTime = windowStart + barEndTimes.get(barEndTimes.size() - 1);
	    if (timestamp > endTime) {
		return false;
	    }
	    
	}
	return true;
    }
    
    @Override
    public final void advance() throws IOException, FileFormatException {
	while (true) {
	    if (pendingRow == null) {
		// now we know that all active rows are within the window
		this.pendingRow = readRow();
		// end of file
		if (pendingRow == null) {
		    // At end of file the next time is the earliest remaining cursor, or Long.MAX_VALUE
		    // when none are left.
		    nextTime = activeBars.isEmpty() ? Long.MAX_VALUE : activeBars.first().nextEventTime;
		    return;
		}
		
		pendingTime = rowTimestamp(pendingRow);
	    }
	    
	    // An empty set always accepts the row, so each call schedules at least one row while data
	    // remains.
	    if (activeBars.isEmpty() || isWithinWindow(pendingTime)) {
		// the pending row fits, schedule its bars
		final BarCursor bar = new BarCursor(pendingRow, consumer, barEndTimes);
		activeBars.add(bar);
		// The window now starts at this row, so later rows are judged against its last bar end.
		windowStart = pendingTime;
		pendingRow = null;
	    }
	    else {
		// if even after trying to add a new bar nothing can be
		// scheduled then we are done
		nextTime = activeBars.isEmpty() ? Long.MAX_VALUE : activeBars.first().nextEventTime;
		return;
	    }
	    

	}
    }
    
    @Override
    protected final void checkHeader(String actualHeader) throws IOException, FileFormatException {
	// Uses contains rather than equals because the real header continues past this fixed prefix
	// with the per-bar column names.
	if (!actualHeader.contains(getHeader())) {
	    throw new FileFormatException("File header wrong: " + '"' + actualHeader + '"' + " found, exptected to contain "
		+ '"' + getHeader() + '"');
	}
	
	parseBarTimes(actualHeader);
    }
    
    private void parseBarTimes(String header) {
	final String[] headerTokens = header.split(",");
	
	final int[] levelsValue = BarCursor.levels;
	// Starts at the first per-bar column, 31, and steps 6 * levels.length = 36 columns, reading
	// one token per bar.
	for (int i = 31; i < headerTokens.length; i += 6 * levelsValue.length) {
	    String token = headerTokens[i];
	    // Keeps the characters from index 8 up to two before the end, which must parse as a
	    // millisecond count.
	    token = token.substring(8, token.length() - 2);
	    final long timeMsec = Long.parseLong(token);
	    final long timeNsec = TimeUnit.MILLISECONDS.toNanos(timeMsec);
	    barEndTimes.add(timeNsec);
	}
    }
    
    @Override
    protected final String getHeader() {
	return "BarDate,BarTime,FirstSendingDate,FirstSendingTime,FirstReceiveDate,FirstReceiveTime,LastSendingDate,LastSendingTime,LastReceiveDate,LastReceiveTime,BidHigh,OfferHigh,TradedHigh,TradedFirst,TradedLast,TradedLow,BidLow,OfferLow,MeanBookPressure,SecurityID,Symbol,Asset,SecurityGroup,DisplayFactor,MinPriceIncrement,TradeCountBuy,TradeQtyBuy,TradeVwapBuy,TradeVwapSell,TradeQtySell,TradeCountSell";
    }
    
    @Override
    protected final int getColumnCount() {
	// 31 fixed columns plus 5 bars of 36 columns gives 211.
	return 31 + 36 * 5;
    }
}
