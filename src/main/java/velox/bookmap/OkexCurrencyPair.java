/*
 * Describes one currency pair by its alias, its channel set and its pips/size multiplier. getAll
 * reads every pair with Gson from the JSON array in AppConfig.pairsFile on its first call and
 * caches them.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Set;

import velox.api.layer1.common.Log;

public class OkexCurrencyPair {
    private Set<String> channels;
    private String alias;
    private PipsSizeMultiplierInfo pipsSizeMultiplierInfo;

    private static Set<OkexCurrencyPair> allPairs;

    public static Set<OkexCurrencyPair> getAll() {
        // The file is read only once. If it is missing or malformed, the error is logged, nothing
        // from it is added, and the empty set stays cached, so later calls do not retry.
        if (allPairs == null) {
            allPairs = new HashSet<>();

            Gson gson = new Gson();
            try {
                Set<OkexCurrencyPair> okexCurrencyPairs = gson.fromJson(new FileReader(AppConfig.pairsFile), new TypeToken<HashSet<OkexCurrencyPair>>() {}.getType());
                allPairs.addAll(okexCurrencyPairs);
            } catch (JsonSyntaxException | JsonIOException | FileNotFoundException e) {
                Log.error("OkexCurrencyPair getAll", e);
            }
        }

        return allPairs;
    }

    /**
     * No-argument constructor, used when Gson builds pairs from the file.
     */
    public OkexCurrencyPair() {
    }

    public OkexCurrencyPair(Set<String> channels, String alias, PipsSizeMultiplierInfo pipsSizeMultiplierInfo) {
        this.channels = channels;
        this.alias = alias;
        this.pipsSizeMultiplierInfo = pipsSizeMultiplierInfo;
    }

    public Set<String> getChannels() {
        return channels;
    }

    public String getAlias() {
        return alias;
    }

    public PipsSizeMultiplierInfo getPipsSizeMultiplierInfo() {
        return pipsSizeMultiplierInfo;
    }
}
