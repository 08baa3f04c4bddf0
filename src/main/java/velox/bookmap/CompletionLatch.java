/*
 * One-shot signal: the first countDown releases all threads blocked in awaitLatch, and later
 * awaits return at once.
 */
package velox.bookmap;

import java.util.concurrent.CountDownLatch;

public class CompletionLatch implements CompletionMessage {
    private CountDownLatch latch = new CountDownLatch(1);

    public void countDown() {
        latch.countDown();
    }

    public void awaitLatch() throws InterruptedException {
        latch.await();
    }
}
