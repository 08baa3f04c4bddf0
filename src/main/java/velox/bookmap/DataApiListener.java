package velox.bookmap;

/**
 * What a file reader hands its listener besides the Layer1 events (see {@link NoOpLayer1Listener}): named raw data
 * blocks, symbol text messages and the end of reading.
 */
public interface DataApiListener {

    void onClosed();

    void onRawData(String symbol, byte[] data);

    void onSymbolMessage(String symbol);
}
