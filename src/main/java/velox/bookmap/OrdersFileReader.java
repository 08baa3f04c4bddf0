/*
 * Holds the state shared by recorded-file readers: the file, its read options, the callback that
 * records are sent to, the time of the next record, and the source name and time. compareReaders
 * puts readers in time order, so a sorted set of readers yields first the one whose next record is
 * earliest.
 */
package velox.bookmap;

import java.io.File;

/**
 * Base for readers of a recorded file, ordered by the time of their next record.
 */
public abstract class OrdersFileReader implements OrdersReader {

    protected final File file;
    protected ReadOptions sr;
    protected final DepthCallback listener;
    /**
     * Time of the next record, or null when the file is exhausted
     */
    protected volatile Long lastTime;

    protected volatile boolean open = true;

    protected String sourceName;

    private Long sourceTime;

    public OrdersFileReader(DepthCallback provider, File file, ReadOptions sr) {
        listener = provider;
        this.file = file;
        this.sr = sr;
    }

    @Override
    public Long getLastTime() {
        return lastTime;
    }

    @Override
    public String getSourceName() {
        return sourceName;
    }

    @Override
    public Long getSourceTime() {
        return sourceTime;
    }

    protected void setSourceInfo(String sourceName, long sourceTime) {
        this.sourceName = sourceName;
        this.sourceTime = sourceTime;
    }

    /**
     * A reader whose next record is earlier sorts first, so next times 100 and 200 give a negative
     * result. An exhausted reader (null time) sorts after any reader that has a time. Equal times,
     * or two null times, fall back to comparing hash codes.
     */
    public int compareReaders(OrdersReader r) {
        if (lastTime != null && r.getLastTime() != null && !lastTime.equals(r.getLastTime())) {
            return new Long(lastTime).compareTo(r.getLastTime());
        } else if (lastTime == null && r.getLastTime() != null) {
            return 1;
        } else if (lastTime != null && r.getLastTime() == null) {
            return -1;
        } else {
            return new Integer(this.hashCode()).compareTo(r.hashCode());
        }
    }

    @Override
    public String toString() {
        return "Reader module @" + lastTime + " [" + file.getName() + "]";
    }

    @Override
    public int compareTo(Object o) {
        return compareReaders((OrdersReader) o);
    }

}
