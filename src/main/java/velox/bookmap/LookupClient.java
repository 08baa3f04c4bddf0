/*
 * Sends tick and daily-bar history requests over the lookup connection and turns the
 * comma-separated reply lines into RawTick and RawBar objects for the listener. Each request
 * carries an id made of a prefix and the symbol. handleLine routes reply lines by that prefix,
 * buffers records per symbol, and hands the buffer over when the end marker arrives. Tick buffers
 * are also handed over each time they reach 255 entries, so a long history can arrive in several
 * onTicks calls. Sends are serialized under writeLock, and parsing and buffer access under
 * readLock.
 */
package velox.bookmap;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LookupClient extends BaseConnection
{
    /**
     * Parses tick timestamps as UTC with millisecond precision.
     */
    private static final DateTimeFormatter dateTimeFormat = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.of("Z")).withLocale(Locale.US);
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.of("Z")).withLocale(Locale.US);
    /**
     * Per-symbol records collected since the last hand-off; an entry is removed when its symbol's
     * end marker is handled.
     */
    private final Map<String, List<RawTick>> tickBuffers = new HashMap<String, List<RawTick>>();
    private final Map<String, List<RawBar>> dailyBarBuffers = new HashMap<String, List<RawBar>>();
    private final LookupListener listener;
    
    public LookupClient(final LookupListener listener) {
        super(PortConfig.getLookupPort(), listener);
        this.listener = listener;
    }
    
    public final void requestTicks(final String s) throws IOException {
        // The id goes out inside the command, and handleLine matches reply lines whose first field
        // starts with its prefix.
        final String requestId = "HTD+" + s;
        final String command = "HTD," + s + ",1,,,,1," + requestId + ",255" + "\r" + "\n";
        synchronized (this.writeLock) {
            this.send(command);
        }
    }
    
    public final void requestDailyBars(final String s) throws IOException {
        final String requestId = "HDX+" + s;
        final String command = "HDX," + s + ",7,0," + requestId + ",1" + "\r" + "\n";
        synchronized (this.writeLock) {
            this.send(command);
        }
    }
    
    @Override
    protected final void login() throws IOException, VersionMismatchException {
    }
    
    @Override
    protected final void handleLine(final String s) throws LineParseException {
        synchronized (this.readLock) {
            if (AppConfig.debugEnabled) {
                this.listener.logDebug("Lookup:" + s);
            }
            final String[] split;
            // The -1 limit keeps trailing empty fields, so field positions stay fixed even when
            // the last values are blank.
            if ((split = s.split(",", -1)).length == 0 || split[0] == null) {
                this.reportError("Empty response.");
            }
            else if ("E".equals(split[0])) {
                this.reportError((split.length <= 2) ? "Unspecified error." : split[1]);
            }
            else if (split[0].startsWith("HTD+")) {
                final LookupClient client = this;
                final String[] fields = split;
                try {
                    // Strips the four-character prefix, so a first field of HTD+ABC yields symbol
                    // ABC.
                    final String symbol = fields[0].substring(4);
                    List<RawTick> list;
                    // A symbol seen for the first time gets a fresh buffer, so an end marker with
                    // no data before it still delivers an empty list.
                    if ((list = client.tickBuffers.get(symbol)) == null) {
                        list = new ArrayList<RawTick>(255);
                        client.tickBuffers.put(symbol, list);
                    }
                    // The end line has fewer than four fields with !ENDMSG! second. Dropping the
                    // buffer afterwards means a later request for the same symbol starts empty. A
                    // one-field line fails at fields[1] and surfaces as LineParseException.
                    if (fields.length < 4 && "!ENDMSG!".equals(fields[1])) {
                        client.listener.onTicks(symbol, list);
                        client.tickBuffers.remove(symbol);
                    }
                    else {
                        // Ticks are delivered in batches of at most 255
                        if (list.size() == 255) {
                            // The full list is handed over and never touched again here; later
                            // ticks go into the new list.
                            client.listener.onTicks(symbol, list);
                            list = new ArrayList<RawTick>(255);
                            client.tickBuffers.put(symbol, list);
                        }
                        // Lines whose second field is E carry no tick and are skipped.
                        if (!"E".equals(fields[1])) {
                            final String timestamp = fields[1];
                            final String sizeText = fields[3];
                            final double price = Double.parseDouble(fields[2]);
                            final double bid = Double.parseDouble(fields[5]);
                            final double ask = Double.parseDouble(fields[6]);
                            final long toEpochMilli = Instant.from(LookupClient.dateTimeFormat.parse(timestamp)).toEpochMilli();
                            final long size = Long.parseLong(sizeText);
                            // 1 when traded at the ask, -1 at the bid, 0 otherwise
                            int side = 0;
                            // A crossed quote (bid above ask) leaves side at 0. Example with bid
                            // 10.00 and ask 10.25: price 10.25 gives 1, 10.00 gives -1, 10.10
                            // gives 0. The ask test comes first, so when bid equals ask a trade at
                            // that price counts as 1.
                            if (!(bid > ask)) {
                                if (price >= ask) {
                                    side = 1;
                                }
                                else {
                                    side = (int)((price <= bid) ? 0xFFFFFFFF : 0);
                                }
                            }
                            final int direction = side;
                            list.add(new RawTick(toEpochMilli, price, size, direction));
                        }
                    }
                }
                catch (Exception ex) {
                    // A missing field or unparsable value aborts only this line; records already
                    // buffered for the symbol stay.
                    throw new LineParseException(ex);
                }
            }
            else if (split[0].startsWith("HDX+")) {
                final LookupClient client = this;
                final String[] fields = split;
                try {
                    final String symbol = fields[0].substring(4);
                    List<RawBar> list;
                    if ((list = client.dailyBarBuffers.get(symbol)) == null) {
                        list = new ArrayList<RawBar>(7);
                        client.dailyBarBuffers.put(symbol, list);
                    }
                    if (fields.length < 4 && "!ENDMSG!".equals(fields[1])) {
                        client.listener.onDailyBars(symbol, list);
                        client.dailyBarBuffers.remove(symbol);
                    }
                    else if (!"E".equals(fields[1])) {
                        final String date = fields[1];
                        final String high = fields[2];
                        final String low = fields[3];
                        final String open = fields[4];
                        final String close = fields[5];
                        // Reply fields come as date, high, low, open, close, while RawBar takes
                        // the epoch day followed by open, high, low, close.
                        list.add(new RawBar(LocalDate.from(LookupClient.dateFormat.parse(date)).toEpochDay(), Double.parseDouble(open), Double.parseDouble(high), Double.parseDouble(low), Double.parseDouble(close)));
                    }
                }
                catch (Exception ex) {
                    throw new LineParseException(ex);
                }
            }
        }
    }
    
    /**
     * Exceptions thrown by the listener's onError are wrapped so they leave handleLine as
     * LineParseException.
     */
    private void reportError(final String s) throws LineParseException {
        try {
            this.listener.onError(s);
        }
        catch (Exception ex) {
            throw new LineParseException(ex);
        }
    }
}
