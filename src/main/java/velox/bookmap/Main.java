package velox.bookmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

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
import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;
import velox.api.layer1.messages.CurrentTimeUserMessage;

/**
 * Console start of the program: builds {@link MultiplatformProvider}, reads one command per line from standard
 * input and prints each event it receives as one line.
 */
public class Main implements Layer1ApiListener, CrossPlatformTradingLayer.AliasChangeListener {

    /** Top of the chain: commands go down through it, events come up from it. */
    private final Layer1ApiProvider provider;
    private final PrintStream out;
    private final BookmapRecorder recorder;
    private final AddonHost addons;

    public Main(MultiplatformProvider multiplatformProvider, PrintStream out) {
        this.out = out;
        // the layers above MultiplatformProvider, bottom to top
        Layer1ApiProvider top = multiplatformProvider;
        try {
            top = recorder = new BookmapRecorder(top, false, false);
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
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        new Main(new MultiplatformProvider(), System.out).run(new BufferedReader(new InputStreamReader(System.in)));
        System.exit(0);
    }

    /** Executes commands until "quit" or the end of the input. */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (!execute(line.split("\\s+"))) {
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
                // record start FILE (orders go to FILE.orders) | record stop
                try {
                    File file = words[1].equals("start") ? new File(words[2]) : null;
                    recorder.switchFiles(null, file, new ReadOptions(), new ReadOptions(),
                            file == null ? null : BookmapRecorder.ordersFile(file), new ReadOptions(), new ReadOptions());
                    recorder.setMainRecordingEnabled(file != null);
                    recorder.setOrdersRecordingEnabled(file != null);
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
        if (type == ProviderType.CQG) {
            return new UserPasswordDemoLoginData(pairs.get("user"), pairs.get("password"),
                    Boolean.parseBoolean(pairs.get("demo")), Boolean.parseBoolean(pairs.get("kick")));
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
        if (data instanceof CurrentTimeUserMessage) {
            return;
        }
        if (data instanceof HistoricalDataSet) {
            HistoricalDataSet history = (HistoricalDataSet) data;
            out.println("history " + history.symbol() + " " + Arrays.toString(history.getTrades()));
            return;
        }
        out.println("user message: " + data);
        if (data instanceof PairConfig) {
            // the program's "Instruments configuration" window answers the crypto pips choice (OK applies it)
            SwingUtilities.invokeLater(() -> new PairConfig.InstrumentsConfigDialog(null, false, false, pair -> {
            }).addPendingMessages(new PairConfig[] {(PairConfig) data}));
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
