/*
 * Queues each incoming message and its sequence on subscribeExecutor as a MessageParser, so
 * parsing runs there rather than in the callback.
 */
package velox.bookmap;

class MessageReceiver implements WebSocketClient2.MessageReceiver {
    final GdaxProvider provider;

    MessageReceiver(GdaxProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onMessage2(long sequence, String message) {
        this.provider.subscribeExecutor.execute(new MessageParser(this, message, sequence));
    }
}
