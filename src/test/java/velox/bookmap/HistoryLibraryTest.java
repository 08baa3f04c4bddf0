package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.bmserver.BmDataServer;
import stubs.cedro.CedroStandIns;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;

/** The history library: its file-name rules and retention, history on subscribe and back-fill through Main. */
class HistoryLibraryTest {

    private static final Pattern HISTORY_TRADE = Pattern.compile("Trade @ [^,\\]]* (\\S+) (\\d+) (-?\\d+)");
    @TempDir
    Path dataFolder;
    private final Path previousFolder = AppConfig.dataFolder;
    private MainDriver main;

    private void start() throws Exception {
        AppConfig.dataFolder = dataFolder;
        main = new MainDriver().start();
    }

    @AfterEach
    void restoreDataFolder() {
        AppConfig.dataFolder = previousFolder;
    }

    @Test
    void chunksAreNamedByInstrumentAndTimeRepairedWhenUnfinishedAndExpireAfterSevenDays(@TempDir File dir)
            throws Exception {
        long now = System.currentTimeMillis() * 1_000_000L, hour = TimeUnit.HOURS.toNanos(1);
        InstrumentInfo info = new InstrumentInfo("A", "VE", "@VE", 1.0, 1.0, null, true);
        HistoricalDataStorage library = new HistoricalDataStorage(dir, now);
        ManualClock clock = clock();
        clock.setCurrentTime(now - 2 * hour);
        try (HistoryRecordingRelay recorder = new HistoryRecordingRelay(clock, library, 0, false)) {
            recorder.onInstrumentAdded("A@VE", info);
            clock.setCurrentTime(now - 90 * hour / 60);
            recorder.onTrade("A@VE", 30, 2, new TradeInfo(false, true));
            clock.setCurrentTime(now - hour);
            recorder.onTrade("A@VE", 31, 1, new TradeInfo(false, true));
        }
        File chunk = new File(dir, "A%00VE%00%40VE%001.0%001.0%00" + (now - 2 * hour) + "%00" + (now - hour) + "%000.bml");
        assertTrue(chunk.exists(), String.join(" ", dir.list()));
        // a chunk left open (end Long.MAX_VALUE) gets the time of its last record; one older than 7 days goes
        File open = new File(dir, chunk.getName().replace("%00" + (now - hour) + "%00", "%00" + Long.MAX_VALUE + "%00"));
        Files.move(chunk.toPath(), open.toPath());
        File expired = new File(dir, chunk.getName().replace("%00" + (now - hour) + "%00", "%00" + (now - 8 * 24 * hour) + "%00"));
        Files.write(expired.toPath(), new byte[0]);
        library = new HistoricalDataStorage(dir, now);
        assertFalse(expired.exists());
        List<InstrumentRecording> recordings = library.findFilesFor(info, "1.0");
        assertEquals(1, recordings.size());
        assertEquals(now - 2 * hour, recordings.get(0).getStartTime());
        assertEquals(now - hour, recordings.get(0).getEndTime()); // the last trade, written when the chunk finished
        assertEquals(0, library.findFilesFor(info, "2.0").size());
    }

    @Test
    void whatWasRecordedComesBackAsHistoryOnTheNextSubscribe() throws Exception {
        start();
        main.println("connect VE");
        main.println("subscribe VE A");
        main.awaitLine(l -> l.startsWith("instrument added A@VE "));
        MainDriver.apply("{\"type\":\"RSDB\",\"num\":10,\"distanceFromBbo\":5,\"sendsPerHour\":2400,\"replacesPerHour\":600,"
                + "\"cancelsPerHour\":600,\"maxSize\":10,\"lifeTime\":600000}");
        for (int trades = 0; trades < 10; trades = (int) main.printed().stream().filter(l -> l.startsWith("trade A@VE ")).count()) {
            Thread.sleep(100);
        }
        List<String> traded = main.printed().stream().filter(l -> l.startsWith("trade A@VE ")).map(l -> l.split(" ")[2]).toList();
        MainDriver.apply("{\"type\":\"STOP\"}");
        main.quit();

        start();
        main.println("connect VE");
        main.println("subscribe VE A");
        String history = main.awaitLine(l -> l.startsWith("history A@VE "));
        Matcher trade = HISTORY_TRADE.matcher(history);
        int count = 0;
        while (trade.find()) {
            assertTrue(traded.contains(trade.group(1)), trade.group() + " not in " + traded);
            count++;
        }
        assertTrue(count > 0 && history.contains(" depth [DepthUpdate"), history);
        // the add-ons' data-structure service keeps the history: the delta indicator counts those trades
        main.println("addon \"Cumulative Volume Delta\" A@VE off");
        main.println("addon \"Cumulative Volume Delta\" A@VE on");
        main.awaitLine(l -> l.startsWith("indicator CVD A@VE ") && !l.endsWith(" 0.0"));
        main.quit();
    }

    @Test
    void subscribingBackFillsTheDataServersRecordingIntoTheLibrary(@TempDir File serverFolder) throws Exception {
        // the server holds a recording made by the program's own recorder, ten minutes old, at prices the
        // stand-in market does not trade at
        long tenMinutesAgo = System.currentTimeMillis() * 1_000_000L - TimeUnit.MINUTES.toNanos(10);
        ManualClock clock = clock();
        clock.setCurrentTime(tenMinutesAgo);
        try (HistoryRecordingRelay recorder = new HistoryRecordingRelay(clock, new HistoricalDataStorage(serverFolder), 0, false)) {
            recorder.onInstrumentAdded("WDOF26@CEDRO", new InstrumentInfo("WDOF26", "", "@CEDRO", 0.5, 10, null, false));
            for (int i = 1; i <= 4; i++) {
                clock.setCurrentTime(tenMinutesAgo + TimeUnit.SECONDS.toNanos(i));
                recorder.onTrade("WDOF26@CEDRO", 100 + i, i, new TradeInfo(false, true));
            }
        }
        BmDataServer server = new BmDataServer(0, serverFolder);
        CedroStandIns cedro = new CedroStandIns(0, 0, "u", "p", 7, 0);
        AppConfig.historyServerUrl = server.getUrl();
        AppConfig.hosts = new String[] {"127.0.0.1"};
        AppConfig.ports = new int[] {cedro.data.getPort()};
        try {
            start();
            main.println("connect CEDRO user=u password=p");
            main.awaitLine(l -> l.equals("login successful"));
            main.println("subscribe CEDRO WDOF26");
            String history = main.awaitLine(l -> l.startsWith("history WDOF26@CEDRO "));
            assertTrue(history.contains(" 101.0 1 1,") && history.contains(" 102.0 2 1"), history);
            main.quit();
        } finally {
            AppConfig.historyServerUrl = null;
            AppConfig.hosts = null;
            AppConfig.ports = null;
            cedro.stop();
            server.stop();
        }
    }

    /** The clock a recorder is driven by outside a connection, as the library's own imports do. */
    private static ManualClock clock() {
        return new ManualClock() {
            @Override
            public String getSource() {
                return "test";
            }
        };
    }
}
