package velox.bookmap;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The .NET-bridge connections from the start (Main over MultiplatformProvider) against their stand-ins. */
class NetBridgeTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "S5 user=demo password=wrong | login failed: WRONG_CREDENTIALS null | S5 user=demo password=demo | S5 ESZ5 | ESZ5@S5 | GTC",
            "GAIN user=demo password=wrong | login failed: WRONG_CREDENTIALS null | GAIN user=demo password=demo | GAIN ESZ5 | ESZ5@GAIN | GTC",
            "TRANSACT user=x password=demo | login failed: WRONG_CREDENTIALS null | TRANSACT user=demo password=demo | TRANSACT ESZ5 | ESZ5@TRANSACT | GTC",
            "XTRADER user=demo password=wrong | login failed: WRONG_CREDENTIALS null | XTRADER user=demo password=demo | XTRADER ESZ5 CME FUTURE | CME ESZ5@XTRADER | ATO",
            "NINJA settings=other-pipe | error: No NinjaTrader is listening on pipe other-pipe | NINJA | NINJA ESZ5 | ESZ5@NINJA | GTC"})
    void connectsSubscribesAndTrades(String wrongLogin, String failure, String login, String subscribe, String alias,
            String duration)
            throws Exception {
        MainDriver main = new MainDriver().start();

        main.println("connect " + wrongLogin);
        main.awaitLine(l -> l.equals(failure));
        main.println("connect " + login);
        main.awaitLine(l -> l.equals("login successful"));
        main.println("subscribe " + subscribe);
        main.awaitLine(l -> l.startsWith("depth " + alias + " bid "));
        main.awaitLine(l -> l.startsWith("trade " + alias + " "));

        main.println("buy \"" + alias + "\" 1 limit=100 duration=" + duration);
        String id = main.awaitLine(l -> l.startsWith("order ") && l.contains(alias + " buy LMT WORKING")).split(" ")[1];
        main.println("cancel " + id);
        main.awaitLine(l -> l.startsWith("order " + id + " ") && l.contains(" CANCELLED "));
        main.println("buy \"" + alias + "\" 2");
        String filled = main.awaitLine(l -> l.startsWith("order ") && l.contains(alias + " buy MKT FILLED")).split(" ")[1];
        main.awaitLine(l -> l.startsWith("execution " + filled + " 2 @ "));

        main.quit();
    }
}
