package velox.bookmap;

final class KeClosure7 implements WebSocketClient.MessageListener {

    final GdaxProvider provider;

    KeClosure7(GdaxProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void onMessage2(long receivedTime, String message) {
        this.provider.executor.execute(new MessageParseTask(this, message, receivedTime));
    }

}
