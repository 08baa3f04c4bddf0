package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.correlationtracker.StrategyCorrelationTracker;
import velox.api.layer1.layers.Layer1ApiLargeTradesAlerter;
import velox.api.layer1.layers.theoreticalaverage.Layer1ApiTheoreticalAveragePrice;
import velox.gui.colors.ColorsConfigItem;

/**
 * The add-ons' settings windows (`settings NAME ALIAS`): a control changed in the window changes the add-on. The
 * licensed add-ons are attached behind their licence check as in {@link LicensedAddonsTest}.
 */
class SettingsWindowsTest {

    @TempDir
    Path dataFolder;
    private MainDriver main;
    private JFrame window;

    /** Starts Main with the settings file, attaches the licensed module (or none), connects VE and subscribes. */
    private Object start(String settings, Class<?> module, String... symbols) throws Exception {
        Files.writeString(dataFolder.resolve("addon-settings.json"), settings);
        AppConfig.dataFolder = dataFolder;
        main = new MainDriver();
        Object attached = module == null ? null : main.program.addons.attach(module);
        main.start();
        main.println("connect VE");
        for (String symbol : symbols) {
            main.println("subscribe VE " + symbol);
            main.awaitLines(l -> l.startsWith("instrument added " + symbol + "@VE "), 1);
        }
        return attached;
    }

    /** `settings NAME ALIAS`, and the components of the window it opened, in the order of the window's tree. */
    private List<Component> openSettings(String name, String alias) throws Exception {
        main.println("settings \"" + name + "\" " + alias);
        main.awaitLines(l -> l.equals("settings opened " + name + " " + alias), 1);
        for (Window shown : Window.getWindows()) {
            if (shown.isShowing() && shown instanceof JFrame && ((JFrame) shown).getTitle().equals(name + " " + alias)) {
                window = (JFrame) shown;
            }
        }
        return components(window);
    }

