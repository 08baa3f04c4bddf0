/*
 * Flag plus optional interval: the no-argument constructor gives isNanobar false and a null
 * interval, and the other gives true with the given interval, which may itself be null. Only the
 * interval can change afterwards, through its setter.
 */
package velox.bookmap;

public class NanobarsFileInfo {
    private final boolean isNanobar;
    private Integer intervalSeconds;

    public NanobarsFileInfo() {
        super();
        isNanobar = false;
        intervalSeconds = null;
    }

    public NanobarsFileInfo(Integer intervalSeconds) {
        super();
        isNanobar = true;
        this.intervalSeconds = intervalSeconds;
    }

    public boolean isNanobar() {
        return isNanobar;
    }

    public Integer getIntervalSeconds() {
        return intervalSeconds;
    }

    public void setIntervalSeconds(Integer intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public String toString() {
        return "NanobarsFileInfo [isNanobar=" + isNanobar + ", intervalSeconds=" + intervalSeconds + "]";
    }

}
