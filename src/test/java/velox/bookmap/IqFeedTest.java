package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.iqfeed.IqConnect;

class IqFeedTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private void awaitLine(Predicate<String> line) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (output.toString().lines().anyMatch(line)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such line in:\n" + output);
    }

    @AfterEach
    void resetSettings() {
        AppConfig.iqConnectCommand = null;
        AppConfig.iqConnectPorts = Map.of();
    }

    @Test
    void standInMarketReachesMainAfterLogin() throws Exception {
        try (IqConnect iqConnect = new IqConnect("demo", "demo", new int[4], 0)) {
            int[] p = iqConnect.ports();
            String settings = " launch= AdminPort=" + p[0] + " Level1Port=" + p[1] + " Level2Port=" + p[2]
                    + " LookupPort=" + p[3];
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

            commands.println("connect IQFEED user=demo password=wrong" + settings);
            awaitLine(l -> l.startsWith("login failed: "));
            commands.println("connect IQFEED user=demo password=demo" + settings);
            awaitLine(l -> l.equals("login successful"));

            commands.println("subscribe IQFEED ES");
            IqConnect.Market es = iqConnect.market("ES");
            awaitLine(l -> l.equals("depth ES@IQFEED bid " + Math.round(es.bidPrice(0) / es.tick) + " " + es.bidSize(0)));
            awaitLine(l -> l.equals("depth ES@IQFEED ask " + Math.round(es.askPrice(9) / es.tick) + " " + es.askSize(9)));
            IqConnect.Trade open = es.trades().get(0);
            awaitLine(l -> l.startsWith("history ES@IQFEED [Trade @ ")
                    && l.contains(" " + (double) Math.round(open.price / es.tick) + " " + open.size + " "));
            iqConnect.step();
            List<IqConnect.Trade> trades = es.trades();
            IqConnect.Trade trade = trades.get(trades.size() - 1);
            awaitLine(l -> l.startsWith("trade ES@IQFEED " + (double) Math.round(trade.price / es.tick) + " "
                    + trade.size + " "));

            commands.println("subscribe IQFEED NOPE");
            awaitLine(l -> l.startsWith("instrument not found NOPE "));
            commands.println("quit");
            runner.join(10000);
            assertTrue(!runner.isAlive());
        }
    }
}
