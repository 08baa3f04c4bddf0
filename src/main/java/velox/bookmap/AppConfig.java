package velox.bookmap;

import java.awt.Component;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import com.dxfeed.ipf.InstrumentProfile;

import velox.gui.laf.newbookmap.enums.Placement;

/** Static settings of the program, set once at start (before the classes that read them are used). */
public class AppConfig {
    // runtime
    public static Path dataFolder = Paths.get(System.getProperty("user.dir"), "data");
    /** Queue size above which TimeRequestRelay slows the producer down; 0 = no limit. */
    public static int DISPATCH_QUEUE_LIMIT = 0;
    public static boolean forceMboEmulation = false;
    public static boolean countEvents = false;

    // debugging and logging
    public static boolean debugEnabled = false;
    /** When set, CommandConnection does not connect itself (the connection is made elsewhere). */
    public static String debugHost = null;
    /** Send (and record) the raw vendor data as raw-data messages. */
    public static boolean logRawData = false;
    public static boolean logMessages = false;

    // replay: file to read instead of the live connection, null = live
    public static String replayFile = null;

    // vendors
    public static Map<String, InstrumentProfile> instrumentProfiles = null;
    public static Path ipfDirectory = dataFolder.resolve("Instrument profiles");
    public static String ipfUrl = null;
    /** dxFeed token server (the history downloads and DxFeedProvider ask it for tokens). */
    public static String dxFeedTokenUrl = "https://token-server.example/api/v1/dxfeed/getToken-v7.php";
    public static String symbolsUrl = null;
    public static String customEndpoint = null;
    public static boolean logAppenderDisabled = false;
    public static String scopeOverride = null;
    public static String serverOverride = null;
    public static Function<String, String> tokenGenerator = null;
    public static boolean useSecurePort = false;
    public static int taConnectOption = 0;
    public static long quoteDelayMillis = 0;
    /** Cedro Crystal servers to use instead of CedroConnectionConfig's; null = default. */
    public static String[] hosts = null;
    public static int[] ports = null;
    /** Cedro FIX server to use instead of CedroTradingProvider's built-in ones; null = default. */
    public static String fixHost = null;
    public static Integer fixPort = null;
    public static String pairsFile = "okexPairs.json";
    /** IQFeed: command starting IQConnect (null = IQConnect.exe / open -a IQFeed, "" = none, already running). */
    public static String iqConnectCommand = null;
    /** IQFeed: IQConnect's ports by registry name (AdminPort, Level1Port, Level2Port, LookupPort) over the registry. */
    public static Map<String, String> iqConnectPorts = Map.of();
    /** GDAX (Coinbase) websocket feed, REST API (orders, accounts, product list) and order-book snapshot addresses. */
    public static String gdaxFeedUrl = "wss://ws-feed.pro.coinbase.com";
    public static String gdaxApiUrl = "https://api.pro.coinbase.com";
    public static String gdaxBookUrl = "https://api.gdax.com";
    /** CQG WebAPI server to use instead of the live/demo one (e.g. ws://127.0.0.1:PORT/); null = default. */
    public static String cqgServer = null;
    /** Bookmap historical data server to back-fill history from instead of the connection's own (e.g.
     * http://127.0.0.1:PORT/); null = the address the connection's features give. */
    public static String historyServerUrl = null;

    // GUI
    public static boolean invertIcons = false;
    public static boolean isBasic = false;
    public static BiConsumer<Component, Placement> placer = (component, placement) -> {};
}
