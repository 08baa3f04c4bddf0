/*
 * Level 1 quote connection. handshake selects the update field layout, watchSymbol and
 * unwatchSymbol add and drop symbols, and the reader thread routes each line by its first field to
 * a Level1Handler. Quote and summary lines share one parser that emits bid, ask and trade
 * callbacks according to letters in the message-contents field. Handler exceptions are wrapped in
 * LineParseException, which stops the reader thread. Number-format errors propagate unwrapped and
 * are only logged by the base loop.
 */
package velox.bookmap;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class Level1Connection extends IQFeedConnection {
    /**
     * Same object as the base listener, kept with its Level1Handler type so the quote callbacks
     * can be reached.
     */
    final Level1Handler listener2;

    final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public Level1Connection(Level1Handler listener) {
        super(PortConfig.getLevel1Port(), listener);
        this.listener2 = listener;
    }

    public void watchSymbol(String symbol) throws IOException {
        synchronized (lock) {
            sendCommand("w" + symbol);
        }
    }

    public void unwatchSymbol(String symbol) throws IOException {
        synchronized (lock) {
            sendCommand("r" + symbol);
        }
    }

    @Override
    protected void handshake() throws IOException {
        synchronized (lock) {
            // This field list fixes the column indices read in handleUpdateFields; changing its
            // order or contents means updating those indices, including fields[21] for TickID.
            sendCommand("S,SELECT UPDATE FIELDS,Symbol,Message Contents,Bid,Bid Size,Bid TimeMS,Ask,Ask Size,Ask TimeMS,Most Recent Trade,Most Recent Trade Size,Most Recent Trade TimeMS,Extended Trade,Extended Trade Size,Most Recent Trade Market Center,Total Volume,Open,High,Low,Close,Most Recent Trade Conditions,TickID");
        }
    }

    @Override
    protected void processLine(String line) throws LineParseException {
        synchronized (parseLock) {
            if (AppConfig.debugEnabled) {
                listener2.logDebug("L1:" + line);
            }
            // The -1 limit keeps trailing empty fields, so fixed indices stay in range when the
            // last columns are blank.
            String[] fields = line.split(",", -1);
            String head = fields[0];

            // Heads not listed here are ignored, and "T" is matched only to be ignored.
            switch (head) {
                case "F":
                    handleFundamental(fields);
                    break;
                case "P":
                    handleSummaryUpdate(fields);
                    break;
                case "Q":
                    handleQuoteUpdate(fields);
                    break;
                case "E":
                    try {
                        listener2.onError(fields[1]);
                    } catch (Exception e) {
                        throw new LineParseException(e);
                    }
                    break;
                case "n":
                    try {
                        listener2.onNotice(fields[1]);
                    } catch (Exception e) {
                        throw new LineParseException(e);
                    }
                    break;
                case "S":
                    handleStatus(fields);
                    break;
                case "T":
                    break;
            }
        }
    }

    private void handleFundamental(String[] fields) throws LineParseException {
        try {
            // An empty field 24 is passed on as null.
            listener2.onFundamental(fields[1], fields[2], "".equals(fields[24]) ? null : fields[24]);
        } catch (Exception e) {
            throw new LineParseException(e);
        }
    }

    private void handleSummaryUpdate(String[] fields) throws LineParseException {
        handleUpdateFields(fields);
    }

    private void handleQuoteUpdate(String[] fields) throws LineParseException {
        handleUpdateFields(fields);
    }

    // fields follow the order selected in handshake()
    private void handleUpdateFields(String[] fields) throws LineParseException {
        String symbol = fields[1];
        String messageContent = fields[2];
        String bidStr = fields[3];
        String bidSizeStr = fields[4];
        // Index 5 is bid MS
        String askStr = fields[6];
        String askSizeStr = fields[7];
        // Index 8 is ask MS
        String lastPriceStr = fields[9];
        String lastSizeStr = fields[10];
        String lastTimeMsStr = fields[11];

        double lastPrice;
        long lastSize;
        // bid/ask processing
        if (messageContent.indexOf('b') != -1 && !bidStr.isEmpty() && !bidSizeStr.isEmpty()) {
            double bid = Double.parseDouble(bidStr);
            long bidSize = Long.parseLong(bidSizeStr);
            int pips = countDecimals(bidStr);
            try {
                listener2.onLevel(symbol, true, bid, bidSize, pips);
            } catch (Exception e) {
                throw new LineParseException(e);
            }
        }
        if (messageContent.indexOf('a') != -1 && !askStr.isEmpty() && !askSizeStr.isEmpty()) {
            double ask = Double.parseDouble(askStr);
            long askSize = Long.parseLong(askSizeStr);
            int pips = countDecimals(askStr);

            try {
                listener2.onLevel(symbol, false, ask, askSize, pips);
            } catch (Exception e) {
                throw new LineParseException(e);
            }
        }

        // trade processing
        if ((messageContent.indexOf('C') != -1 || messageContent.indexOf('E') != -1 || messageContent.indexOf('O') != -1) && !lastPriceStr.isEmpty()
                && !lastSizeStr.isEmpty()) {
            // Trades are reported when the contents hold C, E or O and the last price and size are
            // present; aggressorSide is true only when O is present.
            lastPrice = Double.parseDouble(lastPriceStr);
            lastSize = Long.parseLong(lastSizeStr);
            boolean aggressorSide = messageContent.indexOf('O') != -1;
            // Index 21 is TickID, the last field selected in handshake.
            String tagyId = fields[21];
            try {
                listener2.onTick(symbol, lastPrice, lastSize, aggressorSide, tagyId);
            } catch (Exception e) {
                throw new LineParseException(e);
            }
        }

    }

    private void handleStatus(String[] fields) throws LineParseException {
        // Status lines other than these two are ignored.
        switch (fields[1]) {
        case "SERVER DISCONNECTED":
            try {
                listener2.onDisconnected();
            } catch (Exception e) {
                throw new LineParseException(e);
            }
            break;
        case "SERVER CONNECTED":
            try {
                listener2.onConnected();
            } catch (Exception e) {
                throw new LineParseException(e);
            }
            break;
        }
    }
}
