package velox.bookmap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.InstrumentCoreInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.messages.DxFeedBboEvent;
import velox.api.layer1.providers.data.DxFeedUtils;
import velox.config.beans.BmServerDataDownloadConfig;

/**
 * Keeps track of the history recordings stored in a library directory.
 * <p>This class supports concurrent data import/recording as well as retrieving of parsed
 * recordings.</p>
 */
public final class HistoricalDataLibrary {

    static final long cleanupInterval = TimeUnit.MINUTES.toNanos(5);

    /**
     * Trades are requested from t0 minus this; the earlier trades are recorded with time t0.
     */
    private static final long tradesLookback = TimeUnit.MINUTES.toNanos(1);

    /**
     * Maximum time to wait for {@link DxFeedUtils.TimedEvent} request
     * (both depth and trades) to finish
     */
    private static final long dxFeedTimeoutNanos = TimeUnit.MINUTES.toNanos(3);

    /**
     * Maximum time to wait for {@link RecordingDownloader} to finish downloading
     */
    private static final long bmTimeoutNanos = TimeUnit.MINUTES.toNanos(5);

    /**
     * Minimal interval of a recording loading request.
     * Loading intervals not longer than this value will be ignored.
     */
    private static final long minImportInterval = TimeUnit.MINUTES.toNanos(1);

    /**
     * Request timeout handed to RecordingDownloader; the caller's wait is bounded separately by
     * bmTimeoutNanos.
     */
    private static long bmRequestTimeoutNanos = TimeUnit.MINUTES.toNanos(60);

    /**
     * Time the files are kept for
     */
    public static final long fileRetentionNanos = TimeUnit.DAYS.toNanos(7);

    /**
     * Path to a library directory
     */
    public File libraryDir;

    /**
     * Current non-finished recordings
     */
    public ArrayList<InstrumentRecording> tempFiles = new ArrayList<>();

    /**
     * Current committed files
     * Access is synchronized on self
     */
    public ArrayList<InstrumentRecording> files = new ArrayList<>();

    /**
     * Current {@link BmServerDataDownloadConfig}
     */
    public BmServerDataDownloadConfig bmServerConfig;

    /**
     * Current DXFeed endpoint
     */
    public String dxFeedEndpoint;

    /**
     * Current DXFeed settings
     */
    public Map<String, Integer> dxFeedSettings;

    /**
     * When raised, all committed files are deleted on the next commit
     */
    public volatile boolean needsCleanup;

    public HistoricalDataLibrary(File libraryDir) throws IOException {
        // Expiry of existing recordings is measured against the clock at construction.
        this(libraryDir, NanoClock.currentTimeNanos());
    }

    private HistoricalDataLibrary(File libraryDir, long currentTime) throws IOException {
        this.libraryDir = libraryDir.getAbsoluteFile().getCanonicalFile();
        // Order matters: the directory must exist before it is listed, and broken recordings are
        // renamed before loading so they are picked up with their real end time.
        ensureDirectory(libraryDir);
        recoverBrokenFiles();
        loadExistingFiles();

        // remove expired files
        synchronized (files) {
            // A recording expires once its end time is more than fileRetentionNanos in the past,
            // e.g. ended 8 days ago with 7-day retention.
            Predicate<InstrumentRecording> expired = rec -> rec.getEndTime() + fileRetentionNanos < currentTime;
            // Files are deleted from disk before removeIf drops their records; a failed delete
            // leaves the file on disk but out of the list.
            files.stream().filter(expired).map(InstrumentRecording::getFile).forEach(File::delete);
            files.removeIf(expired);
        }
    }

