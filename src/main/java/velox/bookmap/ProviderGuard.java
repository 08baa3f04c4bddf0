package velox.bookmap;

/*
 * Prevents Layer 1 API providers from being loaded when BuildConfig.isBundled is not set.
 */
public class ProviderGuard {
    static {
        if (!BuildConfig.isBundled) {
            // Thrown during class initialization, so the first caller sees
            // ExceptionInInitializerError and later uses see NoClassDefFoundError.
            throw new RuntimeException("Using L1 API providers separately from Chartvane is not currently allowed.");
        }
    }
    
    public static void ensureLoaded() {
        // Calling this triggers the static check above
    }
}
