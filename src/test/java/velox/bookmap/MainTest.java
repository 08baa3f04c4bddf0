package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void randomFeedFlowsUntilUnsubscribed() throws Exception {
        MainDriver main = new MainDriver().start();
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
        apply("{\"type\":\"RSDB\",\"num\":10,\"distanceFromBbo\":5,\"sendsPerHour\":2400,\"replacesPerHour\":600,"
                + "\"cancelsPerHour\":600,\"maxSize\":10,\"lifeTime\":600000}");
        main.awaitLine(l -> l.startsWith("depth A@VE "));
        main.awaitLine(l -> l.startsWith("trade A@VE "));
        apply("{\"type\":\"STOP\"}");
        Thread.sleep(1500);
        String stopped = main.output.toString();
        Thread.sleep(2500);
        assertEquals(stopped, main.output.toString());
        main.quit();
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
