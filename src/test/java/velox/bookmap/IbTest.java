package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.tws.StandInTws;

/** Interactive Brokers (TwsProvider) through Main and MultiplatformProvider, against the stand-in TWS started here. */
class IbTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintWriter commands;
    private Thread runner;
    private StandInTws tws;

    @BeforeEach
    void start() throws Exception {
        tws = new StandInTws(0, 50);
        PipedWriter writer = new PipedWriter();
        BufferedReader reader = new BufferedReader(new PipedReader(writer));
        commands = new PrintWriter(writer, true);
        Main main = new Main(new MultiplatformProvider(), new PrintStream(output, true));
        runner = new Thread(() -> {
            try {
                main.run(reader);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        runner.start();
    }

    @AfterEach
    void stop() throws Exception {
        commands.println("quit");
        runner.join(10000);
        tws.close();
        assertTrue(!runner.isAlive());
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
    void marketDataAfterLoginAndFailures() throws Exception {
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        commands.println("connect IB host=127.0.0.1 port=" + closed);
        awaitLine(l -> l.equals("login failed: NO_LOCAL_CONNECTION Cannot connect to TWS."));
        commands.println("connect IB host=127.0.0.1 port=" + tws.getPort() + " clientId=7");
        awaitLine(l -> l.equals("login successful"));
        commands.println("subscribe IB ESH6 GLOBEX FUT");
        awaitLine(l -> l.startsWith("instrument added ESH6@IB ") && l.contains("pips=0.25")
                && l.contains("multiplier=50.0") && l.contains("fullName=ESH6 - E-mini S&P 500"));
        awaitLine(l -> l.startsWith("depth ESH6@IB bid "));
        awaitLine(l -> l.startsWith("depth ESH6@IB ask "));
        awaitLine(l -> l.startsWith("trade ESH6@IB "));
        awaitLine(l -> l.startsWith("user message: UserMessageYesterdayBar [contract=ESH6@IB, openPriceInTicks=20000,"));
        commands.println("subscribe IB NOSUCH GLOBEX FUT");
        awaitLine(l -> l.equals("instrument not found NOSUCH GLOBEX FUT@IB"));
    }

    @Test
    void ordersRestMoveFillCancelAndThePortfolioShows() throws Exception {
        commands.println("connect IB port=" + tws.getPort());
        awaitLine(l -> l.equals("login successful"));
        commands.println("subscribe IB ESH6 GLOBEX FUT");
        awaitLine(l -> l.startsWith("instrument added ESH6@IB "));
        commands.println("buy ESH6@IB 2 limit=4000");
        awaitLine(l -> l.startsWith("order 1000001 ESH6@IB buy LMT WORKING limit=4000.0 "));
        commands.println("move 1000001 6000");
        awaitLine(l -> l.startsWith("execution 1000001 "));
        awaitLine(l -> l.startsWith("order 1000001 ESH6@IB buy LMT FILLED limit=6000.0 stop=NaN filled=2 unfilled=0 "));
        awaitLine(l -> l.matches("status ESH6@IB position=2 avg=(4|5)\\d{3}\\.\\d+ realized=0.0 .*"));
        commands.println("sell ESH6@IB 1 stop=4000");
        awaitLine(l -> l.startsWith("order 1000002 ESH6@IB sell STP WORKING limit=NaN stop=4000.0 "));
        commands.println("cancel 1000002");
        awaitLine(l -> l.startsWith("order 1000002 ESH6@IB sell STP CANCELLED "));
        commands.println("sell ESH6@IB 2");
        awaitLine(l -> l.startsWith("order 1000003 ESH6@IB sell MKT FILLED "));
        awaitLine(l -> l.matches("status ESH6@IB position=0 avg=.* realized=-?\\d+\\.\\d+ unrealized=0.0 .*"));
    }
}
