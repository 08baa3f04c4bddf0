/*
 * Treats every architecture except one reported as "x86" as 64-bit.
 */
package velox.bookmap;

public class ArchInfo {
    public static final boolean is64Bit = !"x86".equals(System.getProperty("os.arch"));
}
