package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** A Main driven as a user would: commands typed through a pipe, what it prints kept in memory to wait for. */
class MainDriver {

    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /** The Main driven, built but not run until {@link #start()} (e.g. to attach add-ons first). */
    final Main program;
    private final PrintWriter commands;
    private final Thread runner;

    MainDriver() throws IOException {
        this(new MultiplatformProvider());
    }

    MainDriver(MultiplatformProvider provider) throws IOException {
        PipedWriter writer = new PipedWriter();
        BufferedReader reader = new BufferedReader(new PipedReader(writer));
        commands = new PrintWriter(writer, true);
        program = new Main(provider, new PrintStream(output, true));
        runner = new Thread(() -> {
            try {
                program.run(reader);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    MainDriver start() {
        runner.start();
        return this;
    }

    void println(String command) {
        commands.println(command);
    }

    List<String> printed() {
        return output.toString().lines().toList();
    }

    String awaitLine(Predicate<String> line) throws InterruptedException {
        return awaitLine(0, line);
    }

    /** Waits for a line, from the line number from on, and returns it. */
    String awaitLine(int from, Predicate<String> line) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            List<String> lines = printed();
            String found = lines.subList(Math.min(from, lines.size()), lines.size()).stream().filter(line).findFirst()
                    .orElse(null);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such line in:\n" + output);
    }

    void awaitLines(Predicate<String> line, int count) throws InterruptedException {
        for (int i = 0; i < 400 && printed().stream().filter(line).count() < count; i++) {
            Thread.sleep(50);
        }
        if (printed().stream().filter(line).count() < count) {
            throw new AssertionError("not " + count + " such lines in:\n" + output);
        }
    }

    /** Types quit and checks that Main ends. */
    void quit() throws InterruptedException {
        commands.println("quit");
        runner.join(10000);
        assertFalse(runner.isAlive());
    }

    /** Types a command into the simulator's bot dialog and presses APPLY, as a user would. */
    static void apply(String command) throws Exception {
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
