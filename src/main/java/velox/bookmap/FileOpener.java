package velox.bookmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.function.UnaryOperator;

/**
 * Opens recorded files for reading and writing. Files are stored plain.
 */
public class FileOpener {

    public static OutputStream open(File file, ReadOptions options, boolean append, boolean createDirs)
            throws IOException {
        if (createDirs && file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        if (options != null) {
            options.file = file;
        }
        return new FileOutputStream(file, append);
    }

    public static InputStream open(File file, ReadOptions options, int bufferSize, int readAheadSize,
            UnaryOperator<InputStream> wrapper) throws IOException {
        return wrapper.apply(openStream(file, bufferSize, readAheadSize));
    }

    public static InputStream openStream(File file, int bufferSize, int readAheadSize) throws IOException {
        return new ReadAheadInputStream(new FileInputStream(file), bufferSize, readAheadSize);
    }

    public static BufferedReader openReader(File file, ReadOptions options, Charset charset, boolean fullAccess)
            throws IOException {
        return openDataReader(file, charset, fullAccess);
    }

    public static BufferedReader openDataReader(File file, Charset charset, boolean fullAccess) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
    }
}
