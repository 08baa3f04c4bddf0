package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintWriter commands;
    private Thread runner;

    private void start() throws Exception {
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

    private synchronized String printed() {
        return output.toString();
    }

    private void awaitLine(Predicate<String> line) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (printed().lines().anyMatch(line)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such line in:\n" + printed());
    }

    private void quit() throws InterruptedException {
        commands.println("quit");
        runner.join(10000);
        assertTrue(!runner.isAlive());
    }

    @Test
    void randomFeedFlowsUntilUnsubscribed() throws Exception {
        start();
        commands.println("connect RANDOM");
        commands.println("subscribe RANDOM ES");
        awaitLine(l -> l.startsWith("depth ES@RANDOM "));
        awaitLine(l -> l.startsWith("trade ES@RANDOM "));
        commands.println("subscribe RANDOM");
        awaitLine(l -> l.startsWith("instrument not found"));
        commands.println("no such command");
        awaitLine(l -> l.equals("error: unknown command no"));
        commands.println("unsubscribe ES@RANDOM");
        awaitLine(l -> l.equals("instrument removed ES@RANDOM"));
        quit();
    }

    @Test
    void simulatorBotsMakeTheMarketUntilStopped() throws Exception {
        start();
        commands.println("connect VE");
        commands.println("subscribe VE A");
        awaitLine(l -> l.startsWith("instrument added A@VE "));
        apply("{\"type\":\"RSDB\",\"num\":10,\"distanceFromBbo\":5,\"sendsPerHour\":2400,\"replacesPerHour\":600,"
                + "\"cancelsPerHour\":600,\"maxSize\":10,\"lifeTime\":600000}");
        awaitLine(l -> l.startsWith("depth A@VE "));
        awaitLine(l -> l.startsWith("trade A@VE "));
        apply("{\"type\":\"STOP\"}");
        Thread.sleep(1500);
        String stopped = printed();
        Thread.sleep(2500);
        assertEquals(stopped, printed());
        quit();
    }

    /** Types a command into the simulator's bot dialog and presses APPLY, as a user would. */
    private void apply(String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isVisible() && window instanceof JDialog
                        && "botsOperationDialog".equals(((JDialog) window).getTitle())) {
                    find(window, JTextArea.class).setText(command);
                    find(window, JButton.class).doClick();
                }
            }
        });
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
