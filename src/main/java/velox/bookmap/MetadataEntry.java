package velox.bookmap;

/**
 * One entry of the metadata kept with a recorded file.
 */
public interface MetadataEntry {
}
