/*
 * Formats a price through PriceFormatter, with a scale taken from the pip size.
 */
package velox.api.layer1.providers.helper;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.bookmap.PriceFormatter;

@Layer1ApiPublic
public class PriceFormatHelper {

    public static String formatPriceDefault(double pips, double price) {
        // The scale is 1/pips rounded to an int, e.g. pips 0.25 gives 4.
        return PriceFormatter.format(null, price, (int) Math.round(1d / pips));
    }

}
