/*
 * Keeps one process-wide HistoricalDataLibrary stored in the "Data library" folder under the
 * application base directory. initialize must run once before getLibraryManager, which throws
 * NullPointerException until then.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public final class LibraryManagerHolder {
   private static HistoricalDataLibrary libraryManager;
   private static final String libraryDirectory = AppPaths.resolveInBaseDir("Data library");

   public static void initialize() throws IOException {
      File storageDir = new File(libraryDirectory);
      // A second initialize call throws instead of replacing the existing library.
      if (libraryManager != null) {
         throw new IllegalStateException("Already initialized");
      } else {
         libraryManager = new HistoricalDataLibrary(storageDir);
      }
   }

   public static HistoricalDataLibrary getLibraryManager() {
      Objects.requireNonNull(libraryManager, "Library manager was not created");
      return libraryManager;
   }
}
