package velox.bookmap;

import java.util.concurrent.CountDownLatch;

/** Simple wrapper of a flag and a latch */
public class LatchedFlag {
    /**
     * The latch is shared by reference, so counting it down affects every holder.
     */
    public final boolean flag;
    public final CountDownLatch latch;

    public LatchedFlag(boolean flag, CountDownLatch latch) {
        this.flag = flag;
        this.latch = latch;
    }
}
