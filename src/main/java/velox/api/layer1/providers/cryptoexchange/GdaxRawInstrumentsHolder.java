/*
 * Downloads the product list once from the configured API address (AppConfig.gdaxApiUrl plus
 * "/products") and parses it with Gson into GdaxRawInstrument records. For each record it derives
 * a symbol, exchange messages, and lists of price-step and size-multiplier choices, then indexes
 * the record by symbol, by id and by each raw channel name. All loading happens in the private
 * constructor, reached only through getInstance. A holder whose load failed is returned but not
 * cached, so the next call tries the download again.
 */
package velox.api.layer1.providers.cryptoexchange;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

import velox.api.layer1.annotations.DontObfuscate;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.DefaultAndList;
import velox.bookmap.AppConfig;
import velox.bookmap.CurrencyPair;
import velox.bookmap.ExchangeMessages;

public final class GdaxRawInstrumentsHolder {
    /**
     * Set only after a load that did not fail; stays null until then.
     */
    private static GdaxRawInstrumentsHolder instance;
    
    /**
     * Sends a GET request and joins the response lines with no separator, so line breaks are
     * dropped; this is harmless for a JSON body. An error status makes getInputStream throw
     * IOException, which the constructor catches.
     */
    private static String download(String url) throws IOException {
        StringBuilder result = new StringBuilder();

        URL link = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) link.openConnection();
        conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0");
        conn.setRequestMethod("GET");

        // Try-with-resources closes the reader and the response stream even if a read throws.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
        }

        return result.toString();
    }
    
    
    public static GdaxRawInstrumentsHolder getInstance() {
        if (instance == null) {
            GdaxRawInstrumentsHolder newInstance = new GdaxRawInstrumentsHolder();
            // A failed holder goes back to this caller only; leaving the cache null makes later
            // callers build a new holder and download again.
            if (newInstance.failed) {
                return newInstance;
            } else {
                instance = newInstance;
            }
        }
        
        return instance;
    }    
    
    @DontObfuscate
    public static class GdaxRawInstrument {
        @SerializedName("symbol")
        public String symbol;
        @SerializedName("id")
        public String id;
        @SerializedName("base_currency")
        public String baseCurrency;
        @SerializedName("quote_currency")
        public String quoteCurrency;
        @SerializedName("base_min_size")
        public double baseMinSize;
        @SerializedName("base_max_size")
        public double baseMaxSize;
        @SerializedName("base_increment")
        public double baseIncrement;
        @SerializedName("quote_increment")
        public double quoteIncrement;
        @SerializedName("display_name")
        public String displayName;
        @SerializedName("status")
        public String status;
        @SerializedName("margin_enabled")
        public boolean marginEnabled;
        @SerializedName("status_message")
        public String statusMessage;
        @SerializedName("max_market_funds")
        public long maxMarketFunds;
        @SerializedName("post_only")
        public boolean postOnly;
        @SerializedName("limit_only")
        public boolean limitOnly;
        @SerializedName("cancel_only")
        public boolean cancelOnly;
        @SerializedName("accessible")
        public boolean accessible;
        public ExchangeMessages messagesForExchange;
        public DefaultAndList<Double> sizeMultiplierDefaultAndList;
        public DefaultAndList<Double> pipsDefaultAndList;
        
        /**
         * These three methods pass the instrument, or a set of them, to CurrencyPair to build the
         * text messages for that request type.
         */
        public Collection<String> getMessageForUnsubscribe() {
            return CurrencyPair.getMessagesForGdaxUnsubscribe(this);
        }
        
        public static List<String> getMessagesForSubscribe(Set<GdaxRawInstrument> instruments) {
            return CurrencyPair.getMessagesForGdaxSubscribe(instruments);
        }
        
        public List<String> getMessagesForSnapshot() {
            return CurrencyPair.getMessagesForGdaxSnapshot(this);
        }
    }
    
    /**
     * Keyed by symbol, id and raw channel name. If two instruments share a key, the one processed
     * later replaces the earlier entry.
     */
    public final Map<String, GdaxRawInstrument> instrumentsBySymbol = new HashMap<>();
    public final Map<String, GdaxRawInstrument> instrumentsByChannel = new HashMap<>();
    public final Map<String, GdaxRawInstrument> instrumentsById = new HashMap<>();

    private static final Gson gson = new Gson();
    /**
     * True when the download or JSON parse threw. getInstance reads it to decide whether to cache.
     */
    private boolean failed;
    
    private GdaxRawInstrumentsHolder() {        
        try{            
            String url = AppConfig.gdaxApiUrl + "/products";
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // GdaxRawInstrument objects instead of plain maps.
            Type listType = new TypeToken<ArrayList<GdaxRawInstrument>>(){}.getType();
            List<GdaxRawInstrument> instruments = gson.fromJson(download(url), listType);
            
            for (GdaxRawInstrument instrument: instruments) {
                // Replaces every hyphen in the id with an underscore, e.g. "ABC-XYZ" becomes
                // "ABC_XYZ".
                instrument.symbol = instrument.id.replace("-", "_");
                instrument.messagesForExchange = ExchangeMessages.constructTypicalGdaxMessage(instrument.id);
                // Offers eight price steps: 1, 5, 10, 50, 100, 500, 1000 and 5000 times
                // quoteIncrement, with 50 times as the default. For quoteIncrement 0.01 the
                // default is 0.5 and the list runs from 0.01 to 50.
                instrument.pipsDefaultAndList = new DefaultAndList<>(50 * instrument.quoteIncrement, Arrays.asList(ArrayUtils.toObject(new double[] {instrument.quoteIncrement, 5 * instrument.quoteIncrement, 10 * instrument.quoteIncrement, 50 * instrument.quoteIncrement, 100 * instrument.quoteIncrement, 500* instrument.quoteIncrement, 1000 * instrument.quoteIncrement, 5000 * instrument.quoteIncrement})));
                // The reciprocal of the minimum order size, e.g. a baseMinSize of 0.001 gives
                // 1000. A baseMinSize of 0 gives Infinity under double division.
                double targetStepSize = 1 / instrument.baseMinSize;
                // Offers 0.001, 0.01, 0.1, 1 and 10 times targetStepSize, with 0.01 times as the
                // default. With targetStepSize 1000 the list is 1, 10, 100, 1000 and 10000, and
                // the default is 10.
                instrument.sizeMultiplierDefaultAndList = new DefaultAndList<>(0.01 * targetStepSize, Arrays.asList(ArrayUtils.toObject(new double[] {0.001 * targetStepSize, 0.01 * targetStepSize, 0.1 * targetStepSize, targetStepSize, 10*targetStepSize})));
                instrumentsBySymbol.put(instrument.symbol, instrument);
                instrumentsById.put(instrument.id, instrument);

                // Every raw channel name of the instrument maps back to it, so an incoming channel
                // can be resolved to its instrument.
                for (String channelName : instrument.messagesForExchange.channelRawNames) {
                    instrumentsByChannel.put(channelName, instrument);
                }
            }
        } catch (JsonSyntaxException | IOException e) {
            // Only I/O and JSON syntax errors are caught here. Any other exception leaves the
            // constructor, and getInstance, uncaught.
            failed = true;
            Log.error("failed to get gdax instruments", e);
            return;
        }
        
        // Reached only when the download, parse and indexing all finished.
        failed = false;
    }
}
