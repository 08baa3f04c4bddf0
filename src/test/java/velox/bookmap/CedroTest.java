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
import org.junit.jupiter.api.Test;

import stubs.cedro.CedroFixAcceptor;
import stubs.cedro.CedroStandIns;

/** Cedro through Main and MultiplatformProvider, against the Crystal and FIX stand-ins started here. */
class CedroTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintWriter commands;
    private Thread runner;
    private CedroStandIns standIns;

    private void start(long tradeEveryMillis) throws Exception {
        standIns = new CedroStandIns(0, 0, "u", "p", 7, tradeEveryMillis);
        AppConfig.hosts = new String[] {"127.0.0.1"};
        AppConfig.ports = new int[] {standIns.data.getPort()};
        AppConfig.fixHost = "127.0.0.1";
        AppConfig.fixPort = standIns.fix.getPort();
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
        standIns.stop();
        AppConfig.hosts = null;
        AppConfig.ports = null;
        AppConfig.fixHost = null;
        AppConfig.fixPort = null;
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
    void crystalFeedGivesInstrumentDepthAndTrades() throws Exception {
        start(100);
        commands.println("connect CEDRO user=u password=wrong");
        awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS Invalid login"));
        commands.println("connect CEDRO user=u password=p");
        awaitLine(l -> l.equals("login successful"));
        commands.println("subscribe CEDRO PETR4");
        awaitLine(l -> l.startsWith("instrument added PETR4@CEDRO ") && l.contains("currency=BRL")
                && l.contains("pips=0.01") && l.contains("fullName=PETR4 - PETROBRASPN"));
        awaitLine(l -> l.equals("depth PETR4@CEDRO ask 3005 300"));
        awaitLine(l -> l.startsWith("trade PETR4@CEDRO 3001.0 100 "));
        commands.println("subscribe CEDRO NOSUCH");
        awaitLine(l -> l.startsWith("instrument not found NOSUCH "));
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
        commands.println("connect CEDRO user=u password=p account=7");
        awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS Invalid username or password"));
        otherPassword.stop();
    }

    @Test
    void fixOrdersRestMoveCancelAndFill() throws Exception {
        start(0);
        commands.println("connect CEDRO user=u password=p account=7");
        awaitLine(l -> l.equals("login successful"));
        commands.println("subscribe CEDRO PETR4");
        awaitLine(l -> l.startsWith("instrument added PETR4@CEDRO "));
        commands.println("buy PETR4@CEDRO 100 limit=29.90");
        awaitLine(l -> l.startsWith("order O1 PETR4@CEDRO buy LMT WORKING limit=29.9 "));
        awaitLine(l -> l.equals("depth PETR4@CEDRO bid 2990 100"));
        commands.println("move O1 29.95");
        awaitLine(l -> l.equals("depth PETR4@CEDRO bid 2995 400"));
        commands.println("cancel O1");
        awaitLine(l -> l.startsWith("order O1 PETR4@CEDRO buy LMT CANCELLED limit=29.95 "));
        commands.println("sell PETR4@CEDRO 300 limit=29.99");
        awaitLine(l -> l.startsWith("execution O2 100 @ 29.99 "));
        awaitLine(l -> l.startsWith("trade PETR4@CEDRO 2999.0 200 "));
        awaitLine(l -> l.startsWith("status PETR4@CEDRO position=-300 avg=29.99 "));
    }
}
