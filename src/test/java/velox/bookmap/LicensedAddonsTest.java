package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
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
    private ByteArrayOutputStream output;
    private PrintWriter commands;
    private Thread runner;

    private void start(String settings, Class<?> module, String... symbols) throws Exception {
        Files.writeString(dataFolder.resolve("addon-settings.json"), settings);
        AppConfig.dataFolder = dataFolder;
        output = new ByteArrayOutputStream();
        PipedWriter writer = new PipedWriter();
        BufferedReader reader = new BufferedReader(new PipedReader(writer));
        commands = new PrintWriter(writer, true);
        Main main = new Main(new MultiplatformProvider(), new PrintStream(output, true));
        main.addons.attach(module);
        runner = new Thread(() -> {
            try {
                main.run(reader);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        runner.start();
        commands.println("connect VE");
        for (String symbol : symbols) {
            commands.println("subscribe VE " + symbol);
            awaitLines(l -> l.startsWith("instrument added " + symbol + "@VE "), 1);
        }
    }

    private synchronized List<String> printed() {
        return output.toString().lines().toList();
    }

    private void awaitLines(Predicate<String> line, int count) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (printed().stream().filter(line).count() >= count) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not " + count + " such lines in:\n" + String.join("\n", printed()));
    }

    private void quit() throws Exception {
        AddonHostTest.apply("{\"type\":\"STOP\"}");
        commands.println("quit");
        runner.join(10000);
        assertFalse(runner.isAlive());
    }

    @Test
    void largeTradeAlertSpeaksTradesOverItsFilterOnly() throws Exception {
        start("{\"Large trades alert\": {\"A@VE\": {\"enabled\": true, \"minSize\": 2}}}",
                Layer1ApiLargeTradesAlerter.class, "A");
        commands.println("sell A@VE 5 limit=30");
        commands.println("buy A@VE 1 limit=30");
        awaitLines(l -> l.startsWith("trade A@VE 30.0 1 "), 1);
        commands.println("buy A@VE 3 limit=30");
        awaitLines(l -> l.startsWith("sound alert A@VE Trade A@VE buy 3 -> "), 1);
        assertEquals(1, printed().stream().filter(l -> l.startsWith("sound alert ")).count(), output.toString());
        quit();
    }

    @Test
    void theoreticalAverageIsTheAverageFillOfTheOpenPositionAndNaNWhenFlat() throws Exception {
        start("{\"Theoretical Average\": {\"A@VE\": {\"enabled\": true}}}",
                Layer1ApiTheoreticalAveragePrice.class, "A");
        AddonHostTest.apply(BOTS);
        awaitLines(l -> l.startsWith("trade A@VE "), 3);
        commands.println("buy A@VE 2 limit=1000000");
        awaitLines(l -> l.startsWith("status A@VE position=2 "), 1);
        String status = printed().stream().filter(l -> l.startsWith("status A@VE position=2 ")).findFirst().get();
        double average = Double.parseDouble(status.replaceAll(".* avg=(\\S+) .*", "$1"));
        awaitLines(l -> l.matches("indicator Theoretical Average A@VE \\d+ \\S+")
                && Math.abs(lastValue(l) - average) < 1e-9, 1);
        Predicate<String> flat = l -> l.matches("indicator Theoretical Average A@VE \\d+ NaN");
        long flatBefore = printed().stream().filter(flat).count();
        commands.println("sell A@VE 2 limit=1");
        awaitLines(flat, (int) flatBefore + 1);
        quit();
    }

    @Test
    void correlationLineFollowsTheOverlaidInstrumentRescaledToTheHostPrice() throws Exception {
        start("{\"" + StrategyCorrelationTracker.class.getCanonicalName() + "\": {\"\": {\"instruments\": "
                + "{\"A@VE\": {\"aliasesToOverlay\": {\"B@VE\": {}}}}}}}", StrategyCorrelationTracker.class, "A", "B");
        commands.println("sell A@VE 1 limit=60");
        commands.println("buy A@VE 1 limit=60");
        commands.println("sell B@VE 1 limit=30");
        commands.println("buy B@VE 1 limit=30");
        awaitLines(l -> l.startsWith("trade B@VE 30.0 1 "), 1);
        Thread.sleep(ChartStandIn.INTERVAL_WIDTH / 1_000_000 + 100);
        commands.println("sell B@VE 1 limit=33");
        commands.println("buy B@VE 1 limit=33");
        awaitLines(l -> l.startsWith("trade B@VE 33.0 1 "), 1);
        commands.println("addon \"Correlation tracker\" A@VE on");
        // the chart's last seconds: B at 30 (its price at the left edge) shows at A's 60, B 10 % up at 10 % over 60
        awaitLines(l -> l.startsWith("indicator Correlation tracker: B@VE on A@VE A@VE "), 10);
        List<String> line = printed().stream()
                .filter(l -> l.startsWith("indicator Correlation tracker: B@VE on A@VE A@VE ")).toList();
        assertTrue(line.stream().anyMatch(l -> lastValue(l) == 60), String.join("\n", line));
        assertEquals(66, lastValue(line.get(line.size() - 1)), 1e-9, String.join("\n", line));
        quit();
    }

    private static double lastValue(String line) {
        return Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1));
    }
}
