/*
 * Reads a comma-separated text file of order events for one instrument and feeds each event to a
 * BookOrderTracker, whose level and trade callbacks are forwarded to the listener. The first line
 * after the header is parsed up front to fix the instrument and the start time. After that, each
 * processNextRecord applies the pending event and then reads the next one.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;

public class TpitchFileReader extends OrdersFileReader implements BookOrderTracker.EventListener{

    private BookOrderTracker decoder;

    private BufferedReader reader;
    private BookOrderTracker.BookEvent currentRecord = new BookOrderTracker.BookEvent();
    /**
     * Midnight UTC of the date in the file name, in nanoseconds.
     */
    private long baseNanos;

    private final String instrument;

    public TpitchFileReader(DepthCallback listener, File file) throws IOException, ParseException {
        super(listener, file, null);

        FileInputStream fileStream = new FileInputStream(file);
        InputStreamReader inputStream = new InputStreamReader(fileStream);
        reader = new BufferedReader(inputStream);
        reader.readLine(); // skip header

        String firstLine = reader.readLine();


        if(firstLine != null) {
            DateFormat df = new SimpleDateFormat("yyyyMMdd");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The file name must start with yyyyMMdd before its first underscore; a ParseException
            // here tells the factory the file is another format.
            long base = df.parse(file.getName().split("_")[0]).getTime();

            baseNanos = base * 1000000;
            parseRecord(firstLine);

            instrument = currentRecord.symbol;

            lastTime = currentRecord.time;
        } else {
            // A file with only a header leaves instrument and lastTime null and sets no source
            // info.
            instrument = null;
            lastTime = null;
        }

        if(lastTime != null) {
            setSourceInfo("REC", lastTime);
        }
    }

    private void parseRecord(String line) {
        String[] parts = line.split(",");

        currentRecord = new BookOrderTracker.BookEvent();

        // Field 0 is milliseconds after baseNanos: "1500" adds 1,500,000,000 ns.
        currentRecord.time = baseNanos + Long.parseLong(parts[0]) * 1000000L;
        currentRecord.symbol = parts [1];
        currentRecord.orderId = Long.parseLong(parts[2]);
        currentRecord.type = parts[3].charAt(0);
        currentRecord.size = Integer.parseInt(parts[4]);
        currentRecord.price = Integer.parseInt(parts[5]) / 100;
    }

    @Override
    public void processNextRecord() throws IOException {
        // The tracker is created and the instrument announced on the first call, with tick 0.01
        // and size 1.
        if(decoder == null) {
            decoder = new BookOrderTracker(instrument, this);
            InstrumentInfo ii = new InstrumentInfo(instrument, "TPITCH", "S", 0.01, 1, null, false);

            listener.onInstrumentAdded(instrument, ii);
        }

        decoder.apply(currentRecord);
        readNext();
    }

    private void readNext() {
        String line = null;
        try {
            line = reader.readLine();
            if(line != null) {
                parseRecord(line);
                lastTime = currentRecord.time;
            } else {
                this.lastTime = null;
            }
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Log.error("TPITCH reading stopped, error in line: " + line, e);
            lastTime = null;
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /**
     * The tracker's callbacks go straight to the listener; the id argument is not used.
     */
    @Override
    public void onLevelUpdate(String instrument, long id, boolean isBid, int price, int size) {
        listener.onDepth(instrument, isBid, price, size);
    }

    @Override
    public void onTradeEvent(String instrument, long id,  double price, int size, boolean isBid) {
        listener.onTrade(instrument, price, size, new TradeInfo(false, isBid));
    }
}
