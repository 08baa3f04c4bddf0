/*
 * Loads the native adapter library once per process. Its directory comes from where this class was
 * loaded, and its file name from the operating system, the architecture and the debug system
 * property. On Windows the C and C++ runtime libraries are loaded before the adapter. On macOS and
 * Linux a single library is loaded, and other systems load nothing.
 */
package velox.bookmap;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;

public class NativeLoader
{
    private static boolean loaded;
    
    public static void load() {
        if (NativeLoader.loaded) {
            return;
        }
        // The flag is set before any load, so a later call returns at once even if this one threw.
        NativeLoader.loaded = true;
        // Only an exact os.arch of x86 selects the 32-bit folder; every other value maps to x64.
        final String arch = "x86".equals(System.getProperty("os.arch")) ? "x86" : "x64";
        final boolean debug = System.getProperty("debug") != null;
        String libDir;
        // Development build layouts are redirected to Main's lib folder; an empty class location
        // falls back to the relative path lib/.
        if ((libDir = ThreadUtils.getClassLocation(NativeLoader.class)).endsWith("Level1Api\\dist\\")) {
            libDir = libDir.replace("Level1Api\\dist", "Main\\lib\\");
        }
        if (libDir.endsWith("Level1Api/out/production/")) {
            libDir = libDir.replace("Level1Api/out/production/", "Main/lib/");
        }
        if (libDir.isEmpty()) {
            libDir = "lib/";
        }
        if (SystemUtils.IS_OS_WINDOWS) {
            if (debug) {
                System.load(new File(libDir + arch + "/msvcr120d.dll").getAbsolutePath());
                System.load(new File(libDir + arch + "/msvcp120d.dll").getAbsolutePath());
            }
            else {
                System.load(new File(libDir + arch + "/msvcr120.dll").getAbsolutePath());
                System.load(new File(libDir + arch + "/msvcp120.dll").getAbsolutePath());
            }
            if (!SystemUtils.IS_OS_WINDOWS_XP && !SystemUtils.IS_OS_WINDOWS_VISTA && !SystemUtils.IS_OS_WINDOWS_7) {
                final boolean isOsWindowsWin8 = SystemUtils.IS_OS_WINDOWS_8;
            }
            final String adapterFile = "RithmicAdapter" + "_win7" + (debug ? "_d" : "") + ".dll";
            Log.debug("Loading RithmicAdapter file: " + adapterFile);
            System.load(new File(libDir + arch + "/" + adapterFile).getAbsolutePath());
        }
        else if (SystemUtils.IS_OS_MAC) {
            System.load(new File(libDir + "mac/librithmic.dylib").getAbsolutePath());
        }
        else if (SystemUtils.IS_OS_LINUX) {
            System.load(new File(libDir + "linux/librithmic.so").getAbsolutePath());
        }
    }
    
    static {
        NativeLoader.loaded = false;
    }
}
