/*
 * Market depth connection. It adds no handshake beyond the base commands; symbols are watched with
 * w and dropped with r. Each snapshot or update line becomes one onDepthUpdate call per side
 * present. A market-maker id of MD plus a number becomes a zero-based level index; other ids give
 * index -1.
 */
package velox.bookmap;

import java.io.IOException;

import velox.api.layer1.common.Log;

public class Level2Connection extends IQFeedConnection {
    final Level2Handler listener3;

    public Level2Connection(Level2Handler listener) {
        super(PortConfig.getLevel2Port(), listener);
        this.listener3 = listener;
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
        // no handshake
    }

    @Override
    protected void processLine(String line) throws LineParseException {
        synchronized (parseLock) {
            if (AppConfig.debugEnabled) {
                listener3.logDebug("L2:" + line);
            }
            String[] fields = line.split(",", -1);
            String head = fields[0];

            switch (head) {
                case "2":
                    handleBookSnapshot(fields);
                    break;
                case "Z":
                    handleBookUpdate(fields);
                    break;
                case "T":
                    break;
            }
        }
    }

    private void handleBookUpdate(String[] fields) throws LineParseException {
        handleBookEntry(fields, true);
    }

    private void handleBookSnapshot(String[] fields) throws LineParseException {
        handleBookEntry(fields, false);
    }

    private void handleBookEntry(String[] fields, boolean isIncremental) throws LineParseException {
        String symbol = fields[1];
        String mmid = fields[2];
        String bidPriceStr = fields[3];
        String askPriceStr = fields[4];
        String bidSizeStr = fields[5];
        String askSizeStr = fields[6];
        String updateToken = fields[7];
        // Fields 11 to 13 are flags compared with "T"; any other value counts as false.
        boolean hasBid = "T".equals(fields[11]);
        boolean hasAsk = "T".equals(fields[12]);
        boolean isLastUpdate = "T".equals(fields[13]);

        int levelIndex = -1;
        // Example: "MD3" gives index 2. "MDX" is logged and stays -1, as does any id without the
        // MD prefix.
        if (mmid.startsWith("MD")) {
            try {
                levelIndex = Integer.parseInt(mmid.substring(2)) - 1;// -1 to have 0-start indices
            } catch (NumberFormatException e) {
                Log.debug("mmid starts with MD but can't be parsed as a number");
            }
        }

        if (hasBid) {
            // Prices and sizes are parsed outside the try, so malformed numbers reach the base
            // loop's general handler and are only logged.
            double bid = Double.parseDouble(bidPriceStr);
            long bidSize = Long.parseLong(bidSizeStr);
            try {
                // When the line also has an ask, the bid is not marked last, so the batch-end flag
                // falls only on the final callback for the line.
                listener3.onDepthUpdate(symbol, true, bid, countDecimals(bidPriceStr), bidSize, levelIndex, isLastUpdate && !hasAsk);
            } catch (Exception e) {
                throw new LineParseException(e);
            }
        }
        if (hasAsk) {
            double ask = Double.parseDouble(askPriceStr);
            long askSize = Long.parseLong(askSizeStr);
            try {
                listener3.onDepthUpdate(symbol, false, ask, countDecimals(askPriceStr), askSize, levelIndex, isLastUpdate);
            } catch (Exception e) {
                throw new LineParseException(e);
            }
        }
    }
}
