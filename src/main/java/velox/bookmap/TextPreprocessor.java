/*
 * Rewrites identifier-like text into readable, space-separated words in two passes, logging each
 * result. The first pass splits the input into runs of letters and digits and applies the regex
 * replacements to each run. The second pass splits again at every letter/digit change and passes
 * each piece through formatName. Any character that is neither a letter nor a digit is copied
 * unchanged and also ends the current run.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import velox.api.layer1.common.Log;

public final class TextPreprocessor {

	/**
	 * Keys are lowercase because formatName lowercases a segment before looking it up; a segment
	 * with no entry keeps its own text.
	 */
	private static final Map<String, String> displayNames = new HashMap<>();

	static {
		displayNames.put("nymex", "Nymex");
		displayNames.put("comex", "Comex");
		displayNames.put("eurex", "Eurex");
		displayNames.put("cbot", "C Bot");
		displayNames.put("fdax", "F dax");
		displayNames.put("gdax", "G dax");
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
		displayNames.put("okcoin", "OK Coin");
		displayNames.put("okex", "okex");
		displayNames.put("bitfinex", "bitfinex");
		displayNames.put("bitmex", "bitmex");
	}

	/**
	 * LinkedHashMap keeps insertion order, so replacements always apply in the order they were
	 * added.
	 */
	private static final Map<String, String> regexReplacements = new LinkedHashMap<>();

	static {
		// Splits a four-letter code followed by four digits into three groups, e.g. FDAX1218
		// becomes FDAX 12 18.
		regexReplacements.put("(FDAX)(\\d\\d)(\\d\\d)", "$1 $2 $3");
	}

	private static String applyRegexReplacements(String s) {
		for (Map.Entry<String, String> e : regexReplacements.entrySet()) {
			s = s.replaceAll(e.getKey(), e.getValue());
		}
		return s;
	}

	private static String formatName(String name) {
		name = displayNames.getOrDefault(name.toLowerCase(), name);
		// Only segments that are entirely upper case, including all-digit ones, get spaced out.
		// The pattern adds a space after each character that is not followed by a digit or the
		// end, e.g. CQG becomes C Q G while 12 stays 12.
		if (name.length() > 1 && name.toUpperCase().equals(name)) {
			name = name.replaceAll(".(?!(\\d|$))", "$0 ");
		}
		return name;
	}

	private static String transformSegments(String s, boolean divideForDigits, Function<String, String> segmentTransformer) {
		StringBuilder currentSegmentBuilder = new StringBuilder();
		// Zero marks the start of a segment, so the first character of a segment never forces a
		// split.
		char lastCharacter = 0;
		StringBuilder resultBuilder = new StringBuilder(s.length() << 1);
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			boolean isValidCharacter = Character.isDigit(c) || Character.isLetter(c);
			// With divideForDigits off, only non-letter, non-digit characters end a segment; with
			// it on, a letter/digit change also ends one.
			boolean isSameSegment = lastCharacter == 0 || !divideForDigits
					|| Character.isDigit(lastCharacter) == Character.isDigit(c);
			if (!isValidCharacter || !isSameSegment) {
				// This runs on every separator, so consecutive separators or a leading one pass an
				// empty string, and transformers must accept "".
				String formattedSegment = segmentTransformer.apply(currentSegmentBuilder.toString());
				resultBuilder.append(formattedSegment);
				currentSegmentBuilder = new StringBuilder();
				lastCharacter = 0;
				if (isValidCharacter) {
					currentSegmentBuilder.append(c);
					lastCharacter = c;
				} else {
					resultBuilder.append(c);
				}
			}
			else {
				currentSegmentBuilder.append(c);
				lastCharacter = c;
			}
		}
		// Flushes the final segment, which is empty when the input ends with a separator or is
		// empty.
		String formattedSegment = segmentTransformer.apply(currentSegmentBuilder.toString());
		resultBuilder.append(formattedSegment);
		return resultBuilder.toString();
	}

	/**
	 * Example: FDAX1218 becomes FDAX 12 18 in the first pass, then FDAX maps to F dax, giving F
	 * dax 12 18.
	 */
	public static String preprocess(String s) {
		String s1 = transformSegments(s, false, TextPreprocessor::applyRegexReplacements);
		s1 = transformSegments(s1, true, TextPreprocessor::formatName);
		Log.info("Preprocessed text:" + s1);
		return s1;
	}

}
