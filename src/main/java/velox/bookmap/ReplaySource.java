package velox.bookmap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Reads a logged raw-traffic file line by line, in place of a live connection. */
public class ReplaySource {
    private final BufferedReader reader;

    public ReplaySource(String path) {
        try {
            reader = new BufferedReader(new FileReader(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the next line, or null at the end of the file */
    public String nextLine() {
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
