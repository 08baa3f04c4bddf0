/*
 * Keeps a per-instrument record of which time ranges of historical data have already been
 * downloaded, and works out which parts of a requested range are still missing. getDownloadedInfo
 * turns an instrument into a key and returns that key's record, creating an empty one on first
 * use. Each record holds disjoint intervals sorted by start: addInterval merges overlaps on
 * insert, and getDownloadIntervals walks the sorted list to return the uncovered gaps.
 * purgeOldEntries drops intervals that ended more than the retention period before a given
 * timestamp, and reset clears every record and issues a new version string.
 */
package velox.config.beans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.bookmap.HistoricalDataStorage;

public class BmServerDataDownloadConfig {

    private final static boolean ENABLE_INFO_OUTPUT = false;

    /**
     * A span of time in nanoseconds; toString divides by 1_000_000 to get the milliseconds that
     * Date expects.
     */
    public static class DownloadedInterval {

        public long from;
        public long to;

        public DownloadedInterval() {

        }

        public DownloadedInterval(long from, long to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public DownloadedInterval clone() {
            return new DownloadedInterval(from, to);
        }

        public void combineWith(DownloadedInterval otherRange) {
            from = Math.min(from, otherRange.from);
            to = Math.max(to, otherRange.to);
        }

        /**
         * Both ends are inclusive, so intervals that only touch count as intersecting: [10,20] and
         * [20,30] intersect and later merge into [10,30].
         */
        public boolean intersectsWith(DownloadedInterval otherRange) {
            return (otherRange.from >= from && otherRange.from <= to) || (otherRange.to >= from && otherRange.to <= to)
                    || (otherRange.from <= from && otherRange.to >= to);
        }

        @Override
        public String toString() {
            return "DownloadedRange [from=" + from + "|" + new Date(from / 1_000_000) + ", to=" + to + "|"
                    + new Date(to / 1_000_000) + "]";
        }

    }

    public static class DownloadedInfo {
        private List<DownloadedInterval> intervals = new ArrayList<>();

        @Override
        public DownloadedInfo clone() {
            DownloadedInfo clone = new DownloadedInfo();
            intervals.forEach(e -> clone.intervals.add(e.clone()));
            return clone;
        }

        /**
         * The passed interval is itself widened and stored. Example: with [0,5], [8,12] and
         * [20,25] stored, adding [4,9] absorbs [0,5] to become [0,9], then absorbs [8,12] to
         * become [0,12]. The result is [0,12] and [20,25].
         */
        public void addInterval(DownloadedInterval interval) {
            List<DownloadedInterval> overlappedRanges = new ArrayList<>();
            for (DownloadedInterval r : intervals) {
                if (interval.intersectsWith(r)) {
                    interval.combineWith(r);
                    overlappedRanges.add(r);
                }
            }
            intervals.removeAll(overlappedRanges);
            intervals.add(interval);
            // getDownloadIntervals depends on this start-ordered list.
            sortIntervals();
        }

        private void sortIntervals() {
            intervals.sort(new Comparator<DownloadedInterval>() {
                @Override
                public int compare(DownloadedInterval o1, DownloadedInterval o2) {
                    return new Long(o1.from).compareTo(o2.from);
                }
            });
        }

        public void purgeOldEntries(long downloadTimestamp) {
            // Walks backwards so that remove(i) never shifts an index that has not been visited
            // yet.
            for (int i = intervals.size() - 1; i >= 0; --i) {
                Log.info("Purge? " + intervals.get(i).to + " . " + downloadTimestamp + " "
                    + (downloadTimestamp - intervals.get(i).to > HistoricalDataStorage.RETENTION_PERIOD));
                if (downloadTimestamp - intervals.get(i).to > HistoricalDataStorage.RETENTION_PERIOD) {
                    intervals.remove(i);
                }
            }
        }

        /**
         * Returns the gaps in [from, to] that no stored interval covers, in order. Example: with
         * [0,10] and [20,30] stored and a request for 5..40, the first interval covers 5, so
         * lastPos becomes 10. The gap [10,20] is added and lastPos becomes 30. The tail [30,40] is
         * added last. An empty list yields [from, to].
         */
        public List<DownloadedInterval> getDownloadIntervals(long from, long to) {
            List<DownloadedInterval> intervalsToDownload = new ArrayList<>();

            long lastPos = from;
            for (DownloadedInterval downloadedInterval : intervals) {
                // An interval that starts at or before the covered point and ends after it extends
                // the covered prefix. Intervals that lie wholly before lastPos match neither
                // branch and are skipped.
                if (downloadedInterval.from <= lastPos && downloadedInterval.to > lastPos) {
                    lastPos = downloadedInterval.to;
                } else if (downloadedInterval.from > lastPos && downloadedInterval.from < to) {
                    intervalsToDownload.add(new DownloadedInterval(lastPos, downloadedInterval.from));
                    lastPos = downloadedInterval.to;
                }
            }

            if (to > lastPos) {
                intervalsToDownload.add(new DownloadedInterval(lastPos, to));
            }

            return intervalsToDownload;
        }

        @Override
        public String toString() {
            return "DownloadedInfo [downloadedIntervals=" + intervals + "]";
        }

    }

    /**
     * Holds one record per instrument key, guarded by synchronizing on the map itself.
     */
    private Map<String, DownloadedInfo> paramsToRangeMap = new HashMap<>();
    private String version;

    public BmServerDataDownloadConfig() {
        // Gets a new random value whenever reset is called.
        version = UUID.randomUUID().toString();
    }

    public DownloadedInfo getDownloadedInfo(InstrumentInfo instrumentInfo) {
        // The key joins symbol, exchange, type and pips with no separator.
        String symbol = instrumentInfo.symbol + instrumentInfo.exchange + instrumentInfo.type + instrumentInfo.pips;
        DownloadedInfo info = null;
        synchronized (paramsToRangeMap) {
            if (!paramsToRangeMap.containsKey(symbol)) {
            	paramsToRangeMap.put(symbol, new DownloadedInfo());
            }
            info = paramsToRangeMap.get(symbol);
        }
        // Returns the stored object itself, so intervals that callers add to it are kept in the
        // map.
        return info;
    }

    public void purgeOldEntries(long downloadTimestamp){
        synchronized(paramsToRangeMap){
            paramsToRangeMap.values().forEach(e -> e.purgeOldEntries(downloadTimestamp));
        }
    }

    public String getVersion() {
        return version;
    }

    public void reset() {
        version = UUID.randomUUID().toString();
        paramsToRangeMap.clear();
    }
}
