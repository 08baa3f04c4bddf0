/*
 * Gets the order book snapshots for one instrument, either over the websocket or from a recorded
 * string, and applies them through the order manager. It fetches again while any fetched snapshot
 * is older than the live sequence that triggered it. A static timestamp list shared by all tasks
 * slows down bursts of requests. At the end the instrument leaves the pending set that reconnect
 * handling fills.
 */
package velox.bookmap;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.common.Log;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

final class SnapshotRequestTask implements Runnable {

    private GdaxRawInstrumentsHolder.GdaxRawInstrument instrument;
    private String snapshotJson;
    /**
     * Sequence of the live message that led to this request; snapshots below it are stale.
     */
    private long sequence;
    private MessageParseTask parentTask;

    SnapshotRequestTask(MessageParseTask parentTask, GdaxRawInstrumentsHolder.GdaxRawInstrument currencyPair, String snapshotJson, long sequence) {
        this.parentTask = parentTask;
        this.instrument = currencyPair;
        this.snapshotJson = snapshotJson;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        List<GdaxMessage> list;
        // Throttle snapshot requests made in quick succession
        if (GdaxProvider.recentTimestamps.size() > 5
            && System.currentTimeMillis() - ((Long) GdaxProvider.recentTimestamps.getLast()).longValue()
            < TimeUnit.SECONDS.toMillis(20)) {
            // With more than five stamps and the newest one under 20 s old, the task sleeps once
            // for 5 s; an interrupt becomes a RuntimeException.
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(5));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // At most one stamp, the oldest, is dropped per run, and only when it is over 120 s old,
        // so the list shrinks slowly after a burst.
        if (!GdaxProvider.recentTimestamps.isEmpty()
            && System.currentTimeMillis() - ((Long) GdaxProvider.recentTimestamps.getFirst()).longValue()
                > TimeUnit.SECONDS.toMillis(120)) {
            GdaxProvider.recentTimestamps.removeFirst();
        }
        GdaxProvider.recentTimestamps.add(Long.valueOf(System.currentTimeMillis()));
        List<String> messagesForSnapshot = this.instrument.getMessagesForSnapshot();
        boolean askAgain = true;
        do {
            Map<String, String> fetchAll;
            // Without recorded JSON the map comes from fetchAll on the websocket; otherwise the
            // recorded JSON is parsed as a string-to-string map.
            if (this.snapshotJson == null) {
                fetchAll = this.parentTask.listener.provider.webSocket.fetchAll(messagesForSnapshot);
            } else {
                fetchAll = (Map) GdaxMessage.GSON.fromJson(this.snapshotJson, new TypeToken<Map<String, String>>() {
                }.getType());
            }
            if (CedroConfig.rawDataEnabled) {
                this.parentTask.listener.provider.onRawData("snapshots " + GdaxMessage.GSON.toJson(fetchAll));
            }
            list = new ArrayList();
            for (Map.Entry<String, String> entry : fetchAll.entrySet()) {
                // Each value is parsed as the message and each key is passed as the second
                // argument, stamped with the parent message's receive time.
                list.add(this.parentTask.listener.provider.orderManager.parseSnapshot(this.parentTask.receivedTime, (String) entry.getValue(),
                    (String) entry.getKey()));
            }
            // A snapshot older than the live sequence is requested again
            for (GdaxMessage gdaxMessage : list) {
                // a recorded snapshot (replay) cannot be asked again: it is used as it is
                askAgain = this.snapshotJson == null && gdaxMessage.sequence.longValue() < this.sequence;
                // After the scan, askAgain is true only if some snapshot was stale, because the
                // scan stops at the first stale one.
                if (askAgain) {
                    Log.info("askSnapshotAgain |  gdaxSnapshot " + gdaxMessage.sequence + " | sequence " + this.sequence);
                    break;
                }
            }
        } while (askAgain);
        for (GdaxMessage snapshot : list) {
            this.parentTask.listener.provider.orderManager.handleParsed(snapshot);
        }
        // Only when reconnect handling has left pending instruments is this one removed and
        // notifyInstrumentUnsubscribed called for it.
        if (!this.parentTask.listener.provider.pendingInstruments.isEmpty()) {
            this.parentTask.listener.provider.pendingInstruments.remove(this.instrument);
            this.parentTask.listener.provider.notifyInstrumentUnsubscribed(this.instrument);
        }
    }
}
