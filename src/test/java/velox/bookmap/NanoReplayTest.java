package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer0.data.ReadFileLoginData;
import velox.api.layer1.Layer1ApiAdapter;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * Nanobars and Nanotick replay: from Main the licence check refuses (no key exists here); behind the check, the
 * readers' own code replays small file sets.
 */
class NanoReplayTest {

    private static final String DAY = "20240102";

    private MainDriver main;

    /** Events a provider gives its listeners, one line each; every symbol choice is answered with all symbols. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Layer1ApiAdapter recorder = new Layer1ApiAdapter() {
        public void onInstrumentAdded(String alias, InstrumentInfo info) {
            events.add("instrument " + alias + " " + info.pips);
        }

        public void onDepth(String alias, boolean isBid, int price, int size) {
            events.add("depth " + alias + " " + (isBid ? "bid " : "ask ") + price + " " + size);
        }

        public void onTrade(String alias, double price, int size, TradeInfo info) {
            events.add("trade " + alias + " " + price + " " + size + " " + info.isBidAggressor);
        }

        public void onUserMessage(Object data) {
            if (data instanceof SymbolSelector) {
                SymbolSelector selector = (SymbolSelector) data;
                selector.setSelectedAliases(selector.symbolsByAlias.keySet());
            }
        }
    };

    private void startMain(Path replay) throws Exception {
        AppState.PathState.path = replay;
        main = new MainDriver().start();
    }

    private void quitMain() throws InterruptedException {
        try {
            main.quit();
        } finally {
            AppState.PathState.path = null;
        }
    }

    private void await(String printed) throws InterruptedException {
        for (int i = 0; i < 200 && !main.output.toString().contains(printed); i++) {
            Thread.sleep(50);
        }
        assertTrue(main.output.toString().contains(printed), "no " + printed + " in:\n" + main.output);
    }

    private static List<String> texts(Container container) {
        List<String> texts = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel) {
                texts.add(((JLabel) c).getText());
            } else if (c instanceof Container) {
                texts.addAll(texts((Container) c));
            }
        }
        return texts;
    }

    private static JButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            JButton found = c instanceof JButton && ((JButton) c).getText().equals(text) ? (JButton) c
                    : c instanceof Container ? button((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A Nanobars set for ES (tick 25 x 0.01): fullbook slice in DIR/slice, BBO, Trades and NBAR beside it. */
    private static File nanobarsSet(Path dir) throws Exception {
        String def = "1,ES,ES,ES,0.01,25";
        File slice = write(dir.resolve("slice/XCME.NBAR.10.ES." + DAY + ".slice"),
                DAY + ",08:30:00.000000000,0,0," + def + ",Bids[500000:4;499975:6],Offers[500025:5]");
        StringBuilder header = new StringBuilder("BarDate,BarTime,FirstSendingDate,FirstSendingTime,FirstReceiveDate,"
                + "FirstReceiveTime,LastSendingDate,LastSendingTime,LastReceiveDate,LastReceiveTime,BidHigh,OfferHigh,"
                + "TradedHigh,TradedFirst,TradedLast,TradedLow,BidLow,OfferLow,MeanBookPressure,SecurityID,Symbol,Asset,"
                + "SecurityGroup,DisplayFactor,MinPriceIncrement,TradeCountBuy,TradeQtyBuy,TradeVwapBuy,TradeVwapSell,"
                + "TradeQtySell,TradeCountSell");
        StringBuilder bar = new StringBuilder(DAY + ",08:30:00.001000000" + ",0".repeat(17) + "," + def + ",0".repeat(6));
        for (int ms = 0; ms < 500; ms += 100) {
            for (int level = 1; level <= 6; level++) {
                for (String name : new String[] {"BidCnt", "BidQty", "BidPrc", "AskPrc", "AskQty", "AskCnt"}) {
                    header.append(",").append(name).append(level).append("_").append(ms).append("ms");
                }
                // level 3 of each bar: bid 499950 x 7 (NBAR only), ask 500075 x (ms + 1)
                bar.append(level == 3 ? ",0,7,499950,500075," + (ms + 1) + ",0" : ",0,0,0,0,0,0");
            }
        }
        write(dir.resolve("NBAR/XCME.NBAR.H.10.ES." + DAY + ".csv"), header + "\n" + bar);
        write(dir.resolve("BBO/XCME.E.BBO-C.ES." + DAY + ".csv"), "ReceivingDate,ReceivingTime,SendingDate,SendingTime,"
                + "SeqNum,SecurityID,Symbol,Asset,SecurityGroup,EntryType,EntryPrice,EntrySize,DisplayFactor,TransactDate,"
                + "TransactTime\n" + DAY + ",08:30:00.002000000,0,0,1,1,ES,ES,ES,B,500000,9,0.01,0,0");
        write(dir.resolve("Trades/XCME.E.Trades.ES." + DAY + ".csv"), "ReceivingDate,ReceivingTime,SendingDate,"
                + "SendingTime,SeqNum,SecurityID,Symbol,Asset,SecurityGroup,EntryPrice,EntrySize,AggressorSide,"
                + "TickDirection,DisplayFactor,TransactDate,TransactTime\n"
                + DAY + ",08:30:00.003000000,0,0,2,1,ES,ES,ES,500025,2,1,0,0.01,0,0");
        return slice;
    }

