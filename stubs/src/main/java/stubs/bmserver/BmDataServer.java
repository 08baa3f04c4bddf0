// Stand-in for Bookmap's historical data server, which velox.bookmap.HistoricalDataImporter asks over HTTP when an
// instrument of a connection whose features name such a server is added:
//   GET <url>realtime/?instrument=<JSON of the InstrumentInfo>  -> the instrument's latest recording, its start time
//       (nanoseconds) in the header X-File-Start;
//   GET <url>historical/?instrument=<JSON>&from=NANOS&to=NANOS   -> a tar of the instrument's recordings that hold
//       data in [from, to) and start before `to` (404 when there are none).
// Its store is a folder of recordings in Bookmap's binary recording format, as the program's own recorders write
// them (the history library's one-instrument .bml chunks, or a `record start` file of one instrument); it reads each
// file's header and records for its instrument (first INSTRUMENT_ADDED record) and its time span, on each request.
// Start: java -cp ... stubs.bmserver.BmDataServer [PORT] FOLDER    (PORT absent or 0: a free port; prints its URL)
package stubs.bmserver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BmDataServer {

    private static final String MARKER = "[Bookmap L1 recorder 89414658]";

    /** One stored recording: its instrument and the times of its first and last records. */
    static class Recording {
        final File file;
        final String symbol, exchange, type;
        final long start;
        long end;

        Recording(File file, String symbol, String exchange, String type, long start) {
            this.file = file;
            this.symbol = symbol;
            this.exchange = exchange;
            this.type = type;
            this.start = start;
            this.end = start;
        }
    }

    private final File folder;
    private final HttpServer server;

    public BmDataServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to give the program (the importer appends realtime/ and historical/). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject instrument = query.containsKey("instrument")
                    ? JsonParser.parseString(query.get("instrument")).getAsJsonObject() : null;
            List<Recording> recordings = instrument == null ? new ArrayList<>() : recordingsOf(instrument);
            if (path.endsWith("/realtime/") && !recordings.isEmpty()) {
                Recording latest = recordings.get(recordings.size() - 1);
                exchange.getResponseHeaders().add("X-File-Start", Long.toString(latest.start));
                exchange.sendResponseHeaders(200, latest.file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(latest.file.toPath(), out);
                }
            } else if (path.endsWith("/historical/") && query.containsKey("from") && query.containsKey("to")) {
                long from = Long.parseLong(query.get("from")), to = Long.parseLong(query.get("to"));
                recordings.removeIf(recording -> recording.start >= to || recording.end < from);
                if (recordings.isEmpty()) {
                    // nothing in that range (an empty tar would not be recognised as one)
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, 0);
                try (TarArchiveOutputStream tar = new TarArchiveOutputStream(exchange.getResponseBody())) {
                    tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                    for (Recording recording : recordings) {
                        tar.putArchiveEntry(new TarArchiveEntry(recording.file, recording.file.getName()));
                        Files.copy(recording.file.toPath(), tar);
                        tar.closeArchiveEntry();
                    }
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** The stored recordings of the instrument (same symbol, exchange and type), oldest first. */
    private List<Recording> recordingsOf(JsonObject instrument) {
        List<Recording> result = new ArrayList<>();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Recording recording = read(file);
            if (recording != null && Objects.equals(recording.symbol, text(instrument, "symbol"))
                    && Objects.equals(recording.exchange, text(instrument, "exchange"))
                    && Objects.equals(recording.type, text(instrument, "type"))) {
                result.add(recording);
            }
        }
        result.sort(Comparator.comparingLong(r -> r.start));
        return result;
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** Reads a recording's header, instrument and time span; null if the file is not a recording of one. */
    static Recording read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (!MARKER.equals(chars(in, MARKER.length()))) {
                return null;
            }
            in.readInt(); // version
            long start = in.readLong();
            string(in); // source
            if (in.readShort() != 0) { // the first record must be INSTRUMENT_ADDED
                return null;
            }
            in.readLong();
            string(in); // alias
            in.readShort(); // version of the instrument structure
            Recording recording = new Recording(file, string(in), string(in), string(in), start);
            skipInstrumentRest(in);
            try {
                while (true) {
                    short tag = in.readShort();
                    long time = in.readLong();
                    if (!skipPayload(in, tag)) {
                        break;
                    }
                    recording.end = time;
                }
            } catch (EOFException e) {
                // the end of the records
            }
            return recording;
        } catch (IOException e) {
            return null;
        }
    }

    private static void skipInstrumentRest(DataInputStream in) throws IOException {
        in.readDouble(); // pips
        in.readDouble(); // multiplier
        string(in); // full name
        in.readBoolean(); // full depth
        in.readDouble(); // size multiplier
        short subtype = in.readShort();
        if (subtype == 2) {
            in.readInt();
            in.readInt();
            string(in);
        } else if (subtype == 3 || subtype == 4) {
            string(in);
        }
    }

    /** Skips the payload of a main-file record; false for a record kind it does not know (reading stops there). */
    private static boolean skipPayload(DataInputStream in, short tag) throws IOException {
        switch (tag) {
            case 0: // INSTRUMENT_ADDED
                string(in);
                string(in);
                string(in);
                string(in);
                in.readShort();
                skipInstrumentRest(in);
                return true;
            case 1: // TRADE: alias, price, size, trade info
                string(in);
                in.readDouble();
                in.readInt();
                in.readShort();
                in.skipBytes(4);
                string(in);
                string(in);
                return true;
            case 2: // DEPTH: alias, isBid, price, size
                string(in);
                in.skipBytes(9);
                return true;
            case 5: { // USER_DATA: tag, bytes
                string(in);
                int length = in.readInt();
                in.skipBytes(Math.max(0, length));
                return true;
            }
            case 6: // MARKET_MODE
                string(in);
                in.readShort();
                return true;
            case 11: // MBO_SEND
                string(in);
                string(in);
                in.skipBytes(9);
                return true;
            case 12: // MBO_REPLACE
                string(in);
                string(in);
                in.skipBytes(8);
                return true;
            case 13: // MBO_CANCEL
                string(in);
                string(in);
                return true;
            default:
                return false;
        }
    }

    private static String string(DataInputStream in) throws IOException {
        short length = in.readShort();
        return length == -1 ? null : chars(in, length);
    }

    private static String chars(DataInputStream in, int length) throws IOException {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[0]) : 0;
        BmDataServer server = new BmDataServer(port, new File(args[args.length - 1]));
        System.out.println("Bookmap data server stand-in at " + server.getUrl() + " serving " + server.folder);
    }
}
