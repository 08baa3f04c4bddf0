package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Orders typed into Main on the VE simulator, through the relays MultiplatformProvider stacks on it. */
class TradingTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintWriter commands;
    private Thread runner;

    @BeforeEach
    void start() throws Exception {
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
        commands.println("connect VE");
        commands.println("subscribe VE A");
        await("instrument added A@VE .*");
    }

    @AfterEach
    void quit() throws InterruptedException {
        commands.println("quit");
        runner.join(10000);
        assertTrue(!runner.isAlive());
    }

    private synchronized String printed() {
        return output.toString();
    }

    private long count(String regex) {
        Pattern pattern = Pattern.compile(regex);
        return printed().lines().filter(l -> pattern.matcher(l).matches()).count();
    }

    /** Waits for a printed line matching the regex and returns its second word (the order id for order lines). */
    private String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < 200; i++) {
            String line = printed().lines().filter(l -> pattern.matcher(l).matches()).findFirst().orElse(null);
            if (line != null) {
                return line.split(" ")[1];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no line " + regex + " in:\n" + printed());
    }

    @Test
    void limitOrderRestsMovesResizesAndCancelsOnce() throws Exception {
        commands.println("buy A@VE 2 limit=30");
        String id = await("order .* buy LMT WORKING limit=30.0 .*unfilled=2 .*");
        commands.println("move " + id + " 28");
        await("order " + id + " .* WORKING limit=28.0 .*unfilled=2 .*");
        commands.println("resize " + id + " 5");
        await("order " + id + " .* WORKING limit=28.0 .*unfilled=5 .*");
        commands.println("cancel " + id);
        await("order " + id + " .* CANCELLED .*");
        commands.println("cancel " + id);
        Thread.sleep(500);
        assertEquals(1, count("order " + id + " .* CANCELLED .*"));
    }

    @Test
    void crossingOrderFillsWithExecutionsAndPosition() throws Exception {
        commands.println("sell A@VE 3 limit=30");
        String sell = await("order .* sell LMT WORKING .*");
        commands.println("buy A@VE 1 limit=31");
        String buy = await("order .* buy LMT FILLED limit=31.0 .*filled=1 unfilled=0 avg=30.0.*");
        await("execution " + buy + " 1 @ 30.0 .*");
        await("order " + sell + " .* WORKING .*filled=1 unfilled=2 avg=30.0.*");
        await("status A@VE position=1 avg=30.0 .*");
    }

    @Test
    void providerRejectsNoSizeAndNoPrice() throws Exception {
        commands.println("buy A@VE 0 limit=30");
        String id = await("order .* PENDING_SUBMIT .*unfilled=0 .*");
        await("order " + id + " .* REJECTED .*");
        commands.println("sell A@VE 1");
        await("order .* sell LMT REJECTED limit=0.0 .*unfilled=1 .*");
    }

    @Test
    void bracketPlacesTakeProfitAndStopLossAfterFillAndOneCancelsTheOther() throws Exception {
        commands.println("sell A@VE 1 limit=30");
        commands.println("buy A@VE 1 limit=30 tp=5 sl=4");
        String stopLoss = await("order .* sell STP WORKING limit=NaN stop=26.0 .*");
        String takeProfit = await("order .* sell LMT WORKING limit=35.0 .*");
        commands.println("buy A@VE 1 limit=35");
        await("order " + takeProfit + " .* FILLED .*");
        await("order " + stopLoss + " .* CANCELLED .*");
    }

    @Test
    void ocoFillCancelsTwinAndOsoSendsSecondAfterFill() throws Exception {
        commands.println("oco sell A@VE 1 limit=40 ; sell A@VE 1 limit=45");
        String twin = await("order .* sell LMT WORKING limit=45.0 .*");
        commands.println("buy A@VE 1 limit=40");
        await("order " + twin + " .* CANCELLED .*");
        commands.println("oso buy A@VE 1 limit=20 ; sell A@VE 1 limit=50");
        await("order .* buy LMT WORKING limit=20.0 .*");
        Thread.sleep(300);
        assertEquals(0, count("order .* limit=50.0 .*"));
        commands.println("sell A@VE 1 limit=20");
        await("order .* sell LMT WORKING limit=50.0 .*");
    }

    @Test
    void trailingStopFollowsTheMarket() throws Exception {
        commands.println("buy A@VE 1 limit=30");
        commands.println("sell A@VE 1 limit=30");
        await("order .* sell LMT FILLED .*");
        commands.println("sell A@VE 1 stop=27 trail=1");
        String stop = await("order .* sell STP WORKING limit=NaN stop=27.0 .*");
        commands.println("sell A@VE 1 limit=33");
        commands.println("buy A@VE 1 limit=33");
        await("order " + stop + " .* STP WORKING limit=NaN stop=30.0 .*");
    }
}
