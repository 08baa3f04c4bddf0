/*
 * Runs each dispatched call inline and catches anything it throws, so the failure reaches a
 * separate thread and not the caller. That thread rethrows the first captured throwable wrapped in
 * a RuntimeException and then ends.
 */
package velox.bookmap;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;

public final class Layer1ApiReThrower  extends DispatchingListenerRelay {
    
    /**
     * Capacity one: offer drops further throwables while one is waiting, and nothing is taken
     * after the thread has rethrown.
     */
    BlockingQueue<Throwable> exceptionQueue = new ArrayBlockingQueue<>(1);
    
    private final Thread rethrowerThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    throw new RuntimeException("Exception prevented from leaking into provider", exceptionQueue.take());
                } catch (InterruptedException e) {
                    Log.info("Layer1ApiReThrower: Thread interrupted");
                }
            }
    });
    
    public Layer1ApiReThrower(Layer1ApiProvider p) {
        super(p);
        rethrowerThread.start();
    }
    
    @Override
    public final void close() {
        super.close();
        // The interrupt ends the wait in take if nothing was thrown.
        rethrowerThread.interrupt();
    }

    @Override
    public final void dispatch(Runnable r) {
        try {
            r.run();
        } catch (Throwable e) {
            exceptionQueue.offer(e);
        }
    }
}
