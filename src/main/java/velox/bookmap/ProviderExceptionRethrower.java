/*
 * Runs each dispatched call right away on the calling thread but catches anything it throws. A
 * caught error goes to a background thread started in the constructor, and that thread rethrows it
 * wrapped in a RuntimeException. close interrupts that thread.
 */
package velox.bookmap;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;

/**
 * Keeps exceptions thrown while handling calls from the provider out of the provider's thread. Instead, they are
 * queued and rethrown from a separate thread.
 */
public class ProviderExceptionRethrower extends DispatchingRelay {
    /**
     * Capacity one means offer never blocks: while one error is waiting to be taken, any further
     * ones are dropped.
     */
    BlockingQueue<Throwable> errorQueue = new ArrayBlockingQueue<>(1);

    private final Thread rethrowThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                // Blocks until the first error arrives, then throws once, and the thread ends.
                throw new RuntimeException("Exception prevented from leaking into provider", errorQueue.take());
            } catch (InterruptedException e) {
                Log.info("Layer1ApiReThrower: Thread interrupted");
                return;
            }
        }
    });

    public ProviderExceptionRethrower(Layer1ApiProvider provider) {
        super(provider);
        rethrowThread.start();
    }

    @Override
    public void close() {
        super.close();
        rethrowThread.interrupt();
    }

    @Override
    protected void runOnDispatcher(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            errorQueue.offer(e);
        }
    }
}
