/*
 * Keeps a directory of .bml recordings whose names carry the instrument fields, alias, start and
 * end times and priority, and fills gaps in it from DxFeed or the BM server. A recording being
 * written is registered in tempFiles with end time Long.MAX_VALUE in its name. finishTempFile
 * renames it with the real end time and moves it to files, which stays sorted by start time. The
 * constructor first recovers unfinished files left on disk, then loads finished ones and drops
 * those past retention. The two lists are guarded by their own monitors, and initialize must run
 * before any path that touches serverConfig.
 */
package velox.bookmap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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

import org.apache.commons.io.FileUtils;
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
import velox.api.layer1.providers.data.DxFeedUtils.Exchange;
import velox.api.layer1.providers.data.DxFeedUtils.TimedBboEvent;
import velox.api.layer1.providers.data.DxFeedUtils.TimedDepthCandle;
import velox.api.layer1.providers.data.DxFeedUtils.TimedEvent;
import velox.api.layer1.providers.data.DxFeedUtils.TimedTradeCandle;
import velox.config.beans.BmServerDataDownloadConfig;

public class HistoricalDataStorage {
    /**
     * A gap no longer than this does not trigger a DxFeed import; see importMissingData.
     */
    private static final long TRADES_OFFSET_WINDOW = TimeUnit.MINUTES.toNanos(5);
    /**
     * Trades are requested from this far before the gap start, and the earlier ones are clamped to
     * the start on replay.
     */
    private static final long SHORT_WINDOW = TimeUnit.MINUTES.toNanos(1);
    /**
     * Each wait on a DxFeed future may take this long, so depth and trades together can wait twice
     * this.
     */
    private static final long DX_FEED_TIMEOUT = TimeUnit.MINUTES.toNanos(3);
    private static final long BM_SERVER_TIMEOUT = TimeUnit.MINUTES.toNanos(5);
    private static final long MIN_IMPORT_DURATION = TimeUnit.MINUTES.toNanos(1);

    /**
     * Chunk length handed to HistoricalDataImporter for BM server imports.
     */
    public static final long CHUNK_DURATION = TimeUnit.MINUTES.toNanos(60);
    /**
     * A finished recording is deleted once its end time is more than this before the current time.
     */
    public static final long RETENTION_PERIOD = TimeUnit.DAYS.toNanos(7);

    private File directory;
    /**
     * Recordings still being written; their end time is Long.MAX_VALUE.
     */
    private ArrayList<InstrumentRecording> tempFiles = new ArrayList<>();
    /**
     * Finished recordings, kept sorted by start time so computeMissingRange can walk them in
     * order.
     */
    private ArrayList<InstrumentRecording> files = new ArrayList<>();
    private BmServerDataDownloadConfig serverConfig;
    private String dxFeedUser;
    private Map<String, Integer> symbolIds;
    /**
     * Set by clearStorage while temp files are open; finishTempFile then performs the deferred
     * reset.
     */
    private volatile boolean resetPending;

    public HistoricalDataStorage(File directory) throws IOException {
        this(directory, NanoClock.currentTimeNanos());
    }

    public HistoricalDataStorage(File directory, long currentTime) throws IOException {
        // Every file name built by resolveFile and parseDataFile is resolved against this
        // canonical directory.
        this.directory = directory.getAbsoluteFile().getCanonicalFile();
        ensureDirectory(directory);
        // Recovery must come before loading, so that renamed recordings are picked up as finished
        // ones; loading skips any name still ending in Long.MAX_VALUE.
        recoverUnfinishedFiles();
        loadExistingFiles();
        removeExpiredFiles(currentTime);
    }

    private void loadExistingFiles() {
        synchronized (files) {
            for (String f: directory.list()) {
                if (f.endsWith(".bml")) {
                    InstrumentRecording instrumentRecording = parseDataFile(f);
                    if (instrumentRecording != null) {
                        // Unfinished recordings are left out, including those whose rename failed
                        // during recovery.
                        if (instrumentRecording.getEndTime() != Long.MAX_VALUE) {
                            files.add(instrumentRecording);
                        }
                    }
                }
            }
            sortFiles();
        }
    }
    