    private static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component component : container.getComponents()) {
            all.add(component);
            if (component instanceof Container) {
                all.addAll(components((Container) component));
            }
        }
        return all;
    }

    /** The first component of the type after the label or button with that text (null: from the start). */
    private static <T> T after(List<Component> all, String text, Class<T> type) {
        int from = text == null ? 0 : all.indexOf(all.stream().filter(c -> text.equals(c instanceof JLabel
                ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null))
                .findFirst().orElseThrow(() -> new AssertionError("no " + text)));
        return all.stream().skip(text == null ? 0 : from + 1).filter(type::isInstance).map(type::cast).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " after " + text));
    }

    private static AbstractButton button(List<Component> all, String text) {
        return all.stream().filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                .map(AbstractButton.class::cast).findFirst().orElseThrow(() -> new AssertionError("no " + text));
    }

    @AfterEach
    void quit() throws Exception {
        if (window != null) {
            SwingUtilities.invokeAndWait(window::dispose);
        }
        main.quit();
    }

    @Test
    void icebergVoiceAlertSwitchedOnInTheWindowSpeaksTheNextIceberg() throws Exception {
        start("{}", null, "A");
        main.println("addon \"Iceberg displayer\" A@VE on");
        List<Component> all = openSettings("Iceberg displayer", "A@VE");
        SwingUtilities.invokeAndWait(() -> {
            after(all, "Delay (ms):", JSpinner.class).setValue(200.0); // refills counted up to 200 ms after a trade
            button(all, "Enable voice alert").doClick();
        });
        main.println("sell A@VE 2 limit=30");
        main.awaitLines(l -> l.equals("depth A@VE ask 30 2"), 1);
        main.println("oso buy A@VE 1 limit=30 ; sell A@VE 3 limit=30");
        main.awaitLines(l -> l.startsWith("sound alert A@VE A@VE ask ice "), 1);
    }

    @Test
    void hftTimeToObserveSetInTheWindowCountsALaterChange() throws Exception {
        start("{}", null, "A");
        List<Component> all = openSettings("HFT calculator", "A@VE");
        SwingUtilities.invokeAndWait(() -> after(all, null, JSpinner.class).setValue(1000));
        main.println("sell A@VE 1 limit=40"); // the best ask moves: an observation starts
        main.awaitLines(l -> l.equals("depth A@VE ask 40 1"), 1);
        Thread.sleep(300); // past the default 100 ms, within 1000 ms: counted
        main.println("sell A@VE 2 limit=41");
        main.awaitLines(l -> l.equals("depth A@VE ask 41 2"), 1);
        Thread.sleep(1000);
        main.println("sell A@VE 1 limit=42"); // after the window: the score is sent
        main.awaitLines(l -> l.startsWith("hft A@VE "), 1);
        String score = main.printed().stream().filter(l -> l.startsWith("hft A@VE ")).findFirst().get();
        assertTrue(Double.parseDouble(score.substring("hft A@VE ".length())) > 0, String.join("\n", main.printed()));
    }

    @Test
    void largeTradesTemplateAndMinSizeSetInTheWindow() throws Exception {
        start("{\"Large trades alert\": {\"A@VE\": {\"enabled\": true}}}", Layer1ApiLargeTradesAlerter.class, "A");
        List<Component> all = openSettings("Large trades alert", "A@VE");
        SwingUtilities.invokeAndWait(() -> {
            all.stream().filter(c -> c.getClass() == JTextField.class).map(JTextField.class::cast).findFirst().get()
                    .setText("Large $SIDE $SIZE");
            after(all, "Min trade size:", JSpinner.class).setValue(2.0);
        });
        main.println("sell A@VE 5 limit=30");
        main.println("buy A@VE 1 limit=30");
        main.awaitLines(l -> l.startsWith("trade A@VE 30.0 1 "), 1);
        main.println("buy A@VE 3 limit=30");
        main.awaitLines(l -> l.startsWith("sound alert A@VE Large buy 3 -> "), 1);
        assertEquals(1, main.printed().stream().filter(l -> l.startsWith("sound alert ")).count(), main.output.toString());
    }

    @Test
    void theoreticalAverageColourPickedInTheWindowIsTheAddonsColour() throws Exception {
        Layer1ApiTheoreticalAveragePrice average = (Layer1ApiTheoreticalAveragePrice) start(
                "{\"Theoretical Average\": {\"A@VE\": {\"enabled\": true}}}", Layer1ApiTheoreticalAveragePrice.class, "A");
        List<Component> all = openSettings("Theoretical Average", "A@VE");
        SwingUtilities.invokeAndWait(() -> after(all, null, ColorsConfigItem.class).setColor(Color.BLUE, true));
        assertEquals(Color.BLUE, average.getColor("A@VE", "Theoretical avg color"));
        assertTrue(Files.readString(dataFolder.resolve("addon-settings.json")).contains("ff0000ff"));
    }

    @Test
    void correlationInstrumentAddedInTheWindowIsDrawnOverTheHost() throws Exception {
        start("{}", StrategyCorrelationTracker.class, "A");
        main.println("addon \"Correlation tracker\" A@VE on");
        openSettings("Correlation tracker", "A@VE");
        main.println("subscribe VE B"); // the tracker asks the host to build its panels again: B can be added
        JMenuItem[] item = new JMenuItem[1];
        for (int i = 0; i < 100 && item[0] == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                button(components(window), "Add").doClick(); // its pop-up lists the other instruments
                for (Window shown : Window.getWindows()) {
                    components(shown).stream().filter(c -> c.isShowing() && c instanceof JMenuItem
                            && "B@VE".equals(((JMenuItem) c).getText())).forEach(c -> item[0] = (JMenuItem) c);
                }
            });
        }
        assertTrue(main.printed().stream().noneMatch(l -> l.startsWith("indicator Correlation tracker: ")));
        SwingUtilities.invokeAndWait(item[0]::doClick);
        main.awaitLines(l -> l.startsWith("indicator Correlation tracker: B@VE on A@VE A@VE "), 10);
    }
}
