package velox.bookmap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class BuildConfig {
    public static String feedLogin = null;
    public static boolean isBundled = true;
    public static boolean demoBuild = false;
    public static boolean fullAccess = false;
    public static boolean skipSignatureCheck = false;
    public static int BUFFER_SIZE = 1 << 16;
    public static int READ_AHEAD_SIZE = 1 << 20;
    public static Charset readerConfig = StandardCharsets.UTF_8;
}
