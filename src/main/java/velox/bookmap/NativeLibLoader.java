/*
 * Loads the trading adapter's native libraries once per JVM, from a directory derived from where
 * this class was loaded, choosing files by OS, CPU architecture and debug flag. On Windows, two
 * runtime DLLs are loaded before the adapter DLL. Mac and Linux load one shared library each, and
 * other systems load nothing.
 */
package velox.bookmap;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;

public class NativeLibLoader {

    /**
     * Set before any load is attempted, so a load that throws is not retried on later calls.
     */
    private static boolean loaded = false;

    public static void load() {
        if (loaded) {
            return;
        }

        loaded = true;

        // Any os.arch value other than exactly "x86" selects the x64 folder, e.g. "amd64".
        String arch = "x86".equals(System.getProperty("os.arch")) ? "x86" : "x64";

        // Only the presence of the property matters, not its value; it selects the debug variants.
        boolean debug = System.getProperty("debug") != null;

        String libDir = ThreadUtils.getClassLocation(NativeLibLoader.class);

        // When running from a build output folder, with either backslash or slash separators, the
        // path is redirected to the sibling Main lib folder.
        if (libDir.endsWith("Level1Api\\dist\\")) {
            libDir = libDir.replace("Level1Api\\dist", "Main\\lib\\");
        }

        if (libDir.endsWith("Level1Api/")) {
            libDir = libDir.replace("Level1Api/", "Main/lib/");
        }

        if (libDir.isEmpty()) {
            // use relative path
            libDir = "lib/";
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            if (debug) {
                // The runtime libraries go in first so that they are already in the process when
                // the adapter DLL needs them.
                System.load(new File(libDir + arch + "/msvcr120d.dll").getAbsolutePath());
                System.load(new File(libDir + arch + "/msvcp120d.dll").getAbsolutePath());
            } else {
                System.load(new File(libDir + arch + "/msvcr120.dll").getAbsolutePath());
                System.load(new File(libDir + arch + "/msvcp120.dll").getAbsolutePath());
            }

            boolean win7 = SystemUtils.IS_OS_WINDOWS_XP
                    || SystemUtils.IS_OS_WINDOWS_VISTA
                    || SystemUtils.IS_OS_WINDOWS_7 || SystemUtils.IS_OS_WINDOWS_8;

            // the _win7 build is loaded on every Windows version
            String filename = "RithmicAdapter" + "_win7" +
                    (debug ? "_d" : "") + ".dll";

            Log.debug("Loading RithmicAdapter file: " + filename);
            System.load(new File(libDir + arch + "/" + filename).getAbsolutePath());

        } else if (SystemUtils.IS_OS_MAC) {
            System.load(new File(libDir + "mac/librithmic.dylib").getAbsolutePath());
        } else if (SystemUtils.IS_OS_LINUX) {
            System.load(new File(libDir + "linux/librithmic.so").getAbsolutePath());
        }
    }

}
