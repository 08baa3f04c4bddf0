/*
 * Translates one data provider's instrument symbol into the matching symbols of other providers.
 * It uses a tab-separated table whose rows name an instrument and give each provider a symbol
 * template with date placeholders such as [M] or [YY]. getInstance builds one shared mapper under
 * a lock, from the data-folder table or else the bundled resource. It also starts a timer that
 * re-downloads the table and swaps in a new instance when the table has changed. A lookup takes
 * the first row whose template for the caller's provider matches. It captures the placeholder
 * values, derives the missing month and year forms, and fills every provider's template with them.
 */
package velox.bookmap;

import com.google.common.base.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentCoreInfo;
import velox.api.layer1.data.ProviderType;
import velox.bookmap.ExchangeSymbols.ExchangeSymbolInfo;

public class SymbolsMapper {

    /**
     * Immutable view of one table row; when a lookup returns it, its mappings hold concrete
     * symbols for the looked-up contract instead of templates.
     */
    public class SymbolInfo {
        private SymbolInfo(String instrumentName, Map<ProviderType, InstrumentCoreInfo> perProviderMappings, Double pips, Integer multiplier,
                String dxFeedExchange, String priceFormat, Set<String> crossInstruments) {
            this.instrumentName = instrumentName;
            // The mappings are copied into an unmodifiable map, so later changes to the caller's
            // map do not show here; crossInstruments keeps the same set object, or null.
            this.perProviderMappings = Collections.unmodifiableMap(new HashMap<>(perProviderMappings));
            this.pips = pips;
            this.multiplier = multiplier;
            this.dxFeedExchange = dxFeedExchange;
            this.priceFormat = priceFormat;
            this.crossInstruments = crossInstruments;
        }

        /**
         * Copies every field from the given row but replaces the mappings; a lookup uses it to
         * return a row with converted symbols.
         */
        private SymbolInfo(SymbolInfo referece, Map<ProviderType, InstrumentCoreInfo> perProviderMappings) {
            this(referece.instrumentName, perProviderMappings, referece.pips, referece.multiplier,
                    referece.dxFeedExchange, referece.priceFormat, referece.crossInstruments);
        }

        public final String instrumentName;
        /**
         * Maps a provider to its symbol, exchange and type; a provider that is missing from the
         * map has neither symbol nor exchange in the table row.
         */
        public final Map<ProviderType, InstrumentCoreInfo> perProviderMappings;
        public final Double pips;
        public final Integer multiplier;
        public final String dxFeedExchange;
        public final String priceFormat;
        public final Set<String> crossInstruments;

        @Override
        public String toString() {
            return "SymbolInfo [instrumentName=" + instrumentName + ", perProviderMappings=" + perProviderMappings
                    + ", dxFeedExchange=" + dxFeedExchange + ", priceFormat=" + priceFormat + "]";
        };

    }

    /**
     * Maps a placeholder name to a named regex group. A template's [NAME] is replaced by its
     * group, so ES[M][Y] becomes ES(?<M>[FGHJKMNQUVXZ])(?<Y>[0-9]). The brackets keep [M], [MM]
     * and [MMM] from overlapping, so the order of the map does not matter.
     */
    private static final Map<String, String> placeholderPatterns;

    static {
        Map<String, String> patterns = new HashMap<>();
        patterns.put("Y", "(?<Y>[0-9])");
        patterns.put("YY", "(?<YY>[0-9]{2})");
        patterns.put("M", "(?<M>[FGHJKMNQUVXZ])");
        patterns.put("MM", "(?<MM>0[1-9]|1[0-2])");
        patterns.put("MMM", "(?<MMM>JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC|Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)");
        placeholderPatterns = Collections.unmodifiableMap(patterns);
    }

    /**
     * The four month arrays are aligned by index: index 0 is January in each one, so index 2 is H,
     * 03, MAR and Mar.
     */
    private static final String[] CONTRACT_MONTH_CODES = new String[] { "F", "G", "H", "J", "K", "M", "N", "Q", "U", "V", "X", "Z" };
    private static final String[] MONTH_NUMBERS = new String[] { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
    private static final String[] MONTH_ABBREVIATIONS_UPPER = new String[] { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT",
            "NOV", "DEC" };
    private static final String[] MONTH_ABBREVIATIONS = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
            "Dec" };

    /**
     * Rows in file order; lookups take the first matching row, so earlier rows win.
     */
    private final ArrayList<SymbolInfo> symbolInfos = new ArrayList<>();

