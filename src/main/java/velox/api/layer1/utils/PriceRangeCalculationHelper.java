/*
 * Picks round price-axis bounds and label texts for a value range. A static table of candidate
 * steps is built at class load, and again by each constructor, running from tiny fractions up to 1
 * and then whole steps upward. getGoodNumbersPriceResult tries every label spacing and offset. For
 * each pair, getCalculatePricesResultOrNull returns the smallest step whose span covers the range.
 * The candidate with the least empty space, scored by CalculatePricesResult, wins. The public
 * overloads wrap that result as axis info, for one range or for each entry of a map.
 */
package velox.api.layer1.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.stream.Collectors;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;

@Layer1ApiPublic
public class PriceRangeCalculationHelper {

    private static final double EPS = 1e-10;

    public static final int[] PRICES_STEPS_MULTIPLIERS = { 1, 2, 5, 10, 25, 50 };
    public static final int MAX_POSITIVE_PRICES_STEPS_MULTIPLIER_POWER = 4;
    public static final int MAX_NEGATIVE_PRICES_STEPS_MULTIPLIER_POWER = 4;

    /**
     * Holds 48 ascending entries: reciprocals of the 24 whole steps from 1/50000000 up to 1, then
     * the whole steps from 1 to 50000000. The value 1 sits at both index 23 and index 24.
     */
    private static double[] pricesSteps;

    static {
        calculateAvailablePricesSteps();
    }

    public PriceRangeCalculationHelper() {
        calculateAvailablePricesSteps();
    }

    private static void calculateAvailablePricesSteps() {

        int n = 0;
        double step = 0;
        // Fills with 6 multipliers times the powers 1, 100, 10000 and 1000000: 1, 2, 5, 10, 25,
        // 50, 100, 200, and so on up to 50000000.
        double[] mirror = new double[PRICES_STEPS_MULTIPLIERS.length * MAX_POSITIVE_PRICES_STEPS_MULTIPLIER_POWER];
        int mul = 1;
        for (int i = 0; i < MAX_POSITIVE_PRICES_STEPS_MULTIPLIER_POWER; ++i) {
            for (int multiplier : PRICES_STEPS_MULTIPLIERS) {
                step = mul * multiplier;
                mirror[n] = step;
                ++n;
            }
            mul *= 100;
        }

        pricesSteps = new double[PRICES_STEPS_MULTIPLIERS.length * MAX_POSITIVE_PRICES_STEPS_MULTIPLIER_POWER * 2];
        int g = 0;
        // Reading mirror from its end makes the first half ascending, from 1/50000000 at index 0
        // to 1/1 at index 23.
        for (int i = mirror.length - 1; i >= 0; --i) {
            pricesSteps[g++] = 1.0 / mirror[i];
        }

        // The second half repeats the whole steps in ascending order from index 24;
        // formatPriceNumber treats that index range as integers.
        mul = 1;
        for (int i = 0; i < MAX_POSITIVE_PRICES_STEPS_MULTIPLIER_POWER; ++i) {
            for (int multiplier : PRICES_STEPS_MULTIPLIERS) {
                step = mul * multiplier;
                pricesSteps[g] = step;
                ++g;
            }
            mul *= 100;
        }

    }

    /**
     * When no layout fits, returns the unchanged range with no labels; for example, any
     * maxLabelsNumber below 2 fits nothing.
     */
    public static Layer1PriceAxisRangeCalculatable.ResultPriceAxisInfo getGoodNumbersCalculation(double minValue, double maxValue, double maxLabelsNumber) {
        final CalculatePricesResult result = getGoodNumbersPriceResult(minValue, maxValue, maxLabelsNumber);
        if (result != null) {
            return new Layer1PriceAxisRangeCalculatable.ResultPriceAxisInfo(result.firstValue, result.lastValue, result.labels);
        }
        else {
            return new Layer1PriceAxisRangeCalculatable.ResultPriceAxisInfo(minValue, maxValue, new String[] {});
        }

    }

    /**
     * Runs the single-range overload on each entry with the same maxLabelsNumber and keeps the
     * input keys.
     */
    public static Map<String, Layer1PriceAxisRangeCalculatable.ResultPriceAxisInfo> getGoodNumbersCalculation(double maxLabelsNumber, Map<String, Layer1PriceAxisRangeCalculatable.InputPriceAxisInfo> infos) {
        return infos.entrySet().
                stream().
                collect(Collectors.toMap(e -> e.getKey(), e -> getGoodNumbersCalculation(e.getValue().minValue, e.getValue().maxValue, maxLabelsNumber)));
    }

