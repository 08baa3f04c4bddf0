package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.cqg.CqgServer;

/** The CQG connection from the start (Main over MultiplatformProvider) against the stand-in CQG server. */
class CqgConnectionTest {

    /** One started Main: its command input and what it printed. */
    private static final class Console {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final PrintWriter commands;
        final Thread runner;

        Console() throws Exception {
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

        void awaitLine(Predicate<String> line) throws InterruptedException {
            for (int i = 0; i < 200; i++) {
                if (output.toString().lines().anyMatch(line)) {
                    return;
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no such line in:\n" + output);
        }
    }

    private CqgServer server;
    private final List<Console> consoles = new ArrayList<>();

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
        for (Console console : consoles) {
            console.commands.println("quit");
            console.runner.join(10000);
            assertTrue(!console.runner.isAlive());
        }
        server.shutdown();
        AppConfig.cqgServer = null;
    }

    private Console console() throws Exception {
        Console console = new Console();
        consoles.add(console);
        return console;
    }

    private Console loggedOn() throws Exception {
        Console console = console();
        console.commands.println("connect CQG user=trader password=secret");
        console.awaitLine(l -> l.equals("login successful"));
        console.commands.println("subscribe CQG EP");
        console.awaitLine(l -> l.startsWith("instrument added EP@CQG "));
        return console;
    }

    @Test
    void tradesOnTheStandInFromTheStart() throws Exception {
        Console console = console();
        console.commands.println("connect CQG user=trader password=wrong");
        console.awaitLine(l -> l.equals("login failed: UNKNOWN Login failed. Wrong user name or password."));
        console.commands.println("connect CQG user=trader password=secret");
        console.awaitLine(l -> l.equals("login successful"));
        console.awaitLine(l -> l.startsWith("balance ") && l.contains("balance=100000.0"));
        console.commands.println("subscribe CQG EP");
        console.awaitLine(l -> l.startsWith("depth EP@CQG bid "));
        console.awaitLine(l -> l.startsWith("trade EP@CQG "));

        console.commands.println("buy EP@CQG 1 limit=4900");
        console.awaitLine(l -> l.startsWith("order O1 ") && l.contains("WORKING limit=4900.0"));
        console.commands.println("move O1 4901");
        console.awaitLine(l -> l.startsWith("order O1 ") && l.contains("WORKING limit=4901.0"));
        console.commands.println("cancel O1");
        console.awaitLine(l -> l.startsWith("order O1 ") && l.contains("CANCELLED"));

        console.commands.println("buy EP@CQG 2");
        console.awaitLine(l -> l.startsWith("execution O2 2 @ "));
        console.awaitLine(l -> l.startsWith("status EP@CQG position=2 "));
    }

    @Test
    void bracketExitsWaitForTheEntryAndGoWithIt() throws Exception {
        Console console = loggedOn();
        console.commands.println("buy EP@CQG 1 limit=4900 tp=8 sl=4");
        console.awaitLine(l -> l.startsWith("order O2 EP@CQG sell LMT SUSPENDED limit=4902.0 "));
        console.awaitLine(l -> l.startsWith("order O3 EP@CQG sell STP SUSPENDED limit=NaN stop=4899.0 "));
        console.commands.println("cancel O1");
        console.awaitLine(l -> l.startsWith("order O2 ") && l.contains("CANCELLED"));
        console.awaitLine(l -> l.startsWith("order O3 ") && l.contains("CANCELLED"));
    }

    @Test
    void secondSessionOfAUserIsRefusedUnlessItDropsTheFirst() throws Exception {
        Console first = loggedOn();
        Console second = console();
        second.commands.println("connect CQG user=trader password=secret");
        second.awaitLine(l -> l.startsWith("login failed: SIMULTANEOUS_CONNECTION_KICKABLE "));
        second.commands.println("connect CQG user=trader password=secret kick=true");
        second.awaitLine(l -> l.equals("login successful"));
        first.awaitLine(l -> l.startsWith("connection lost"));
    }
}
