package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Orders typed into Main on the VE simulator, through the relays MultiplatformProvider stacks on it. */
class TradingTest {

    private MainDriver main;

    @BeforeEach
    void start() throws Exception {
        main = new MainDriver().start();
        main.println("connect VE");
        main.println("subscribe VE A");
        await("instrument added A@VE .*");
    }

    @AfterEach
    void quit() throws InterruptedException {
        main.quit();
    }

    private long count(String regex) {
        Pattern pattern = Pattern.compile(regex);
        return main.printed().stream().filter(l -> pattern.matcher(l).matches()).count();
    }

    /** Waits for a printed line matching the regex and returns its second word (the order id for order lines). */
    private String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        return main.awaitLine(l -> pattern.matcher(l).matches()).split(" ")[1];
    }

    @Test
    void limitOrderRestsMovesResizesAndCancelsOnce() throws Exception {
        main.println("buy A@VE 2 limit=30");
        String id = await("order .* buy LMT WORKING limit=30.0 .*unfilled=2 .*");
        main.println("move " + id + " 28");
        await("order " + id + " .* WORKING limit=28.0 .*unfilled=2 .*");
        main.println("resize " + id + " 5");
        await("order " + id + " .* WORKING limit=28.0 .*unfilled=5 .*");
        main.println("cancel " + id);
        await("order " + id + " .* CANCELLED .*");
        main.println("cancel " + id);
        Thread.sleep(500);
        assertEquals(1, count("order " + id + " .* CANCELLED .*"));
    }

    @Test
    void crossingOrderFillsWithExecutionsAndPosition() throws Exception {
        main.println("sell A@VE 3 limit=30");
        String sell = await("order .* sell LMT WORKING .*");
        main.println("buy A@VE 1 limit=31");
        String buy = await("order .* buy LMT FILLED limit=31.0 .*filled=1 unfilled=0 avg=30.0.*");
        await("execution " + buy + " 1 @ 30.0 .*");
        await("order " + sell + " .* WORKING .*filled=1 unfilled=2 avg=30.0.*");
        await("status A@VE position=1 avg=30.0 .*");
    }

    @Test
    void providerRejectsNoSizeAndNoPrice() throws Exception {
        main.println("buy A@VE 0 limit=30");
        String id = await("order .* PENDING_SUBMIT .*unfilled=0 .*");
        await("order " + id + " .* REJECTED .*");
        main.println("sell A@VE 1");
        await("order .* sell LMT REJECTED limit=0.0 .*unfilled=1 .*");
    }

    @Test
    void bracketPlacesTakeProfitAndStopLossAfterFillAndOneCancelsTheOther() throws Exception {
        main.println("sell A@VE 1 limit=30");
        main.println("buy A@VE 1 limit=30 tp=5 sl=4");
        String stopLoss = await("order .* sell STP WORKING limit=NaN stop=26.0 .*");
        String takeProfit = await("order .* sell LMT WORKING limit=35.0 .*");
        main.println("buy A@VE 1 limit=35");
        await("order " + takeProfit + " .* FILLED .*");
        await("order " + stopLoss + " .* CANCELLED .*");
    }

    @Test
    void ocoFillCancelsTwinAndOsoSendsSecondAfterFill() throws Exception {
        main.println("oco sell A@VE 1 limit=40 ; sell A@VE 1 limit=45");
        String twin = await("order .* sell LMT WORKING limit=45.0 .*");
        main.println("buy A@VE 1 limit=40");
        await("order " + twin + " .* CANCELLED .*");
        main.println("oso buy A@VE 1 limit=20 ; sell A@VE 1 limit=50");
        await("order .* buy LMT WORKING limit=20.0 .*");
        Thread.sleep(300);
        assertEquals(0, count("order .* limit=50.0 .*"));
        main.println("sell A@VE 1 limit=20");
        await("order .* sell LMT WORKING limit=50.0 .*");
    }

    @Test
    void trailingStopFollowsTheMarket() throws Exception {
        main.println("buy A@VE 1 limit=30");
        main.println("sell A@VE 1 limit=30");
        await("order .* sell LMT FILLED .*");
        main.println("sell A@VE 1 stop=27 trail=1");
        String stop = await("order .* sell STP WORKING limit=NaN stop=27.0 .*");
        main.println("sell A@VE 1 limit=33");
        main.println("buy A@VE 1 limit=33");
        await("order " + stop + " .* STP WORKING limit=NaN stop=30.0 .*");
    }
}