    @SneakyThrows
    @SuppressWarnings("PMD.PrematureDeclaration")
    private synchronized void recoverBrokenFiles() {
        String[] names = libraryDir.list();
        for (String name : names) {
            InstrumentRecording rec = name.endsWith(".bml") ? parseFileName(name) : null;
            // An end time of Long.MAX_VALUE marks a recording started by createTempFile but never
            // committed.
            if (rec != null && rec.getEndTime() == Long.MAX_VALUE) { // broken file
                long lastTimestamp = 0;
                // With a no-op listener the records are only stepped through to find the last
                // timestamp.
                try (BookmapL1FileReader reader = new BookmapL1FileReader(new NoOpLayer1Listener() {
                }, rec.getFile(), null, null)) {
                    Long timeMs;
                    try {
                        // The last timestamp read before null or EOF becomes the end time in the
                        // new name.
                        while ((timeMs = reader.getTimestamp()) != null) {
                            lastTimestamp = timeMs;
                            reader.readNextRecord();
                        }
                    } catch (EOFException e) {
                        // expected condition
                    }
                    // No readable record is treated as corrupt, so the catch below deletes the
                    // file.
                    if (lastTimestamp == 0) { // empty file?
                        throw new IOException("No events in the file");
                    }
                } catch (IOException | StreamFormatException | ArrayIndexOutOfBoundsException ex) {
                    // empty or corrupt file
                    Log.warn("Failed to read data file " + name + " - deleting", ex);
                    new File(libraryDir, name).delete();
                }

                if (lastTimestamp != 0) {
                    // rename to set the actual end timestamp
                    File updatedName = new File(libraryDir, buildFileName(rec.instrumentInfo, rec.alias,
                            rec.startTime, lastTimestamp, rec.priority));
                    // If the rename fails the name keeps the Long.MAX_VALUE end, so the file is
                    // not loaded now and is tried again on the next construction.
                    if (!rec.getFile().renameTo(updatedName)) {
                        Log.error("Failed to rename " + rec.getFile().getAbsolutePath() + " to " + updatedName.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Populates {@link #files} from the existing directory
     */
    private void loadExistingFiles() {
        synchronized (files) {
            String[] names = libraryDir.list();
            for (String name : names) {
                InstrumentRecording file;
                if (name.endsWith(".bml")) {
                    file = parseFileName(name);
                    // Skips names that failed to parse (null) and recordings still marked
                    // unfinished.
                    if (file != null && file.getEndTime() != Long.MAX_VALUE) {
                        files.add(file);
                    }
                }
            }
            // getFiles and getCoverage rely on ascending start time.
            sortByStartTime();
        }
    }

    private void sortByStartTime() {
        synchronized (files) {
            // Ties keep their current order, since List.sort is stable.
            files.sort((o1, o2) -> {
                return Long.compare(o1.startTime, o2.startTime);
            });
        }
    }

    /**
     * mkdir creates only the last path element, so the parent directory must already exist.
     */
    private synchronized void ensureDirectory(File libraryDir) throws IOException {
        if (libraryDir.exists()) {
            return;
        } else if (!libraryDir.mkdir()) {
            throw new IOException("Failed to create library directory");
        }
    }

    /**
     * @return temporary file, according to the name provided
     */
    @SuppressWarnings("PMD.NonThreadSafeSingleton")
    public final File createTempFile(InstrumentInfo info, String alias, long startTime, int priority) {
        // Normalized here so the record matches the normalized lookup in commitTempFile.
        info = normalizeInfo(info);

        File file = fileFor(info,
                alias,
                startTime,
                Long.MAX_VALUE, // to be replaced with an actual end timestamp when recording is finished
                priority);
        InstrumentRecording rec = new InstrumentRecording(
                info,
                alias, file,
                startTime,
                Long.MAX_VALUE,
                priority);
        // tempFiles is guarded by its own monitor, separate from files.
        synchronized (tempFiles) {
            tempFiles.add(rec);
        }
        return file;
    }

    /**
     * Produces the key form stored in file names: long fields are shortened, and a type with a
     * recognized provider is rewritten as stripped type + "@" + programmatic provider name.
     */
    private static InstrumentInfo normalizeInfo(InstrumentInfo info) {
        String symbol = shortenKey(info.symbol);
        String exchange = shortenKey(info.exchange);
        String type = info.type;
        if (type != null) {
            ProviderType providerType = MultiplatformProvider.parseProviderType(type);
            if (providerType != ProviderType.UNKNOWN) {
                String stripped = MultiplatformProvider.stripProviderSuffix(type);
                type = stripped + "@" + providerType.getProgrammaticName();
            }
        }
        type = shortenKey(type);

        return new InstrumentInfo(symbol, exchange, type, info.pips, info.multiplier, shortenKey(info.fullName), info.isFullDepth);
    }

    private static String shortenKey(String key) {
        if (key == null) return null;

        // include the hashcode into the key keeping it short
        if (key.length() > 16) {
            // E.g. a 20-character key becomes its first 10 characters plus the base-36 hash, up to
            // 17 characters with a minus sign. Apply to raw values only, since a 17-character
            // result would be shortened again.
            key = key.substring(0, 10) + Integer.toString(key.hashCode(), 36);
        }
        return key;
    }

    /**
     * Builds a file name for the recording about an instrument
     */
    private File fileFor(InstrumentInfo instrumentInfo, String alias,
                         long startTime, long endTime, int priority) {
        String name = buildFileName(instrumentInfo, alias, startTime, endTime, priority);
        return new File(libraryDir, name);
    }

    /**
     * Builds a file name, according to the info and alias provided.
     * <p>Fields are joined with \0, a null field is written as 'W'.
     */
    private static String buildFileName(InstrumentInfo info, String alias, long startTime, long endTime, int priority) {

        // Because 'W' stands for null, a field that really equals "W" reads back as null.
        Object symbol = ObjectUtils.firstNonNull(info.symbol, 'W'); // 'W' is a placeholder for null
        Object exchange = ObjectUtils.firstNonNull(info.exchange, 'W');
        Object type = ObjectUtils.firstNonNull(info.type, 'W');
        double pips = info.pips;
        // A field containing \0 would shift the parts in parseFileName and break parsing.
        String prefix = symbol + "\0" + exchange + "\0" + type + "\0" + pips + "\0" + ObjectUtils.firstNonNull(alias, 'W');

        String name = prefix + "\0" + startTime + "\0" + endTime + "\0" + priority + ".bml";

        // parseFileName reverses this with decodeFileName, so the two must stay paired.
        String s = ThreadUtils.encodeFileName(name);

        return s;
    }

    /**
     * Parses the given file name and constructs a record on the data being recorded.
     *
     * @see #buildFileName(InstrumentInfo, String, long, long, int)
     */
    private InstrumentRecording parseFileName(String name) {
        // file names are stored encoded, see buildFileName
        String decoded = ThreadUtils.decodeFileName(name);

        InstrumentRecording result = null;
        try {
            String stripedExt = decoded.substring(0, decoded.length() - ".bml".length());
            // Fewer than eight parts throws and lands in the catch below, giving null.
            String[] parts = stripedExt.split("\0");

            String symbol = unwrapPlaceholder(parts[0]);
            String exchange = unwrapPlaceholder(parts[1]);
            String type = unwrapPlaceholder(parts[2]);
            double pips = Double.parseDouble(parts[3]);
            String alias = unwrapPlaceholder(parts[4]);
            long timestamp = Long.parseLong(parts[5]);
            long endTime = Long.parseLong(parts[6]);
            int priority = Integer.parseInt(parts[7]);

            // Only what the name stores comes back: multiplier is NaN, full name null and
            // isFullDepth false.
            InstrumentInfo instrument = new InstrumentInfo(symbol, exchange, type, pips,
                    Double.NaN,
                    null,
                    false);

            // Uses the undecoded name, which is the actual name on disk.
            File file = new File(libraryDir, name);

            result = new InstrumentRecording(instrument, alias, file, timestamp, endTime, priority);
        } catch (Exception ex) {
            // Callers treat the null result as not a recording and skip the file.
            Log.warn("Failed to decode file name " + name, ex);
        }

        return result;
    }

    private static String unwrapPlaceholder(final String value) {
        if (value.equals("W")) {
            return null;
        }
        return value;

    }

    /**
     * Finalizes the temp file.
     *
     * @param endTime End time of the file.
     * @return Renamed file
     */
    public final File commitTempFile(InstrumentInfo info, File file, long endTime) {
        // Lookup compares normalized fields and the exact File, so the caller must pass the File
        // returned by createTempFile.
        InstrumentInfo normalized = normalizeInfo(info);
        InstrumentRecording rec = null;
        synchronized (tempFiles) {
            // find the file among the tempFiles
            rec = tempFiles.stream()
                    .filter(r -> Objects.equals(r.instrumentInfo.symbol, normalized.symbol))
                    .filter(r -> Objects.equals(r.instrumentInfo.exchange, normalized.exchange))
                    .filter(r -> Objects.equals(r.instrumentInfo.type, normalized.type))
                    .filter(r -> Objects.equals(r.getFile(), file))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("There is no temporary file for " + info));

            // Removed before the rename, so the same temp file cannot be committed twice.
            tempFiles.remove(rec);
        }
        rec.endTime = endTime;
        File committedFile = fileFor(normalized, rec.alias, rec.startTime, rec.getEndTime(), rec.priority);
        // If the rename fails rec keeps pointing at the temporary file.
        boolean renamed = rec.getFile().renameTo(committedFile);
        if (renamed) {
            // update file in the stored instance
            rec.file = committedFile;
        }

        synchronized (files) {
            files.add(rec);
            // This class acts on the flag only at commit; raised while no recording is in
            // progress, it waits for the next commit.
            if (needsCleanup) {
                // delete all the files, including the one we have just added into the list
                files.forEach(r -> {
                    r.getFile().delete();
                });
                files.clear();
                needsCleanup = !tempFiles.isEmpty(); // keep the flag while temp files remain
            } else {
                sortByStartTime();
            }
        }

        return committedFile;
    }

    /**
     * @return copies of the committed recordings that match the instrument and alias
     */
    private synchronized List<InstrumentRecording> findFiles(InstrumentInfo instrumentInfo,
                                                             String alias,
                                                             final boolean includeInactive,
                                                             final boolean skipClone) {

        // Runs under both this instance's monitor and files. skipClone returns the stored
        // instances and also drops the pips check; includeInactive drops the alias check.
        synchronized (files) {
            InstrumentInfo normalized = normalizeInfo(instrumentInfo);

            return files.stream()
                    .filter(r -> Objects.equals(r.instrumentInfo.symbol, normalized.symbol))
                    .filter(r -> Objects.equals(r.instrumentInfo.exchange, normalized.exchange))
                    .filter(r -> Objects.equals(r.instrumentInfo.type, normalized.type))
                    .filter(r -> skipClone || r.instrumentInfo.pips == normalized.pips)
                    .filter(r -> includeInactive || Objects.equals(r.alias, alias))
                    .map((InstrumentRecording rec) -> skipClone ? rec :
                            new InstrumentRecording(rec)) // copy, so the stored instances are not shared
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns the existing files data, sorted by start time ↑
     * <p>nb! although the actual underlying array {@link #files} is sorted,
     * it can change anytime. Use this method to get the properly
     * sorted and synchronized files collection.
     *
     * @return New list
     */
    public synchronized final List<InstrumentRecording> getFiles(InstrumentInfo instrumentInfo,
                                                                 String alias) {
        // Only records matching alias and pips, as copies, so callers may sort or prune the list.
        return findFiles(instrumentInfo, alias, false, false);
    }

    /**
     * @param from           Time offset to start the coverage from
     * @param to             Time offset to end the coverage to
     * @return Earliest time, offset of which guarantees that there is a recording
     * that covers data from the supplied from &rarr; earliestTime
     * latestTime &larr; for the data from latestTime &rarr; to
     */
    Pair<Long, Long> getCoverage(InstrumentInfo instrumentInfo, String alias, long from, long to) {
        // Example: recordings [0,10], [5,20], [30,40] with from=3, to=35 give (20, 30): 3 to 20
        // and 30 to 35 are covered. With no matching recording the result is (from, to).
        List<InstrumentRecording> list;
        long earliestTime, latestTime;

        if ((list = getFiles(instrumentInfo, alias)).isEmpty()) {
            return new ImmutablePair<>(from, to);
        }
        // Recordings ending before from cannot cover any part of the range.
        list.removeIf((InstrumentRecording r) -> r.getEndTime() < from);

        earliestTime = from;
        for (InstrumentRecording file : list) { // sorted by time, inc
            // Walks forward while each recording starts no later than the covered point, extending
            // that point to its end.
            if (file.startTime <= earliestTime) {
                earliestTime = file.getEndTime();
            } else {
                break;
            }
        }

        latestTime = to;
        // The list is a copy, so re-sorting here leaves files untouched.
        list.sort((o1, o2) -> -Long.compare(o1.getEndTime(), o2.getEndTime())); // time, dec
        for (InstrumentRecording file : list) { // sorted by end time, desc
            if (file.getEndTime() >= latestTime) {
                latestTime = file.startTime;
            } else {
                break;
            }
        }
        return new ImmutablePair<>(earliestTime, latestTime);
    }

    /**
     * Starts import process of the historical data, recorded into DxFeed for the given info/time interval
     */
    @SneakyThrows
    synchronized void importDxFeedHistory(final InstrumentInfo info,
                                          final long t0,
                                          final long t1,
                                          final boolean   needsCleanup,
                                          final HistoricalLoadState loadState,
                                          final MutableFlag dxFeedTimeoutException,
                                          Set<DxFeedUtils.Exchange> preferredVenues,
                                          final boolean loadAggregatedData) {
        // The method holds this instance's monitor for the whole download, so getFiles and
        // findFiles on other threads wait until it returns. Times are nanoseconds; dividing by 1e6
        // gives the milliseconds Date expects.
        Log.info("Importing historical data from DxFeed for " + info.symbol + " from "
                + new Date(t0 / 1000000L) + " to " + new Date(t1 / 1000000L));
        ProviderType providerType = MultiplatformProvider.parseProviderType(info.type);

        final String depthFeedPrefix = DxFeedUtils.getExchangeFor(info);
        final String dxSymbol;
        final Double pips;

        if (providerType.isDxFeed()) {
            dxSymbol = info.symbol;
            pips = info.pips;
        } else {
            SymbolsMapper.SymbolInfo symbolInfo = SymbolsMapper.getInstance().findSymbolForProvider(providerType, info);

            InstrumentCoreInfo dxFeedInfo = Optional.ofNullable(symbolInfo)
                    .map(si -> si.perProviderMappings.get(ProviderType.DXFEED))
                    .orElse(null);
            dxSymbol = Optional.ofNullable(dxFeedInfo)
                    .map(dfi -> dfi.symbol).orElse(null);
            // For these providers pips come from the symbol mapping rather than the instrument.
            if (providerType == ProviderType.XTRADER || providerType == ProviderType.TRANSACT) {
                pips = Optional.ofNullable(symbolInfo)
                        .map(si -> si.pips)
                        .orElse(null);
            } else {
                pips = info.pips;
            }
        }

        // No DxFeed symbol: nothing is downloaded or recorded, and the timeout flag stays unset.
        if (dxSymbol == null) {
            Log.info("No DxFeed mapping found for symbol " + info.symbol);
            return;
        }

        Log.info("DxFeed symbol " + dxSymbol);
        try {
            List<DxFeedUtils.TimedEvent> timedEvents = new ArrayList<>();

            // Request both Depth, Trades & BBO.

            HistoricalLoadState.CancelListener cancelListener = null;
            // One thread: trades start only after depth finishes, and each get waits up to
            // dxFeedTimeoutNanos, so the total wait can reach twice that. shutdownNow in finally
            // interrupts a download still running.
            ExecutorService executor = Executors.newFixedThreadPool(1);

            try {
                long noFireTime = System.currentTimeMillis();

                Future<List<DxFeedUtils.TimedEvent>> depthHistory = executor.submit(
                        () -> DxFeedUtils.downloadDepth(depthFeedPrefix, dxSymbol,
                                pips,
                                needsCleanup,
                                noFireTime,
                                t0, t1,
                                dxFeedSettings, dxFeedEndpoint,
                                preferredVenues, providerType,
                                loadAggregatedData));
                Future<List<DxFeedUtils.TimedEvent>> tradesHistory = executor.submit(
                        () -> DxFeedUtils.downloadTrades(depthFeedPrefix, dxSymbol,
                                pips,
                                t0 - tradesLookback,
                                needsCleanup,
                                noFireTime,
                                preferredVenues, providerType,
                                loadAggregatedData));

                // Registered only after both tasks are submitted; cancelling interrupts them
                // through their futures.
                cancelListener = () -> {
                    Log.info("Cancelling DxFeed depth & trades downloading");
                    depthHistory.cancel(true);
                    tradesHistory.cancel(true);
                };
                synchronized (loadState.cancelListeners) {
                    loadState.cancelListeners.add(cancelListener);
                }

                try {
                    timedEvents.addAll(depthHistory.get(dxFeedTimeoutNanos, TimeUnit.NANOSECONDS));
                    timedEvents.addAll(tradesHistory.get(dxFeedTimeoutNanos, TimeUnit.NANOSECONDS));
                } catch (CancellationException ex) {
                    // Execution continues past here; recording is skipped only if
                    // loadState.cancelled is set.
                    Log.info("DxFeed depth & trades loading cancelled");
                } catch (TimeoutException exc) {
                    Log.info("DX_IMPORT_TIMEOUT timed out");
                    // The flag is how callers learn of the timeout; the rethrown exception is only
                    // logged by the outer catch.
                    dxFeedTimeoutException.flag = true;
                    throw exc;
                }

            } finally {
                // remove the listener once loading is over
                executor.shutdownNow();
                if (cancelListener != null) {
                    loadState.removeCancelListener(cancelListener);
                }
            }

            if (loadState.cancelled) {
                return;
            }

            // List.sort() is stable, so events with equal time keep their reversed order
            Collections.reverse(timedEvents);
            // Example: depth [d1@5, d2@5] then trades [t1@5] become [t1, d2, d1], so at equal time
            // trades come first.
            timedEvents.sort((o1, o2) -> Long.compare(o1.getTime(), o2.getTime()) );

            DataSource ds = new DataSource() {
                @Override
                public final String getSource() {
                    return DxFeedProvider.sourceName();
                }
            };

            // Set before onInstrumentAdded so the instrument is added at t0.
            ds.time = t0;

            try (HistoryRecorder recorder = new HistoryRecorder(ds, this, 10, false)) {

                recorder.onInstrumentAdded(info.symbol, info);
                Iterator<DxFeedUtils.TimedEvent> iterator = timedEvents.iterator();
                DxFeedUtils.TimedEvent event;
                // Events are sorted, so the first one after t1 ends the loop.
                while (iterator.hasNext() && (event = iterator.next()).getTime() <= t1) {
                    long actualTime = event.getTime();
                    // Earlier events, including the trade lookback, are stamped t0.
                    if (actualTime < t0) {
                        actualTime = t0;
                    }
                    ds.time = actualTime;
                    if (event instanceof DxFeedUtils.TimedDepthCandle) {
                        DxFeedUtils.TimedDepthCandle candle = (DxFeedUtils.TimedDepthCandle) event;
                        recorder.onDepth(info.symbol, candle.isBid, candle.price, candle.size);
                    } else if (event instanceof DxFeedUtils.TimedTradeCandle) {
                        DxFeedUtils.TimedTradeCandle candle = (DxFeedUtils.TimedTradeCandle) event;
                        recorder.onTrade(info.symbol, candle.price, candle.size, candle.tradeInfo);
                    } else {
                        // Anything that is neither depth nor trade must be a TimedBboEvent, or the
                        // cast throws.
                        DxFeedUtils.TimedBboEvent timedBboEvent = (DxFeedUtils.TimedBboEvent) event;
                        DxFeedBboEvent bboEvent = new DxFeedBboEvent(
                                timedBboEvent.alias,
                                timedBboEvent.isBid,
                                timedBboEvent.price,
                                timedBboEvent.size,
                                timedBboEvent.providerType);
                        // BBO updates are stored as serialized user messages under this tag;
                        // readers must use the same tag.
                        recorder.onUserMessage(new RawPayload("DXFEED_BBO_EVENT.1", SerializationUtils.serialize(bboEvent)));
                    }
                }
            }

        } catch (InterruptedException | ExecutionException | TimeoutException exc) {
            // Failures are logged, not rethrown; the completion line below is logged either way.
            Log.warn("DxFeed import failed ", exc);
        }
        Log.info("Import complete for " + info.symbol);
    }

    /**
     * Imports server history for the given interval. The download runs in a
     * separate thread, the calling thread is blocked until it finishes or times out.
     *
     * @param guiAlias         Alias passed to the downloader
     * @param info             InstrumentInfo to import the history for
     * @param requestStartTime startTime of the request
     * @param delta            Period of request
     * @param providerType     Provider type to import history from
     */
    public final void importBmServerHistory(String guiAlias,
                                            InstrumentInfo info,
                                            long requestStartTime,
                                            long delta,
                                            ProviderType providerType,
                                            HistoricalLoadState loadState,
                                            MutableFlag isTimeoutException) {
        // An interval of exactly minImportInterval is ignored too.
        if (delta <= minImportInterval) {
            Log.info("Ignoring import interval: " + delta + ", too small");
            return;
        }
        // Imports the delta before requestStartTime, e.g. start 10 min, delta 5 min gives t0=5
        // min, t1=10 min.
        long t0 = requestStartTime - delta;
        long t1 = requestStartTime;

        Log.info("Requesting data for " + info + " from BM server t0=" + new Date(t0 / 1000000L));

        ExecutorService executor = Executors.newFixedThreadPool(1);
        try {
            // A missing config throws NullPointerException to the caller; finally still shuts the
            // executor down.
            Objects.requireNonNull(bmServerConfig,
                    "BmServerDataDownloadConfig was not initialized before data loading started");
            RecordingDownloader downloader = new RecordingDownloader(this,
                    guiAlias, libraryDir, bmRequestTimeoutNanos, 5);
            // IOException is handled inside the task, so get fails only on runtime errors,
            // interruption or timeout.
            Future<?> downloaderFuture = executor.submit(() -> {
                try {
                    downloader.download(info, t0, t1, loadState, bmServerConfig);
                } catch (IOException ex) {
                    Log.warn("Failed to import data from bm server for " + info, ex);
                }
            });
            // Waits at most bmTimeoutNanos; on timeout the flag is raised and shutdownNow
            // interrupts the download.
            downloaderFuture.get(bmTimeoutNanos, TimeUnit.NANOSECONDS);
        } catch (ExecutionException | InterruptedException ex) {
            Log.warn("Failed to import data from bm server for " + info, ex);
        } catch (TimeoutException exc) {
            Log.warn("Bm server timeout, failed to import data from bm server for " + info, exc);
            isTimeoutException.flag = true;
        } finally {
            executor.shutdownNow();
        }

        Log.info("Data download/resampling complete for " + info + " from BM server t0=" + new Date(t0 / 1000000L));
    }

}
