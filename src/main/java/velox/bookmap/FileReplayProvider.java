/*
 * Exposes a recorded file as a read-only Layer1 provider. The constructor opens a RecordSource
 * through RecordReaderFactory, feeds it into a NoOpRelay that has this provider registered as its
 * listener, and captures the file's start timestamp. Current time stays fixed at that timestamp,
 * and the source name comes from the reader. Subscribing, orders, login, price formatting, feature
 * queries and user messages all throw UnsupportedOperationException. Closing shuts the relay side
 * first and then the reader.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;

import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.layers.Layer1ApiUpstreamRelay;

public final class FileReplayProvider extends Layer1ApiUpstreamRelay implements Layer1ApiProvider {
    public final RecordSource reader;

    public Long initialTime = null;

    public FileReplayProvider(File file) throws IOException {
        // The reader's events pass through a NoOpRelay listened to by this provider before they
        // reach anything downstream.
        this.reader = RecordReaderFactory.open(new FileReplayProvider.NoOpRelay(this), file, null, null, null);
        this.initialTime = this.reader.getStartTimestamp();
    }

    @Override
    public final void subscribe(SubscribeInfo subscribeInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void unsubscribe(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String formatPrice(String alias, double price) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void sendOrder(OrderSendParameters orderSendParameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void login(LoginData loginData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final long getCurrentTime() {
        // Returns the start timestamp captured at construction, so reported time never moves as
        // records are read.
        return this.initialTime.longValue();
    }

    @Override
    public final String getSource() {
        return this.reader.getSourceName();
    }

    @Override
    public final Object sendUserMessage(Object data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void close() {
        super.close();
        try {
            // An IOException from the reader is logged and not rethrown, so close() completes even
            // when the reader fails to close.
            this.reader.close();
        } catch (IOException e) {
            Log.error("Error while closing reader module");
        }
    }

    /**
     * Sits between the reader and the provider and drops closed notifications, raw data and symbol
     * messages, so those three never reach the provider.
     */
    static final class NoOpRelay extends Layer1ApiUpstreamRelay implements NoOpLayer1Listener {
        public NoOpRelay(Layer1ApiListener listener) {
            ListenableHelper.addListeners(this, listener);
        }

        @Override
        public final void onClosed() {}

        @Override
        public final void onRawData(String alias, byte[] data) {}

        @Override
        public final void onSymbolMessage(String data) {}
    }
}
