package velox.bookmap;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderType;

/** Small helpers used all over the program: threads, timers, formatting, dialogs, file names. */
public class ThreadUtils {

    // --- threads and timers ---

    public static Thread createThread(Runnable runnable) {
        return new Thread(runnable);
    }

    public static Thread createThread(Runnable runnable, String name) {
        return new Thread(runnable, name);
    }

    public static Timer createTimer(boolean isDaemon) {
        return new Timer(isDaemon);
    }

    public static void ensureEventDispatchThread() {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Must be called on the event dispatch thread, called on "
                    + Thread.currentThread().getName());
        }
    }

    // --- GUI ---

    public static Color getUiColor(String key) {
        return UIManager.getColor(key);
    }

    public static void setFontSize(JComponent component, float size) {
        component.setFont(component.getFont().deriveFont(size));
    }

    public static JSpinner createSpinner(double value, double min, double max, double step, double multiplier) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
        spinner.setEditor(new JSpinner.NumberEditor(spinner, getDecimalFormat(multiplier).toPattern()));
        return spinner;
    }

    public enum DialogOption {
        CANCEL("Cancel"), DONT_CANCEL("Don't cancel");

        private final String label;

        DialogOption(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Shows a JOptionPane option dialog; returns the chosen option or null if the dialog was closed. */
    public static DialogOption showOptionDialog(Component parent, String title, String message, int optionType,
            int messageType, DialogOption[] options, DialogOption initialValue) {
        int index = JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, null, options,
                initialValue);
        return index < 0 ? null : options[index];
    }

    public static class ResetPointsPanelHolder<A, B> {
        public final A panel;
        public final B component;

        public ResetPointsPanelHolder(A panel, B component) {
            this.panel = panel;
            this.component = component;
        }
    }

    // --- formatting and numbers ---

    /** Plain decimal text without grouping and without trailing zeros, e.g. 12.5 or 3. */
    public static String formatNumber(double value) {
        return new DecimalFormat("0.##########").format(value);
    }

    /** Short volume text: 950, 12.5K, 3.2M. */
    public static String formatVolume(double value) {
        double abs = Math.abs(value);
        if (abs >= 1e6) {
            return new DecimalFormat("0.#").format(value / 1e6) + "M";
        } else if (abs >= 1e4) {
            return new DecimalFormat("0.#").format(value / 1e3) + "K";
        }
        return formatNumber(value);
    }

    /** Format with as many fraction digits as a step of 1 / multiplier needs. */
    public static DecimalFormat getDecimalFormat(double multiplier) {
        int digits = Math.max(0, BigDecimal.valueOf(1 / multiplier).stripTrailingZeros().scale());
        return new DecimalFormat(digits == 0 ? "0" : "0." + "#".repeat(digits));
    }

    /** Rounds the value to the nearest multiple of 1 / multiplier. */
    public static double roundToMultiplier(double value, double multiplier) {
        return Math.round(value * multiplier) / multiplier;
    }

    public static boolean rangesOverlap(int from1, int to1, int from2, int to2) {
        return from1 <= to2 && from2 <= to1;
    }

    public static double weightedAverage(double value1, double weight1, double value2, double weight2) {
        return (value1 * weight1 + value2 * weight2) / (weight1 + weight2);
    }

    /** Price in ticks. */
    public static double normalizePrice(double price, double tickSize) {
        return Math.round(price / tickSize);
    }

    /** The price the order currently works at (stop price until a stop-limit triggers), NaN for market orders. */
    public static double getActivePrice(OrderType type, double stopPrice, double limitPrice, boolean stopTriggered) {
        switch (type) {
            case LMT:
                return limitPrice;
            case STP:
                return stopPrice;
            case STP_LMT:
                return stopTriggered ? limitPrice : stopPrice;
            default:
                return Double.NaN;
        }
    }

    public static boolean isNonEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    // --- instruments and history ---

    /** Gold futures (GC) need the depth data patch. */
    public static boolean isGold(String source, String symbol) {
        return symbol != null && (symbol.startsWith("GC") || symbol.startsWith("@GC"));
    }

    /** Time zone offset of the instrument's exchange, or defaultHours if none is configured for it. */
    public static int getOffsetHours(Map<String, Integer> offsetHours, int defaultHours, InstrumentInfo info) {
        return offsetHours.getOrDefault(info.exchange, defaultHours);
    }

    public static String buildMessageText(String alias, String progress, String details) {
        StringBuilder text = new StringBuilder("Loading historical data for ").append(alias);
        if (progress != null) {
            text.append(": ").append(progress);
        }
        if (details != null) {
            text.append('\n').append(details);
        }
        return text.toString();
    }

    /**
     * The latest reset moment (nanoseconds) at or before time, or null if there is none. Points repeat every
     * timeItem period from their start time (milliseconds); session start points count only if sessionStartEnabled.
     */
    public static Long findResetTime(long time, List<ReferencePoint> points, boolean sessionStartEnabled) {
        Long result = null;
        for (ReferencePoint point : points) {
            if (point.isSessionStart() && !sessionStartEnabled) {
                continue;
            }
            long startTime = TimeUnit.MILLISECONDS.toNanos(point.getStartTime());
            if (startTime > time) {
                continue;
            }
            long resetTime = startTime;
            int periodSeconds = point.getTimeItem().timeParamSeconds;
            if (periodSeconds > 0) {
                long period = TimeUnit.SECONDS.toNanos(periodSeconds);
                resetTime = startTime + (time - startTime) / period * period;
            }
            if (result == null || resetTime > result) {
                result = resetTime;
            }
        }
        return result;
    }

    // --- files, ids, hashes ---

    /** Makes any text (including '\0' separators) a valid file name; decodeFileName reverses it. */
    public static String encodeFileName(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    public static String decodeFileName(String fileName) {
        return URLDecoder.decode(fileName, StandardCharsets.UTF_8);
    }

    /** Folder of the jar (or class folder) the class was loaded from, with a trailing separator; "" for the working directory. */
    public static String getClassLocation(Class<?> clazz) {
        try {
            File location = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
            File folder = location.getAbsoluteFile().getParentFile();
            if (folder == null || folder.equals(Paths.get("").toAbsolutePath().toFile())) {
                return "";
            }
            return folder.getPath() + File.separator;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /** SHA-256 of the text, as lowercase hex. */
    public static String hash(String text) {
        byte[] digest = sha256().digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** SHA-256 of the file's content. */
    public static byte[] fileDigest(File file) throws IOException {
        return sha256().digest(Files.readAllBytes(file.toPath()));
    }

    /** RSA with the given key in the given Cipher mode (e.g. Cipher.DECRYPT_MODE). */
    public static byte[] rsaDecryptWithFlag(byte[] data, Key key, int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- GDAX order book helpers ---

    /** Gives each exchange order id string a numeric id. */
    public static class OrderTracker implements PriceCalculator.IdGenerator {
        private final Map<String, Long> idsByString = new HashMap<>();
        private final Map<Long, String> stringsById = new HashMap<>();
        private long nextId = 1;

        public synchronized long generateId(String idString) {
            Long known = idsByString.get(idString);
            if (known != null) {
                return known;
            }
            long id = nextId++;
            idsByString.put(idString, id);
            stringsById.put(id, idString);
            return id;
        }

        public synchronized Long findId(String idString) {
            return idsByString.get(idString);
        }

        public synchronized void remove(long id) {
            String idString = stringsById.remove(id);
            if (idString != null) {
                idsByString.remove(idString);
            }
        }
    }

    /** Per-instrument message sequence state: messages wait in pending until their turn. */
    public static class Sequencer<M> {
        public boolean resynced;
        public boolean started;
        public long nextSequence;
        public long lastAdvanceMillis = System.currentTimeMillis();
        public final TreeMap<Long, M> pending = new TreeMap<>();
    }
}
