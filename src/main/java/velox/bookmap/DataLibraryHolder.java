/*
 * Holds one process-wide HistoricalDataStorage. initialize builds it once from
 * AppConfig.dataFolder, and getLibraryManager hands it out afterwards, so initialize must run
 * before any getter call.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import velox.api.layer1.common.Log;

public class DataLibraryHolder {
    private static HistoricalDataStorage libraryManager;

    public static void initialize() throws IOException {
        initializeAt(AppConfig.dataFolder.toFile());
    }

    private static void initializeAt(File libraryFolder) throws IOException {
        // A second initialization throws instead of replacing the storage that other code may
        // already hold.
        if (libraryManager != null) {
            throw new IllegalStateException("Already initialized");
        }
        Log.info("Initializing data library with libraryFolder " + libraryFolder.getPath());
        libraryManager = new HistoricalDataStorage(libraryFolder);
    }

    public static HistoricalDataStorage getLibraryManager() {
        return Objects.requireNonNull(libraryManager, "Library manager was not created");
    }
}
