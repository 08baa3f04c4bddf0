package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dxfeed.event.market.OrderSource;

import stubs.dxfeed.DxFeedServer;
import stubs.dxfeed.DxMarket;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.providers.data.DxFeedUtils;

class DxFeedTest {

    private static DxFeedServer server;
    private static DxMarket aapl;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeAll
    static void startStandIn() throws Exception {
        // a schedule whose only session is not now: the market mode is END_OF_DAY
        String hours = ZonedDateTime.now(ZoneOffset.UTC).getHour() < 12 ? "Test(0=r13001400)" : "Test(0=r01000200)";
        aapl = new DxMarket("AAPL", "STOCK", "Apple", "XNAS", 0.01, 15000, hours, OrderSource.NTV, 7);
        server = new DxFeedServer(0, 0, Map.of("demo", "demo", "history", ""), List.of(aapl), 0);
        AppConfig.serverOverride = server.feedAddress();
        AppConfig.dxFeedTokenUrl = server.tokenUrl();
        AppConfig.ipfUrl = server.ipfUrl();
        AppConfig.ipfDirectory = Files.createTempDirectory("ipf");
        BuildConfig.feedLogin = "history";
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        server.close();
        AppConfig.serverOverride = null;
        AppConfig.ipfUrl = null;
        BuildConfig.feedLogin = null;
    }

    private void awaitLine(Predicate<String> line) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (output.toString().lines().anyMatch(line)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such line in:\n" + output);
    }

    @Test
    void standInMarketReachesMainAndHistoryComesFromItsTrades() throws Exception {
        PipedWriter writer = new PipedWriter();
        BufferedReader reader = new BufferedReader(new PipedReader(writer));
        PrintWriter commands = new PrintWriter(writer, true);
        Main main = new Main(new MultiplatformProvider(), new PrintStream(output, true));
        Thread runner = new Thread(() -> {
            try {
                main.run(reader);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        runner.start();

        commands.println("connect DXFEED user=demo password=wrong");
        awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS Invalid credentials"));
        commands.println("connect DXFEED user=demo password=demo");
        awaitLine(l -> l.equals("login successful"));

        long from = System.currentTimeMillis();
        commands.println("subscribe DXFEED AAPL");
        long bid = aapl.bestBidTicks();
        awaitLine(l -> l.startsWith("instrument added AAPL@DXFEED ") && l.contains("pips=0.01"));
        awaitLine(l -> l.equals("depth AAPL@DXFEED bid " + bid + " " + aapl.sizeAt(true, bid)));
        awaitLine(l -> l.equals("bbo AAPL@DXFEED bid " + (double) bid + " " + aapl.sizeAt(true, bid)));
        while (aapl.trades().isEmpty()) {
            server.step();
        }
        DxMarket.Trade trade = aapl.trades().get(0);
        awaitLine(l -> l.startsWith("trade AAPL@DXFEED " + (double) Math.round(trade.price / 0.01) + " " + trade.size + " "));
        awaitLine(l -> l.equals("market mode AAPL@DXFEED END_OF_DAY"));

        // the 1-second candles of the history download carry the volume of every trade, at the side that took it
        List<DxFeedUtils.TimedEvent> history = DxFeedUtils.downloadTrades("US", "AAPL", 0.01, from * 1_000_000L,
                false, 0, EnumSet.allOf(DxFeedUtils.Exchange.class), ProviderType.DXFEED, false);
        long bought = 0;
        long sold = 0;
        for (DxFeedUtils.TimedEvent event : history) {
            DxFeedUtils.TimedTradeCandle candle = (DxFeedUtils.TimedTradeCandle) event;
            if (candle.info.isBidAggressor) {
                bought += candle.size;
            } else {
                sold += candle.size;
            }
        }
        assertEquals(aapl.trades().stream().filter(t -> t.buyAggressor).mapToLong(t -> t.size).sum(), bought);
        assertEquals(aapl.trades().stream().filter(t -> !t.buyAggressor).mapToLong(t -> t.size).sum(), sold);

        commands.println("quit");
        runner.join(10000);
        assertTrue(!runner.isAlive());
    }
}
