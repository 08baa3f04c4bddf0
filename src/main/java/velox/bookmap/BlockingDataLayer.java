/*
 * Holds back each dispatched listener event while a blocked flag is set; a LatchedFlag user
 * message toggles the flag from a new thread. Events run inside this object's monitor and the
 * toggle takes the same monitor, so blocking waits for an in-flight event to finish, and only then
 * is the latch counted down.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;

public class BlockingDataLayer extends DispatchingRelay {
    private boolean blocked = false;
    private Object lock = new Object();

    public BlockingDataLayer(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    protected void runOnDispatcher(Runnable r) {
        boolean interrupted = false;
        synchronized (lock) {
            while (blocked) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    Log.warn("Interrupted", ex);
                    interrupted = true;
                }
            }
        }
        // An interrupt doesn't end the wait; the interrupt status is restored once the flag
        // clears.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        boolean run = false;
        synchronized (this) {
            if (!blocked) {
                r.run();
                run = true;
            }
        }
        // The flag may be set again between the wait and taking the monitor; retrying puts the
        // event back into the wait instead of dropping it.
        if (!run) {
            runOnDispatcher(r);
        }
    }

    @Override
    public Object sendUserMessage(Object data) {
        if (data.getClass() == LatchedFlag.class) {
            new Thread(() -> {
                synchronized (this) {
                    LatchedFlag lf = (LatchedFlag) data;
                    setBlocked(lf.flag);
                    Log.info("Data block: " + lf.flag);
                    if (lf.flag) {
                        lf.latch.countDown();
                    }
                }
            }).start();
            return null;
        } else {
            return super.sendUserMessage(data);
        }
    }

    private void setBlocked(boolean blocked) {
        synchronized (lock) {
            this.blocked = blocked;
            if (!this.blocked) {
                lock.notifyAll();
            }
        }
    }
}
