// Stand-in for the jni4net class net.sf.jni4net.Bridge: only the members ClrLoader calls; no .NET runtime here.
package net.sf.jni4net;

import java.io.File;
import java.io.IOException;

public class Bridge {
    private static final String NO_CLR = "the .NET side (jni4net CLR bridge) is not available on this machine";

    private static String clrVersion;
    private static boolean verbose;
    private static boolean debug;

    public static void setClrVersion(String version) {
        clrVersion = version;
    }

    public static void setVerbose(boolean value) {
        verbose = value;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static void init(File folder) throws IOException {
        throw new UnsupportedOperationException(NO_CLR);
    }

    public static void LoadAndRegisterAssemblyFrom(File assembly) {
        throw new UnsupportedOperationException(NO_CLR);
    }
}
