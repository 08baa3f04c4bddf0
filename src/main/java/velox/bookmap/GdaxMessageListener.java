/*
 * Queues each received message, with its receive time, on the provider's executor as a
 * MessageParseTask instead of parsing it inside the callback.
 */
package velox.bookmap;

final class GdaxMessageListener implements WebSocketClient.MessageListener {

    final GdaxProvider provider;

    GdaxMessageListener(GdaxProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void onMessage2(long receivedTime, String message) {
        this.provider.executor.execute(new MessageParseTask(this, message, receivedTime));
    }

}
