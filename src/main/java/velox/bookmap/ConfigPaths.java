/*
 * Resolves the configuration directory once, at class initialization, and takes its parent as the
 * root directory against which other paths are resolved.
 */
package velox.bookmap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

public class ConfigPaths {
    public static final String configPath = computeConfigPath();
    /**
     * Relies on configPath being declared above, since static initializers run in order; on macOS
     * the root is the Bookmap folder under Application Support, elsewhere the parent of the
     * working directory.
     */
    public static final String rootDir = Paths.get(configPath).getParent().toAbsolutePath().toString();

    public static String getRootDir() {
        return rootDir;
    }

    public static String getConfigPath() {
        return Paths.get(configPath).toString();
    }

    public static Path resolveFromRoot(String subPath) {
        return Paths.get(rootDir).resolve(subPath).toAbsolutePath();
    }

    // On macOS the config lives under the user's Application Support folder; elsewhere the working directory is used
    private static String computeConfigPath() {
        if (SystemUtils.IS_OS_MAC) {
            Path configDir = Paths.get(System.getProperty("user.home")).resolve("Library/Application Support/Bookmap/Config");
            try {
                Files.createDirectories(configDir);
            } catch (IOException e) {
                // A failed directory creation surfaces from class initialization as an unchecked
                // error.
                throw new RuntimeException(e);
            }
            return configDir.toString();
        } else {
            return System.getProperty("user.dir");
        }
    }
}
