/*
 * Downloads one instrument's market data from a server and feeds it into the local history
 * storage. importData first streams the realtime file, whose X-File-Start header gives the time it
 * starts at. It then fetches each not-yet-downloaded interval between the granularity-aligned
 * start and that time as a tar archive. Every stream is copied to a temp file and replayed through
 * a relay chain: ReplayTimeRelay, ScaledInstrumentRelay, DuplicateDepthFilter and
 * HistoryRecordingRelay, which is given the storage and a callback for each file it creates. Files
 * created since the last completed interval are passed to forgetFile if loading is cancelled.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.BoundedInputStream;
import org.apache.commons.io.FileUtils;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.utils.OrderBook;
import velox.config.beans.BmServerDataDownloadConfig;

public class HistoricalDataImporter {
    /**
     * Temp import files older than this are deleted by cleanupStaleTempFiles at the start of the
     * next importData.
     */
    private static final long REFRESH_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
    private static final Gson gson = new Gson();
    /**
     * Files reported by the recording callback since the last completed interval; each finished
     * interval clears it, so a cancel only forgets what follows.
     */
    private final List<File> createdFiles;
    private final HistoricalDataStorage libraryManager;
    private final String serverUrl;
    private final File folder;
    /**
     * The start time is rounded down to a multiple of this, and ReplayTimeRelay bridges event gaps
     * of up to half of it without re-adding the instrument.
     */
    private final long granularity;
    private final int sizeLimit;

    public HistoricalDataImporter(HistoricalDataStorage libraryManager, String serverUrl, File folder, long granularity, int sizeLimit) {
        this.libraryManager = libraryManager;
        this.serverUrl = serverUrl;
        this.folder = folder;
        this.granularity = granularity;
        this.sizeLimit = sizeLimit;
        createdFiles = new ArrayList<>();
    }

    public synchronized void importData(InstrumentInfo info,
                                        final long from,
                                        final long purgeTo,
                                        final long to,
                                        ProviderType providerType,
                                        HistoricalLoadCancel cancel,
                                        BmServerDataDownloadConfig downloadedStorage) throws IOException {

        // Purging runs before this instrument's downloaded intervals are read, so
        // getDownloadIntervals below works on the purged set.
        downloadedStorage.purgeOldEntries(purgeTo);
        BmServerDataDownloadConfig.DownloadedInfo intervals = downloadedStorage.getDownloadedInfo(info);

        cleanupStaleTempFiles();
        // Rounds from down to a multiple of granularity, e.g. from=12345 with granularity=1000
        // gives rt=12000.
        long rt = from - from % granularity;

        String instrJson;
        try {
            // The instrument is sent as URL-encoded JSON, and the same encoded string is reused
            // for every historical request below.
            instrJson = URLEncoder.encode(gson.toJson(info), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
        URL url;
        try {
            url = new URL(serverUrl + "realtime/" + "?instrument=" + instrJson);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        long headTime;
        try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("Import failed, server returned " + responseCode);
            }

            // Only the range before this realtime start is fetched from the historical endpoint; a
            // missing header makes parseLong throw NumberFormatException.
            String s = connection.getHeaderField("X-File-Start");
            headTime = Long.parseLong(s);

            // Realtime data is replayed with ordered=false, unlike the historical tar entries.
            try (ImportChain importChain = createImportChain(info)) {
                importStream(input, importChain, false);
            }
        }

        // When the aligned start is already at or after the realtime start, no historical data is
        // requested.
        if (rt < headTime) {
            for (BmServerDataDownloadConfig.DownloadedInterval interval : intervals.getDownloadIntervals(rt, headTime)) {
                // Cancel is checked before and after each download, so an interval interrupted by
                // a cancel is never marked as downloaded.
                if (cancel.isCancelled()) {
                    break;
                }
                downloadHistoricalRange(interval.from, interval.to, instrJson, info, cancel);
                if (cancel.isCancelled()) {
                    break;
                }
                // Marking the interval and clearing createdFiles together commit its files, so a
                // later cancel leaves them in storage.
                intervals.addInterval(interval);
                createdFiles.clear();
            }
        }

        // createdFiles now holds only the interrupted interval's files, or also those from the
        // realtime import if no interval completed.
        if (cancel.isCancelled()) {
            deleteCreatedFiles();
        }
    }

    private void deleteCreatedFiles() {
        Log.info("Removing loaded recording due to loading cancel...");
        // Files already gone from disk are skipped, and the list itself is not cleared here.
        for (File f : createdFiles) {
            if (f.exists()) {
                libraryManager.forgetFile(f);
            }
        }
    }

    private void downloadHistoricalRange(long from,
                                         long to,
                                         String instrJson,
                                         InstrumentInfo instrument,
                                         HistoricalLoadCancel cancel) throws IOException {
        HttpURLConnection connection = openHistoricalConnection(from, to, instrJson);

        try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("Import failed, server returned " + responseCode);
            }

            try (ImportChain importChain = createImportChain(instrument)) {
                try {
                    // ArchiveStreamFactory needs mark/reset to detect the format from the stream's
                    // header, which the BufferedInputStream wrapper supplies; the result is
                    // handled as a tar stream.
                    try (TarArchiveInputStream tar = (TarArchiveInputStream) new ArchiveStreamFactory()
                            .createArchiveInputStream(input)
                    ) {
                        TarArchiveEntry entry;
                        while ((entry = tar.getNextTarEntry()) != null) {
                            // after a cancel the remaining entries are read past without importing
                            if (!cancel.isCancelled()) {
                                // Limits reads to the entry's size, so importStream's copy stops
                                // at the end of this entry and the tar stream is positioned for
                                // the next one.
                                try (BoundedInputStream entryStream = new BoundedInputStream(tar, entry.getSize())) {
                                    importStream(entryStream, importChain, true);
                                }
                            }
                        }
                    }
                } catch (ArchiveException e) {
                    // ArchiveException is wrapped so callers only deal with IOException.
                    throw new IOException(e);
                }
            }
        }
    }

    private HttpURLConnection openHistoricalConnection(long from, long to, String instrJson) throws IOException {
        URL url;
        try {
            url = new URL(serverUrl + "historical/" + "?instrument=" + instrJson + "&from=" + from + "&to=" + to);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        return (HttpURLConnection) url.openConnection();
    }

    private void cleanupStaleTempFiles() {
        for (File f : folder.listFiles()) {
            // Only files named like those importStream creates and older than REFRESH_TIMEOUT_MS
            // are removed, so a recently written temp file is left alone.
            if (f.getName().startsWith("bm-feed-import") && f.getName().endsWith(".tmp") &&
                    f.lastModified() < System.currentTimeMillis() - REFRESH_TIMEOUT_MS) {
                f.delete();
            }
        }
    }

    /**
     * Each relay wraps the previous one, so events fed into relay pass through ReplayTimeRelay,
     * ScaledInstrumentRelay (price step and size multiplier under the wildcard key),
     * DuplicateDepthFilter and HistoryRecordingRelay in that order. provider ends up as the
     * outermost relay, which receives the file-consumer message and is closed by
     * ImportChain.close.
     */
    private ImportChain createImportChain(InstrumentInfo instrument) {
        Map<String, Double> multipliers = new HashMap<>();
        multipliers.put("*", instrument.sizeMultiplier);

        ImportChain importChain = new ImportChain();
        importChain.relay = new ProviderRelay();
        importChain.provider = importChain.relay;

        importChain.provider = new ReplayTimeRelay(importChain.provider);
        importChain.provider = new ScaledInstrumentRelay(importChain.provider, Collections.singletonMap("*", instrument.pips), multipliers);
        importChain.provider = new DuplicateDepthFilter(importChain.provider, false, false);
        importChain.provider = new HistoryRecordingRelay(importChain.provider, libraryManager, sizeLimit, false);
        importChain.provider.sendUserMessage(new HistoryRecordingRelay.FileConsumerMessage(
                created -> {
                    synchronized (createdFiles) {
                        createdFiles.add(created);
                    }
                }));
        return importChain;
    }

    private synchronized void importStream(InputStream input, ImportChain importChain, boolean ordered)
            throws IOException {
        // The stream is copied in full to a temp file in folder first; its name lets
        // cleanupStaleTempFiles find it if the finally block never runs, and deleteOnExit is a
        // second fallback.
        File normalizedFile = File.createTempFile("bm-feed-import", ".tmp", folder);
        normalizedFile.deleteOnExit();
        try {
            FileUtils.copyToFile(input, normalizedFile);

            try (ReplayFileProvider replayProvider = new ReplayFileProvider(normalizedFile, ordered)) {
                // Attaching each new file provider to the same ProviderRelay lets several files,
                // such as all entries of one tar, feed one chain and share one ReplayTimeRelay
                // state.
                importChain.relay.attachProvider(replayProvider);
                replayProvider.readToEnd();
            } catch (EOFException e) {
                // a truncated file ends its import without an error
            }
        } finally {
            // The temp file is deleted whatever the outcome, including after a failed copy.
            normalizedFile.delete();
        }
    }

    /**
     * Reshapes the instrument lifecycle across files. If an instrument is added again after a gap
     * longer than maxGapMs, the previous appearance is removed at its last event time and the
     * instrument announced again. After a shorter gap, the add is swallowed and the old book is
     * kept. Once time moves past the re-add, levels missing from the new snapshot are sent with
     * size 0.
     */
    class ReplayTimeRelay extends DispatchingRelay {
        /**
         * For example, a granularity of 60000 ms bridges gaps of up to 30000 ms.
         */
        private final long maxGapMs = granularity / 2;
        private String instrument;
        private long lastEventTime = 0;
        /**
         * When set, getCurrentTime reports this value instead of the wrapped provider's time, so
         * synthetic removals are stamped at the last real event's time.
         */
        private Long overrideTime = null;
        private OrderBook currentBook;
        /**
         * Book from before a short-gap re-add; it stays non-null until its vanished levels have
         * been emitted.
         */
        private OrderBook previousBook;
        private long previousTime;

        public ReplayTimeRelay(Layer1ApiProvider provider) {
            super(provider);
        }

        @Override
        public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
            boolean created = false;
            if (instrument == null) {
                created = true;
                instrument = alias;
            }
            // After the first add, any other alias stops the import with an exception.
            if (!instrument.equals(alias)) {
                throw new RuntimeException("Only 1 instrument is supported");
            }
            long currentTime = getCurrentTime();
            // lastEventTime starts at 0, so the first add normally takes this branch and is
            // forwarded, with no removal since created is true.
            if (currentTime - lastEventTime > maxGapMs) {
                if (!created) {
                    overrideTime = lastEventTime;
                    super.onInstrumentRemoved(alias);
                    overrideTime = null;
                }
                previousBook = null;
                super.onInstrumentAdded(alias, instrumentInfo);
            } else {
                // The new snapshot is built in currentBook while the old one is kept for
                // comparison.
                previousBook = currentBook;
            }
            currentBook = new OrderBook();
            previousTime = currentTime;
            lastEventTime = currentTime;
        }

        @Override
        public void onDepth(String alias, boolean isBid, int price, int size) {
            currentBook.onUpdate(isBid, price, size);
            super.onDepth(alias, isBid, price, size);
        }

        private void emitRemovedLevels(String alias) {
            long currentTime = getCurrentTime();
            // Waits until time moves past the re-add time, so every depth update stamped at that
            // time is already in currentBook; clearing previousBook below makes this run once per
            // re-add.
            if (previousBook != null && currentTime != previousTime) {
                // Any event with a different timestamp would have triggered this block first, so
                // every event since the re-add must share previousTime.
                if (previousTime != lastEventTime) {
                    throw new RuntimeException(previousTime + " != " + lastEventTime);
                }
                overrideTime = lastEventTime;

                for (Map.Entry<Integer, Long> entry : previousBook.getBidMap().entrySet()) {
                    // A level in the old book but absent from the new one is zeroed, e.g. bid 100
                    // present before but not now gives onDepth(bid, 100, 0).
                    if (currentBook.getSizeFor(true, entry.getKey(), 0) == 0) {
                        super.onDepth(alias, true, entry.getKey(), 0);
                    }
                }
                for (Map.Entry<Integer, Long> entry : previousBook.getAskMap().entrySet()) {
                    if (currentBook.getSizeFor(false, entry.getKey(), 0) == 0) {
                        super.onDepth(alias, false, entry.getKey(), 0);
                    }
                }

                overrideTime = null;
                previousBook = null;
            }
        }

        @Override
        protected void runOnDispatcher(Runnable runnable) {
            // Runs ahead of every dispatched event, so vanished levels go out before the first
            // event with a new timestamp.
            emitRemovedLevels(instrument);

            runnable.run();

            // The time of the latest dispatched event is what the gap check and the removal
            // timestamps use.
            lastEventTime = getCurrentTime();
        }

        @Override
        public long getCurrentTime() {
            return (overrideTime == null) ? super.getCurrentTime() : overrideTime;
        }
    }

    /**
     * relay is the innermost link where file providers attach, and provider is the outermost
     * relay, which close shuts down.
     */
    static class ImportChain implements AutoCloseable {
        ProviderRelay relay;
        Layer1ApiProvider provider;

        @Override
        public void close() {
            provider.close();
        }
    }

    static class ProviderRelay extends Layer1ApiRelay {
        public ProviderRelay() {
            // Starts without a provider; attachProvider sets one for each replayed file.
            super(null, false);
        }

        public void attachProvider(Layer1ApiProvider provider) {
            // Registers this relay as a listener of the file provider so its events enter the
            // chain.
            ListenableHelper.addListeners(provider, this);
            setProvider(provider);
        }

        @Override
        public long getCurrentTime() {
            // Time comes from the currently attached file provider, so attachProvider must have
            // run first.
            return provider.getCurrentTime();
        }
    }
}
