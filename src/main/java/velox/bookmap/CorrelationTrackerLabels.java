/*
 * Builds the display label that names a feed and the alias it is tracked on.
 */
package velox.bookmap;

public class CorrelationTrackerLabels {
    
    public static String buildLabel(String alias, String feedname) {
        return "Correlation tracker: " + feedname + " on " + alias;
    }
}
