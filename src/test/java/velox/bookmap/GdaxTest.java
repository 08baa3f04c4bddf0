package velox.bookmap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.gdax.GdaxExchange;

/** GDAX through Main and MultiplatformProvider against the stand-in exchange started here. */
class GdaxTest {

    private static final String SECRET = "c2VjcmV0LW9mLXRoZS10ZXN0";
    private static GdaxExchange exchange;
    private static String[] defaults;

    private MainDriver main;

    @BeforeAll
    static void startExchange() throws Exception {
        exchange = new GdaxExchange("test-key", SECRET, "test-pass");
        exchange.start(0, 0, 50);
        defaults = new String[] {AppConfig.gdaxFeedUrl, AppConfig.gdaxApiUrl, AppConfig.gdaxBookUrl};
        AppConfig.gdaxFeedUrl = exchange.feedUrl();
        AppConfig.gdaxApiUrl = exchange.apiUrl();
        AppConfig.gdaxBookUrl = exchange.apiUrl();
    }

    @AfterAll
    static void stopExchange() {
        exchange.stop();
        AppConfig.gdaxFeedUrl = defaults[0];
        AppConfig.gdaxApiUrl = defaults[1];
        AppConfig.gdaxBookUrl = defaults[2];
    }

    @Test
    void connectsSubscribesAndTrades() throws Exception {
        main = new MainDriver().start();
        main.println("connect GDAX key=test-key secret=" + SECRET + " passphrase=test-pass demo=true");
        main.awaitLine(l -> l.equals("login successful"));
        main.println("subscribe GDAX BTC_USD");
        pressOkInInstrumentsConfiguration();
        main.awaitLine(l -> l.startsWith("instrument added BTC_USD@GDAX "));
        main.awaitLine(l -> l.startsWith("depth BTC_USD@GDAX "));
        main.awaitLine(l -> l.startsWith("trade BTC_USD@GDAX "));
        main.awaitLine(l -> l.matches("depth BTC_USD@GDAX (bid|ask) \\d+ 0")); // orders leave the book

        main.println("sell BTC_USD@GDAX 2 limit=31000");
        String resting = orderId("sell LMT WORKING limit=31000.0");
        main.println("buy BTC_USD@GDAX 1 limit=30100");
        main.awaitLine(l -> l.matches("order \\S+ BTC_USD@GDAX buy LMT FILLED limit=30100.0 .*"));
        main.awaitLine(l -> l.startsWith("execution "));
        main.awaitLine(l -> l.startsWith("balance ") && l.contains("[balance=100.1, ") && l.contains("currency=BTC"));
        main.println("move " + resting + " 30900");
        main.awaitLine(l -> l.startsWith("order " + resting + " ") && l.contains(" CANCELLED "));
        String moved = orderId("sell LMT WORKING limit=30900.0");
        main.println("cancel " + moved);
        main.awaitLine(l -> l.startsWith("order " + moved + " ") && l.contains(" CANCELLED "));
        main.quit();
    }

    @Test
    void wrongSecretIsRefused() throws Exception {
        main = new MainDriver().start();
        main.println("connect GDAX key=test-key secret=d3Jvbmc= passphrase=test-pass demo=true");
        main.awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS {\"message\":\"invalid signature\"}"));
        main.quit();
    }

    @Test
    void unreachableApiFailsTheLogin() throws Exception {
        String api = AppConfig.gdaxApiUrl;
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.gdaxApiUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        try {
            main = new MainDriver().start();
            main.println("connect GDAX key=test-key secret=" + SECRET + " passphrase=test-pass demo=true");
            main.awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS null"));
            main.quit();
        } finally {
            AppConfig.gdaxApiUrl = api;
        }
    }

    /** Id of the order whose line shows the given side, type, status and price. */
    private String orderId(String state) throws InterruptedException {
        return main.awaitLine(l -> l.startsWith("order ") && l.contains(" BTC_USD@GDAX " + state + " ")).split(" ")[1];
    }

    /** Presses OK in the program's pips/size-multiplier window, as a user would. */
    private void pressOkInInstrumentsConfiguration() throws Exception {
        for (int i = 0; i < 200; i++) {
            boolean[] pressed = {false};
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isVisible() && window instanceof JDialog
                            && "Instruments configuration".equals(((JDialog) window).getTitle())) {
                        AbstractButton ok = findOk(window);
                        ok.doClick();
                        pressed[0] = true;
                    }
                }
            });
            if (pressed[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no Instruments configuration window:\n" + main.output);
    }

    private static AbstractButton findOk(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && "OK".equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton found = findOk((Container) component);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
