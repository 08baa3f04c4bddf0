/*
 * Static logging front end. Each level method checks a cached flag and, if it is set, passes the
 * level, an optional tag, the text and an optional exception to one replaceable LogListener, which
 * prints to standard error by default. Only setLogLevel changes the level, and it recomputes all
 * six flags through LogLevel.allows. The perflog methods use NanoClock and a shared timestamp to
 * time the gap between successive calls, and they report the calling site through info, so they
 * obey the info flag. The varargs *Free methods build their message only after the level check
 * passes.
 */
package velox.api.layer1.common;

import java.util.Arrays;
import java.util.Date;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.annotations.DontObfuscate;

@Layer1ApiPublic
public class Log {

    /**
     * Ignores logLevel. With a tag, the date and " [ tag ]" share one line and ": text" goes on
     * the next line; without a tag, the date and ": text" share one line. A throwable's stack
     * trace follows on standard error.
     */
    @DontObfuscate
    public static class SimpleConsoleLogger implements LogListener {
        @Override
        public void log(LogLevel logLevel, String tag, String text, Throwable e) {
            System.err.print(new Date());
            if (tag != null) {
                System.err.println(" [ " + tag + " ]");
            }
            System.err.println(": " + text);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With the constant true, perflogImpl never takes its early return.
     */
    private static final boolean ALLOW_PERFLOG = true;

    /**
     * This must be non-null whenever any level is enabled, since every logging method calls it
     * without a check.
     */
    private static LogListener listener = new SimpleConsoleLogger();

    private static LogLevel logLevel = LogLevel.TRACE;
    /**
     * Cached results of logLevel.allows for each level, so a disabled call costs one boolean read.
     * The initial true values match TRACE, and they must stay in step with logLevel.
     */
    private static boolean tradeLevel = true;
    private static boolean errorLevel = true;
    private static boolean warnLevel = true;
    private static boolean infoLevel = true;
    private static boolean debugLevel = true;
    private static boolean traceLevel = true;

    /**
     * Starts at 0, so the first perflog delta equals the whole NanoClock reading.
     */
    private static long lastPerflogEntryTime = 0;

    public static void setListener(LogListener listener) {
        Log.listener = listener;
    }

    /**
     * Example: INFO (3) enables INFO, WARN, ERROR and TRADING, whose values are 3 or more, and
     * disables DEBUG (2) and TRACE (1). NO_LOG (1000) disables all six.
     */
    public static void setLogLevel(LogLevel level) {
        logLevel = level;
        tradeLevel = level.allows(LogLevel.TRADING);
        errorLevel = level.allows(LogLevel.ERROR);
        warnLevel = level.allows(LogLevel.WARN);
        infoLevel = level.allows(LogLevel.INFO);
        debugLevel = level.allows(LogLevel.DEBUG);
        traceLevel = level.allows(LogLevel.TRACE);
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static void trade(String text, Exception e) {
        if (tradeLevel) listener.log(LogLevel.TRADING, null, text, e);
    }

    public static void trade(String tag, String text, Exception e) {
        if (tradeLevel) listener.log(LogLevel.TRADING, tag, text, e);
    }

    public static void trade(String text) {
        if (tradeLevel) listener.log(LogLevel.TRADING, null, text, null);
    }

    public static void trade(String tag, String text) {
        if (tradeLevel) listener.log(LogLevel.TRADING, tag, text, null);
    }

    /**
     * Unlike the Exception-taking overloads of the other levels, this overload and warn(tag, text,
     * e) also accept any Throwable.
     */
    public static void error(String text, Throwable e) {
        if (errorLevel) listener.log(LogLevel.ERROR, null, text, e);
    }

    public static void error(String tag, String text, Exception e) {
        if (errorLevel) listener.log(LogLevel.ERROR, tag, text, e);
    }

    public static void error(String text) {
        if (errorLevel) listener.log(LogLevel.ERROR, null, text, null);
    }

    public static void error(String tag, String text) {
        if (errorLevel) listener.log(LogLevel.ERROR, tag, text, null);
    }

    public static void warn(String text, Exception e) {
        if (warnLevel) listener.log(LogLevel.WARN, null, text, e);
    }

    public static void warn(String tag, String text, Throwable e) {
        if (warnLevel) listener.log(LogLevel.WARN, tag, text, e);
    }

    public static void warn(String text) {
        if (warnLevel) listener.log(LogLevel.WARN, null, text, null);
    }

    public static void warn(String tag, String text) {
        if (warnLevel) listener.log(LogLevel.WARN, tag, text, null);
    }

    public static void info(String text, Exception e) {
        if (infoLevel) listener.log(LogLevel.INFO, null, text, e);
    }

    public static void info(String tag, String text, Exception e) {
        if (infoLevel) listener.log(LogLevel.INFO, tag, text, e);
    }

    public static void info(String text) {
        if (infoLevel) listener.log(LogLevel.INFO, null, text, null);
    }

    public static void info(String tag, String text) {
        if (infoLevel) listener.log(LogLevel.INFO, tag, text, null);
    }

    public static void debug(String text, Exception e) {
        if (debugLevel) listener.log(LogLevel.DEBUG, null, text, e);
    }

    public static void debug(String tag, String text, Exception e) {
        if (debugLevel) listener.log(LogLevel.DEBUG, tag, text, e);
    }

    public static void debug(String text) {
        if (debugLevel) listener.log(LogLevel.DEBUG, null, text, null);
    }

    public static void debug(String tag, String text) {
        if (debugLevel) listener.log(LogLevel.DEBUG, tag, text, null);
    }

    public static void trace(String text, Exception e) {
        if (traceLevel) listener.log(LogLevel.TRACE, null, text, e);
    }

    public static void trace(String tag, String text, Exception e) {
        if (traceLevel) listener.log(LogLevel.TRACE, tag, text, e);
    }

    public static void trace(String tag, String text) {
        if (traceLevel) listener.log(LogLevel.TRACE, tag, text, null);
    }

    public static void trace(String text) {
        if (traceLevel) listener.log(LogLevel.TRACE, null, text, null);
    }

    public static void perflog() {
        perflogImpl("", 0);
    }

    public static void perflog(String message) {
        perflogImpl(message, 0);
    }

    public static void perflog(String message, long minTimeNanosToPrint) {
        perflogImpl(message, minTimeNanosToPrint);
    }

    /**
     * Always reports through info, so nothing prints while infoLevel is false.
     */
    private static void perflogImpl(String message, long minTimeNanosToPrint) {
        if (!ALLOW_PERFLOG) {
            return;
        }

        // With the usual frame layout, index 0 is getStackTrace, 1 is this method, 2 is the public
        // perflog overload and 3 is its caller.
        StackTraceElement elem = Thread.currentThread().getStackTrace()[3];
        String file = elem.getFileName();
        String klass = elem.getClassName();
        String method = elem.getMethodName();
        int line = elem.getLineNumber();

        // The reset runs before the threshold test, so even an entry that is not printed starts
        // the next interval.
        long delta = perflogReset();

        if (delta < minTimeNanosToPrint) {
            return;
        }

        // Dividing the long by 100000 and then by 10.0 gives milliseconds truncated to one
        // decimal; 1,234,567 ns becomes 12 and then 1.2 ms.
        info("PERFLOG: " + klass + "." + method + " [" + file + ":" + line + "] (+" + delta / 100000 / 10.0 + "ms):" + message);
    }

    /**
     * Returns the nanoseconds since the previous call and stores the current reading for the next
     * call.
     */
    public static long perflogReset() {
        long time = NanoClock.currentTimeNanos();
        long result = time - lastPerflogEntryTime;
        lastPerflogEntryTime = time;
        return result;
    }

    /**
     * Warn that doesn't produce temporary object for the whole arguments
     */
    public static void warnFree(Object... args) {
        // Each argument is followed by a space, so the message ends with a space; null arguments
        // appear as "null", and no arguments log an empty string.
        if (warnLevel) {
            StringBuilder b = new StringBuilder(256);
            for (int i = 0; i < args.length; i++) {
                b.append(args[i]).append(" ");
            }
            warn(b.toString());
        }
    }

    /**
     * info() that doesn't produce temporary object for the whole arguments
     */
    public static void infoFree(Object... args) {
        if (infoLevel) {
            StringBuilder b = new StringBuilder(256);
            for (int i = 0; i < args.length; i++) {
                b.append(args[i]).append(" ");
            }
            info(b.toString());
        }
    }

    /**
     * debug() that doesn't produce temporary object for the whole arguments
     */
    public static void debugFree(Object... args) {
        if (debugLevel) {
            StringBuilder b = new StringBuilder(256);
            for (int i = 0; i < args.length; i++) {
                b.append(args[i]).append(" ");
            }
            debug(b.toString());
        }
    }

    /**
     * trace() that doesn't produce temporary object for the whole arguments
     */
    public static void traceFree(Object... args) {
        if (traceLevel) {
            StringBuilder b = new StringBuilder(256);
            for (int i = 0; i < args.length; i++) {
                b.append(args[i]).append(" ");
            }
            trace(b.toString());
        }
    }

    /**
     * trade() that doesn't produce temporary object for the whole arguments
     */
    public static void tradeFree(Object... args) {
        if (tradeLevel) {
            StringBuilder b = new StringBuilder(256);
            for (int i = 0; i < args.length; i++) {
                b.append(args[i]).append(" ");
            }
            trade(b.toString());
        }
    }

    /**
     * Receives every message that passes a level check, with tag and e possibly null.
     */
    @DontObfuscate
    public static interface LogListener {
        void log(LogLevel logLevel, String tag, String text, Throwable e);
    }

    /**
     * levelAsInt orders severity: a higher number means more severe, and NO_LOG sits above every
     * real level.
     */
    @DontObfuscate
    public static enum LogLevel {
        TRACE(1),
        DEBUG(2),
        INFO(3),
        WARN(4),
        ERROR(5),
        TRADING(6),
        NO_LOG(1000);

        public final int levelAsInt;

        LogLevel(int levelAsInt) {
            this.levelAsInt = levelAsInt;
        }

        /**
         * Returns null for a value that matches no constant, such as 7; the values are unique, so
         * at most one constant matches.
         */
        public static LogLevel fromInt(int value) {
            return Arrays.stream(LogLevel.values())
                    .filter(logLevel -> logLevel.levelAsInt == value)
                    .findFirst()
                    .orElse(null);
        }

        /**
         * A configured level allows a message whose level number is equal or higher; for example,
         * WARN allows ERROR (4 <= 5) but not INFO (4 > 3).
         */
        public boolean allows(LogLevel minLevel) {
            return levelAsInt <= minLevel.levelAsInt;
        }
    }
}
