/*
 * Base for record sources that replay a file into a NoOpLayer1Listener. It keeps the listener, the
 * file, the source id and the timestamp of the next record, and subclasses update these as they
 * read. compareTo orders sources by that timestamp, so the earliest pending record sorts first and
 * exhausted sources sort last.
 */
package velox.bookmap;

import java.io.File;

public abstract class ReaderModule implements RecordSource {
    protected final File file;
    protected final NoOpLayer1Listener listener;
    /**
     * Null means the source has no record left; compareTo places such a source after any source
     * with a timestamp.
     */
    protected volatile Long timestamp;
    private volatile boolean running = true;
    protected String sourceId;
    private Long lengthMetadata;

    public ReaderModule(NoOpLayer1Listener listener, File file, FileSettings fileSettings) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public final Long getTimestamp() {
        return timestamp;
    }

    @Override
    public final String getSourceId() {
        return sourceId;
    }

    @Override
    public final Long getLengthMetadata() {
        return lengthMetadata;
    }

    protected final void setSourceInfo(String sourceId, long lengthMetadata) {
        this.sourceId = sourceId;
        this.lengthMetadata = lengthMetadata;
    }

    @Override
    public String toString() {
        return "Reader module @" + timestamp + " [" + file.getName() + "]";
    }

    @Override
    public int compareTo(Object obj) {
        RecordSource second = (RecordSource) obj;
        if (timestamp != null && second.getTimestamp() != null && !timestamp.equals(second.getTimestamp())) {
            return new Long(timestamp).compareTo(second.getTimestamp());
        } else if (timestamp == null && second.getTimestamp() != null) {
            return 1;
        } else if (timestamp != null && second.getTimestamp() == null) {
            return -1;
        } else {
            return new Integer(hashCode()).compareTo(second.hashCode());
        }
    }
}
