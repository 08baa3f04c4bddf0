package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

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

    @Test
    void standInMarketReachesMainAndHistoryComesFromItsTrades() throws Exception {
        MainDriver main = new MainDriver().start();

        main.println("connect DXFEED user=demo password=wrong");
        main.awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS Invalid credentials"));
        main.println("connect DXFEED user=demo password=demo");
        main.awaitLine(l -> l.equals("login successful"));

        long from = System.currentTimeMillis();
        main.println("subscribe DXFEED AAPL");
        long bid = aapl.bestBidTicks();
        main.awaitLine(l -> l.startsWith("instrument added AAPL@DXFEED ") && l.contains("pips=0.01"));
        main.awaitLine(l -> l.equals("depth AAPL@DXFEED bid " + bid + " " + aapl.sizeAt(true, bid)));
        main.awaitLine(l -> l.equals("bbo AAPL@DXFEED bid " + (double) bid + " " + aapl.sizeAt(true, bid)));
        while (aapl.trades().isEmpty()) {
            server.step();
        }
        DxMarket.Trade trade = aapl.trades().get(0);
        main.awaitLine(l -> l.startsWith("trade AAPL@DXFEED " + (double) Math.round(trade.price / 0.01) + " " + trade.size + " "));
        main.awaitLine(l -> l.equals("market mode AAPL@DXFEED END_OF_DAY"));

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

        main.quit();
    }
}
