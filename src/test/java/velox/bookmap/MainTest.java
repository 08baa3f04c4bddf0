package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void randomFeedFlowsUntilUnsubscribed() throws Exception {
        MainDriver main = new MainDriver().start();
        main.println("disconnect RANDOM");
        main.println("no such command");
        assertEquals("error: unknown command no", main.awaitLine(l -> l.startsWith("error: ")));
        main.println("connect RANDOM");
        main.println("subscribe RANDOM ES");
        main.awaitLine(l -> l.startsWith("depth ES@RANDOM "));
        main.awaitLine(l -> l.startsWith("trade ES@RANDOM "));
        main.println("subscribe RANDOM");
        main.awaitLine(l -> l.startsWith("instrument not found"));
        main.println("no such command");
        main.awaitLine(l -> l.equals("error: unknown command no"));
        main.println("unsubscribe ES@RANDOM");
        main.awaitLine(l -> l.equals("instrument removed ES@RANDOM"));
        main.quit();
    }

    @Test
    void simulatorBotsMakeTheMarketUntilStopped() throws Exception {
        MainDriver main = new MainDriver().start();
        main.println("connect VE");
        main.println("subscribe VE A");
        main.awaitLine(l -> l.startsWith("instrument added A@VE "));
        MainDriver.apply("{\"type\":\"RSDB\",\"num\":10,\"distanceFromBbo\":5,\"sendsPerHour\":2400,\"replacesPerHour\":600,"
                + "\"cancelsPerHour\":600,\"maxSize\":10,\"lifeTime\":600000}");
        main.awaitLine(l -> l.startsWith("depth A@VE "));
        main.awaitLine(l -> l.startsWith("trade A@VE "));
        MainDriver.apply("{\"type\":\"STOP\"}");
        Thread.sleep(1500);
        String stopped = main.output.toString();
        Thread.sleep(2500);
        assertEquals(stopped, main.output.toString());
        main.quit();
    }
}
