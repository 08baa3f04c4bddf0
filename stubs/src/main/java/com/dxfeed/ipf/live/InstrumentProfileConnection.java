// Stand-in for the dxFeed API class com.dxfeed.ipf.live.InstrumentProfileConnection: reads a local IPF text file (the
// program downloads it first, from dxFeed or the stand-in stubs.dxfeed.DxFeedServer).
package com.dxfeed.ipf.live;

import com.dxfeed.ipf.InstrumentProfile;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstrumentProfileConnection {
    public enum State { COMPLETED }

    private final String address;
    private final InstrumentProfileCollector collector;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private State state;

    private InstrumentProfileConnection(String address, InstrumentProfileCollector collector) {
        this.address = address;
        this.collector = collector;
    }

    public static InstrumentProfileConnection createConnection(String address, InstrumentProfileCollector collector) {
        return new InstrumentProfileConnection(address, collector);
    }

    public void addStateChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public void start() {
        File file = new File(address);
        if (!file.isFile()) {
            throw new UncheckedIOException(new IOException("no instrument-profile file at " + address));
        }
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            read(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        State old = state;
        state = State.COMPLETED;
        changes.firePropertyChange("state", old, state);
    }

    public void close() {
    }

    // IPF text: "#TYPE::=FIELD,FIELD,..." declares the columns of rows whose first value is TYPE; other "#" lines are comments.
    private void read(BufferedReader reader) throws IOException {
        Map<String, List<String>> formats = new HashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                int def = line.indexOf("::=");
                if (def > 0 && !line.startsWith("##")) {
                    formats.put(line.substring(1, def), splitCsv(line.substring(def + 3)));
                }
                continue;
            }
            List<String> values = splitCsv(line);
            List<String> fields = formats.get(values.get(0));
            if (fields == null) {
                continue;
            }
            InstrumentProfile profile = new InstrumentProfile();
            for (int i = 0; i < fields.size() && i < values.size(); i++) {
                String value = values.get(i);
                switch (fields.get(i)) {
                case "TYPE": profile.setType(value); break;
                case "SYMBOL": profile.setSymbol(value); break;
                case "DESCRIPTION": profile.setDescription(value); break;
                case "EXCHANGES": profile.setExchanges(value); break;
                case "MULTIPLIER": profile.setMultiplier(value.isEmpty() ? 0 : Double.parseDouble(value)); break;
                case "PRICE_INCREMENTS": profile.setPriceIncrements(value); break;
                case "TRADING_HOURS": profile.setTradingHours(value); break;
                default: break;
                }
            }
            collector.add(profile);
        }
    }

    private static List<String> splitCsv(String line) {
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    value.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString());
        return values;
    }
}
