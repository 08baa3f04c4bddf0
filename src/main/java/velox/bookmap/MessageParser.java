/*
 * Parses one raw websocket message on subscribeExecutor and routes it. A message for an instrument
 * still in the NOT_ASKED state queues a SnapshotRequest carrying that message's sequence. Only
 * messages for instruments in subscribedInstruments are applied to the order manager.
 */
package velox.bookmap;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

class MessageParser implements Runnable {
    final String message;
    final long sequence;
    final MessageReceiver listener;

    MessageParser(MessageReceiver listener, String message, long sequence) {
        this.listener = listener;
        this.message = message;
        this.sequence = sequence;
    }

    @Override
    public void run() {
        String text = this.message;
        if (AppConfig.logRawData) {
            listener.provider.onRawData(text);
        }

        String snapshots = null;
        // Outside live mode a message may carry recorded snapshots after the marker. The text
        // before the marker is parsed, and the part after it, minus its leading "snapshots "
        // prefix, goes to SnapshotRequest in place of a live request.
        if (!GdaxProvider.liveMode && text.contains("////snapshots////")) {
            String[] parts = text.split("////snapshots////");
            text = parts[0];
            snapshots = parts[1].substring("snapshots ".length());
        }

        GdaxMessage msg;
        try {
            msg = listener.provider.orderManager.buildValidMessage(this.sequence, text);
        } catch (Exception e) {
            Log.error("Failed to parse message " + text, e);
            // The exception is logged and then rethrown, so this message goes no further.
            throw e;
        }

        if (msg.currencyPair != null) {
            GdaxRawInstrumentsHolder.GdaxRawInstrument instrument = msg.currencyPair.gdaxRawInstrument;
            // add returns true only the first time an instrument is seen, so outside live mode
            // each instrument is subscribed once.
            if (!GdaxProvider.liveMode && listener.provider.syncedInstruments.add(instrument)) {
                listener.provider.subscribe(new SubscribeInfo(instrument.symbol, null, null));
            }

            if (listener.provider.instrumentStates.getOrDefault(instrument, GdaxProvider.SubscriptionState.NOT_ASKED).equals(GdaxProvider.SubscriptionState.NOT_ASKED)) {
                listener.provider.instrumentStates.put(instrument, GdaxProvider.SubscriptionState.ASKED);
                long messageSequence = msg.sequence;
                SnapshotRequest request = new SnapshotRequest(this, instrument, snapshots, messageSequence);
                listener.provider.subscribeExecutor.execute(request);
            }

            if (listener.provider.subscribedInstruments.contains(instrument)) {
                listener.provider.orderManager.process((MessageBase) msg);
            }
        }

    }
}
