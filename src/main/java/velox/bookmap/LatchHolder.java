/*
 * Carries a latch with count 1, so a single countDown releases every thread awaiting it.
 */
package velox.bookmap;

import java.util.concurrent.CountDownLatch;

public class LatchHolder implements Configurable {

	public CountDownLatch latch = new CountDownLatch(1);
}