    // tries every labels multiplier and offset, keeping the result with the least empty space
    public static CalculatePricesResult getGoodNumbersPriceResult(double minValue, double maxValue, double maxLabelsNumber) {

        CalculatePricesResult bestResult = null;
        // The cast truncates, so a maxLabelsNumber of 7.9 tries spacings 1 through 7.
        for (int labelsMultiplier = 1; labelsMultiplier <= (int) (maxLabelsNumber); ++labelsMultiplier) {
            // otherPos chooses which slots, counted modulo labelsMultiplier, carry text.
            for (int otherPos = 0; otherPos < labelsMultiplier; ++otherPos) {
                CalculatePricesResult curr = getCalculatePricesResultOrNull(labelsMultiplier, otherPos, minValue, maxValue, maxLabelsNumber);
                if (curr != null && curr.isBetterThan(bestResult)) {
                    bestResult = curr;
                }
            }
        }

        return bestResult;
    }

    private static CalculatePricesResult getCalculatePricesResultOrNull(int labelsMultiplier, int otherPos, double minValue, double maxValue, double maxLabelsNumber) {
        // Rejects layouts with too few labelled slots. With max 6: spacing 3, offset 0 passes;
        // spacing 4, offset 0 fails (needs 8); spacing 4, offset 1 passes; spacing 4, offset 3
        // fails (needs 7).
        if (otherPos + labelsMultiplier > (int) maxLabelsNumber || (otherPos == 0 && otherPos + 2 * labelsMultiplier > (int) maxLabelsNumber))
            return null; //not good

        // Steps are tried in ascending order and the first that spans past maxValue is returned,
        // so the smallest adequate step is used.
        for (int kl = 0; kl < pricesSteps.length; ++kl) {
            double fr = pricesSteps[kl];
            // Shifts the anchor by otherPos/labelsMultiplier of a step; e.g. fr 10, spacing 4 and
            // offset 1 give base 7.5.
            double base = fr - (double) otherPos / labelsMultiplier * fr;
            double k = minValue - base;
            long tm = 0;
            // For negative k, tm*fr is strictly below k, and for k of zero or more it is at most
            // k, so firstValue never starts above minValue; e.g. k -25 with fr 10 gives tm -3.
            if (k < 0) {
                tm = -((long) (-1.0 * k / fr) + 1);
            } else {
                tm = (long) (k / fr);
            }
            double firstValue = base + tm * fr;
            // Moves firstValue up one step if it ended more than a full step below minValue.
            if (firstValue + fr < minValue) {
                firstValue += fr;
            }
            // The axis spans maxLabelsNumber slots, each fr/labelsMultiplier wide; e.g. firstValue
            // 7.5, fr 10, max 6 and spacing 4 give lastValue 22.5.
            double lastValue = firstValue + fr * maxLabelsNumber / labelsMultiplier;
            // The test is strict, so a span ending exactly at maxValue is rejected and the next
            // larger step is tried.
            if (lastValue > maxValue) {
                CalculatePricesResult result = new CalculatePricesResult();
                result.multiplier = fr / labelsMultiplier;
                result.priceStep = fr;
                result.firstValue = firstValue;
                result.lastValue = lastValue;
                result.emptyBottom = Math.abs(minValue - firstValue);
                result.emptyTop = Math.abs(maxValue - lastValue);
                int labelsNumber = (int) (maxLabelsNumber + EPS); // EPS keeps values slightly below a whole number from truncating down
                double labelValue = firstValue;
                result.labels = new String[labelsNumber];
                // The value is advanced before use, so slot i shows firstValue + (i+1)*multiplier
                // and firstValue itself never gets a label.
                for (int i = 0; i < labelsNumber; ++i) {
                    labelValue += result.multiplier;
                    // Continuing the example (multiplier 2.5, spacing 4, offset 1), slots 0 and 4
                    // get text, showing 10 and 20.
                    if ((i + 1) % labelsMultiplier == otherPos) {
                        result.labels[i] = formatPriceNumber(labelValue, kl);
                    } else {
                        result.labels[i] = "";
                    }
                }
                return result;
            }
        }

        // Reached only when even the largest step cannot span the range.
        return null;
    }

    private static String formatPriceNumber(double value, int priceMultiplierIndex) {
        if (priceMultiplierIndex >= PRICES_STEPS_MULTIPLIERS.length * MAX_POSITIVE_PRICES_STEPS_MULTIPLIER_POWER) {
            return "" + Math.round(value);
        }
        // Decimal places shrink as the step grows: indexes 23 down to 20 give 1 place, index 19
        // (1/25) gives 2, and index 0 gives 8.
        int scale = ((MAX_POSITIVE_PRICES_STEPS_MULTIPLIER_POWER * PRICES_STEPS_MULTIPLIERS.length) - priceMultiplierIndex - 2) / 3 + 1;
        // new BigDecimal(double) keeps the exact binary value, so HALF_UP rounding to the scale
        // drops float residue such as 0.30000000000000004.
        final BigDecimal bd = new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
        return bd.toPlainString();
    }
}
