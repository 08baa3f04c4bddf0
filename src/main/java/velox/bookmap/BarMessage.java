package velox.bookmap;

/**
 * Previous session bar (open/high/low/close in ticks) of an instrument, sent as a user message. Same data as
 * {@link YesterdayBar}.
 */
public class BarMessage extends YesterdayBar {

    public BarMessage(String alias, int open, int high, int low, int close) {
        super(alias, open, high, low, close);
    }

    public String getAlias() {
        return contract;
    }

    public int getOpen() {
        return openPriceInTicks;
    }

    public int getHigh() {
        return highPriceInTicks;
    }

    public int getLow() {
        return lowPriceInTicks;
    }

    public int getClose() {
        return closePriceInTicks;
    }
}
