package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The Rithmic connection from the start (Main over MultiplatformProvider) against the stand-in librithmic.so. */
class RithmicTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private String awaitLine(Predicate<String> line) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String found = output.toString().lines().filter(line).findFirst().orElse(null);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such line in:\n" + output);
    }

    @Test
    void tradesOnTheStandInFromTheStart() throws Exception {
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

        commands.println("connect RITHMIC user=demo password=wrong");
        awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS null"));
        commands.println("connect RITHMIC user=demo password=demo gateway=Chicago");
        awaitLine(l -> l.equals("login successful"));
        awaitLine(l -> l.startsWith("balance ") && l.contains("balance=100000.0"));
        commands.println("subscribe RITHMIC ESZ5 CME");
        awaitLine(l -> l.startsWith("depth ESZ5.CME@RITHMIC bid "));
        awaitLine(l -> l.startsWith("mbo send ESZ5.CME@RITHMIC "));
        awaitLine(l -> l.startsWith("trade ESZ5.CME@RITHMIC "));
        // yesterday's bar: high and low bound open and close
        Matcher bar = Pattern.compile("open\\w*=(\\d+), high\\w*=(\\d+), low\\w*=(\\d+), close\\w*=(\\d+)")
                .matcher(awaitLine(l -> l.contains("ESZ5.CME@RITHMIC, openPriceInTicks")));
        assertTrue(bar.find());
        int open = Integer.parseInt(bar.group(1)), high = Integer.parseInt(bar.group(2));
        int low = Integer.parseInt(bar.group(3)), close = Integer.parseInt(bar.group(4));
        assertTrue(high >= Math.max(open, close) && low <= Math.min(open, close), bar.group());

        commands.println("buy ESZ5.CME@RITHMIC 1 limit=1000");
        String id = awaitLine(l -> l.contains(" buy LMT WORKING limit=1000.0")).split(" ")[1];
        commands.println("move " + id + " 1000.25");
        awaitLine(l -> l.startsWith("order " + id + " ") && l.contains("WORKING limit=1000.25"));
        commands.println("resize " + id + " 3");
        awaitLine(l -> l.startsWith("order " + id + " ") && l.contains("unfilled=3"));
        commands.println("cancel " + id);
        awaitLine(l -> l.startsWith("order " + id + " ") && l.contains("CANCELLED"));

        commands.println("sell ESZ5.CME@RITHMIC 2");
        String sold = awaitLine(l -> l.contains(" sell MKT FILLED ")).split(" ")[1];
        awaitLine(l -> l.startsWith("execution " + sold + " "));
        awaitLine(l -> l.startsWith("status ESZ5.CME@RITHMIC position=-2 "));

        commands.println("quit");
        runner.join(10000);
        assertTrue(!runner.isAlive());
    }
}
