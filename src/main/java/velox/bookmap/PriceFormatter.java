package velox.bookmap;

import java.text.DecimalFormat;

import velox.api.layer1.common.Log;

public final class PriceFormatter {

    static class FormatException extends Exception {
        private FormatException() {
        }
    }
    
    /**
     * A shared template; callers work on clones so its minimum of 0 fraction digits stays
     * unchanged.
     */
    private static final DecimalFormat decimalFormat;
    static {
        decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(8);
        decimalFormat.setGroupingUsed(false);
    }

    /**
     * For example, 0.5 gives 1 and 0.125 gives 3. The count stops at 8, so a non-terminating
     * fraction returns 8.
     */
    private static int countDecimals(double v) {
        v = Math.abs(v);

        int n = 0;
        
        // After abs, truncating to long leaves only the fraction, in [0, 1).
        v = v - (long) v;
        
        // At most 8 decimals are counted
        while (n < 8) {
            if ((long)v == v) {
                return n;
            }
            v *= 10;
            n++;
        }
        
        return n;
    }
    
    /**
     * Formats a price.
     * 
     * Without a format string the price is printed with as many decimals as 1/scale needs,
     * unless scale is a power of two above 8, in which case a format string "1/scale/'/digits" is built.
     *
     * A format string has the form "numerator/base/delimiter/precision" (e.g. "1/8/'/2"): the fractional
     * part is rounded to a multiple of 1/base, zero-padded to the length of base (one less when scale
     * is not a power of two) and cut to precision digits.
     *
     * @param formatString Instrument price format string (e.g. "1/8/'/2"), or null
     * @param price Price to be formatted
     * @param scale Instrument price scale
     * @return formatted price
     */
    public static String format(String formatString, double price, int scale) {
        
        if (formatString == null) {
            // For example, scale 32 builds "1/32/'/2", so 101.5 becomes "101'16". Scale 8 or below
            // uses decimal output.
            if (isPowerOfTwo(scale) && scale > 8) {
                formatString = "1/" + scale + "/'/" + String.valueOf(scale).length();
            } else {
                return formatWithMinDigits(price, scale);
            }
        }
        
        return formatWithPattern(formatString, price, scale);        
    }

    private static String formatWithMinDigits(double price, int scale) {
        int numDecimals;

        // 1.0 / 0 would be Infinity, so a zero scale gets no minimum decimals.
        if (scale == 0) {
            numDecimals = 0;
        } else {
            // For example, scale 4 gives 0.25, so 2 decimals, and 3 prints as "3.00". The decimal
            // separator follows the default locale.
            numDecimals = countDecimals(1.0 / scale);
        }

        // A copy is used because DecimalFormat is not thread-safe and the shared instance must
        // keep its settings.
        DecimalFormat formatCopy = (DecimalFormat) decimalFormat.clone();
        formatCopy.setMinimumFractionDigits(numDecimals);

        return formatCopy.format(price);
    }
    
    private static String formatWithPattern(String priceFormat, double price, int scale) {
        // Needs four '/'-separated parts, or it throws ArrayIndexOutOfBoundsException. A
        // non-numeric part throws NumberFormatException, so the delimiter cannot contain '/'.
        String[] split = priceFormat.split("/");

        int numerator = Integer.parseInt(split[0]);
        int base = Integer.parseInt(split[1]);

        int lenghtOfBase = split[1].length();

        // For a scale that is not a power of two, the field is one digit shorter than the base's
        // digit count.
        if (!isPowerOfTwo(scale))
            lenghtOfBase--;

        int precision = Integer.parseInt(split[3]);
        // Truncates toward zero, so for a negative price the fraction is negative; abs is applied
        // below.
        int integerPart = (int) price;
        String baseDelimiter = split[2];

        double fractalOfPriceDouble = price - integerPart;
        // For example, "1/8/'/2" with 3.625 gives 0.625 * 8 = 5, so the result is "3'5".
        long fractalOfPriceRounded = Math.abs(Math.round(fractalOfPriceDouble * base));
        // Rounding can reach base, e.g. 0.99 * 8 rounds to 8. One whole unit is then carried away
        // from zero.
        if (fractalOfPriceRounded >= base) {
            fractalOfPriceRounded -= base;
            integerPart += price < 0 ? -1 : 1;
        }
        String fractalOfPriceString = fractalOfPriceRounded + "";

        // Left pad fractalOfPriceString with zeros to match lengthOfBase
        try {
            // Fails only when the rounded fraction has more digits than the field. That is logged
            // and rethrown unchecked.
            fractalOfPriceString = padLeft(fractalOfPriceString, lenghtOfBase);
        } catch (FormatException e) {
            Log.error("priceFormat = " + priceFormat);
            Log.error("price = " + price);
            Log.error("scale = " + scale);
            Log.error("fractalOfPriceDouble = " + fractalOfPriceDouble);
            Log.error("fractalOfPriceRounded = " + fractalOfPriceRounded);
            Log.error("fractalOfPriceString = " + fractalOfPriceString);
            Log.error("lenghtOfBase = " + lenghtOfBase);
            throw new RuntimeException("Something wrong with priceFormat for instrument", e);
        }

        // Keeps the leading precision digits. When precision is not below the width, nothing is
        // cut.
        fractalOfPriceString = truncateTo(fractalOfPriceString, precision, lenghtOfBase);

        return "" + integerPart + baseDelimiter + fractalOfPriceString;
    }

    private static String truncateTo(String fractalOfPriceString, int precision, int lengthOfBase) {
        if (precision < lengthOfBase)
            return fractalOfPriceString.substring(0, precision);

        return fractalOfPriceString;
    }

    private static String padLeft(String fractalOfPriceString, int lenghtOfBase) throws FormatException {
        if (fractalOfPriceString.length() == lenghtOfBase) {
            return fractalOfPriceString;
        } else if (fractalOfPriceString.length() < lenghtOfBase) {
            return padLeft("0" + fractalOfPriceString, lenghtOfBase);
        } else {
            throw new FormatException();
        }
    }

    private static boolean isPowerOfTwo(int scale) {
        // A power of two has one set bit, so x & (x - 1) is 0. Zero and negatives are excluded.
        return (scale > 0) && ((scale & (scale - 1)) == 0);
    }

}
