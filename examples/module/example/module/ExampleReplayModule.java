package example.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import velox.api.layer0.annotations.Layer0ReplayModule;
import velox.api.layer0.data.FileEndReachedUserMessage;
import velox.api.layer0.data.FileNotSupportedUserMessage;
import velox.api.layer0.data.ReadFileLoginData;
import velox.api.layer0.replay.ExternalReaderBaseProvider;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.TradeInfo;

/**
 * Replays a text file: first line "example replay", then "MILLIS SYMBOL bid|ask|buy|sell PRICE_IN_TICKS SIZE"
 * (bid/ask: a depth level, buy/sell: a trade with that aggressor).
 */
@Layer0ReplayModule
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class ExampleReplayModule extends ExternalReaderBaseProvider {
    private volatile long time;
    private volatile boolean closed;

    @Override
    public void login(LoginData loginData) {
        List<String> records = read(((ReadFileLoginData) loginData).file);
        if (records.isEmpty()) {
            adminListeners.forEach(l -> l.onUserMessage(new FileNotSupportedUserMessage()));
            return;
        }
        time = Long.parseLong(records.get(0).split(" ")[0]) * 1_000_000; // nanoseconds, known before login returns
        new Thread(() -> play(records), "example replay").start();
    }

    /** The records after the header line; none if the file does not start with it. */
    private static List<String> read(File file) {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
            return "example replay".equals(reader.readLine()) ? reader.lines().collect(Collectors.toList()) : List.of();
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    private void play(List<String> records) {
        Set<String> added = new HashSet<>();
        for (String record : records) {
            String[] f = record.split(" ");
            if (closed) {
                return;
            }
            time = Long.parseLong(f[0]) * 1_000_000;
            if (added.add(f[1])) {
                instrumentListeners.forEach(l -> l.onInstrumentAdded(f[1], new InstrumentInfo(f[1], "", "", 0.25, 1, f[1], true)));
            }
            int price = Integer.parseInt(f[3]), size = Integer.parseInt(f[4]);
            if (f[2].equals("bid") || f[2].equals("ask")) {
                dataListeners.forEach(l -> l.onDepth(f[1], f[2].equals("bid"), price, size));
            } else {
                dataListeners.forEach(l -> l.onTrade(f[1], price, size, new TradeInfo(false, f[2].equals("buy"))));
            }
        }
        adminListeners.forEach(l -> l.onUserMessage(new FileEndReachedUserMessage()));
    }

    @Override
    public long getCurrentTime() {
        return time;
    }

    @Override
    public String getSource() {
        return "example replay";
    }

    @Override
    public void close() {
        closed = true;
    }
}
