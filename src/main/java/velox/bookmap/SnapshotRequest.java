/*
 * Fetches and applies an order book snapshot for one instrument under a shared rate limit. Request
 * times from the last 5 seconds are kept in the static GdaxProvider.recentTimestamps. Past the
 * limit, the same request is resubmitted to subscribeExecutor after a 3-second sleep on a new
 * thread. Otherwise snapshots come from the websocket or from recorded JSON and are turned into
 * messages and applied. The exception is a live snapshot older than the triggering message, which
 * is retried in the same delayed way.
 */
package velox.bookmap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.common.Log;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

class SnapshotRequest implements Runnable {
    final GdaxRawInstrumentsHolder.GdaxRawInstrument instrument;
    final String snapshotJson;
    /**
     * Sequence of the message that triggered the request. A live snapshot must reach at least this
     * value minus one.
     */
    final long sequence;
    final MessageParser processor;

    SnapshotRequest(MessageParser processor, GdaxRawInstrumentsHolder.GdaxRawInstrument instrument, String snapshotJson, long sequence) {
        this.processor = processor;
        this.instrument = instrument;
        this.snapshotJson = snapshotJson;
        this.sequence = sequence;
    }

    @Override
    public void run() {

        // Expired entries are collected first and removed afterwards, so the timestamp set is not
        // changed while it is being iterated.
        Set<Long> expired = new HashSet<>();
        Iterator iterator = GdaxProvider.recentTimestamps.iterator();

        while (iterator.hasNext()) {
            Long timestamp = (Long) iterator.next();
            if (System.currentTimeMillis() - timestamp > TimeUnit.SECONDS.toMillis(5L)) {
                expired.add(timestamp);
            }
        }

        iterator = expired.iterator();
        Long timestamp;
        while (iterator.hasNext()) {
            timestamp = (Long) iterator.next();
            GdaxProvider.recentTimestamps.remove(timestamp);
        }

        SnapshotRequest self = this;
        // More than two snapshot requests within the last 5 seconds: retry later
        if (GdaxProvider.recentTimestamps.size() > 2) {
            Runnable retryTask = self;
            new Thread(new Runnable() {
                final Runnable retry;
                final SnapshotRequest owner;

                {
                    this.owner = SnapshotRequest.this;
                    this.retry = retryTask;
                }

                @Override
                public void run() {
                    try {
                        Log.info("GDAX snapshotRequests sleep 3 seconds");
                        Thread.sleep(TimeUnit.SECONDS.toMillis(3L));
                        this.owner.processor.listener.provider.subscribeExecutor.execute(this.retry);
                    } catch (InterruptedException e) {
                        // An interrupted sleep ends the retry thread with a RuntimeException, and
                        // the request is not resubmitted.
                        throw new RuntimeException(e);
                    }

                }
            }).start();
        } else {
            // The timestamp is recorded before the request is made, so a slow or failing request
            // still counts against the window.
            GdaxProvider.recentTimestamps.add(System.currentTimeMillis());
            List messagesForSnapshot = this.instrument.getMessagesForSnapshot();
            Map snapshots;
            // Without recorded JSON, the instrument's snapshot messages are all requested live
            // over the websocket.
            if (this.snapshotJson == null) {
                snapshots = this.processor.listener.provider.webSocket.requestAll(messagesForSnapshot);
            } else {
                Type mapType = (new SnapshotMapType(this)).getType();
                snapshots = (Map) GdaxMessage.GSON.fromJson(this.snapshotJson, mapType);
            }

            if (AppConfig.logRawData) {
                this.processor.listener.provider.onRawData("snapshots " + GdaxMessage.GSON.toJson(snapshots));
            }

            List<GdaxMessage> messages = new ArrayList<>();
            Iterator entryIterator = snapshots.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // Each snapshot is built with the parser's websocket sequence, and the map key is
                // passed along with its JSON value.
                messages.add(this.processor.listener.provider.orderManager.createSnapshot(this.processor.sequence, value, key));
            }

            Iterator messageIterator = messages.iterator();

            GdaxMessage message;
            // Scans for a snapshot that is too old. Reaching the end without finding one applies
            // them all and returns. Example: with sequence 100, snapshots at 99 or above pass, and
            // one at 98 stops the scan and triggers a retry. Recorded snapshots always pass.
            do {
                if (!messageIterator.hasNext()) {
                    messageIterator = messages.iterator();

                    while (messageIterator.hasNext()) {
                        message = (GdaxMessage) messageIterator.next();
                        this.processor.listener.provider.orderManager.process((MessageBase) message);
                    }

                    // After the snapshot is applied, the instrument is dropped from
                    // gdaxInstruments, the set that handleDisconnect refills, and the unsubscribed
                    // notice is sent.
                    if (!this.processor.listener.provider.gdaxInstruments.isEmpty()) {
                        this.processor.listener.provider.gdaxInstruments.remove(this.instrument);
                        this.processor.listener.provider.notifyInstrumentUnsubscribed(this.instrument);
                    }

                    return;
                }

                message = (GdaxMessage) messageIterator.next();
            } while (message.sequence >= this.sequence - 1L || this.snapshotJson != null);

            Log.info("askSnapshotAgain | gdaxSnapshot " + message.sequence + " | sequence " + this.sequence);

            final SnapshotRequest retryTask = self;
            // Same delayed retry as the rate-limit path: the whole request, rate check included,
            // runs again after 3 seconds.
            new Thread(new Runnable() {
                final Runnable retry;
                final SnapshotRequest owner;

                {
                    this.owner = SnapshotRequest.this;
                    this.retry = retryTask;
                }

                @Override
                public void run() {
                    try {
                        Log.info("GDAX snapshotRequests sleep 3 seconds");
                        Thread.sleep(TimeUnit.SECONDS.toMillis(3L));
                        this.owner.processor.listener.provider.subscribeExecutor.execute(this.retry);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                }
            }).start();
        }

    }
}
