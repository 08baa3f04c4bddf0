package velox.bookmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SerializationUtils;

import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.data.UserPasswordAccountLoginData;
import velox.api.layer1.data.UserPasswordDemoLoginData;
import velox.api.layer1.data.UserPasswordLoginData;
import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.DxFeedBboEvent;
import velox.api.layer1.providers.data.DxFeedUtils;
import velox.config.beans.BmServerDataDownloadConfig;
import velox.api.layer1.messages.SelectAccountMessage;
import velox.api.layer1.messages.HftCalculationUserMessage;

/**
 * Console start of the program: builds {@link MultiplatformProvider}, reads one command per line from standard
 * input and prints each event it receives as one line.
 */
public class Main implements Layer1ApiListener, CrossPlatformTradingLayer.AliasChangeListener {

    /** Top of the chain: commands go down through it, events come up from it. */
    private final Layer1ApiProvider provider;
    private final PrintStream out;
    private final BookmapRecorder recorder;
    final AddonHost addons;
    /** The command input; a reader's request to the user takes its answer from the next line. */
    private BufferedReader input;

    public Main(MultiplatformProvider multiplatformProvider, PrintStream out) {
        this(multiplatformProvider, out, null);
    }

    /** @param library the history library; null: one of its own in the data folder */
    public Main(MultiplatformProvider multiplatformProvider, PrintStream out, HistoricalDataStorage library) {
        this.out = out;
        // the time zone the settings windows show times in: the machine's
        TimeZoneManager.setTimeZone(java.util.TimeZone.getDefault());
        // the layers above MultiplatformProvider, bottom to top
        Layer1ApiProvider top = multiplatformProvider;
        try {
            top = recorder = new BookmapRecorder(top, false, false);
            // the history library: live data recorded into it (priority 0: before imported data where both
            // cover a time); when an instrument is added the last 24 hours (local, and for every exchange: from
            // the connection's data server) are back-filled and sent up as history
            library = library != null ? library : new HistoricalDataStorage(AppConfig.dataFolder.toFile());
            library.initialize(new BmServerDataDownloadConfig());
            library.setSymbolMapping(new HashMap<>(), null); // dxFeed history: default granularities, no forced one
            top = new HistoryRecordingRelay(top, library, 0, false);
            top = new DepthHistoryProvider(top, library, true, new DepthHistoryProvider.DepthEntryStore(),
                    new HashMap<String, Integer>() {
                        @Override
                        public Integer getOrDefault(Object exchange, Integer defaultHours) {
                            return 24;
                        }
                    }, new HashSet<>());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        top = new CrossPlatformTradingLayer(top, this);
        top = new TimedThreadRelay(top);
        top = new Layer1ApiStrategiesEchoMessagesLayer(top);
        addons = new AddonHost(top, AppConfig.dataFolder.resolve("addon-settings.json"), out::println);
        top = addons.chainTop();
        provider = top;
        ListenableHelper.addListeners(provider, this);
    }

    public static void main(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--demo":
                    AppState.PathState.enabled = true;
                    break;
                case "--data":
                    AppConfig.dataFolder = Paths.get(args[++i]);
                    break;
                case "--replay":
                    AppState.PathState.path = Paths.get(args[++i]);
                    break;
                case "--module":
                    // a jar of modules written against the API: live providers, replay modules, add-ons
                    ModuleJarLoader.load(new File(args[++i]), System.out::println);
                    break;
                case "--gdax-feed":
                    AppConfig.gdaxFeedUrl = args[++i];
                    break;
                case "--gdax-api":
                    AppConfig.gdaxApiUrl = args[++i];
                    break;
                case "--gdax-book":
                    AppConfig.gdaxBookUrl = args[++i];
                    break;
                case "--cedro": {
                    String[] address = args[++i].split(":");
                    AppConfig.hosts = new String[] {address[0]};
                    AppConfig.ports = new int[] {Integer.parseInt(address[1])};
                    break;
                }
                case "--cedro-fix": {
                    String[] address = args[++i].split(":");
                    AppConfig.fixHost = address[0];
                    AppConfig.fixPort = Integer.parseInt(address[1]);
                    break;
                }
                case "--cqg":
                    AppConfig.cqgServer = args[++i];
                    break;
                case "--history-server":
                    AppConfig.historyServerUrl = args[++i];
                    break;
                case "--dxfeed":
                    AppConfig.serverOverride = args[++i];
                    break;
                case "--dxfeed-token":
                    AppConfig.dxFeedTokenUrl = args[++i];
                    break;
                case "--dxfeed-ipf":
                    AppConfig.ipfUrl = args[++i];
                    break;
                case "--dxfeed-history-login":
                    BuildConfig.feedLogin = args[++i];
                    break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        DataLibraryHolder.initialize();
        new Main(new MultiplatformProvider(), System.out, DataLibraryHolder.getLibraryManager())
                .run(new BufferedReader(new InputStreamReader(System.in)));
        System.exit(0);
    }

    /** Executes commands until "quit" or the end of the input. */
    public void run(BufferedReader in) throws IOException {
        input = in;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                // words are split at spaces; "a quoted part" is one word (aliases such as "CME ESZ5@XTRADER")
                if (!execute(java.util.regex.Pattern.compile("\"[^\"]*\"|\\S+").matcher(line).results()
                        .map(word -> word.group().replace("\"", "")).toArray(String[]::new))) {
                    return;
                }
            } catch (RuntimeException e) {
                out.println("error: " + e.getMessage());
            }
        }
        quit();
    }

    private boolean execute(String[] words) {
        switch (words[0]) {
            case "connect": {
                ProviderType type = ProviderType.valueOf(words[1]);
                provider.login(new ProviderLoginData(loginData(type, pairs(words, 2)), type));
                return true;
            }
            case "disconnect":
                provider.login(new ProviderLoginData(null, ProviderType.valueOf(words[1])));
                return true;
            case "subscribe": {
                ProviderType type = ProviderType.valueOf(words[1]);
                String exchange = words.length > 3 ? words[3] : "";
                String instrumentType = words.length > 4 ? words[4] : "";
                provider.subscribe(new SubscribeInfo(words.length > 2 ? words[2] : "", exchange,
                        instrumentType + "@" + type.getProgrammaticName()));
                return true;
            }
            case "unsubscribe":
                provider.unsubscribe(words[1]);
                return true;
            case "buy":
            case "sell":
                provider.sendOrder(order(words, 0, words.length));
                return true;
            case "oco":
            case "oso": {
                // oco|oso buy|sell ALIAS SIZE [key=value ...] ; buy|sell ALIAS SIZE [key=value ...]
                int split = Arrays.asList(words).indexOf(";");
                SimpleOrderSendParameters first = order(words, 1, split), second = order(words, split + 1, words.length);
                provider.sendOrder(words[0].equals("oco") ? new OcoOrderSendParameters(first, second)
                        : new OsoOrderSendParameters(Arrays.asList(first, second)));
                return true;
            }
            case "cancel":
                provider.updateOrder(new OrderCancelParameters(words[1]));
                return true;
            case "move":
                provider.updateOrder(new OrderMoveParameters(words[1],
                        words.length > 3 ? Double.parseDouble(words[3]) : Double.NaN, Double.parseDouble(words[2])));
                return true;
            case "resize":
                provider.updateOrder(new OrderResizeParameters(words[1], Integer.parseInt(words[2])));
                return true;
            case "record":
                // record start FILE (orders go to FILE.orders) | record text FILE (orders as Bookmap text) | record stop
                try {
                    if (words[1].equals("text")) {
                        recorder.switchFormatFile(new File(words[2]));
                        return true;
                    }
                    File file = words[1].equals("start") ? new File(words[2]) : null;
                    recorder.switchFiles(null, file, new ReadOptions(), new ReadOptions(),
                            file == null ? null : BookmapRecorder.ordersFile(file), new ReadOptions(), new ReadOptions());
                    recorder.setMainRecordingEnabled(file != null);
                    recorder.setOrdersRecordingEnabled(file != null);
                    if (file == null) {
                        recorder.switchFormatFile(null);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return true;
            case "pause":
            case "resume":
            case "speed": {
                // pause|resume TYPE, speed TYPE FACTOR: the replay connected as TYPE
                double factor = words[0].equals("speed") ? Double.parseDouble(words[2]) : 1;
                Object message = words[0].equals("speed") ? (ScaledClock.SpeedSource) () -> factor
                        : new LatchedFlag(words[0].equals("pause"), new CountDownLatch(1));
                provider.sendUserMessage(new MultiplatformProvider.ProviderFunctionRequest(ProviderType.valueOf(words[1]),
                        p -> p.sendUserMessage(message)));
                return true;
            }
            case "addons":
                addons.list().forEach(out::println);
                return true;
            case "addon": {
                // addon NAME ALIAS on|off, NAME may be quoted and hold spaces
                String name = String.join(" ", Arrays.copyOfRange(words, 1, words.length - 2)).replace("\"", "");
                addons.setEnabled(name, words[words.length - 2], words[words.length - 1].equals("on"));
                return true;
            }
            case "menu":
                // menu ALIAS: lists the instrument's menu entries; menu ALIAS ENTRY: chooses one
                if (words.length == 2) {
                    addons.menuEntries().forEach(entry -> out.println("menu entry " + words[1] + " " + entry));
                } else {
                    addons.selectMenuEntry(words[1], String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                }
                return true;
            case "settings": {
                // settings NAME ALIAS: opens the add-on's settings window for the instrument, NAME may be quoted
                String name = String.join(" ", Arrays.copyOfRange(words, 1, words.length - 1));
                addons.openSettings(name, words[words.length - 1]);
                out.println("settings opened " + name + " " + words[words.length - 1]);
                return true;
            }
            case "quit":
                quit();
                return false;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void quit() {
        addons.finish();
        provider.close();
        if (AppState.ShutdownHook.callback != null) {
            AppState.ShutdownHook.callback.run();
        }
    }

    /** buy|sell ALIAS SIZE [limit=PRICE] [stop=PRICE] [tp=OFFSET sl=OFFSET] [trail=OFFSET] [duration=NAME] */
    private static SimpleOrderSendParameters order(String[] words, int from, int to) {
        Map<String, String> p = pairs(Arrays.copyOfRange(words, from, to), 3);
        int sl = Integer.parseInt(p.getOrDefault("sl", "0")), trail = Integer.parseInt(p.getOrDefault("trail", "0"));
        return new SimpleOrderSendParameters(words[from + 1], words[from].equals("buy"),
                Integer.parseInt(words[from + 2]), OrderDuration.valueOf(p.getOrDefault("duration", "GTC")),
                Double.parseDouble(p.getOrDefault("limit", "NaN")), Double.parseDouble(p.getOrDefault("stop", "NaN")),
                Integer.parseInt(p.getOrDefault("tp", "0")), sl, sl > 0 ? trail : 0, sl > 0 ? 0 : trail, false);
    }

    private static Map<String, String> pairs(String[] words, int from) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (int i = from; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            pairs.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return pairs;
    }

    /** Login data of the given vendor built from key=value pairs. */
    private static LoginData loginData(ProviderType type, Map<String, String> pairs) {
        if (type == ProviderType.CEDRO) {
            // market data, and trading too when an account is given
            String user = pairs.get("user"), password = pairs.get("password");
            return new LoginDataPair(new UserPasswordDemoLoginData(user, password, false), !pairs.containsKey("account")
                    ? null : new UserPasswordAccountLoginData(user, password, null, Integer.parseInt(pairs.get("account")), false));
        }
        if (type == ProviderType.GDAX) {
            Map<String, String> stored = new HashMap<>();
            return new CredentialsLoginData(pairs.getOrDefault("key", ""), pairs.getOrDefault("passphrase", ""),
                    pairs.getOrDefault("secret", ""), Boolean.parseBoolean(pairs.get("demo")),
                    new CredentialsLoginData.Storage() {
                        public String getValue(String key) {
                            return stored.get(key);
                        }

                        public void setValue(String key, String value) {
                            stored.put(key, value);
                        }
                    });
        }
        if (type == ProviderType.IQFEED) {
            AppConfig.iqConnectCommand = pairs.get("launch");
            AppConfig.iqConnectPorts = pairs;
            return new UserPasswordDemoLoginData(pairs.get("user"), pairs.get("password"), false);
        }
        // a live module of a module jar (external type) takes the same user/password/demo login
        if (type == ProviderType.S5 || type == ProviderType.GAIN || type == ProviderType.TRANSACT || type.isExternal()) {
            return new UserPasswordDemoLoginData(pairs.getOrDefault("user", ""), pairs.getOrDefault("password", ""),
                    Boolean.parseBoolean(pairs.get("demo")));
        }
        if (type == ProviderType.XTRADER) {
            return new UserPasswordLoginData(pairs.getOrDefault("user", ""), pairs.getOrDefault("password", ""));
        }
        if (type == ProviderType.CQG) {
            return new UserPasswordDemoLoginData(pairs.get("user"), pairs.get("password"),
                    Boolean.parseBoolean(pairs.get("demo")), Boolean.parseBoolean(pairs.get("kick")));
        }
        if (type == ProviderType.IB) {
            // TWS (or the Gateway) on this machine, TWS's own port by default
            return new TwsLoginData(pairs.getOrDefault("host", "127.0.0.1"),
                    Integer.parseInt(pairs.getOrDefault("port", "7496")), Integer.parseInt(pairs.getOrDefault("clientId", "0")));
        }
        if (type == ProviderType.RITHMIC) {
            RithmicParams.load(AppConfig.dataFolder.toString(), AppConfig.dataFolder.resolve("logs").toString());
            return new RithmicLoginData(pairs.getOrDefault("user", ""), pairs.getOrDefault("password", ""),
                    pairs.getOrDefault("system", RithmicParams.keys()[0]), pairs.getOrDefault("gateway", ""));
        }
        if (type.isDxFeed()) {
            // tokens kept for this login only; orcs=true asks for the entitlements with price-level history
            Map<DxFeedUtils.Entitlement, String> tokens = new HashMap<>();
            return new DxFeedLoginData(pairs.get("user"), pairs.get("password"), Boolean.parseBoolean(pairs.get("demo")),
                    EnumSet.allOf(DxFeedUtils.Exchange.class), new DxFeedUtils.TokenStore() {
                        public void storeToken(String token, DxFeedUtils.Entitlement entitlement) {
                            tokens.put(entitlement, token);
                        }

                        public String getToken(DxFeedUtils.Entitlement entitlement) {
                            return tokens.get(entitlement);
                        }

                        public void clearToken(DxFeedUtils.Entitlement entitlement) {
                            tokens.remove(entitlement);
                        }
                    }, Boolean.parseBoolean(pairs.get("orcs")), type);
        }
        return new MultiplatformProvider.TextLoginData(pairs.getOrDefault("settings", ""));
    }

    @Override
    public void onLoginSuccessful() {
        out.println("login successful");
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String message) {
        out.println("login failed: " + reason + " " + message);
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String message) {
        out.println("connection lost: " + reason + " " + message);
    }

    @Override
    public void onConnectionRestored() {
        out.println("connection restored");
    }

    @Override
    public void onSystemTextMessage(String message, SystemTextMessageType type) {
        out.println("system text " + type + ": " + message);
    }

    @Override
    public void onUserMessage(Object data) {
        if (data instanceof CurrentTimeUserMessage || data instanceof CustomGeneratedEventAliased) {
            return;
        }
        if (data instanceof HftCalculationUserMessage) {
            HftCalculationUserMessage hft = (HftCalculationUserMessage) data;
            out.println("hft " + hft.alias + " " + hft.score);
            return;
        }
        if (data instanceof HistoricalDataSet) {
            HistoricalDataSet history = (HistoricalDataSet) data;
            out.println("history " + history.symbol() + " " + Arrays.toString(history.getTrades())
                    + (history.getDepthUpdates().length == 0 ? "" : " depth " + Arrays.toString(history.getDepthUpdates())));
            return;
        }
        if (data instanceof SelectAccountMessage) {
            // the account choice of the login: the first account
            out.println("accounts " + Arrays.toString(((SelectAccountMessage) data).accounts));
            ((SelectAccountMessage) data).select(0);
            return;
        }
        if (data instanceof BboUserMessage && ((BboUserMessage) data).type.equals("DXFEED_BBO_EVENT.1")) {
            DxFeedBboEvent bbo = SerializationUtils.deserialize(((BboUserMessage) data).data);
            out.println("bbo " + bbo.alias + " " + (bbo.isBid ? "bid " : "ask ") + bbo.price + " " + bbo.size);
            return;
        }
        out.println("user message: " + data);
        if (data instanceof NanotickReplayProvider.FileLocationRequest) {
            // a replay reader asks for a file: the next input line is its path (empty: none)
            String path = answer();
            ((NanotickReplayProvider.FileLocationRequest) data).setChosenFile(path.isEmpty() ? null : new File(path));
        } else if (data instanceof NanotickReplayProvider.LicenseDirectoryRequest) {
            String path = answer();
            ((NanotickReplayProvider.LicenseDirectoryRequest) data).setLicenseDirectory(path.isEmpty() ? null : new File(path));
        } else if (data instanceof NanotickReplayProvider.UnzipConfirmRequest) {
            // "yes" unzips the log next to it
            NanotickReplayProvider.UnzipConfirmRequest request = (NanotickReplayProvider.UnzipConfirmRequest) data;
            boolean unzip = answer().equals("yes");
            if (unzip) {
                try (GZIPInputStream gz = new GZIPInputStream(new FileInputStream(request.gzFile))) {
                    Files.copy(gz, request.plainFile.toPath());
                } catch (IOException e) {
                    out.println("error: " + e);
                    unzip = false;
                }
            }
            request.setUnzip(unzip);
        }
        if (data instanceof PairConfig) {
            // the program's "Instruments configuration" window answers the crypto pips choice (OK applies it)
            SwingUtilities.invokeLater(() -> new PairConfig.InstrumentsConfigDialog(null, false, false, pair -> {
            }).addPendingMessages(new PairConfig[] {(PairConfig) data}));
        }
    }

    private String answer() {
        try {
            String line = input.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        out.println("instrument added " + alias + " " + instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        out.println("instrument removed " + alias);
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        out.println("instrument not found " + symbol + " " + exchange + " " + type);
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        out.println("instrument already subscribed " + symbol + " " + exchange + " " + type);
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        out.println("depth " + alias + " " + (isBid ? "bid" : "ask") + " " + price + " " + size);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        out.println("trade " + alias + " " + price + " " + size + " " + tradeInfo);
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        out.println("market mode " + alias + " " + marketMode);
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        out.println("mbo send " + alias + " " + orderId + " " + (isBid ? "bid" : "ask") + " " + price + " " + size);
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        out.println("mbo replace " + alias + " " + orderId + " " + price + " " + size);
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        out.println("mbo cancel " + alias + " " + orderId);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate o) {
        out.println("order " + o.orderId + " " + o.instrumentAlias + " " + (o.isBuy ? "buy " : "sell ") + o.type + " "
                + o.status + " limit=" + o.limitPrice + " stop=" + o.stopPrice + " filled=" + o.filled
                + " unfilled=" + o.unfilled + " avg=" + o.averageFillPrice + (o.stopTriggered ? " triggered" : "")
                + (o.isDuplicate ? " duplicate" : ""));
    }

    @Override
    public void onOrderExecuted(ExecutionInfo e) {
        out.println("execution " + e.orderId + " " + e.size + " @ " + e.price + " id=" + e.executionId);
    }

    @Override
    public void onStatus(StatusInfo s) {
        out.println("status " + s.instrumentAlias + " position=" + s.position + " avg=" + s.averagePrice
                + " realized=" + s.realizedPnl + " unrealized=" + s.unrealizedPnl + " volume=" + s.volume
                + " workingBuys=" + s.workingBuys + " workingSells=" + s.workingSells);
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        out.println("balance " + balanceInfo);
    }

    @Override
    public void onInstrumentRenamed(String nameInConnected, String nameInTradingVia) {
        out.println("instrument renamed " + nameInConnected + " -> " + nameInTradingVia);
    }

    @Override
    public void onOrderRenamed(String nameInConnected, String nameInTradingVia) {
        out.println("order renamed " + nameInConnected + " -> " + nameInTradingVia);
    }

    @Override
    public void onAliasCleared(String clearedName, String tradingAlias) {
        out.println("alias cleared " + clearedName + " " + tradingAlias);
    }

    @Override
    public void onAliasRestored(String clearedName, String tradingAlias) {
        out.println("alias restored " + clearedName + " " + tradingAlias);
    }
}
