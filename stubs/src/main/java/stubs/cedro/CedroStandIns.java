// Starts the stand-ins for Cedro's servers on 127.0.0.1 over one shared market (CedroMarket): the Crystal line
// server (market data) and the FIX 4.4 acceptor (orders), both checking the same user and password.
//   java -cp ... stubs.cedro.CedroStandIns [--data-port N] [--fix-port N] [--user U] [--password P] [--account N]
//        [--trade-every MS]
// Port 0 (the default) takes a free port; the ports are printed. --trade-every makes the market trade its own best
// level every MS milliseconds (0 = never).
package stubs.cedro;

import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CedroStandIns {
    public final CedroMarket market = new CedroMarket();
    public final CrystalLineServer data;
    public final CedroFixAcceptor fix;
    private final ScheduledExecutorService trader = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "cedro-house-trader");
        thread.setDaemon(true);
        return thread;
    });

    public CedroStandIns(int dataPort, int fixPort, String user, String password, int account, long tradeEveryMillis)
            throws Exception {
        data = new CrystalLineServer(market, dataPort, user, password, 5000);
        if (fixPort == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                fixPort = free.getLocalPort();
            }
        }
        fix = new CedroFixAcceptor(market, fixPort, user, password, account);
        if (tradeEveryMillis > 0) {
            boolean[] buy = {true};
            trader.scheduleAtFixedRate(() -> {
                for (CedroMarket.Instrument instrument : market.instruments.values()) {
                    market.houseTrade(instrument, buy[0]);
                }
                buy[0] = !buy[0];
            }, tradeEveryMillis, tradeEveryMillis, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() throws Exception {
        trader.shutdownNow();
        fix.stop();
        data.stop();
    }

    public static void main(String[] args) throws Exception {
        int dataPort = 0, fixPort = 0, account = 1;
        String user = "user", password = "password";
        long tradeEvery = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--data-port": dataPort = Integer.parseInt(args[i + 1]); break;
                case "--fix-port": fixPort = Integer.parseInt(args[i + 1]); break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--account": account = Integer.parseInt(args[i + 1]); break;
                case "--trade-every": tradeEvery = Long.parseLong(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        CedroStandIns standIns = new CedroStandIns(dataPort, fixPort, user, password, account, tradeEvery);
        System.out.println("Crystal data on 127.0.0.1:" + standIns.data.getPort() + ", FIX on 127.0.0.1:"
                + standIns.fix.getPort() + ", symbols " + standIns.market.instruments.keySet());
        Thread.currentThread().join();
    }
}
