package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The Rithmic connection from the start (Main over MultiplatformProvider) against the stand-in librithmic.so. */
class RithmicTest {

    @Test
    void tradesOnTheStandInFromTheStart() throws Exception {
        MainDriver main = new MainDriver().start();

        main.println("connect RITHMIC user=demo password=wrong");
        main.awaitLine(l -> l.equals("login failed: WRONG_CREDENTIALS null"));
        main.println("connect RITHMIC user=demo password=demo gateway=Chicago");
        main.awaitLine(l -> l.equals("login successful"));
        main.awaitLine(l -> l.startsWith("balance ") && l.contains("balance=100000.0"));
        main.println("subscribe RITHMIC ESZ5 CME");
        main.awaitLine(l -> l.startsWith("depth ESZ5.CME@RITHMIC bid "));
        main.awaitLine(l -> l.startsWith("mbo send ESZ5.CME@RITHMIC "));
        main.awaitLine(l -> l.startsWith("trade ESZ5.CME@RITHMIC "));
        // yesterday's bar: high and low bound open and close
        Matcher bar = Pattern.compile("open\\w*=(\\d+), high\\w*=(\\d+), low\\w*=(\\d+), close\\w*=(\\d+)")
                .matcher(main.awaitLine(l -> l.contains("ESZ5.CME@RITHMIC, openPriceInTicks")));
        assertTrue(bar.find());
        int open = Integer.parseInt(bar.group(1)), high = Integer.parseInt(bar.group(2));
        int low = Integer.parseInt(bar.group(3)), close = Integer.parseInt(bar.group(4));
        assertTrue(high >= Math.max(open, close) && low <= Math.min(open, close), bar.group());

        main.println("buy ESZ5.CME@RITHMIC 1 limit=1000");
        String id = main.awaitLine(l -> l.contains(" buy LMT WORKING limit=1000.0")).split(" ")[1];
        main.println("move " + id + " 1000.25");
        main.awaitLine(l -> l.startsWith("order " + id + " ") && l.contains("WORKING limit=1000.25"));
        main.println("resize " + id + " 3");
        main.awaitLine(l -> l.startsWith("order " + id + " ") && l.contains("unfilled=3"));
        main.println("cancel " + id);
        main.awaitLine(l -> l.startsWith("order " + id + " ") && l.contains("CANCELLED"));

        main.println("sell ESZ5.CME@RITHMIC 2");
        String sold = main.awaitLine(l -> l.contains(" sell MKT FILLED ")).split(" ")[1];
        main.awaitLine(l -> l.startsWith("execution " + sold + " "));
        main.awaitLine(l -> l.startsWith("status ESZ5.CME@RITHMIC position=-2 "));

        main.quit();
    }
}
