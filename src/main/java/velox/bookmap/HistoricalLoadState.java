/*
 * Tracks cancellation of one named historical data load. requestCancel asks the user to confirm,
 * and only when the dialog returns CANCEL does it set the volatile cancelled flag and call every
 * registered listener. Listeners are called and removed while holding the list's monitor.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

public final class HistoricalLoadState {
	private final String name;
	/**
	 * Volatile, so loader threads that poll it see a cancel set by the thread showing the dialog.
	 */
	public volatile boolean cancelled = false;

	public interface CancelListener {
		void onCancelled();
	}

	/**
	 * Public list that callers add to directly; iteration and removal in this class lock on the
	 * list itself.
	 */
	public List<CancelListener> cancelListeners = new ArrayList<>();

	public HistoricalLoadState(String name) {
		this.name = name;
	}

	public final void requestCancel() {
		if (ThreadUtils.DialogOption.CANCEL == ThreadUtils.showOptionDialog(null, "Cancel historical data confirmation",
				"Historical data for " + name + " is currently beeing loaded\nAre you sure you want to canel loading?",
				2, 0, new ThreadUtils.DialogOption[] { ThreadUtils.DialogOption.CANCEL, ThreadUtils.DialogOption.DONT_CANCEL },
				ThreadUtils.DialogOption.DONT_CANCEL)) {
			cancelled = true;
			// The lock keeps removeCancelListener from changing the list while the listeners are
			// being called.
			synchronized (cancelListeners) {
				cancelListeners.forEach(x -> x.onCancelled());
			}
		}
	}

	public final void removeCancelListener(CancelListener listener) {
		synchronized (cancelListeners) {
			cancelListeners.remove(listener);
		}
	}

}
