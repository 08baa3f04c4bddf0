/*
 * Holds process-wide mutable settings as public static fields, each grouped in its own nested
 * holder class and read or written directly by other code. Only the symbol name set is wrapped for
 * synchronized access; the plain fields have no locking or volatile marking.
 */
package velox.bookmap;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AppState {
    public static File folder = null;

    public static class PathState {
        public static boolean enabled = false;
        public static Path path = null;
    }

    public static class InitFlag {
        public static boolean initialized = false;
    }

    public static class RunningFlag {
        public static boolean running = false;
    }

    public static class ShutdownHook {
        public static Runnable callback = null;
    }

    public static class SymbolSet {
        public static Set<String> names = Collections.synchronizedSet(new HashSet<>());
    }

    public static class DebugFlag {
        public static boolean debug = false;
    }
}
