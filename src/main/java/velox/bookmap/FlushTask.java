package velox.bookmap;

import java.util.TimerTask;

import velox.api.layer1.common.NanoClock;

class FlushTask extends TimerTask {

    final DxFeedProvider.IqFeedTask owner;

    FlushTask(DxFeedProvider.IqFeedTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DxFeedProvider.executor.submit(() -> {
            owner.dxFeedProvider.updateSession(null, NanoClock.currentTimeNanos());
        });
    }
}
