package velox.bookmap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import velox.api.layer1.common.Log;

public class NameFormatter {
    private static final Map<String, String> displayNames = new HashMap<>();
    /**
     * A linked map, so replacements run in insertion order and each sees the output of the earlier
     * ones.
     */
    private static final Map<String, String> regexReplacements = new LinkedHashMap<>();

    private static String applyReplacements(String string) {
        for (Map.Entry<String, String> entry : regexReplacements.entrySet()) {
            string = string.replaceAll(entry.getKey(), entry.getValue());
        }
        return string;
    }

    private static String formatName(String raw) {
        // Keys are looked up in lower case, so "CBOT" and "cbot" both give "C Bot". Unknown names
        // pass through unchanged.
        String displayName = displayNames.getOrDefault(raw.toLowerCase(), raw);

        //Split an upper-case name such as "ABC" into "A B C" so that speaking software
        //reads it letter by letter. No space is put before a digit or after
        //the last character.
        if (displayName.length() > 1 && displayName.toUpperCase().equals(displayName)) {
            displayName = displayName.replaceAll(".(?!(\\d|$))", "$0 ");
        }

        return displayName;
    }

    /**
     * Tokens are runs of letters and digits. Any other character is copied unchanged and ends the
     * current token. With differentTypesTriggerBoundary, a switch between digit and non-digit also
     * ends a token, so "ES2024" gives "ES" and "2024". Empty tokens are still passed to transform,
     * so transform must accept "".
     */
    private static String transformTokens(String string,
                                          boolean differentTypesTriggerBoundary,
                                          Function<String, String> transform) {
        StringBuilder token = new StringBuilder();
        // 0 means no previous character, so the first character of a token never triggers a
        // boundary.
        char lastChar = 0;
        // The doubled capacity leaves room for the spaces formatName inserts.
        StringBuilder resultBuilder = new StringBuilder(string.length() * 2);
        for(int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);

            boolean isLetterOrDigit = Character.isDigit(c) || Character.isLetter(c);

            boolean triggersBoundary = lastChar != 0 &&
                differentTypesTriggerBoundary
                 && (Character.isDigit(lastChar) != Character.isDigit(c));

            if(isLetterOrDigit && !triggersBoundary) {
                token.append(c);
                lastChar = c;
            } else {
                resultBuilder.append(transform.apply(token.toString()));
                if (isLetterOrDigit) {
                    token = new StringBuilder().append(c);
                    lastChar = c;
                } else {
                    resultBuilder.append(c);

                    token = new StringBuilder();
                    lastChar = 0;
                }
            }
        }
        resultBuilder.append(transform.apply(token.toString()));

        return resultBuilder.toString();
    }

    /**
     * <p>Process string in order to make it
     * more readable for voice (screen reader) software.</p>
     *
     * <p>First, regex replacements are applied to each token (e.g. splitting
     * some finance tickers), then tokens are split at letter/digit boundaries,
     * known names are converted to more voice-friendly names and upper-case
     * acronyms are split into single letters, in the following way:
     *
     * ABC -> A B C</p>
     *
     * @param rawString String to be preprocessed.
     * @return processed string which is more easily speakable aloud.
     */
    public static String preprocess(final String rawString) {
        // The order matters. Replacements first see whole tokens, so "FDAX0324" becomes "FDAX 03
        // 24". The second pass then gives "F dax 03 24". Splitting first would break the ticker
        // apart before the regex could match.
        String tokenNamesResolved = transformTokens(rawString, false, NameFormatter::applyReplacements);
        String split = transformTokens(tokenNamesResolved, true, NameFormatter::formatName);
        Log.info("Preprocessed text:" + split);

        return split;
    }

    static {
        // Keys must be lower case, because formatName lowercases the name before the lookup.
        displayNames.put("nymex", "Nymex");
        displayNames.put("comex", "Comex");
        displayNames.put("eurex", "Eurex");
        displayNames.put("cbot",  "C Bot");
        displayNames.put("fdax",  "F dax");
        displayNames.put("gdax",  "G dax");
        displayNames.put("cedro", "Cedro");
        displayNames.put("cqg", "CQG");
        displayNames.put("dxfeed", "DX Feed");
        displayNames.put("dxfeed_cme", "DX Feed CME");
        displayNames.put("dxfeed_ice", "DX Feed Ice");
        displayNames.put("dxfeed_indicators", "DX Feed Indicators");
        displayNames.put("dxfeed_indexes", "DX Feed Indexes");
        displayNames.put("dxdemo", "DX Demo");
        displayNames.put("ib", "IB");
        displayNames.put("ninja", "Ninja");
        displayNames.put("random", "Random");
        displayNames.put("rithmic", "Rithmic");
        displayNames.put("s5", "S5");
        displayNames.put("gain", "Gain");
        displayNames.put("transact", "Transact");
        displayNames.put("xtrader", "X Trader");
        displayNames.put("nanotick", "nanotick");

        // Crypto data providers
        displayNames.put("okcoin", "OK Coin");
        displayNames.put("okex", "okex");
        displayNames.put("bitfinex", "bitfinex");
        displayNames.put("bitmex", "bitmex");


        regexReplacements.put("(FDAX)(\\d\\d)(\\d\\d)", "$1 $2 $3");
    }
}
