package velox.bookmap;

/**
 * Length of a recorded file when its writer was closed.
 */
public class FileLengthMetadata implements MetadataEntry {

    private final long fileLength;

    public FileLengthMetadata(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getFileLength() {
        return fileLength;
    }
}
