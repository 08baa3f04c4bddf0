package velox.bookmap;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.cedro.CedroFixAcceptor;
import stubs.cedro.CedroStandIns;

/** Cedro through Main and MultiplatformProvider, against the Crystal and FIX stand-ins started here. */
class CedroTest {

    private MainDriver main;
    private CedroStandIns standIns;

    private void start(long tradeEveryMillis) throws Exception {
        standIns = new CedroStandIns(0, 0, "u", "p", 7, tradeEveryMillis);
        AppConfig.hosts = new String[] {"127.0.0.1"};
        AppConfig.ports = new int[] {standIns.data.getPort()};
        AppConfig.fixHost = "127.0.0.1";
        AppConfig.fixPort = standIns.fix.getPort();
        main = new MainDriver().start();
    }

    @AfterEach
    void stop() throws Exception {
        try {
            main.quit();
        } finally {
            standIns.stop();
            AppConfig.hosts = null;
            AppConfig.ports = null;
            AppConfig.fixHost = null;
            AppConfig.fixPort = null;
        }
    }

    @Test
    void crystalFeedGivesInstrumentDepthAndTrades() throws Exception {
        start(100);
        main.println("connect CEDRO user=u password=wrong");
        main.awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS Invalid login"));
        main.println("connect CEDRO user=u password=p");
        main.awaitLine(l -> l.equals("login successful"));
        main.println("subscribe CEDRO PETR4");
        main.awaitLine(l -> l.startsWith("instrument added PETR4@CEDRO ") && l.contains("currency=BRL")
                && l.contains("pips=0.01") && l.contains("fullName=PETR4 - PETROBRASPN"));
        main.awaitLine(l -> l.equals("depth PETR4@CEDRO ask 3005 300"));
        main.awaitLine(l -> l.startsWith("trade PETR4@CEDRO 3001.0 100 "));
        // the trades made before the subscription come as history
        main.awaitLine(l -> l.startsWith("user message: velox.bookmap.HistoricalData@"));
        main.println("subscribe CEDRO NOSUCH");
        main.awaitLine(l -> l.startsWith("instrument not found NOSUCH "));
    }

    @Test
    void fixLogonRejectedIsReportedAsLoginFailure() throws Exception {
        start(0);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CedroFixAcceptor otherPassword = new CedroFixAcceptor(standIns.market, port, "u", "other", 7);
        AppConfig.fixPort = port;
        main.println("connect CEDRO user=u password=p account=7");
        main.awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS Invalid username or password"));
        otherPassword.stop();
    }

    @Test
    void fixOrdersRestMoveCancelAndFill() throws Exception {
        start(0);
        main.println("connect CEDRO user=u password=p account=7");
        main.awaitLine(l -> l.equals("login successful"));
        main.println("subscribe CEDRO PETR4");
        main.awaitLine(l -> l.startsWith("instrument added PETR4@CEDRO "));
        main.println("buy PETR4@CEDRO 100 limit=29.90");
        main.awaitLine(l -> l.startsWith("order O1 PETR4@CEDRO buy LMT WORKING limit=29.9 "));
        main.awaitLine(l -> l.equals("depth PETR4@CEDRO bid 2990 100"));
        main.println("move O1 29.95");
        main.awaitLine(l -> l.equals("depth PETR4@CEDRO bid 2995 400"));
        main.println("cancel O1");
        main.awaitLine(l -> l.startsWith("order O1 PETR4@CEDRO buy LMT CANCELLED limit=29.95 "));
        main.println("sell PETR4@CEDRO 300 limit=29.99");
        main.awaitLine(l -> l.startsWith("execution O2 100 @ 29.99 "));
        main.awaitLine(l -> l.startsWith("trade PETR4@CEDRO 2999.0 200 "));
        main.awaitLine(l -> l.startsWith("status PETR4@CEDRO position=-300 avg=29.99 "));
    }
}
