package velox.bookmap;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reader of one recorded file, ordered by the time of its next record.
 */
@SuppressWarnings("rawtypes")
public interface OrdersReader extends Comparable, Closeable {

    /**
     * @return time of the next record, or null when the file is exhausted
     */
    Long getLastTime();

    String getSourceName();

    Long getSourceTime();

    void processNextRecord() throws IOException;
}
