package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.correlationtracker.StrategyCorrelationTracker;
import velox.api.layer1.layers.Layer1ApiLargeTradesAlerter;
import velox.api.layer1.layers.theoreticalaverage.Layer1ApiTheoreticalAveragePrice;

/**
 * The licensed add-ons behind their licence check: the start refuses them ({@link AddonHostTest}); here each is
 * attached to the host of a Main as the host would once licensed, and fed VE data.
 */
class LicensedAddonsTest {

    private static final String BOTS = "{\"type\":\"RSDB\",\"num\":10,\"distanceFromBbo\":5,\"sendsPerHour\":2400,"
            + "\"replacesPerHour\":600,\"cancelsPerHour\":600,\"maxSize\":10,\"lifeTime\":600000}";

    @TempDir
    Path dataFolder;
    private MainDriver main;

    private void start(String settings, Class<?> module, String... symbols) throws Exception {
        Files.writeString(dataFolder.resolve("addon-settings.json"), settings);
        AppConfig.dataFolder = dataFolder;
        main = new MainDriver();
        main.program.addons.attach(module);
        main.start();
        main.println("connect VE");
        for (String symbol : symbols) {
            main.println("subscribe VE " + symbol);
            main.awaitLines(l -> l.startsWith("instrument added " + symbol + "@VE "), 1);
        }
    }

    private void quit() throws Exception {
        MainDriver.apply("{\"type\":\"STOP\"}");
        main.quit();
    }

    @Test
    void largeTradeAlertSpeaksTradesOverItsFilterOnly() throws Exception {
        start("{\"Large trades alert\": {\"A@VE\": {\"enabled\": true, \"minSize\": 2}}}",
                Layer1ApiLargeTradesAlerter.class, "A");
        main.println("sell A@VE 5 limit=30");
        main.println("buy A@VE 1 limit=30");
        main.awaitLines(l -> l.startsWith("trade A@VE 30.0 1 "), 1);
        main.println("buy A@VE 3 limit=30");
        main.awaitLines(l -> l.startsWith("sound alert A@VE Trade A@VE buy 3 -> "), 1);
        assertEquals(1, main.printed().stream().filter(l -> l.startsWith("sound alert ")).count(), main.output.toString());
        quit();
    }

    @Test
    void theoreticalAverageIsTheAverageFillOfTheOpenPositionAndNaNWhenFlat() throws Exception {
        start("{\"Theoretical Average\": {\"A@VE\": {\"enabled\": true}}}",
                Layer1ApiTheoreticalAveragePrice.class, "A");
        MainDriver.apply(BOTS);
        main.awaitLines(l -> l.startsWith("trade A@VE "), 3);
        main.println("buy A@VE 2 limit=1000000");
        String id = main.awaitLine(l -> l.startsWith("order ") && l.contains(" A@VE buy LMT ")).split(" ")[1];
        Predicate<String> bought = l -> l.startsWith("status A@VE position=2 ");
        // when the bots have no ask out as it comes, the order rests as the best bid and their asks follow above it
        for (int limit = 2_000_000; limit < 100_000_000; limit *= 2) {
            Thread.sleep(2000);
            if (main.printed().stream().anyMatch(bought)) {
                break;
            }
            main.println("move " + id + " " + limit);
        }
        main.awaitLines(bought, 1);
        String status = main.printed().stream().filter(l -> l.startsWith("status A@VE position=2 ")).findFirst().get();
        double average = Double.parseDouble(status.replaceAll(".* avg=(\\S+) .*", "$1"));
        main.awaitLines(l -> l.matches("indicator Theoretical Average A@VE \\d+ \\S+")
                && Math.abs(lastValue(l) - average) < 1e-9, 1);
        Predicate<String> flat = l -> l.matches("indicator Theoretical Average A@VE \\d+ NaN");
        long flatBefore = main.printed().stream().filter(flat).count();
        main.println("sell A@VE 2 limit=1");
        main.awaitLines(flat, (int) flatBefore + 1);
        quit();
    }

    @Test
    void correlationLineFollowsTheOverlaidInstrumentRescaledToTheHostPrice() throws Exception {
        start("{\"" + StrategyCorrelationTracker.class.getCanonicalName() + "\": {\"\": {\"instruments\": "
                + "{\"A@VE\": {\"aliasesToOverlay\": {\"B@VE\": {}}}}}}}", StrategyCorrelationTracker.class, "A", "B");
        main.println("sell A@VE 1 limit=60");
        main.println("buy A@VE 1 limit=60");
        main.println("sell B@VE 1 limit=30");
        main.println("buy B@VE 1 limit=30");
        main.awaitLines(l -> l.startsWith("trade B@VE 30.0 1 "), 1);
        Thread.sleep(ChartStandIn.INTERVAL_WIDTH / 1_000_000 + 100);
        main.println("sell B@VE 1 limit=33");
        main.println("buy B@VE 1 limit=33");
        main.awaitLines(l -> l.startsWith("trade B@VE 33.0 1 "), 1);
        main.println("addon \"Correlation tracker\" A@VE on");
        // the chart's last seconds: B at 30 (its price at the left edge) shows at A's 60, B 10 % up at 10 % over 60
        main.awaitLines(l -> l.startsWith("indicator Correlation tracker: B@VE on A@VE A@VE "), 10);
        List<String> line = main.printed().stream()
                .filter(l -> l.startsWith("indicator Correlation tracker: B@VE on A@VE A@VE ")).toList();
        assertTrue(line.stream().anyMatch(l -> lastValue(l) == 60), String.join("\n", line));
        assertEquals(66, lastValue(line.get(line.size() - 1)), 1e-9, String.join("\n", line));
        // live: a trade on the overlaid instrument moves the line, B 20 % over 30 at 20 % over 60
        main.println("sell B@VE 1 limit=36");
        main.println("buy B@VE 1 limit=36");
        main.awaitLines(l -> l.startsWith("indicator Correlation tracker: B@VE on A@VE A@VE ") && lastValue(l) == 72, 1);
        quit();
    }

    private static double lastValue(String line) {
        return Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1));
    }
}