    /** A Nanotick log of ES (tick 0.25): definition, three orders (one changed, one deleted) and two trades. */
    private static File nanotickLog(Path file) throws Exception {
        String header = IntStream.range(0, 9).mapToObj(i -> "# line " + i).collect(Collectors.joining("\n"));
        long t = 1704205800000000000L;
        return write(file, header + "\nHandler: OnixS CME MDP Premium Market Data Handler log replay\n"
                + t + " 35=d 48=7 55=ESH4 1151=ES 207=XCME 461=FFIXSX 969=25 9787=0.01 1147=50 996=IPNT\n"
                + (t + 1_000_000) + " 35=X 48=7 269=0 279=0 37=1 270=500000 271=3\n"
                + (t + 2_000_000) + " 35=X 48=7 269=1 279=0 37=2 270=500050 271=4\n"
                + (t + 3_000_000) + " 35=X 48=7 269=0 279=0 37=3 270=500000 271=2\n"
                + (t + 4_000_000) + " 35=X 48=7 269=0 279=1 37=3 270=499975 271=2\n"
                + (t + 5_000_000) + " 35=X 48=7 269=2 5797=2 270=500000 271=1\n"
                + (t + 6_000_000) + " 35=X 48=7 269=1 279=2 37=2 270=500050 271=4\n"
                + (t + 7_000_000) + " 35=X 48=7 269=2 5797=1 270=500050 271=2\n");
    }

