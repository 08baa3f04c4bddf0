package velox.bookmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Options and metadata of one recorded file: the writer's last timestamp and the file length, taken when saved.
 */
public class ReadOptions {

    /** File opened for writing with these options (set by FileOpener) */
    File file;

    private long lastTimestamp;

    private final List<MetadataEntry> metadataEntries = new ArrayList<>();

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public List<MetadataEntry> getMetadataEntries() {
        return metadataEntries;
    }

    public void save() {
        if (file != null) {
            metadataEntries.removeIf(entry -> entry instanceof FileLengthMetadata);
            metadataEntries.add(new FileLengthMetadata(file.length()));
        }
    }
}
