package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.gdax.GdaxExchange;
import velox.api.layer1.common.Log;

/** --replay of Bookmap text CSV, TPITCH and gzip crypto-exchange recordings through Main, files made here. */
class FileFormatsReplayTest {

    @TempDir
    Path dir;
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private MainDriver main;

    @BeforeEach
    void catchLog() {
        Log.setListener((level, tag, text, e) -> logged.add(text + (e == null ? "" : " " + e)));
    }

    @AfterEach
    void restore() {
        Log.setListener(new Log.SimpleConsoleLogger());
        AppState.PathState.path = null;
    }

    @Test
    void bookmapTextShowsInstrumentDepthTradesAndGoesOnAfterBadLine() throws Exception {
        Path file = write("book.txt", "# instrument 1, then its data\nf,1577944800000,0,REC\n"
                + "c,1577944800000,1,CME,ES,FUT,0.25,50\nr,1577944800100,1,1,3000.00,10\n"
                + "r,1577944800200,1,1,oops,3\nT,1577944800300,1,3000.25,2,1,0\n");
        replay(file, "ES", "instrument added ES@VE .*pips=0.25.*", "depth ES@VE bid 12000 10",
                "trade ES@VE 12001.0 2 .*isBidAggressor=true.*");
        awaitLogged("error in line: r,1577944800200,1,1,oops,3");
        main.quit();
    }

    @Test
    void ordersRecordedAsTextReplay() throws Exception {
        Path file = dir.resolve("orders.txt");
        main = new MainDriver().start();
        main.println("connect VE");
        await("login successful");
        main.println("record text " + file);
        main.println("subscribe VE A");
        await("instrument added A@VE .*");
        main.println("sell A@VE 3 limit=30");
        String sell = await("order .* sell LMT WORKING .*").split(" ")[1];
        main.println("buy A@VE 1 limit=31");
        String buy = await("order .* buy LMT FILLED .*").split(" ")[1];
        main.println("cancel " + sell);
        await("order " + sell + " .* CANCELLED .*");
        main.println("record stop");
        main.quit();

        replay(file, "A", "order " + sell + ":1 A@VE@VE sell LMT WORKING limit=30.0 .*unfilled=3 .*",
                "order " + sell + ":1 A@VE@VE sell \\S+ WORKING .*unfilled=2 .*",
                "order " + sell + ":1 A@VE@VE sell \\S+ CANCELLED .*");
        await("execution " + buy + ":1 1 @ .*");
        await("order " + buy + ":1 A@VE@VE buy LMT FILLED .*");
        main.quit();
    }

    @Test
    void tpitchShowsBookAndTradesAndStopsAtBadLine() throws Exception {
        Path file = write("20200102_pitch.csv", "time,symbol,order,type,size,price\n34200000,AAPL,1,B,100,1500000\n"
                + "34200100,AAPL,2,S,50,1501000\n34200200,AAPL,2,E,10,0\n34200300,AAPL,9,T,5,1500500\n"
                + "34200400,AAPL,1,x\n34200500,AAPL,3,B,20,1499000\n");
        replay(file, "AAPL", "instrument added AAPL@VE .*exchange=TPITCH.*", "depth AAPL@VE bid 15000 100",
                "trade AAPL@VE 15010.0 10 .*", "depth AAPL@VE ask 15010 40", "trade AAPL@VE 15005.0 5 .*");
        awaitLogged("TPITCH reading stopped, error in line: 34200400,AAPL,1,x");
        assertTrue(!main.output.toString().contains("depth AAPL@VE bid 14990"), main.output.toString());
        main.quit();
    }

