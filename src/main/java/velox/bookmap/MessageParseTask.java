/*
 * Parses one raw websocket message, decides whether a book snapshot must be requested for its
 * instrument, and passes the parsed message to the order manager for subscribed instruments.
 * Outside live mode a message may carry recorded snapshots after a marker; these are handed to
 * SnapshotRequestTask instead of being fetched. The shared instrumentStates map limits snapshot
 * requests to one per instrument until onConnected resets it.
 */
package velox.bookmap;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

final class MessageParseTask implements Runnable {

    private String message;
    final long receivedTime;
    final GdaxMessageListener listener;

    MessageParseTask(GdaxMessageListener listener, String message, long receivedTime) {
        this.listener = listener;
        this.message = message;
        this.receivedTime = receivedTime;
    }

    @Override
    public final void run() {
        String message = this.message;
        if (CedroConfig.rawDataEnabled) {
            this.listener.provider.onRawData(message);
        }
        String snapshotJson = null;
        // Snapshots may follow the message after this marker
        if (!GdaxProvider.liveMode && message.contains("////snapshots////")) {
            String[] split = message.split("////snapshots////");
            message = split[0];
            // The recorded snapshot JSON is the text after the marker with its first ten
            // characters dropped.
            snapshotJson = split[1].substring(10);
        }
        GdaxMessage gdaxMessage;
        try {
            gdaxMessage = this.listener.provider.orderManager.parse(this.receivedTime, message);
        } catch (Exception e) {
            Log.error("Failed to parse message " + message, e);
            // The exception is logged with the raw text and then rethrown, which ends this task.
            throw e;
        }
        if (gdaxMessage.currencyPair != null) {
            GdaxRawInstrumentsHolder.GdaxRawInstrument rawInstrument = gdaxMessage.currencyPair.gdaxRawInstrument;
            // In live mode, or when the instrument is already in synchronizedInstruments, the
            // message takes the normal path. In replay mode the first message for an instrument
            // adds it to that set and subscribes to it first.
            if (GdaxProvider.liveMode || !this.listener.provider.synchronizedInstruments.add(rawInstrument)) {
                // A snapshot is requested only when the state is NOT_ASKED or absent; marking it
                // ASKED stops later messages from requesting again.
                if (((GdaxProvider.InstrumentState) this.listener.provider.instrumentStates.getOrDefault(rawInstrument, GdaxProvider.InstrumentState.NOT_ASKED)).equals(GdaxProvider.InstrumentState.NOT_ASKED)) {
                    this.listener.provider.instrumentStates.put(rawInstrument, GdaxProvider.InstrumentState.ASKED);
                    long sequence = gdaxMessage.sequence;
                    SnapshotRequestTask snapshotRequestTask = new SnapshotRequestTask(this, rawInstrument, snapshotJson,
                        sequence);
                    this.listener.provider.executor.execute(snapshotRequestTask);
                }
                // Messages for instruments that are not in subscribedInstruments are dropped after
                // the snapshot check.
                if (this.listener.provider.subscribedInstruments.contains(rawInstrument)) {
                    this.listener.provider.orderManager.handleParsed(gdaxMessage);
                    return;
                }
                return;
            }
            this.listener.provider.subscribe(new SubscribeInfo(rawInstrument.symbol, null, null));
            if (((GdaxProvider.InstrumentState) this.listener.provider.instrumentStates.getOrDefault(rawInstrument, GdaxProvider.InstrumentState.NOT_ASKED)).equals(GdaxProvider.InstrumentState.NOT_ASKED)) {
                this.listener.provider.instrumentStates.put(rawInstrument, GdaxProvider.InstrumentState.ASKED);
                final SnapshotRequestTask snapshotRequestTask = new SnapshotRequestTask(this, rawInstrument, snapshotJson,
                    gdaxMessage.sequence);
                this.listener.provider.executor.execute(snapshotRequestTask);
            }
            if (this.listener.provider.subscribedInstruments.contains(rawInstrument)) {
                this.listener.provider.orderManager.handleParsed(gdaxMessage);
                return;
            }
        }
    }
}