    /**
     * The update timer may replace this shared instance; callers that hold an older reference keep
     * the older table.
     */
    private static SymbolsMapper instance;
    private static File symbolsFile;
    private static File symbolsTmpFile;
    private static final Object lock = new Object();

    /**
     * Builds the mapper only on the first call, under the lock. Later calls return the current
     * instance, which may be one the update timer rebuilt.
     */
    public static SymbolsMapper getInstance() {
        synchronized (lock) {
            if (instance == null) {
                if (AppConfig.dataFolder != null) {
                    symbolsFile = AppConfig.dataFolder.resolve("symbols.tsv").toFile();
                    symbolsTmpFile = AppConfig.dataFolder.resolve("symbolsTmp.tsv").toFile();
                    // mkdirs also returns false when the folder already exists, so this warning is
                    // logged in that case too.
                    if (!AppConfig.dataFolder.toFile().mkdirs()) {
                        Log.warn("can not create directory for temporary files: " + AppConfig.dataFolder.toString());
                    }
                }
                // Reads the data-folder file when it exists and opens. Otherwise it reads the
                // classpath resource resources/symbols.tsv, which is also used when no data folder
                // is configured.
                InputStream in = null;
                if (symbolsFile != null && symbolsFile.exists()) {
                    try {
                        in = new FileInputStream(symbolsFile);
                    } catch (FileNotFoundException e) {
                        Log.error("FileNotFoundException on symbolsFile read", e);
                        in = SymbolsMapper.class.getClassLoader().getResourceAsStream("resources/symbols.tsv");
                    }
                } else {
                    in = SymbolsMapper.class.getClassLoader().getResourceAsStream("resources/symbols.tsv");
                }
                instance = new SymbolsMapper(in);
                scheduleSymbolsUpdate();
            }
            return instance;
        }
    }