    /** One small recording per exchange: BTC_USD bid 9000 size 3, a buy of 0.5 at 9005, then a line that is no record */
    private static final Map<String, String> CRYPTO = Map.of(
            "BITMEX", "0 | BITMEX\n1577944800000 | {\"success\":true,\"subscribe\":\"orderBookL2:XBTUSD\"}\n"
                    + "1577944800100 | {\"table\":\"orderBookL2\",\"action\":\"partial\",\"data\":[{\"symbol\":\"XBTUSD\","
                    + "\"id\":1,\"side\":\"Buy\",\"size\":3,\"price\":9000}]}\n"
                    + "1577944800200 | {\"table\":\"trade\",\"action\":\"insert\",\"data\":[{\"symbol\":\"XBTUSD\","
                    + "\"side\":\"Buy\",\"size\":0.5,\"price\":9005}]}\n",
            "BITFINEX", "1 | BITFINEX\n"
                    + "2020-01-02T06:00:00.000Z | {\"event\":\"subscribed\",\"channel\":\"book\",\"chanId\":17,\"pair\":\"BTCUSD\"}\n"
                    + "2020-01-02T06:00:00.050Z | {\"event\":\"subscribed\",\"channel\":\"trades\",\"chanId\":18,\"pair\":\"BTCUSD\"}\n"
                    + "2020-01-02T06:00:00.100Z | [17,[[101,9000,3]]]\n"
                    + "2020-01-02T06:00:00.200Z | [18,\"te\",\"5-BTCUSD\",7,1577944800,9005,0.5]\n",
            "OKEX", "1577944800000 | OKEX\n1577944800100 | [{\"channel\":\"ok_sub_spot_btc_usdt_depth\","
                    + "\"data\":{\"asks\":[],\"bids\":[[\"9000\",\"3\"]]}}]\n"
                    + "1577944800200 | [{\"channel\":\"ok_sub_spot_btc_usdt_deals\","
                    + "\"data\":[[\"7\",\"9005\",\"0.5\",\"06:00:00\",\"bid\"]]}]\n",
            // a GDAX book snapshot names its product after the json
            "GDAX", "1 | GDAX\n2020-01-02T06:00:00.100Z | {\"sequence\":100,\"bids\":[[\"9000\",\"3\",\"b1\"]],"
                    + "\"asks\":[[\"9010\",\"1\",\"a1\"]]} | BTC-USD\n"
                    + "2020-01-02T06:00:00.200Z | {\"type\":\"match\",\"sequence\":101,\"product_id\":\"BTC-USD\","
                    + "\"trade_id\":7,\"maker_order_id\":\"a1\",\"taker_order_id\":\"t1\",\"price\":\"9005\","
                    + "\"size\":\"0.5\",\"side\":\"sell\"}\n");

    @ParameterizedTest
    @ValueSource(strings = {"BITMEX", "BITFINEX", "OKEX", "GDAX"})
    void cryptoRecordingShowsBookAndTradesAndStopsAtBadLine(String exchange) throws Exception {
        // a short gzip named .log.gz is first offered to the nanotick reader, which passes it on
        Path file = dir.resolve(exchange + ".log.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
            out.write((CRYPTO.get(exchange) + "garbage line\n").getBytes(StandardCharsets.UTF_8));
        }
        GdaxExchange gdax = null;
        String apiUrl = AppConfig.gdaxApiUrl;
        if (exchange.equals("GDAX")) {
            // GDAX messages name their products from the exchange's product list: the stand-in serves it
            gdax = new GdaxExchange("k", "c2VjcmV0", "p");
            gdax.start(0, 0, 60000);
            AppConfig.gdaxApiUrl = gdax.apiUrl();
        }
        try {
            // BTC_USD's default price increment 5 and size multiplier 100
            replay(file, "BTC_USD", "instrument added BTC_USD@VE .*pips=5.0.*", "depth BTC_USD@VE bid 1800 300",
                    "trade BTC_USD@VE 1801.0 50 .*");
            awaitLogged("broken line garbage line");
            main.quit();
        } finally {
            AppConfig.gdaxApiUrl = apiUrl;
            if (gdax != null) {
                gdax.stop();
            }
        }
    }

    private Path write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    /** Main --replay FILE: connect, subscribe the recorded symbol, then the lines expected in that order */
    private void replay(Path file, String symbol, String... expected) throws Exception {
        AppState.PathState.path = file;
        main = new MainDriver().start();
        main.println("connect VE");
        main.println("subscribe VE " + symbol);
        for (String line : expected) {
            await(line);
        }
        List<String> lines = main.printed();
        int at = -1;
        for (String line : expected) {
            int next = at + 1;
            while (next < lines.size() && !lines.get(next).matches(line)) {
                next++;
            }
            assertTrue(next < lines.size(), "not in order: " + line + " in\n" + main.output.toString());
            at = next;
        }
    }

    private String await(String regex) throws InterruptedException {
        return main.awaitLine(l -> l.matches(regex));
    }

    private void awaitLogged(String text) throws InterruptedException {
        for (int i = 0; i < 200 && logged.stream().noneMatch(l -> l.contains(text)); i++) {
            Thread.sleep(50);
        }
        assertTrue(logged.stream().anyMatch(l -> l.contains(text)), text + " not logged:\n" + logged);
    }
}
