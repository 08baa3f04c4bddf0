package velox.bookmap;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.cqg.CqgServer;

/** The CQG connection from the start (Main over MultiplatformProvider) against the stand-in CQG server. */
class CqgConnectionTest {

    private CqgServer server;
    private final List<MainDriver> consoles = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new CqgServer(port, Map.of("trader", "secret"));
        server.startAndWait(100);
        AppConfig.cqgServer = "ws://127.0.0.1:" + port + "/";
    }

    @AfterEach
    void stopServer() throws Exception {
        for (MainDriver console : consoles) {
            console.quit();
        }
        server.shutdown();
        AppConfig.cqgServer = null;
    }

    private MainDriver console() throws Exception {
        MainDriver console = new MainDriver().start();
        consoles.add(console);
        return console;
    }

    private MainDriver loggedOn() throws Exception {
        MainDriver console = console();
        console.println("connect CQG user=trader password=secret");
        console.awaitLine(l -> l.equals("login successful"));
        console.println("subscribe CQG EP");
        console.awaitLine(l -> l.startsWith("instrument added EP@CQG "));
        return console;
    }

    @Test
    void tradesOnTheStandInFromTheStart() throws Exception {
        MainDriver console = console();
        console.println("connect CQG user=trader password=wrong");
        console.awaitLine(l -> l.equals("login failed: UNKNOWN Login failed. Wrong user name or password."));
        console.println("connect CQG user=trader password=secret");
        console.awaitLine(l -> l.equals("login successful"));
        console.awaitLine(l -> l.startsWith("balance ") && l.contains("balance=100000.0"));
        console.println("subscribe CQG EP");
        console.awaitLine(l -> l.startsWith("depth EP@CQG bid "));
        console.awaitLine(l -> l.startsWith("trade EP@CQG "));

        console.println("buy EP@CQG 1 limit=4900");
        console.awaitLine(l -> l.startsWith("order O1 ") && l.contains("WORKING limit=4900.0"));
        console.println("move O1 4901");
        console.awaitLine(l -> l.startsWith("order O1 ") && l.contains("WORKING limit=4901.0"));
        console.println("cancel O1");
        console.awaitLine(l -> l.startsWith("order O1 ") && l.contains("CANCELLED"));

        console.println("buy EP@CQG 2");
        console.awaitLine(l -> l.startsWith("execution O2 2 @ "));
        console.awaitLine(l -> l.startsWith("status EP@CQG position=2 "));
    }

    @Test
    void bracketExitsWaitForTheEntryAndGoWithIt() throws Exception {
        MainDriver console = loggedOn();
        console.println("buy EP@CQG 1 limit=4900 tp=8 sl=4");
        console.awaitLine(l -> l.startsWith("order O2 EP@CQG sell LMT SUSPENDED limit=4902.0 "));
        console.awaitLine(l -> l.startsWith("order O3 EP@CQG sell STP SUSPENDED limit=NaN stop=4899.0 "));
        console.println("cancel O1");
        console.awaitLine(l -> l.startsWith("order O2 ") && l.contains("CANCELLED"));
        console.awaitLine(l -> l.startsWith("order O3 ") && l.contains("CANCELLED"));
    }

    @Test
    void secondSessionOfAUserIsRefusedUnlessItDropsTheFirst() throws Exception {
        MainDriver first = loggedOn();
        MainDriver second = console();
        second.println("connect CQG user=trader password=secret");
        second.awaitLine(l -> l.startsWith("login failed: SIMULTANEOUS_CONNECTION_KICKABLE "));
        second.println("connect CQG user=trader password=secret kick=true");
        second.awaitLine(l -> l.equals("login successful"));
        first.awaitLine(l -> l.startsWith("connection lost"));
    }
}
