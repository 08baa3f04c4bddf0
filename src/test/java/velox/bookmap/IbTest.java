package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.tws.StandInTws;

/** Interactive Brokers (TwsProvider) through Main and MultiplatformProvider, against the stand-in TWS started here. */
class IbTest {

    private MainDriver main;
    private StandInTws tws;

    @BeforeEach
    void start() throws Exception {
        tws = new StandInTws(0, 50);
        main = new MainDriver().start();
    }

    @AfterEach
    void stop() throws Exception {
        try {
            main.quit();
        } finally {
            tws.close();
        }
    }

    @Test
    void marketDataAfterLoginAndFailures() throws Exception {
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        main.println("connect IB host=127.0.0.1 port=" + closed);
        main.awaitLine(l -> l.equals("login failed: NO_LOCAL_CONNECTION Cannot connect to TWS."));
        main.println("connect IB host=127.0.0.1 port=" + tws.getPort() + " clientId=7");
        main.awaitLine(l -> l.equals("login successful"));
        main.println("subscribe IB ESH6 GLOBEX FUT");
        main.awaitLine(l -> l.startsWith("instrument added ESH6@IB ") && l.contains("pips=0.25")
                && l.contains("multiplier=50.0") && l.contains("fullName=ESH6 - E-mini S&P 500"));
        main.awaitLine(l -> l.startsWith("depth ESH6@IB bid "));
        main.awaitLine(l -> l.startsWith("depth ESH6@IB ask "));
        main.awaitLine(l -> l.startsWith("trade ESH6@IB "));
        main.awaitLine(l -> l.startsWith("user message: UserMessageYesterdayBar [contract=ESH6@IB, openPriceInTicks=20000,"));
        main.println("subscribe IB NOSUCH GLOBEX FUT");
        main.awaitLine(l -> l.equals("instrument not found NOSUCH GLOBEX FUT@IB"));
    }

    @Test
    void ordersRestMoveFillCancelAndThePortfolioShows() throws Exception {
        main.println("connect IB port=" + tws.getPort());
        main.awaitLine(l -> l.equals("login successful"));
        main.println("subscribe IB ESH6 GLOBEX FUT");
        main.awaitLine(l -> l.startsWith("instrument added ESH6@IB "));
        main.println("buy ESH6@IB 2 limit=4000");
        main.awaitLine(l -> l.startsWith("order 1000001 ESH6@IB buy LMT WORKING limit=4000.0 "));
        main.println("move 1000001 6000");
        main.awaitLine(l -> l.startsWith("execution 1000001 "));
        main.awaitLine(l -> l.startsWith("order 1000001 ESH6@IB buy LMT FILLED limit=6000.0 stop=NaN filled=2 unfilled=0 "));
        main.awaitLine(l -> l.matches("status ESH6@IB position=2 avg=(4|5)\\d{3}\\.\\d+ realized=0.0 .*"));
        main.println("sell ESH6@IB 1 stop=4000");
        main.awaitLine(l -> l.startsWith("order 1000002 ESH6@IB sell STP WORKING limit=NaN stop=4000.0 "));
        main.println("cancel 1000002");
        main.awaitLine(l -> l.startsWith("order 1000002 ESH6@IB sell STP CANCELLED "));
        main.println("sell ESH6@IB 2");
        main.awaitLine(l -> l.startsWith("order 1000003 ESH6@IB sell MKT FILLED "));
        main.awaitLine(l -> l.matches("status ESH6@IB position=0 avg=.* realized=-?\\d+\\.\\d+ unrealized=0.0 .*"));
        // an order TWS leaves inactive is not working: closing the connection does not report it disconnected
        main.println("buy ESH6@IB 0 limit=4000");
        main.awaitLine(l -> l.startsWith("order 1000004 ESH6@IB buy LMT INACTIVE "));
        main.println("disconnect IB");
        main.awaitLine(l -> l.equals("instrument removed ESH6@IB"));
        main.println("no such command");
        main.awaitLine(l -> l.startsWith("error: unknown command"));
        assertTrue(main.printed().stream().noneMatch(l -> l.startsWith("order 1000004 ") && l.contains(" DISCONNECTED ")));
    }
}
