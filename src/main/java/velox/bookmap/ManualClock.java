/*
 * Returns a manually set time from getCurrentTime, starting at zero until setCurrentTime changes
 * it.
 */
package velox.bookmap;

public class ManualClock extends UnsupportedProvider{

    private long currentTime = 0;
    @Override
    public long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }
}
