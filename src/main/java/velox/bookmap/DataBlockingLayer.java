/*
 * Holds back dispatched events while blocked: dispatch waits on lock until the flag clears, then
 * runs the event under the instance monitor. A LatchedResult message sets the flag from a new
 * thread holding that monitor, so no event is mid-run when the latch is counted down.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;

public final class DataBlockingLayer extends DispatchingListenerRelay {
	private boolean blocked = false;
	private Object lock = new Object();

	public DataBlockingLayer(Layer1ApiProvider provider) {
		super(provider);
	}

	@Override
	protected final void dispatch(Runnable runnable) {
		boolean interrupted = false;
		for (;;) {
			try {
				synchronized (lock) {
					while (blocked) {
						lock.wait();
					}
				}
			} catch (InterruptedException e) {
				Log.warn("Interrupted", e);
				interrupted = true;
			}

			boolean executed = false;
			// The flag is checked again under the monitor because a block may start after the wait
			// ends; the loop then waits again instead of running the event.
			synchronized (this) {
				if (!blocked) {
					runnable.run();
					executed = true;
				}
			}
			if (executed) {
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				return;
			}
		}
	}

	@Override
	public final Object sendUserMessage(Object data) {
		if (data.getClass() == LatchedResult.class) {
			new Thread(() -> {
				synchronized (this) {
					LatchedResult r = (LatchedResult) data;
					synchronized (lock) {
						blocked = r.success;
						if (!blocked) {
							lock.notifyAll();
						}
					}

					Log.info("Data block: " + r.success);
					if (r.success) {
						r.latch.countDown();
					}
				}
			}).start();

			return null;
		} else {
			return super.sendUserMessage(data);
		}
	}
}
