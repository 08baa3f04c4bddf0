/*
 * Parses a bundled text resource into two static maps keyed by entry name. Entries are separated
 * by a line of "=" characters. Each entry is split by a line of "-" characters into a key, a first
 * value and a second value, after the base-path and logs-path placeholders are substituted. The
 * getters throw until load has finished.
 */
package velox.bookmap;

import java.io.InputStream;
import java.util.Scanner;
import java.util.TreeMap;

public class RithmicParams {
    private static final TreeMap<String, String> sectionOne = new TreeMap<String, String>();
    private static final TreeMap<String, String> sectionTwo = new TreeMap<String, String>();
    private static boolean loaded = false;

    public static void load(String basePath, String logPath) {
        InputStream in = RithmicParams.class.getClassLoader()
                .getResourceAsStream("resources/rithmicparams.txt");
        try (Scanner scanner = new Scanner(in)) {
            while (scanner.hasNext()) {
                // Set before next() so that each token is one whole entry rather than one word.
                scanner.useDelimiter("========================================");
                String[] parts = scanner.next()
                        .replace("<base-path>", basePath)
                        .replace("<logs-path>", logPath)
                        .replace("\r\n", "\n")
                        .trim()
                        .split("----------------------------------------");
                // Each entry needs at least three parts, or indexing fails; a repeated key
                // overwrites the earlier values.
                String key = parts[0].trim();
                String value1 = parts[1].trim();
                String value2 = parts[2].trim();
                sectionOne.put(key, value1);
                sectionTwo.put(key, value2);
            }
        }
        // Set only after the whole resource is read; if parsing throws, the getters keep throwing.
        loaded = true;
    }

    public static String getSectionOne(String key) {
        if (!loaded) {
            throw new RuntimeException("Not initialized");
        }
        return sectionOne.get(key);
    }

    public static String getSectionTwo(String key) {
        if (!loaded) {
            throw new RuntimeException("Not initialized");
        }
        return sectionTwo.get(key);
    }

    public static String[] keys() {
        if (!loaded) {
            throw new RuntimeException("Not initialized");
        }
        // The keys come back in sorted order, because sectionOne is a TreeMap.
        return sectionOne.keySet().toArray(new String[0]);
    }
}
