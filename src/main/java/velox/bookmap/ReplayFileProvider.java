/*
 * Replays one recorded file synchronously on the caller's thread, acting as a provider that can
 * only report the current time and the source. The reader's events pass through a SilentRelay,
 * which forwards them to this relay's listeners and drops reset, user-byte and text events.
 * readToEnd drives the reader one record at a time and keeps the current time in step. Calls that
 * need a live connection throw UnsupportedOperationException.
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

public class ReplayFileProvider extends Layer1ApiUpstreamRelay implements Layer1ApiProvider {

    final OrdersReader reader;
    /**
     * Registered as the decoder's callback. ListenableHelper.addListeners hooks the given
     * listener, here the outer provider, to it so that data events flow upward.
     */
    static class SilentRelay extends Layer1ApiUpstreamRelay implements DepthCallback {

        public SilentRelay(Layer1ApiListener listener) {
            ListenableHelper.addListeners(this, listener);
        }

        @Override
        public void onReset() {
            // Nothing
        }

        @Override
        public void onUserBytes(String systemName, byte[] data) {
            // Nothing
        }

        @Override
        public void onTextEvent(String label) {
            // Nothing
        }

    }

    private Long currentTimeValue = null;

    public ReplayFileProvider(File file, boolean lazyMode) throws IOException {
        this.reader = FileDecoderFactory.open(new SilentRelay(this), file, null, null, null, lazyMode);
        // Before any record is read, the current time is the source time that the reader reports
        // after opening.
        this.currentTimeValue = reader.getSourceTime();
    }

    public void readToEnd() throws IOException {
        // A null next time means the file is exhausted. The time is stored before the record is
        // processed, so anything called back during the record sees that record's time as current.
        while (reader.getLastTime() != null) {
            currentTimeValue = reader.getLastTime();
            reader.processNextRecord();
        }
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsubscribe(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String formatPrice(String alias, double price) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void login(LoginData loginData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getCurrentTime() {
        return currentTimeValue;
    }

    @Override
    public String getSource() {
        return reader.getSourceName();
    }

    @Override
    public Object sendUserMessage(Object data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        // The relay is closed first; a failure while closing the reader is only logged.
        super.close();
        try {
            reader.close();
        } catch (IOException e) {
            Log.error("Error while closing reader module");
        }
    }



}
