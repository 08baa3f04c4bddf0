/*
 * Turns each 15-field CSV record into a BboAliasedEvent and hands it to the consumer held by
 * AbstractRecordReader, which passes the records to processFields. The entry type picks the side,
 * and the price and size must be plain integers.
 */
package velox.bookmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

public class BboParser extends AbstractRecordReader {

    public BboParser(InputStream inputStream, Consumer<Object> consumer) throws IOException, FileFormatException {
        super(inputStream, consumer);
    }

    @Override
    protected int getFieldCount() {
        return 15;
    }

    @Override
    protected String getExpectedHeader() {
        return "ReceivingDate,ReceivingTime,SendingDate,SendingTime,SeqNum,SecurityID,Symbol,Asset,SecurityGroup,EntryType,EntryPrice,EntrySize,DisplayFactor,TransactDate,TransactTime";
    }

    @Override
    protected void processFields(String[] fields) throws FileFormatException {
        String symbol = fields[6];
        String entryType = fields[9];
        String entryPriceString = fields[10];
        String entrySizeString = fields[11];
        // Only "B" (bid) and "A" (ask) are accepted. Any other type is rejected with an unchecked
        // IllegalStateException, not a FileFormatException.
        if (!entryType.equals("A") && !entryType.equals("B")) {
            throw new IllegalStateException(
                    "Bbo entry type should be \"A\" or \"B\", \"" + entryType + "\" found");
        }
        boolean isBid = entryType.equals("B");
        int entryPrice;
        int entrySize;

        // Prices must be integers. "4510" parses, but "4510.25" or an empty field becomes a
        // FileFormatException that names both raw strings.
        try {
            entryPrice = Integer.parseInt(entryPriceString);
            entrySize = Integer.parseInt(entrySizeString);

        } catch (NumberFormatException ex) {
            throw new FileFormatException("When reading bbo: size \"" + entrySizeString + "\", price: \""
                    + entryPriceString + "\", error: " + ex.toString());
        }
        consumer.accept(new BboAliasedEvent(symbol, isBid, entryPrice, entrySize));
    }

}
