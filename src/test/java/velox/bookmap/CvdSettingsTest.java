package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

import velox.gui.colors.ColorsConfigItem;

/** The CVD settings window opened by the settings command: its controls change the add-on. */
class CvdSettingsTest {

    @TempDir
    Path dataFolder;
    private MainDriver main;

    @Test
    void resetPointRestartsCvdAndColourReachesTheAddOn() throws Exception {
        AppConfig.dataFolder = dataFolder;
        main = new MainDriver().start();
        main.println("connect VE");
        main.println("subscribe VE A");
        main.awaitLine(l -> l.startsWith("instrument added A@VE "));
        main.println("addon \"Cumulative Volume Delta\" A@VE on");
        trade(3); // a buyer takes 3: CVD 3
        main.awaitLine(l -> l.matches("indicator CVD A@VE \\d+ 3.0"));

        main.println("settings \"Cumulative Volume Delta\" A@VE");
        main.awaitLine(l -> l.equals("settings opened Cumulative Volume Delta A@VE"));
        JFrame window = frame();
        int before = main.printed().size();
        SwingUtilities.invokeAndWait(() -> find(window, AbstractButton.class, "Reset now").doClick());
        main.awaitLine(before, l -> l.matches("indicator CVD A@VE \\d+ 0.0"));
        trade(2); // counted from the reset point: 2, not 5
        main.awaitLine(before, l -> l.matches("indicator CVD A@VE \\d+ 2.0"));

        // the positive colour through its colour chooser
        ColorsConfigItem positive = find(find(window, CvdSettingsPanel.class, null), ColorsConfigItem.class, null);
        SwingUtilities.invokeLater(() -> find(positive, AbstractButton.class, null).doClick());
        for (int i = 0; i < 100 && chooser() == null; i++) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> {
            JDialog dialog = chooser();
            find(dialog, JColorChooser.class, null).setColor(Color.BLUE);
            find(dialog, AbstractButton.class, "OK").doClick();
        });
        for (int i = 0; i < 100 && !"ff0000ff".equals(stored()); i++) {
            Thread.sleep(50);
        }
        assertEquals("ff0000ff", stored());
        SwingUtilities.invokeAndWait(window::dispose);
        main.quit();
    }

    /** A buyer takes size lots at 30 from a resting sell. */
    private void trade(int size) {
        main.println("sell A@VE " + size + " limit=30");
        main.println("buy A@VE " + size + " limit=30");
    }

    /** The positive colour the add-on keeps in its settings file. */
    private String stored() {
        try {
            return JsonParser.parseString(Files.readString(dataFolder.resolve("addon-settings.json"))).getAsJsonObject()
                    .getAsJsonObject("velox.indicator.CVD").getAsJsonObject("A@VE").getAsJsonObject("colors")
                    .get("CVD. positive values").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    private static JFrame frame() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JFrame
                    && ((JFrame) window).getTitle().equals("Cumulative Volume Delta A@VE")) {
                return (JFrame) window;
            }
        }
        throw new AssertionError("no settings window");
    }

    private static JDialog chooser() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog && find(window, JColorChooser.class, null) != null) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /** The first component of the type (with the text, for buttons) in the container, depth first. */
    private static <T> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)
                    && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
