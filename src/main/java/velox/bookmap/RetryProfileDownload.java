/*
 * Retries the download on each run; after a success it cancels itself and clears downloadFailed so
 * that a later failure can schedule a new retry.
 */
package velox.bookmap;

import java.io.IOException;
import java.util.TimerTask;

import velox.api.layer1.common.Log;

class RetryProfileDownload extends TimerTask {
    final ProfileLoaderTask owner;
    RetryProfileDownload(ProfileLoaderTask owner){
        this.owner = owner;
    }
    public void run() {
        try {
            ProfileLoader.downloadNow();
            cancel();
            ProfileLoader.downloadFailed = false;
        } catch (IOException e) { Log.error("Fail on download Ipf", e); }
    }
}
