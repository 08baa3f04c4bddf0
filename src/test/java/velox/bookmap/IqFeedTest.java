package velox.bookmap;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.iqfeed.IqConnect;

class IqFeedTest {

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
            MainDriver main = new MainDriver().start();

            main.println("connect IQFEED user=demo password=wrong" + settings);
            main.awaitLine(l -> l.startsWith("login failed: "));
            main.println("connect IQFEED user=demo password=demo" + settings);
            main.awaitLine(l -> l.equals("login successful"));

            main.println("subscribe IQFEED ES");
            IqConnect.Market es = iqConnect.market("ES");
            main.awaitLine(l -> l.equals("depth ES@IQFEED bid " + Math.round(es.bidPrice(0) / es.tick) + " " + es.bidSize(0)));
            main.awaitLine(l -> l.equals("depth ES@IQFEED ask " + Math.round(es.askPrice(9) / es.tick) + " " + es.askSize(9)));
            IqConnect.Trade open = es.trades().get(0);
            main.awaitLine(l -> l.startsWith("history ES@IQFEED [Trade @ ")
                    && l.contains(" " + (double) Math.round(open.price / es.tick) + " " + open.size + " "));
            iqConnect.step();
            List<IqConnect.Trade> trades = es.trades();
            IqConnect.Trade trade = trades.get(trades.size() - 1);
            main.awaitLine(l -> l.startsWith("trade ES@IQFEED " + (double) Math.round(trade.price / es.tick) + " "
                    + trade.size + " "));

            main.println("subscribe IQFEED NOPE");
            main.awaitLine(l -> l.startsWith("instrument not found NOPE "));
            main.quit();
        }
    }
}
