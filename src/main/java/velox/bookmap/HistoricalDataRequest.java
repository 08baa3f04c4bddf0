/*
 * Immutable request naming an instrument alias and a width of extra history to load; toString
 * lists both fields.
 */
package velox.bookmap;

public class HistoricalDataRequest {
    public final String alias;
    public final long width;

    public HistoricalDataRequest(String alias, long width) {
        this.alias = alias;
        this.width = width;
    }

    @Override
    public String toString() {
        return "Layer1ApiLoadAdditionalHistoricalData [alias=" + alias + ", width=" + width + "]";
    }
}
