/*
 * Describes a tradable pair by its channel names, alias and pips/size settings, and lazily loads
 * the full set of pairs from the JSON file at AppConfig.pairsFile into a static cache that later
 * calls reuse.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import velox.api.layer1.common.Log;

public class CurrencyPair2 {

	private Set<String> channels;
	private String alias;
	private PipsSizeMultiplierInfo pipsSizeMultiplierInfo;

	private List<Object> indicators;

	private AxisRules axisRules;

	private static Set<CurrencyPair2> allPairs;

	/**
	 * The first call creates the cache before reading, so if the file is missing or malformed the
	 * error is only logged, and this call and every later one return the set as it stood, without
	 * retrying.
	 */
	public static Set<CurrencyPair2> getAll() {
		if (allPairs == null) {
			allPairs = new HashSet<>();
			Gson gson = new Gson();
				try {
					allPairs.addAll(gson.fromJson(new FileReader(AppConfig.pairsFile),
							new TypeToken<HashSet<CurrencyPair2>>() {}.getType()));
				} catch (JsonSyntaxException | JsonIOException | FileNotFoundException e) {
					Log.error("OkexCurrencyPair getAll", e);
				}
		}
		return allPairs;
	}

	public CurrencyPair2() {
	}

	public CurrencyPair2(Set<String> channels, String alias, PipsSizeMultiplierInfo pipsSizeMultiplierInfo) {
		super();
		this.channels = channels;
		this.alias = alias;
		this.pipsSizeMultiplierInfo = pipsSizeMultiplierInfo;
	}

	public final Set<String> getChannels() {
		return channels;
	}

	public final String getAlias() {
		return alias;
	}

	public final PipsSizeMultiplierInfo getPipsSizeMultiplierInfo() {
		return pipsSizeMultiplierInfo;
	}

	/**
	 * Returns null, as does getAxisRules, so callers must handle a missing value.
	 */
	public List<Object> getIndicators(){
		return null;
	}

	public AxisRules getAxisRules() {
		return null;
	};

}
