/*
 * Immutable pair of a success flag and a CountDownLatch that callers can wait on.
 */
package velox.bookmap;

import java.util.concurrent.CountDownLatch;

public class LatchedResult {
	public final boolean success;
	public final CountDownLatch latch;

	public LatchedResult(boolean success, CountDownLatch latch) {
		this.success = success;
		this.latch = latch;
	}
}
