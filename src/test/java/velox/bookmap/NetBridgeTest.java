package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.function.Predicate;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The .NET-bridge connections from the start (Main over MultiplatformProvider) against their stand-ins. */
class NetBridgeTest {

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

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "S5 user=demo password=wrong | login failed: WRONG_CREDENTIALS null | S5 user=demo password=demo | S5 ESZ5 | ESZ5@S5",
            "GAIN user=demo password=wrong | login failed: WRONG_CREDENTIALS null | GAIN user=demo password=demo | GAIN ESZ5 | ESZ5@GAIN",
            "TRANSACT user=x password=demo | login failed: WRONG_CREDENTIALS null | TRANSACT user=demo password=demo | TRANSACT ESZ5 | ESZ5@TRANSACT",
            "XTRADER user=demo password=wrong | login failed: WRONG_CREDENTIALS null | XTRADER user=demo password=demo | XTRADER ESZ5 CME FUTURE | CME ESZ5@XTRADER",
            "NINJA settings=other-pipe | error: No NinjaTrader is listening on pipe other-pipe | NINJA | NINJA ESZ5 | ESZ5@NINJA"})
    void connectsSubscribesAndTrades(String wrongLogin, String failure, String login, String subscribe, String alias)
            throws Exception {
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

        commands.println("connect " + wrongLogin);
        awaitLine(l -> l.equals(failure));
        commands.println("connect " + login);
        awaitLine(l -> l.equals("login successful"));
        commands.println("subscribe " + subscribe);
        awaitLine(l -> l.startsWith("depth " + alias + " bid "));
        awaitLine(l -> l.startsWith("trade " + alias + " "));

        commands.println("buy \"" + alias + "\" 1 limit=100");
        String id = awaitLine(l -> l.startsWith("order ") && l.contains(alias + " buy LMT WORKING")).split(" ")[1];
        commands.println("cancel " + id);
        awaitLine(l -> l.startsWith("order " + id + " ") && l.contains(" CANCELLED "));
        commands.println("buy \"" + alias + "\" 2");
        String filled = awaitLine(l -> l.startsWith("order ") && l.contains(alias + " buy MKT FILLED")).split(" ")[1];
        awaitLine(l -> l.startsWith("execution " + filled + " 2 @ "));

        commands.println("quit");
        runner.join(10000);
        assertTrue(!runner.isAlive());
    }
}