    public void sortFiles() {
    	synchronized (files) {
            files.sort((a, b) -> Long.compare(a.getStartTime(), b.getStartTime()));
    	}
	}

	/**
	 * Reads each unfinished recording to its last event and renames it with that time as its end;
	 * a file that cannot be read or holds no events is deleted.
	 */
	private synchronized void recoverUnfinishedFiles() {
        for (String f: directory.list()) {
            InstrumentRecording instrumentRecording = f.endsWith(".bml") ? parseDataFile(f) : null;

            if (instrumentRecording != null) {
                if (instrumentRecording.getEndTime() == Long.MAX_VALUE) {
                    long endTime = 0L;

                    try (RecordedFeedReader reader = new RecordedFeedReader(new ReaderListener() {
                    }, instrumentRecording.getRecordingFile(), null, null)) {
                        Long t;
                        try {
                            // endTime ends up as the time of the last record reached before the
                            // reader returns null or hits the end of the file.
                            while ((t = reader.getLastTime()) != null) {
                                endTime = t;
                                reader.processNextRecord();
                            }
                        } catch (EOFException e) {
                            // during reading from partially written file this may be thrown
                        }
                        // An empty file is handled like a read failure, so the catch below deletes
                        // it.
                        if (endTime == 0L) {
                            throw new IOException("No events in the file");
                        }
                    } catch (IOException | RecordingException | RuntimeException e) {
                        Log.warn("Failed to read data file " + f + " - deleting", e);
                        new File(directory, f).delete();
                    }

                    // Only the end time changes in the new name; if the rename fails, the file
                    // keeps its open-ended name and loadExistingFiles ignores it.
                    if (endTime != 0L) {
                        String newName = buildFileName(instrumentRecording.getInstrumentInfo(), instrumentRecording.getAlias(), instrumentRecording.getStartTime(), endTime, instrumentRecording.getPriority());

                        File newFile = new File(directory, newName);
                        if (!instrumentRecording.getRecordingFile().renameTo(newFile)) {
                            Log.error("Failed to rename " + instrumentRecording.getRecordingFile().getAbsolutePath() + " to " + newFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    public void removeExpiredFiles(long currentTime) {
        synchronized (files) {
            // Example: a recording ending at T expires once currentTime is later than T plus seven
            // days.
            Predicate<InstrumentRecording> isExpired = f -> f.getEndTime() + RETENTION_PERIOD < currentTime;
            // Files are deleted from disk first, then the same predicate drops them from the list.
            files.stream()
                    .filter(isExpired)
                    .map(InstrumentRecording::getRecordingFile)
                    .forEach(File::delete);
            files.removeIf(isExpired);
        }
    }

    public synchronized void ensureDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IOException("Failed to create library directory " + directory);
            }
        }
    }

    /**
     * Registers an open-ended recording and returns the path it should be written to; only a File
     * object is made here, nothing on disk.
     */
    public File createTempFile(InstrumentInfo instrumentInfo, String alias, long startTime, int priority) {
        instrumentInfo = normalizeInstrument(instrumentInfo);
        File file = resolveFile(instrumentInfo, alias, startTime, Long.MAX_VALUE, priority);
        InstrumentRecording instrumentRecording = new InstrumentRecording(instrumentInfo, alias, file, startTime, Long.MAX_VALUE, priority);

        synchronized (tempFiles) {
            tempFiles.add(instrumentRecording);
        }
        return file;
    }
    
    /**
     * Keeps the fields that go into file names short and tags the type with its provider, so names
     * and lookups use the same form; pips, multiplier and the depth flag pass through unchanged.
     */
    public InstrumentInfo normalizeInstrument(InstrumentInfo instrumentInfo) {
    	return new InstrumentInfo(
                shortenSymbol(instrumentInfo.symbol),
                shortenSymbol(instrumentInfo.exchange),
                shortenSymbol(appendProviderName(instrumentInfo.type)),
                instrumentInfo.pips,
                instrumentInfo.multiplier,
                shortenSymbol(instrumentInfo.fullName),
                instrumentInfo.isFullDepth);
    }

    private static String shortenSymbol(String str) {
        if (str == null) {
            return null;
        }
        // A string over 16 characters keeps its first 10 characters plus the base 36 hash of the
        // whole string, so the same input always maps to the same short form.
        if (str.length() > 16) {
            str = str.substring(0, 10) + Integer.toString(str.hashCode(), 36);
        }
        return str;
    }
    
    private static String appendProviderName(String str) {
        if (str == null) {
            return null;
        }
        // For a known provider type, the type becomes the suffix-free name plus "@" and the
        // provider's programmatic name; otherwise it is kept as is.
        ProviderType providerType = MultiplatformProvider.parseProviderType(str);
        if (providerType != ProviderType.UNKNOWN) {
            String provider = MultiplatformProvider.removeProviderSuffix(str);
        	return provider + "@" + providerType.getProgrammaticName();
        } else {
        	return str;
        }
    }

    public File resolveFile(InstrumentInfo instrumentInfo, String alias, long startTime, long endTime, int priority) {
        return new File(directory, buildFileName(instrumentInfo, alias, startTime, endTime, priority));
    }

    private String buildFileName(InstrumentInfo instrumentInfo, String alias, long startTime, long endTime, int priority) {
        // Fields are joined with NUL characters, each null replaced by the placeholder W, then
        // encoded as a file name. parseDataFile reads them back in this order, and a real value
        // equal to W reads back as null.
        return ThreadUtils.encodeFileName(ObjectUtils.firstNonNull(instrumentInfo.symbol, 'W') + "\0"
        		+ ObjectUtils.firstNonNull(instrumentInfo.exchange, 'W') + '\0'
                + ObjectUtils.firstNonNull(instrumentInfo.type, 'W') + '\0'
                + instrumentInfo.pips + '\0'
                + ObjectUtils.firstNonNull(alias, 'W') + '\0'
                + startTime + '\0'
                + endTime + '\0'
                + priority + ".bml");
    }

    private InstrumentRecording parseDataFile(String filename) {
        String decoded = ThreadUtils.decodeFileName(filename);
        InstrumentRecording instrumentRecording = null;
        try {
            // Drops the .bml suffix and splits on NUL into the eight fields written by
            // buildFileName; a name with too few fields or bad numbers is logged and yields null,
            // so callers skip it.
            String[] components = decoded.substring(0, decoded.length() - ".bml".length()).split("\0");
            String symbol = nullIfPlaceholder(components[0]);
            String exchange = nullIfPlaceholder(components[1]);
            String type = nullIfPlaceholder(components[2]);
            double pips = Double.parseDouble(components[3]);
            String alias = nullIfPlaceholder(components[4]);
            long startTime = Long.parseLong(components[5]);
            long endTime = Long.parseLong(components[6]);
            int priority = Integer.parseInt(components[7]);
            // Only the fields in the name are known, so multiplier is NaN, the full name is null
            // and full depth is false.
            InstrumentInfo instrumentInfo = new InstrumentInfo(symbol, exchange, type, pips, Double.NaN, null, false);
            File file = new File(directory, filename);

            instrumentRecording = new InstrumentRecording(instrumentInfo, alias, file, startTime, endTime, priority);
        } catch (Exception e) {
            Log.warn("Failed to decode file name " + filename, e);
        }
        return instrumentRecording;
    }
    
    private String nullIfPlaceholder(String str) {
        if (str.equals("W")) {
            return null;
        } else {
            return str;
        }
    }

    /**
     * Closes the recording matching the normalized instrument and the exact temp File, throwing
     * IllegalArgumentException when none is registered, and renames it with savedEventsTime as its
     * end.
     */
    public File finishTempFile(InstrumentInfo instrumentInfo, File tempFile, long savedEventsTime) {
    	InstrumentInfo normalizedInfo = normalizeInstrument(instrumentInfo);
    	InstrumentRecording instrumentRecording;
    	synchronized (tempFiles) {
            instrumentRecording = findTempFile(tempFiles, tempFile, normalizedInfo)
                    .orElseThrow(() -> new IllegalArgumentException("There is no temporary file for " + instrumentInfo));
            // The record is removed under the tempFiles lock before renaming, so a second finish
            // for the same file fails the lookup.
            tempFiles.remove(instrumentRecording);
        }
        instrumentRecording.setEndTime(savedEventsTime);
        File newFile = resolveFile(normalizedInfo, instrumentRecording.getAlias(), instrumentRecording.getStartTime(), instrumentRecording.getEndTime(), instrumentRecording.getPriority());
        // If the rename fails, the record keeps pointing at the old file.
        if (instrumentRecording.getRecordingFile().renameTo(newFile)) {
            instrumentRecording.setRecordingFile(newFile);
        }

        synchronized (files) {
            files.add(instrumentRecording);
            // This runs a deferred clearStorage: every finished file, this one included, is
            // deleted and the server config is reset. The flag stays set while other temp files
            // are open, so the next finish resets again.
            if (resetPending) {
                for (InstrumentRecording currentInstrumentRecording : files) {
                    currentInstrumentRecording.getRecordingFile().delete();
                }
                files.clear();
                serverConfig.reset();
                resetPending = !tempFiles.isEmpty();
            } else {
            	sortFiles();
            }
        }

        return newFile;
    }

	/**
	 * Pips and alias are not compared; the File must equal the one createTempFile returned.
	 */
	private static Optional<InstrumentRecording> findTempFile(List<InstrumentRecording> tempFiles, File file, InstrumentInfo info) {
        return tempFiles.stream()
                .filter(h -> Objects.equals(h.getInstrumentInfo().symbol, info.symbol))
                .filter(h -> Objects.equals(h.getInstrumentInfo().exchange, info.exchange))
                .filter(h -> Objects.equals(h.getInstrumentInfo().type, info.type))
                .filter(h -> Objects.equals(h.getRecordingFile(), file))
                .findFirst();
    }

    /**
     * Drops the recording whose absolute path matches and schedules the file for deletion at JVM
     * exit; a file not on disk is ignored.
     */
    public void forgetFile(File file) {
        if (file.exists()) {
            InstrumentRecording instrumentRecording = null;
            synchronized (files) {
                for (InstrumentRecording currentFile : files) {
                    if (currentFile.getRecordingFile().getAbsolutePath().equals(file.getAbsolutePath())) {
                        instrumentRecording = currentFile;
                        break;
                    }
                }
                if (instrumentRecording != null) {
                    files.remove(instrumentRecording);
                }
            }
            file.deleteOnExit();
        }
    }

    /**
     * Matches on normalized symbol, exchange and type, and anyPips and anyAlias drop the pips and
     * alias checks. The result is a new list in the start order of files, built by passing each
     * match to the InstrumentRecording constructor.
     */
    public synchronized List<InstrumentRecording> findFiles(InstrumentInfo instrumentInfo, String alias, boolean anyAlias, boolean anyPips) {
    	synchronized (files) {
    		InstrumentInfo normalizedInfo = normalizeInstrument(instrumentInfo);
            return files.stream()
                    .filter(h -> Objects.equals(h.getInstrumentInfo().symbol, normalizedInfo.symbol))
                    .filter(h -> Objects.equals(h.getInstrumentInfo().exchange, normalizedInfo.exchange))
                    .filter(h -> Objects.equals(h.getInstrumentInfo().type, normalizedInfo.type))
                    .filter(h -> anyPips || h.getInstrumentInfo().pips == normalizedInfo.pips)
                    .filter(h -> anyAlias || Objects.equals(h.getAlias(), alias))
                    .map(InstrumentRecording::new).collect(Collectors.toList());
    	}
    }

    public synchronized List<InstrumentRecording> findFilesFor(InstrumentInfo instrumentInfo, String alias) {
        return findFiles(instrumentInfo, alias, false, false);
    }

    /**
     * Trims the requested range by recordings that cover its edges. Example: wanted 0 to 100, with
     * recordings -10 to 30, 25 to 50 and 80 to 120. The forward walk moves the start to 30 then 50
     * and stops at 80; the backward walk by end moves the end to 80 and stops at 50, giving 50 to
     * 80. Holes inside the range are not split out.
     */
    private Pair<Long, Long> computeMissingRange(InstrumentInfo instrumentInfo, String alias, long startTime, long endTime) {
        List<InstrumentRecording> existingRecordings = findFilesFor(instrumentInfo, alias);

        long actualStart, actualEnd;
        if (!existingRecordings.isEmpty()) {
            // Recordings ending before the range cannot cover its start.
            existingRecordings.removeIf((InstrumentRecording g) -> g.getEndTime() < startTime);

            actualStart = startTime;
            // Relies on the ascending start order from findFilesFor, and stops at the first
            // recording that starts after the current start, since that leaves a gap.
            for (InstrumentRecording i: existingRecordings) {
                if (i.getStartTime() <= actualStart) {
                    actualStart = i.getEndTime();
                } else {
                    break;
                }
            }
            // The list is now ordered newest end first, so the end is pulled back through each
            // recording that reaches it.
            existingRecordings.sort((g, h) -> -Long.compare(g.getEndTime(), h.getEndTime()));
            actualEnd = endTime;
            for (InstrumentRecording i: existingRecordings) {
                if (i.getEndTime() >= actualEnd) {
                    actualEnd = i.getStartTime();
                } else {
                    break;
                }
            }
        } else {
            actualStart = startTime;
            actualEnd = endTime;
        }
        return new ImmutablePair<>(actualStart, actualEnd);
    }

    /**
     * Loads the part of the cachePeriod before startTime that no recording covers, matching any
     * alias; a cachePeriod of zero disables this.
     */
    public void importMissingData(InstrumentInfo instrumentInfo, long startTime, boolean whyItIsHere, long cachePeriod, HistoricalLoadCancel cancel, TimeoutFlag timeoutFlag, Set<Exchange> maintainedExchanges, boolean showSessionData) {
        if (cachePeriod == 0) {
            return;
        }

        Pair<Long, Long> missingRange = computeMissingRange(instrumentInfo, null, startTime - cachePeriod, startTime);

        // Example: a missing range of 4 minutes is skipped, since the gap must exceed
        // TRADES_OFFSET_WINDOW.
        if (missingRange.getLeft() < missingRange.getRight() - TRADES_OFFSET_WINDOW) {
            importDxFeedData(instrumentInfo, missingRange.getLeft(), missingRange.getRight(), whyItIsHere, cancel, timeoutFlag, maintainedExchanges, showSessionData);
        }
    }

    /**
     * Synchronized on the storage, so imports run one at a time and block the other synchronized
     * methods, such as findFiles, while they run.
     */
    private synchronized void importDxFeedData(InstrumentInfo instrumentInfo, long startTime, long endTime, boolean whyItIsHere, HistoricalLoadCancel cancel, TimeoutFlag timeoutFlag, Set<Exchange> maintainedExchanges, boolean showSessionData) {
        Log.info("Importing historical data from DxFeed for " + instrumentInfo.symbol + " from " + new Date(startTime / 1000000) + " to " + new Date(endTime / 1000000));

        ProviderType providerType = MultiplatformProvider.parseProviderType(instrumentInfo.type);
        String exchange = DxFeedUtils.getExchangeFor(instrumentInfo);
        final String symbol;
        final Double pips;
        // DxFeed instruments use their own symbol, or the exchange symbol when one is given. Other
        // instruments are mapped through SymbolsMapper, taking pips from the mapping for XTRADER
        // and TRANSACT.
        if (providerType.isDxFeed()) {
        	symbol = instrumentInfo instanceof ExchangeSymbols.ExchangeSymbolInfo ? ((ExchangeSymbols.ExchangeSymbolInfo)instrumentInfo).exchangeSymbol : instrumentInfo.symbol;
        	pips = instrumentInfo.pips;
        } else {
        	SymbolsMapper.SymbolInfo info = SymbolsMapper.getInstance().getSymbolInfoForProvider(providerType, instrumentInfo);
        	InstrumentCoreInfo dxInstrument = info == null ? null : info.perProviderMappings.get(ProviderType.DXFEED);
        	symbol = dxInstrument == null ? null : dxInstrument.symbol;
        	if (providerType == ProviderType.XTRADER || providerType == ProviderType.TRANSACT) {
        	    pips = info == null ? null : info.pips;
            } else {
        	    pips = instrumentInfo.pips;
            }
        }

        // No mapping, or a mapping without a DxFeed entry, ends the import here.
        if (symbol == null) {
            Log.info("No DxFeed mapping found for symbol " + instrumentInfo.symbol);
            return;
        }
        
        Log.info("DxFeed symbol " + symbol);

        try {
            List<TimedEvent> events = new ArrayList<>();
            HistoricalLoadCancel.Listener cancelListener = null;
            // There is one worker thread, so the trades download starts only after the depth
            // download finishes.
            ExecutorService executor = Executors.newFixedThreadPool(1);

            try {
                long currentTimeMillis = System.currentTimeMillis();

                Future<List<TimedEvent>> depthFuture = executor.submit(() -> DxFeedUtils.downloadDepth(exchange, symbol, pips, whyItIsHere, currentTimeMillis, startTime, endTime, symbolIds, dxFeedUser, maintainedExchanges, providerType, showSessionData));
                // Trades start SHORT_WINDOW before the range; any past endTime are cut off during
                // replay.
                Future<List<TimedEvent>> tradesFuture = executor.submit(() -> DxFeedUtils.downloadTrades(exchange, symbol, pips, startTime - SHORT_WINDOW, whyItIsHere, currentTimeMillis, maintainedExchanges, providerType, showSessionData));

                // Cancelling through the token cancels both futures, so the get calls throw
                // CancellationException.
                cancelListener = () -> {
                    Log.info("Cancelling DxFeed depth & trades downloading");
                    depthFuture.cancel(true);
                    tradesFuture.cancel(true);
                };
                cancel.addListener(cancelListener);

                try {
                    events.addAll(depthFuture.get(DX_FEED_TIMEOUT, TimeUnit.NANOSECONDS));
                    events.addAll(tradesFuture.get(DX_FEED_TIMEOUT, TimeUnit.NANOSECONDS));
                } catch (CancellationException e) {
                    Log.info("DxFeed depth & trades loading cancelled");
                } catch (TimeoutException e) {
                    Log.info("DX_IMPORT_TIMEOUT timed out");
                    timeoutFlag.timedOut = true;
                    // Rethrown so the outer catch logs it; the finally block first shuts the
                    // worker down.
                    throw e;
                }

            } finally {
                // shutdownNow interrupts a download still running, and the listener is removed so
                // a later cancel does not touch these futures.
                executor.shutdownNow();
                if (cancelListener != null) {
                    cancel.removeListener(cancelListener);
                }
            }

            // After a cancellation nothing is written, even if some events arrived.
            if (cancel.isCancelled()) {
                return;
            }

            // List.sort is stable, so reversing first puts events with the same time in the
            // reverse of download order, with trades before depth.
            Collections.reverse(events);
            events.sort((a, b) -> Long.compare(a.getTime(), b.getTime()));

            // The manual clock reports the DxFeed source and is advanced to each event's time, so
            // the relay stamps events with their own time.
            ManualClock clock = new ManualClock() {
                @Override
                public String getSource() {
                    return DxFeedProvider.sourceName();
                }
            };
            clock.setCurrentTime(startTime);

            try (HistoryRecordingRelay relay = new HistoryRecordingRelay(clock, this, 10, false)) {
                relay.onInstrumentAdded(instrumentInfo.symbol, instrumentInfo);
                for (TimedEvent e: events) {
                    long t = e.getTime();
                    // Events are sorted, so every later one is past endTime too.
                    if (t > endTime) {
                        break;
                    }
                    // Early trades fetched within SHORT_WINDOW are stamped at startTime instead.
                    if (t < startTime) {
                        t = startTime;
                    }
                    clock.setCurrentTime(t);
                    if (e instanceof TimedDepthCandle) {
                        TimedDepthCandle quote = (TimedDepthCandle) e;
                        relay.onDepth(instrumentInfo.symbol, quote.isBid, quote.price, quote.size);
                    } else if (e instanceof TimedTradeCandle) {
                        TimedTradeCandle trade = (TimedTradeCandle) e;
                        relay.onTrade(instrumentInfo.symbol, trade.price, trade.size, trade.info);
                    } else {
                        // Any event that is neither depth nor trade is handled as BBO and
                        // forwarded as a serialized user message.
                        TimedBboEvent bbo = (TimedBboEvent) e;
                        DxFeedBboEvent bboEvent = new DxFeedBboEvent(bbo.alias, bbo.isBid, bbo.price, bbo.size, bbo.providerType);
                        relay.onUserMessage(new BboUserMessage("DXFEED_BBO_EVENT.1", SerializationUtils.serialize(bboEvent)));
                    }
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.warn("DxFeed import failed ", e);
        }
        Log.info("Import complete for " + instrumentInfo.symbol);
    }

    /**
     * Stores the config and resets it when config-version.conf is missing or holds another
     * version, then writes the current version; an I/O failure is rethrown unchecked.
     */
    public void initialize(BmServerDataDownloadConfig serverConfig) {
        this.serverConfig = serverConfig;

        File versionStamp = new File(directory, "config-version.conf");
        try {
            Charset utf8 = Charset.forName("UTF-8");
            if (!versionStamp.exists() || !serverConfig.getVersion().equals(FileUtils.readFileToString(versionStamp, utf8))) {
                Log.warn("Historical data version mismatch - resetting information about stored files");
                serverConfig.reset();
                FileUtils.writeStringToFile(versionStamp, serverConfig.getVersion(), utf8);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * These values are read by the DxFeed depth download.
     */
    public void setSymbolMapping(Map<String, Integer> symbolIds, String dxFeedUser) {
        this.symbolIds = symbolIds;
        this.dxFeedUser = dxFeedUser;
    }

    /**
     * Imports duration nanoseconds ending at endTime from the BM server on a worker thread,
     * waiting at most BM_SERVER_TIMEOUT; durations of one minute or less are ignored.
     */
    public void importFromBmServer(String alias, InstrumentInfo instrumentInfo, String bmServerAlias, long endTime, long duration, ProviderType providerType, HistoricalLoadCancel cancel, TimeoutFlag timeoutFlag) {
        if (duration > MIN_IMPORT_DURATION) {
            long startTime = endTime - duration;
            Log.info("Requesting data for " + instrumentInfo + " from BM server t0=" + new Date(startTime / 1000_000));
            ExecutorService executor = Executors.newFixedThreadPool(1);
            try {
                // If initialize was not called, this throws NullPointerException, which the
                // catches below do not handle, so it leaves the method after the finally block
                // shuts the worker down.
                Objects.requireNonNull(serverConfig, "BmServerDataDownloadConfig was not initialized before data loading started");
                HistoricalDataImporter importer = new HistoricalDataImporter(this, alias, directory, CHUNK_DURATION, 5);
                Future<?> task = executor.submit(() -> {
                    try {
                        importer.importData(instrumentInfo, startTime, endTime, endTime, providerType, cancel, serverConfig);
                    } catch (IOException e) {
                        Log.warn("Failed to import data from bm server for " + instrumentInfo, e);
                    }
                });
                // On timeout the flag is set and the finally block interrupts the import.
                task.get(BM_SERVER_TIMEOUT, TimeUnit.NANOSECONDS);
            } catch (ExecutionException | InterruptedException e) {
                Log.warn("Failed to import data from bm server for " + instrumentInfo, e);
            } catch (TimeoutException e) {
                Log.warn("Bm server timeout, failed to import data from bm server for " + instrumentInfo, e);
                timeoutFlag.timedOut = true;
            } finally {
                executor.shutdownNow();
            }
            Log.info("Data download/resampling complete for " + instrumentInfo + " from BM server t0=" + new Date(startTime / 1000_000));
        } else {
            Log.info("Ignoring import interval: " + duration + ", too small");
        }
    }

    /**
     * With no recording open, this deletes all finished files and resets the server config at
     * once; otherwise finishTempFile does it later.
     */
    public void clearStorage() {
        if (tempFiles.isEmpty()) {
            synchronized (files) {
                for (InstrumentRecording instrumentRecording : files) {
                    instrumentRecording.getRecordingFile().delete();
                }
                files.clear();
                serverConfig.reset();
            }
        } else {
            resetPending = true;
        }
    }

}
