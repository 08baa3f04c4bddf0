/*
 * Timer task that refreshes the instrument profile file and, after a failed refresh, uses
 * InstrumentProfiles.downloading to avoid stacking more than one retry task on the same timer.
 */
package velox.bookmap;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import velox.api.layer1.common.Log;

final class IpfDownloadTask extends TimerTask {
	private Timer timer;
	IpfDownloadTask(Timer timer) {
		this.timer = timer;
	}

	public final void run() {
		try {
			InstrumentProfiles.refreshIpf();
		} catch (IOException e) {
			Log.error("Fail on download Ipf", e);
			if (!InstrumentProfiles.downloading) {
				InstrumentProfiles.downloading = true;//protect of scheduling new timer on each failed download
				// Retries every 10 seconds starting now; on success it cancels itself and clears
				// the flag, letting a later failure schedule a new retry.
				timer.schedule(new TimerTask() {
					public final void run() {
						try {
							InstrumentProfiles.refreshIpf();
							cancel();
							InstrumentProfiles.downloading = false;
						} catch (IOException e) {
							Log.error("Fail on download Ipf", e);
						}
					}
				}, 0, 1000*10);
			}
		}
	}
}
