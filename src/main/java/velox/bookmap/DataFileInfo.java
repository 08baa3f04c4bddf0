/*
 * Mutable holder that pairs a data file with the ReadOptions to read it with and a long timestamp.
 */
package velox.bookmap;

import java.io.File;

public class DataFileInfo {
    public File file;
    public ReadOptions info;
    public long timestamp;
    
    public DataFileInfo(File file, ReadOptions info, long timestamp) {
        this.file = file;
        this.info = info;
        this.timestamp = timestamp;
    }
}
