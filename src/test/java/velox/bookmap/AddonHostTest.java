package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.layers.Layer1ApiLargeTradesAlerter;

class AddonHostTest {

    private static final String CVD = "addon \"Cumulative Volume Delta\" A@VE ";
    private static final Pattern TRADE = Pattern.compile("trade A@VE \\S+ (\\d+) .*isBidAggressor=(true|false).*");
    private static final Pattern VALUE = Pattern.compile("indicator CVD A@VE \\d+ (\\S+)");
    private static final String BOTS = "{\"type\":\"RSDB\",\"num\":10,\"distanceFromBbo\":5,\"sendsPerHour\":2400,"
            + "\"replacesPerHour\":600,\"cancelsPerHour\":600,\"maxSize\":10,\"lifeTime\":600000}";

    @TempDir
    Path dataFolder;
    private MainDriver main;

    private void start() throws Exception {
        AppConfig.dataFolder = dataFolder;
        main = new MainDriver().start();
    }

    @Test
    void cvdFollowsTradesLicensedAddonsAreRefusedAndTheSwitchSurvivesARestart() throws Exception {
        start();
        main.println("addons");
        main.awaitLines(l -> l.equals("add-on loaded Cumulative Volume Delta"), 1);
        main.awaitLines(l -> l.startsWith("add-on refused Theoretical Average: needs a licence"), 1);
        main.println("connect VE");
        main.println("subscribe VE A");
        main.awaitLines(l -> l.startsWith("instrument added A@VE "), 1);
        main.println(CVD + "off");
        main.quit();

        start();
        main.println("connect VE");
        main.println("subscribe VE A");
        main.println("subscribe VE B"); // B's trades are not A's: the CVD of A leaves them out
        main.awaitLines(l -> l.startsWith("instrument added A@VE "), 1);
        MainDriver.apply("{\"type\":\"RSDB\",\"num\":10,\"distanceFromBbo\":5,\"sendsPerHour\":2400,\"replacesPerHour\":600,"
                + "\"cancelsPerHour\":600,\"maxSize\":10,\"lifeTime\":600000}");
        main.awaitLines(l -> l.startsWith("trade A@VE "), 3);
        assertTrue(main.printed().stream().noneMatch(l -> l.startsWith("indicator CVD A@VE")));
        main.println(CVD + "on");
        for (int i = 0; i < 400 && valuesFollowingTrades() < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(valuesFollowingTrades() >= 3, String.join("\n", main.printed()));
        MainDriver.apply("{\"type\":\"STOP\"}");
        main.quit();
    }

    /** A module jar's add-on extending a licensed one: the licence of its superclass holds. */
    @Layer1Attachable
    @Layer1StrategyName("Probe large trades")
    public static class SubclassedLargeTrades extends Layer1ApiLargeTradesAlerter {
        public SubclassedLargeTrades(Layer1ApiProvider provider) {
            super(provider);
        }
    }

    @Test
    void aModuleExtendingALicensedAddonIsRefused() throws Exception {
        ModuleJarLoader.addonModules.add(SubclassedLargeTrades.class);
        try {
            start();
            main.println("addons");
            main.awaitLines(l -> l.equals("add-on refused Probe large trades: needs a licence for VoiceAlertsOnLargeTrades"), 1);
            main.println("addon \"Probe large trades\" A@VE on");
            main.awaitLines(l -> l.equals("error: no add-on Probe large trades loaded"), 1);
            main.quit();
        } finally {
            ModuleJarLoader.addonModules.remove(SubclassedLargeTrades.class);
        }
    }

    @Test
    void icebergDisplayerMarksARefillRightAfterATradeAndSpeaksIt() throws Exception {
        // voice on, and refills counted up to 200 ms after the trade (VE's default is 50 ms)
        Files.writeString(dataFolder.resolve("addon-settings.json"), "{\"Iceberg displayer\": {\"A@VE\": {"
                + "\"isVoiceEnabled\": true, \"platform\": \"VE\", \"mode\": \"POST_TRADE_INCREASE\", "
                + "\"maxPostTradeIncreaseDelay\": 200000000}}}");
        start();
        main.println("connect VE");
        main.println("subscribe VE A");
        main.awaitLines(l -> l.startsWith("instrument added A@VE "), 1);
        main.println("addon \"Iceberg displayer\" A@VE on");
        main.println("sell A@VE 2 limit=30");
        main.awaitLines(l -> l.equals("depth A@VE ask 30 2"), 1);
        // the second sell refills the level as soon as the buy has traded: hidden size on the ask
        main.println("oso buy A@VE 1 limit=30 ; sell A@VE 3 limit=30");
        main.awaitLines(l -> l.matches("indicator A@VE#Iceberg displayer A@VE \\d+ Marker \\[price=30.0\\]"), 1);
        main.awaitLines(l -> l.startsWith("sound alert A@VE A@VE ask ice "), 1);
        String alert = main.printed().stream().filter(l -> l.startsWith("sound alert ")).findFirst().get();
        AudioInputStream sound = AudioSystem.getAudioInputStream(Paths.get(alert.split(" -> ")[1]).toFile());
        assertTrue(sound.getFrameLength() > sound.getFormat().getFrameRate() / 2, alert);
        main.quit();
    }

    @Test
    void hftScoresComeBackDownThroughTheEchoLayerAndTheMenuOpensItsWindow() throws Exception {
        start();
        main.println("connect VE");
        main.println("subscribe VE A");
        main.awaitLines(l -> l.startsWith("instrument added A@VE "), 1);
        MainDriver.apply(BOTS);
        // the calculator sends its scores up the chain; only the echo layer brings them down to Main
        main.awaitLines(l -> l.matches("hft A@VE \\d.*"), 2);
        main.println("menu A@VE");
        main.awaitLines(l -> l.equals("menu entry A@VE show HFT calculation info"), 1);
        main.println("menu A@VE show HFT calculation info");
        for (int i = 0; i < 100 && !hftWindowShown(); i++) {
            Thread.sleep(50);
        }
        assertTrue(hftWindowShown());
        MainDriver.apply("{\"type\":\"STOP\"}");
        main.quit();
    }

    private static boolean hftWindowShown() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JFrame
                    && ((JFrame) window).getTitle().equals("HFT calculation info: A@VE")) {
                return true;
            }
        }
        return false;
    }

    /** Checks that each CVD value right after a trade moves by that trade's size, up for buyers, down for sellers. */
    private int valuesFollowingTrades() {
        List<String> lines = main.printed();
        Double last = null;
        int checked = 0;
        for (int i = 1; i < lines.size(); i++) {
            Matcher trade = TRADE.matcher(lines.get(i - 1));
            Matcher value = VALUE.matcher(lines.get(i));
            if (trade.matches() && value.matches()) {
                double now = Double.parseDouble(value.group(1));
                if (last != null) {
                    int size = Integer.parseInt(trade.group(1));
                    assertEquals(trade.group(2).equals("true") ? size : -size, now - last, 1e-9);
                    checked++;
                }
                last = now;
            } else if (value.matches()) {
                last = null; // values shown again from the history: start over
            }
        }
        return checked;
    }
}
