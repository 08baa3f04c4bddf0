/*
 * Cancellation token for one historical load. confirmCancel asks the user, and on confirmation
 * sets the volatile flag and calls each registered listener on the calling thread. Import code
 * adds a listener around its downloads and polls isCancelled afterwards.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

public class HistoricalLoadCancel {
	private volatile boolean cancelled = false;
	private final String description;
	private List<Listener> listeners = new ArrayList<>();

	public HistoricalLoadCancel(String description) {
		this.description = description;
	}

	public void confirmCancel() {
		// Only choosing CANCEL cancels; the dialog defaults to DONT_CANCEL.
		if (ThreadUtils.showOptionDialog(null, "Cancel historical data confirmation",
                "Historical data for " + description + " is currently beeing loaded\nAre you sure you want to cancel loading?",
                2, 0, new ThreadUtils.DialogOption[]{ThreadUtils.DialogOption.CANCEL, ThreadUtils.DialogOption.DONT_CANCEL},
                ThreadUtils.DialogOption.DONT_CANCEL) == ThreadUtils.DialogOption.CANCEL) {
			cancelled = true;
			notifyListeners();
		}
	}

	public interface Listener {
		public void onCancelled();
	}

	public void addListener(Listener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void notifyListeners() {
		synchronized (listeners) {
			// Listeners run while the lock is held, so add and remove calls from other threads
			// wait until they finish.
			listeners.forEach(Listener::onCancelled);
		}
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
}
