/*
 * Turns each 16-field trade CSV record into a TradeEventAliasedAnyAggressor that carries the
 * symbol field, price, size and aggressor side, and hands it to the inherited consumer.
 */
package velox.bookmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import velox.api.layer1.common.Log;

public class TradeParser extends AbstractRecordReader {

    public TradeParser(InputStream inputStream, Consumer<Object> consumer)
            throws IOException, FileFormatException {
        super(inputStream, consumer);
    }

    @Override
    protected int getFieldCount() {
        return 16;
    }

    @Override
    protected String getExpectedHeader() {
        return "ReceivingDate,ReceivingTime,SendingDate,SendingTime,SeqNum,SecurityID,Symbol,Asset,SecurityGroup,EntryPrice,EntrySize,AggressorSide,TickDirection,DisplayFactor,TransactDate,TransactTime";
    }

    @Override
    protected void processFields(String[] fields) throws FileFormatException {
        String instruments = fields[6];
        double entryPrice;
        int entrySize;
        int aggressor;
        String entryPriceString = fields[9];
        String entrySizeString = fields[10];
        String aggressorString = fields[11];
        try {
            // The price may be fractional, while the size and aggressor must be integers. Any bad
            // number raises a FileFormatException that quotes all three raw strings.
            entryPrice = Double.parseDouble(entryPriceString);
            entrySize = Integer.parseInt(entrySizeString);
            aggressor = Integer.parseInt(aggressorString);
        } catch (NumberFormatException ex) {
            throw new FileFormatException("When reading bbo: size \"" + entrySizeString + "\", price: \""
                    + entryPriceString + "\", aggressor: \"" + aggressorString + "\", error: " + ex.toString());
        }
        // Aggressor 1 maps to true, 2 maps to false and 0 maps to null. Any other code is logged
        // and the trade is dropped.
        if (!(aggressor == 0 || aggressor == 1 || aggressor == 2)) {
            Log.error("Skipped trade with aggressor " + aggressor);
            return;
        }
        // For example, the fields "4510.25", "3" and "1" become price 4510.25, size 3 and
        // aggressor true.
        consumer.accept(
                new TradeEventAliasedAnyAggressor(instruments, entryPrice, entrySize, aggressor == 0 ? null : (aggressor == 1)));
    }

}
