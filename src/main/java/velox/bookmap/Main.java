package velox.bookmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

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
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;

/**
 * Console start of the program: builds {@link MultiplatformProvider}, reads one command per line from standard
 * input and prints each event it receives as one line.
 */
public class Main implements Layer1ApiListener {

    /** Top of the chain: commands go down through it, events come up from it. */
    private final Layer1ApiProvider provider;
    private final PrintStream out;

    public Main(MultiplatformProvider multiplatformProvider, PrintStream out) {
        this.out = out;
        // the layers above MultiplatformProvider, bottom to top
        Layer1ApiProvider top = multiplatformProvider;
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
            case "quit":
                quit();
                return false;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void quit() {
        provider.close();
        if (AppState.ShutdownHook.callback != null) {
            AppState.ShutdownHook.callback.run();
        }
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
        out.println("user message: " + data);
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
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        out.println("order updated " + orderInfoUpdate);
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        out.println("order executed " + executionInfo);
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        out.println("status " + statusInfo);
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        out.println("balance " + balanceInfo);
    }
}
