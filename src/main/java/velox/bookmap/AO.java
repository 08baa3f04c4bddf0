package velox.bookmap;

/** Told when the HFT info window of an instrument is closed. */
public interface AO {

    void onClosed(String alias);
}