    private static File write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text + "\n").toFile();
    }

    private List<String> awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 400 && events.size() < count; i++) {
            Thread.sleep(50);
        }
        return new ArrayList<>(events);
    }

    @Test
    void nanobarsFromMainOpensFileDialogThatShowsTheMissingLicence(@TempDir Path tmp) throws Exception {
        File slice = nanobarsSet(tmp.resolve("a/b/c/d"));
        startMain(slice.toPath());
        main.println("connect RANDOM");
        Window dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                dialog = w instanceof LoadFilesDialog && w.isVisible() ? w : dialog;
            }
        }
        assertTrue(dialog != null, "no file dialog");
        List<String> rows = texts(dialog);
        assertTrue(rows.contains(slice.getAbsolutePath()), rows.toString());
        assertEquals("Please select a file...", rows.get(rows.size() - 1));
        JButton cancel = button(dialog, "Cancel");
        SwingUtilities.invokeAndWait(cancel::doClick);
        // the connect ends: the readers tried after Nanobars answer it
        for (int i = 0; i < 100 && !main.output.toString().matches("(?s).*(login successful|error: ).*"); i++) {
            Thread.sleep(50);
        }
        assertTrue(main.output.toString().matches("(?s).*(login successful|error: ).*"), main.output.toString());
        quitMain();
    }

    @Test
    void nanotickFromMainAsksForTheLicenceFileAndRefusesIt(@TempDir Path tmp) throws Exception {
        File log = nanotickLog(tmp.resolve("Logs/ES.log"));
        File license = write(tmp.resolve("license.csv"), "ES.log,c2lnbmF0dXJl");
        List<String> logged = Collections.synchronizedList(new ArrayList<>());
        Log.setListener((level, tag, text, e) -> logged.add(text));
        try {
            startMain(log.toPath());
            main.println("connect RANDOM");
            await("user message: FileLocationRequest [description=Bookmap-Nanotick license file");
            main.println(license.getPath());
            await("fileName=config.xml");
            main.println(write(tmp.resolve("config.xml"), "<config/>").getPath());
            await("fileName=templates_FixBinary.xml");
            main.println(write(tmp.resolve("templates.xml"), "<templates/>").getPath());
            await("error: ");
            assertTrue(logged.contains("Nanotick license check failed"), logged.toString());
            Window box = null;
            for (int i = 0; i < 50 && box == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    box = w instanceof JDialog && w.isVisible() && ((JDialog) w).getTitle().equals("Signature mismatch") ? w : box;
                }
            }
            assertTrue(box != null, "no signature mismatch message");
            box.dispose();
            quitMain();
        } finally {
            Log.setListener(new Log.SimpleConsoleLogger());
        }
    }

    @Test
    void nanobarsBehindTheCheckReplaysInstrumentDepthAndTrades(@TempDir Path tmp) throws Exception {
        Path dir = tmp.resolve("set");
        File slice = nanobarsSet(dir);
        File[] files = {slice, dir.resolve("NBAR/XCME.NBAR.H.10.ES." + DAY + ".csv").toFile(),
                dir.resolve("Trades/XCME.E.Trades.ES." + DAY + ".csv").toFile(),
                dir.resolve("BBO/XCME.E.BBO-C.ES." + DAY + ".csv").toFile()};
        NanobarsDataProvider provider = new NanobarsDataProvider();
        provider.addListener((velox.api.layer1.Layer1ApiAdminListener) recorder);
        provider.addListener((velox.api.layer1.Layer1ApiInstrumentListener) recorder);
        provider.addListener((velox.api.layer1.Layer1ApiDataListener) recorder);
        // what the licensed branch of login runs: the instruments pass, then the merged replay
        provider.replayFiles(new FileInputStream(files[0]), new FileInputStream(files[1]),
                new FileInputStream(files[2]), new FileInputStream(files[3]));
        provider.playMerged(new FileInputStream(files[0]), new FileInputStream(files[1]),
                new FileInputStream(files[2]), new FileInputStream(files[3]));
        assertEquals(List.of("instrument ES 0.25", "depth ES bid 20000 4", "depth ES bid 19999 6", "depth ES ask 20001 5",
                "depth ES bid 19998 7", "depth ES ask 20003 1", "depth ES bid 20000 9", "trade ES 20001.0 2 true",
                "depth ES ask 20003 101", "depth ES ask 20003 201", "depth ES ask 20003 301", "depth ES ask 20003 401"),
                events);
    }

    @Test
    void nanotickBehindTheCheckReplaysInstrumentBookAndTrades(@TempDir Path tmp) throws Exception {
        File log = nanotickLog(tmp.resolve("Logs/ES.log"));
        NanotickReplayProvider provider = new NanotickReplayProvider();
        provider.addListener((velox.api.layer1.Layer1ApiAdminListener) recorder);
        provider.addListener((velox.api.layer1.Layer1ApiInstrumentListener) recorder);
        provider.addListener((velox.api.layer1.Layer1ApiDataListener) recorder);
        // what login runs once the licence is valid
        provider.startProvider(new ReadFileLoginData(log), "config.xml", "templates_FixBinary.xml", false);
        List<String> seen = awaitEvents(9);
        provider.close();
        assertEquals(List.of("instrument ESH4.XCME 0.25", "depth ESH4.XCME bid 20000 3", "depth ESH4.XCME ask 20002 4",
                "depth ESH4.XCME bid 20000 5", "depth ESH4.XCME bid 19999 2", "depth ESH4.XCME bid 20000 3",
                "trade ESH4.XCME 20000.0 1 false", "depth ESH4.XCME ask 20002 0", "trade ESH4.XCME 20002.0 2 true"),
                seen);
    }

    @Test
    void nanotickBehindTheCheckStartEndsWhenTheLogHasABadLine(@TempDir Path tmp) throws Exception {
        File log = nanotickLog(tmp.resolve("Logs/ES.log"));
        // the first book line's time cannot be read: the handler reports a replay error before any book event
        Files.writeString(log.toPath(), Files.readString(log.toPath()).replaceFirst("\n(\\d+) 35=X", "\n$1x 35=X"));
        NanotickReplayProvider provider = new NanotickReplayProvider();
        provider.addListener((velox.api.layer1.Layer1ApiAdminListener) recorder);
        provider.addListener((velox.api.layer1.Layer1ApiInstrumentListener) recorder);
        provider.addListener((velox.api.layer1.Layer1ApiDataListener) recorder);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> provider.startProvider(new ReadFileLoginData(log),
                "config.xml", "templates_FixBinary.xml", false));
        provider.close();
        assertEquals(List.of("instrument ESH4.XCME 0.25"), events);
    }
}
