/*
 * Takes a file, its settings and a reader id, but its constructor stores none of them.
 */
package velox.bookmap;

import java.io.File;

public final class OrderFileEntry {
    public OrderFileEntry(File file, FileSettings fileSettings, long readerId) {
    }
}
