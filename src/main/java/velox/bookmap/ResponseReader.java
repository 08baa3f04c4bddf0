/*
 * Supplies the next line received from the server, either from the socket stream or, when a replay
 * file is configured, from a ReplaySource. In replay mode it first returns a fixed scripted login
 * exchange and then only replayed entries with a "<-" prefix, with the prefix removed. Because it
 * is a Callable, each call reads exactly one line.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Callable;

public class ResponseReader implements Callable {

    private final BufferedReader reader;
    private final ReplaySource replaySource;
    /**
     * Created on the first replay read and drained one line per call.
     */
    private Queue<String> pendingLines = null;
    /**
     * Set after each scripted line is returned, so a half-second pause comes before every later
     * line up to and including the first replayed entry, and never after that.
     */
    private boolean delayNext = false;

    public ResponseReader(InputStream stream, Charset charset) {
        if (AppConfig.replayFile == null) {
            reader = new BufferedReader(new InputStreamReader(stream, charset));
            replaySource = null;
        } else {
            reader = null;
            replaySource = new ReplaySource(AppConfig.replayFile);
        }
    }

    /**
     * The mode is fixed at construction, and replay mode ignores the given stream.
     */
    public String readLine() throws Exception {
        if (replaySource != null) {
            if (delayNext) {
                // pause between replayed login responses
                Thread.sleep(500);
                delayNext = false;
            }
            if (pendingLines == null) {
                pendingLines = new ArrayDeque<>();
                //generate fake login sequence responses
                pendingLines.add("Connecting...");
                pendingLines.add("Welcome to Cedro Crystal");
                pendingLines.add("Username:");
                pendingLines.add("Password:");
                pendingLines.add("You are connected");
            }

            if (!pendingLines.isEmpty()) {
                delayNext = true;
                return pendingLines.poll();
            } else {
                String entry;
                // Entries without the "<-" prefix are skipped, so "<-SYN" is returned as "SYN".
                do {
                    entry = replaySource.nextLine();
                } while (!entry.startsWith("<-"));
                return entry.substring(2);
            }
        }

        // In stream mode the result is null once the stream has ended.
        return reader.readLine();

    }

    @Override
    public Object call() throws Exception {
        return readLine();
    }
}
