/*
 * Reads 15-column quote CSV files with a fixed header and turns each row into a BboAliasedEvent
 * for the consumer. Row timing comes from the base class, which uses columns 0 and 1.
 */
package velox.bookmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

public final class BboFileReader extends CsvRecordReader {
    public BboFileReader(InputStream file, Consumer<Object> consumer) throws IOException, FileFormatException {
	super(file, consumer);
    }
    
    @Override
    protected final void parseRow(String[] row) throws FileFormatException {
	final String alias = row[6];
	final String side = row[9];
	final String priceS = row[10];
	final String sizeS = row[11];
	
	final boolean isBid;
	// Only "A" (ask) and "B" (bid) are accepted; any other value throws IllegalStateException
	// rather than FileFormatException.
	if (side.equals("A")) {
	    isBid = false;
	}
	else if (side.equals("B")) {
	    isBid = true;
	}
	else {
	    throw new IllegalStateException("Bbo entry type should be " + '"' + "A" + '"' + " or " + '"' + "B" + '"'
		+ ", " + '"' + side + '"' + " found");
	}
	
	final int entryPrice;
	final int entrySize;
	// Both numbers are parsed in one try, so a failure in either reports both raw strings.
	try {
	    entryPrice = Integer.parseInt(priceS);
	    entrySize = Integer.parseInt(sizeS);
	}
	catch (NumberFormatException e) {
	    throw new FileFormatException("When reading bbo: size " + '"' + sizeS + '"' + ", price: " + '"' + priceS
		+ '"' + ", error: " + e.toString());
	}
	consumer.accept(new BboAliasedEvent(alias, isBid, entryPrice, entrySize));
    }
    
    @Override
    protected final String getHeader() {
	return "ReceivingDate,ReceivingTime,SendingDate,SendingTime,SeqNum,SecurityID,Symbol,Asset,SecurityGroup,EntryType,EntryPrice,EntrySize,DisplayFactor,TransactDate,TransactTime";
    }
    
    @Override
    protected final int getColumnCount() {
	// Must match the 15 names in getHeader; the base class pads shorter rows up to this count.
	return 15;
    }
}
