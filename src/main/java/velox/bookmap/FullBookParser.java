/*
 * Reads 12-field full-book records and sends their results to the inherited consumer in a fixed
 * order. Each record first yields an instrument definition, built by
 * TimestampParser.createRecordAt from offset 4. It then yields one DepthEventAliased per
 * price:size pair, first from the bid field 10 and then from the offer field 11.
 */
package velox.bookmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import velox.api.layer1.common.Log;

public class FullBookParser extends AbstractRecordReader {

    public FullBookParser(InputStream inputStream, Consumer<Object> consumer)
            throws IOException, FileFormatException {
        super(inputStream, consumer);
    }

    @Override
    protected int getFieldCount() {
        return 12;
    }

    @Override
    protected String getExpectedHeader() {
        return null;
    }

    @Override
    protected void processFields(String[] fields) throws FileFormatException {
        NanobarsInstrumentDefinition instrumentDefinition = TimestampParser.createRecordAt(fields, 4);
        consumer.accept(instrumentDefinition);

        int bookIndex = 10;
        parseBookSide(instrumentDefinition.symbol, true, fields[bookIndex]);
        parseBookSide(instrumentDefinition.symbol, false, fields[bookIndex + 1]);
    }

    private void parseBookSide(String symbol, boolean isBid, String string) throws FileFormatException {
        // An empty side field means no updates for that side. Otherwise "Bids[100:5;99:3]" yields
        // bid level 100 with size 5 and bid level 99 with size 3; "Offers[...]" is the ask form.
        if (!string.isEmpty()) {
            String prefix = isBid ? "Bids[" : "Offers[";
            if (!string.startsWith(prefix) || !string.endsWith("]")) {
                throw new FileFormatException("Unknown format fullbook update (" + isBid + "): " + string);
            }
            String updateData = string.substring(prefix.length(), string.length() - 1);
            // A bracketed but empty list such as "Bids[]" splits into one empty token, which fails
            // the two-part check.
            for (String update : updateData.split(";")) {
                String[] args = update.split(":");
                if (args.length != 2) {
                    throw new FileFormatException(
                            "Unknown format fullbook update (" + isBid + "): " + updateData + ": token " + update + " invalid");
                }
                int price;
                int size;
                try {
                    price = Integer.parseInt(args[0]);
                    size = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    // The whole list is logged before the exception is thrown, and the exception
                    // carries only the parse error.
                    Log.error("Invalid string " + updateData + " " + e);
                    throw new FileFormatException(e.toString());
                }
                consumer.accept(new DepthEventAliased(symbol, isBid, price, size));
            }
        }
    }

}
