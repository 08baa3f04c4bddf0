/*
 * Boots the .NET runtime through jni4net once per process on Windows, registers the adapter
 * assembly and tells the provider factory which folder holds the native files.
 */
package velox.bookmap;

import bookmap.adapter.ProvidersFactory;

import java.io.File;
import java.io.IOException;

import net.sf.jni4net.Bridge;

import org.apache.commons.lang3.SystemUtils;

import velox.api.layer1.common.Log;

public final class ClrLoader {
    private static boolean clrLoaded = false;

    public static synchronized void loadClr() {
        try {
            // The class lock means concurrent callers wait for the first load, and the flag is set
            // only after every step has succeeded.
            if (clrLoaded) return;
            if (!SystemUtils.IS_OS_WINDOWS) return;

            Bridge.setClrVersion("V40");
            Bridge.setVerbose(true);
            Bridge.setDebug(true);

            // Map the class location to the folder holding the native adapter libraries
            String folder = ThreadUtils.getClassLocation(ClrLoader.class);
            // Example: a location ending in Level1Api\dist\ becomes ...\Main\lib\, and then a
            // backslash and x64 or x86 are appended according to ArchInfo.
            if(folder.endsWith("Level1Api\\dist\\")) {
                folder = folder.replace("Level1Api\\dist", "Main\\lib");
            }
            if (folder.isEmpty() || folder.endsWith("Main\\")) folder += "lib\\";
            String archFolder = ArchInfo.is64Bit ? "x64" : "x86";
            folder += "\\" + archFolder;
            Bridge.init(new File(folder));
            Bridge.LoadAndRegisterAssemblyFrom(new File(folder + "\\BookMapAdapters.j4n.dll"));
            ProvidersFactory.SetApplicationFolder(folder);

            clrLoaded = true;
        } catch (IOException e) {
            Log.warn("Failed to load CLR", e);
            // An IOException from loading ends the process with status 0 after logging.
            System.exit(0);
        }
    }
}