    /**
     * The timer runs first after 1 s and then every 3 hours, counted from the end of the previous
     * run, on a new Timer thread.
     */
    private static void scheduleSymbolsUpdate() {
        Timer t = new Timer();
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                String url = ObjectUtils.firstNonNull(AppConfig.symbolsUrl, "https://updates.example/api/v1/symbols/symbols_v2.tsv");
                // The download goes to the temporary file first, so the live table is overwritten
                // only after a complete download and only when its bytes differ.
                try (FileOutputStream fos = new FileOutputStream(symbolsTmpFile); InputStream is = new URL(url).openStream()) {
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    // contentEquals is false when only one of the two files exists, so a first
                    // download with no local table is copied in.
                    boolean contentEquals = FileUtils.contentEquals(symbolsFile, symbolsTmpFile);
                    if (!contentEquals) {
                        try (FileChannel inputStream = new FileInputStream(symbolsTmpFile).getChannel();
                                FileChannel outputStream = new FileOutputStream(symbolsFile).getChannel()) {
                            outputStream.transferFrom(inputStream, 0, inputStream.size());
                            // The rebuilt mapper reads the new file; the Scanner in the
                            // constructor closes this stream.
                            instance = new SymbolsMapper(new FileInputStream(symbolsFile));
                            Log.info("new SymbolsMapper instance created");
                        }
                    }
                    // The temporary file is removed whether or not the table changed. After an
                    // IOException this step is skipped and the next run tries again.
                    symbolsTmpFile.delete();
                } catch (IOException e) {
                    Log.error("IOException on symbols.tsv download", e);
                }
            }
        }, 1000, TimeUnit.HOURS.toMillis(3));
    }

    /**
     * Parses the table. The first line gives the column names, and each later line becomes one
     * SymbolInfo whose values are looked up by header name, not by position.
     */
    private SymbolsMapper(InputStream in) {
        try (Scanner s = new Scanner(in)) {
            String headers = s.nextLine();
            String[] headerTokens = headers.split("\t");
            int lineCounter = 0;
            while (s.hasNextLine()) {
                lineCounter++;
                String line = s.nextLine();
                if (line.isEmpty()) {
                    continue;
                }

                // split drops trailing empty fields, so a row may have fewer tokens than headers,
                // and the missing columns then read as null. A row with more tokens than headers
                // aborts the whole load.
                String[] tokens = line.split("\t");
                if (tokens.length > headerTokens.length) {
                    throw new IllegalArgumentException("Number of tokens in line " + lineCounter + " is higher than number of headers");
                }

                Map<String, String> linedata = new HashMap<>();
                for (int i = 0; i < tokens.length; i++) {
                    // Empty cells are stored as null, so every absent value looks the same
                    // downstream.
                    linedata.put(headerTokens[i], emptyToNull(tokens[i]));
                }

                String name = linedata.get("Name");
                Map<ProviderType, InstrumentCoreInfo> perProviderMappings = new LinkedHashMap<>();
                // S5 and GAIN both read the OEC / S5 column, and only the Rithmic, TT, IB TWS and
                // Ninja Trader entries get an exchange. The type is always null, so a row never
                // constrains the type.
                perProviderMappings.put(ProviderType.S5, new InstrumentCoreInfo(linedata.get("OEC / S5"), null, null));

                perProviderMappings.put(ProviderType.GAIN, new InstrumentCoreInfo(linedata.get("OEC / S5"), null, null));
                perProviderMappings.put(ProviderType.RITHMIC, new InstrumentCoreInfo(linedata.get("Rithmic"), linedata.get("Rithmic Exchange"), null));
                perProviderMappings.put(ProviderType.TRANSACT, new InstrumentCoreInfo(linedata.get("TransAct / Infinity"), null, null));
                perProviderMappings.put(ProviderType.IQFEED, new InstrumentCoreInfo(linedata.get("DTN IQFeed"), null, null));
                perProviderMappings.put(ProviderType.XTRADER, new InstrumentCoreInfo(linedata.get("TT"), linedata.get("TT Exchange"), null));
                perProviderMappings.put(ProviderType.CQG, new InstrumentCoreInfo(linedata.get("CQG"), null, null));
                perProviderMappings.put(ProviderType.IB, new InstrumentCoreInfo(linedata.get("IB TWS"), linedata.get("IB TWS Exchange"), null));
                perProviderMappings.put(ProviderType.DXFEED, new InstrumentCoreInfo(linedata.get("dxFeed"), null, null));
                perProviderMappings.put(ProviderType.NINJA, new InstrumentCoreInfo(linedata.get("Ninja Trader"), linedata.get("Ninja Trader Exchange"), null));

                // Drops providers with neither symbol nor exchange in this row, so a null from a
                // map lookup means the row has nothing for that provider.
                perProviderMappings.values()
                        .removeIf(ici -> ici.exchange == null && ici.symbol == null && ici.type == null);

                String dxFeedExchange = linedata.get("dxFeed Exchange");

                // A non-numeric Pips or Multiplier cell throws NumberFormatException and stops the
                // load.
                Double pips = parseDoubleOrNull(linedata.get("Pips"));
                Integer multiplier = parseIntOrNull(linedata.get("Multiplier"));

                String priceFormat = linedata.get("Price format");

                String crossInstruments = linedata.get("Cross instrument trading targets");
                Set<String> crossInstrumentsSet = null;
                if (crossInstruments != null) {
                    // Example: A;B;A yields the set {A, B}.
                    String[] splitted = crossInstruments.split(";");
                    crossInstrumentsSet = new HashSet<>();
                    for (String s2 : splitted) {
                        crossInstrumentsSet.add(s2);
                    }
                }

                SymbolInfo symbolInfo = new SymbolInfo(name, perProviderMappings, pips, multiplier, dxFeedExchange,
                        priceFormat, crossInstrumentsSet);
                symbolInfos.add(symbolInfo);
            }
        }
    }

    /**
     * Gets the provider from parseProviderType and strips the suffix from the type. If parsing
     * throws NullPointerException or IllegalArgumentException, the method returns null.
     */
    public SymbolInfo getSymbolInfo(InstrumentCoreInfo instrumentInfo) {
        ProviderType providerType;
        try {
            providerType = MultiplatformProvider.parseProviderType(instrumentInfo.type);
        } catch (NullPointerException | IllegalArgumentException e) {
            return null;
        }
        String finalType = MultiplatformProvider.removeProviderSuffix(instrumentInfo.type);
        InstrumentCoreInfo i;
        // Venue instruments are looked up by their venue and exchange-symbol instruments by their
        // exchange symbol; only the exchange-symbol branch keeps the unstripped type.
        if (instrumentInfo instanceof VenueInstrumentInfo) {
            i = new InstrumentCoreInfo(((VenueInstrumentInfo) instrumentInfo).venue, instrumentInfo.exchange, finalType);
        } else if (instrumentInfo instanceof ExchangeSymbolInfo) {
            i = new InstrumentCoreInfo(((ExchangeSymbolInfo) instrumentInfo).exchangeSymbol, instrumentInfo.exchange, instrumentInfo.type);
        } else {
            i = new InstrumentCoreInfo(instrumentInfo.symbol, instrumentInfo.exchange, finalType);
        }

        return getSymbolInfoForProvider(providerType, i);
    }

    /**
     * Finds the first row whose template for providerType matches. It returns a copy of that row
     * in which each provider entry holds the concrete symbol for the same contract, or null when
     * no row matches.
     */
    public SymbolInfo getSymbolInfoForProvider(ProviderType providerType, InstrumentCoreInfo instrumentInfo) {
        if (instrumentInfo instanceof VenueInstrumentInfo) {
            instrumentInfo = new InstrumentCoreInfo(((VenueInstrumentInfo) instrumentInfo).venue, instrumentInfo.exchange, instrumentInfo.type);
        }
        if (instrumentInfo instanceof ExchangeSymbolInfo) {
            instrumentInfo = new InstrumentCoreInfo(((ExchangeSymbolInfo) instrumentInfo).exchangeSymbol, instrumentInfo.exchange, instrumentInfo.type);
        }

        // Input fields are upper-cased, with null staying null, but table values are compared as
        // written. So a lowercase exchange in the table never matches, while a null in the row
        // accepts any input.
        InstrumentCoreInfo instrumentInfoUpperCase = new InstrumentCoreInfo(StringUtils.upperCase(instrumentInfo.symbol), StringUtils.upperCase(instrumentInfo.exchange), StringUtils.upperCase(instrumentInfo.type));

        SymbolInfo matchingSymbolInfo = null;
        for (SymbolInfo symbolInfo : symbolInfos) {
            InstrumentCoreInfo iciForProviderType = symbolInfo.perProviderMappings.get(providerType);
            if (iciForProviderType != null) {
                if ((iciForProviderType.type != null && !Objects.equal(iciForProviderType.type, instrumentInfoUpperCase.type)) ||
                        (iciForProviderType.exchange != null && !Objects.equal(iciForProviderType.exchange, instrumentInfoUpperCase.exchange))) {
                    continue;
                }
                if (matchesTemplate(iciForProviderType.symbol, instrumentInfoUpperCase.symbol)) {
                    matchingSymbolInfo = symbolInfo;
                    break;
                }
            }
        }

        if (matchingSymbolInfo == null) {
            return null;
        }

        Map<ProviderType, InstrumentCoreInfo> change = new HashMap<>();

        // The matched provider's template is the source for conversion; it has already matched the
        // symbol, so convertSymbol does not throw here.
        InstrumentCoreInfo reference = matchingSymbolInfo.perProviderMappings.get(providerType);

        for (Map.Entry<ProviderType, InstrumentCoreInfo> entry : matchingSymbolInfo.perProviderMappings.entrySet()) {
            ProviderType pt = entry.getKey();
            InstrumentCoreInfo value = entry.getValue();
            // Example: reference template ES[M][Y], symbol ESH5 and target template ES [MMM] [Y]
            // give ES MAR 5. A provider that has only an exchange gets a null symbol.
            String newSymbol = convertSymbol(reference.symbol, value.symbol, instrumentInfoUpperCase.symbol);

            change.put(pt, new InstrumentCoreInfo(newSymbol, value.exchange, value.type));
        }

        matchingSymbolInfo = new SymbolInfo(matchingSymbolInfo, change);

        return matchingSymbolInfo;
    }

    /**
     * True when the whole symbol fits the template with each [NAME] replaced by its pattern; other
     * template characters go into the regex as they are.
     */
    public boolean matchesTemplate(String template, String symbol) {
        String regex = "^" + StringUtils.replaceEach(template,
                placeholderPatterns.keySet().stream().map(s -> "[" + s + "]").toArray(String[]::new),
                placeholderPatterns.values().stream().toArray(String[]::new)) + "$";
        return symbol.matches(regex);
    }

    /**
     * Captures each placeholder of templateFrom from the symbol, completes the date forms, and
     * substitutes them into templateTo. Placeholders in templateTo that cannot be derived stay as
     * literal [NAME] text.
     */
    public String convertSymbol(String templateFrom, String templateTo, String symbol) {
        if (!matchesTemplate(templateFrom, symbol)) {
            throw new IllegalArgumentException("Template does not match");
        }

        String regex = "^" + StringUtils.replaceEach(templateFrom,
                placeholderPatterns.keySet().stream().map(s -> "[" + s + "]").toArray(String[]::new),
                placeholderPatterns.values().stream().toArray(String[]::new)) + "$";

        Map<String, String> resolvedPlaceholders = new HashMap<>();
        for (String placeholderName : placeholderPatterns.keySet()) {
            if (templateFrom.contains("[" + placeholderName + "]")) {
                // The regex matches the whole symbol, so replacing it with one named group leaves
                // just that group's text, for example H for M from ESH5.
                resolvedPlaceholders.put(placeholderName, symbol.replaceAll(regex, "${" + placeholderName + "}"));
            }
        }

        fillDatePlaceholders(resolvedPlaceholders);

        return StringUtils.replaceEach(templateTo,
                resolvedPlaceholders.keySet().stream().map(s -> "[" + s + "]").toArray(String[]::new),
                resolvedPlaceholders.values().stream().toArray(String[]::new));
    }

    // Derives the missing year and month placeholder forms from the ones that were matched
    private void fillDatePlaceholders(Map<String, String> placeholderSubstitutes) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (String pattern : placeholderPatterns.keySet()) {
            String substitute = placeholderSubstitutes.get(pattern);
            if (substitute == null) {
                continue;
            }
            switch (pattern) {
                // Y is prefixed with the tens digit of the current year. If the result sorts below
                // the current two-digit year, the tens digit of the next year is used instead.
                // Example: digit 7 in a year ending in 24 gives 27.
                case "Y":
                    String y0 = ((year / 10) % 10) + substitute;
                    String y1 = ((year + 1) / 10 % 10) + substitute;
                    placeholderSubstitutes.putIfAbsent("YY", y0.compareTo(String.format("%02d", year % 100)) < 0 ? y1 : y0);
                    break;
                case "YY":
                    // YY yields its last digit, for example 25 gives 5.
                    placeholderSubstitutes.putIfAbsent("Y", "" + substitute.charAt(1));
                    break;
                case "M":
                case "MM":
                case "MMM":
                    int index = -1;
                    String[] values = pattern.equals("M") ? CONTRACT_MONTH_CODES
                            : pattern.equals("MM") ? MONTH_NUMBERS
                                    : pattern.equals("MMM") ? MONTH_ABBREVIATIONS_UPPER
                                            : null;
                    // Title-case names such as Mar are not in MONTH_ABBREVIATIONS_UPPER, so they
                    // are found in MONTH_ABBREVIATIONS. Each group allows only listed forms, so a
                    // captured value always finds an index.
                    index = ArrayUtils.indexOf(values, substitute);
                    if (index == -1) {
                        index = ArrayUtils.indexOf(MONTH_ABBREVIATIONS, substitute);
                    }
                    // putIfAbsent keeps forms that were captured and fills only the missing ones:
                    // M = H gives MM = 03 and MMM = MAR.
                    placeholderSubstitutes.putIfAbsent("M", CONTRACT_MONTH_CODES[index]);
                    placeholderSubstitutes.putIfAbsent("MM", MONTH_NUMBERS[index]);
                    placeholderSubstitutes.putIfAbsent("MMM", MONTH_ABBREVIATIONS_UPPER[index]);
                    break;
            }
        }
    }

    private String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private Double parseDoubleOrNull(String s) {
        return s == null || s.isEmpty() ? null : Double.parseDouble(s);
    }

    private Integer parseIntOrNull(String s) {
        return s == null || s.isEmpty() ? null : Integer.parseInt(s);
    }

    /**
     * Throws when the instrument or its type is null. Returns null when no row matches or the row
     * has no price format.
     */
    public String getPriceFormat(InstrumentCoreInfo instrumentInfo) {
        if (instrumentInfo == null || instrumentInfo.type == null) {
            Log.error("instrumentInfo " + instrumentInfo);
            throw new RuntimeException("wrong instrumentInfo");
        }
        SymbolInfo symbolInfo = getSymbolInfo(instrumentInfo);
        return symbolInfo == null ? null : symbolInfo.priceFormat;
    }

    public String getPriceFormatForProvider(ProviderType providerType, InstrumentCoreInfo instrumentInfo) {
        SymbolInfo symbolInfo = getSymbolInfoForProvider(providerType, instrumentInfo);
        return symbolInfo == null ? null : symbolInfo.priceFormat;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<SymbolInfo> getSymbolInfos() {
        return symbolInfos;
    }

}
