package velox.bookmap;

import java.util.List;

/**
 * Downstream consumer of parsed market data. BatchingDataSink forwards every call unchanged except
 * indexed levels, which it batches.
 */
public interface DataSink {
    void onBookLevel(String symbol, boolean isBid, double price, long size);

    void onSummary(String symbol, String wk52High, String wk52Low, String volume);

    void onSymbol(String symbol);

    void onTrade(String symbol, double price, double size);

    /**
     * @param isBid is level bid (otherwise is ask)
     * @param price absolute price value
     * @param size order size or total size of orders on level
     * @param index integer level index used by underlying feed, or -1
     */
    void onIndexedLevel(String symbol, boolean isBid, double price, long size, int index, boolean lastInBatch);

    void onTickUpdate(String symbol, double price, int size, boolean aggressorSide, String tagId);

    void onHistory(String symbol, List<RawTick> ticks);

    void onDailyBars(String symbol, List<RawBar> bars);

    void onStart();

    void onStop();

    void onReset();

    void onFlag(String iq_level_one_flag, boolean isLive, boolean isHistorical);

    void onRawData(String line);
}
