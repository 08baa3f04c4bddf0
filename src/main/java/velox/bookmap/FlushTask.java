/*
 * On each timer run, queues a call on DxFeedProvider.executor that passes null and the current
 * NanoClock time to the owner's provider updateSession.
 */
package velox.bookmap;

import java.util.TimerTask;

import velox.api.layer1.common.NanoClock;

class FlushTask extends TimerTask {

    final IqFeedTask owner;

    FlushTask(IqFeedTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Submitting moves the update off the Timer thread.
        DxFeedProvider.executor.submit(() -> {
            owner.provider.updateSession(null, NanoClock.currentTimeNanos());
        });
    }
}
