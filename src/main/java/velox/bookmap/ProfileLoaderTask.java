/*
 * Timer job that downloads profiles unless AppConfig supplies them; on a failure while no retry is
 * pending it sets downloadFailed and schedules a retry every ten seconds, and the flag keeps
 * further failures from adding more retry tasks.
 */
package velox.bookmap;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.common.Log;

final class ProfileLoaderTask extends TimerTask {
    final Timer timer;

    ProfileLoaderTask(Timer timer) {
        this.timer = timer;
    }

    public void run() {
        try {
            if (AppConfig.instrumentProfiles == null)    ProfileLoader.downloadNow();
        } catch (IOException e) {
            Log.error("Fail on download Ipf", e);
            if(!ProfileLoader.downloadFailed){
                ProfileLoader.downloadFailed = true;
                this.timer.schedule(new RetryProfileDownload(this), 0, TimeUnit.SECONDS.toMillis(10));
            }
        }
    }
}
