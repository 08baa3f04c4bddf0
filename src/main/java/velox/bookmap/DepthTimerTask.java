/*
 * Every timer tick hands owner.outer.updateSession, stamped with the current clock nanos, to
 * DxFeedProvider's executor instead of running it on the timer thread.
 */
package velox.bookmap;

import java.util.TimerTask;

import velox.api.layer1.common.NanoClock;

final class DepthTimerTask extends TimerTask {

    private ProfileLoadCallback owner;

    DepthTimerTask(ProfileLoadCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        DxFeedProvider.executor.submit(() -> {
            owner.outer.updateSession(null, NanoClock.currentTimeNanos());
        });
    }

}
