/*
 * Immutable labelled interval in seconds with two flags; the shared NEVER item uses -1. Equality
 * looks only at the seconds value, so items with different names or flags but equal seconds
 * compare equal.
 */
package velox.bookmap;

public final class TimeItem {

  public static final TimeItem TIMEITEM_NEVER = new TimeItem("never", -1);
  public final boolean isNormalInterval;
  public final boolean isNanobarsInterval;
  public final String name;
  public final int timeParamSeconds;

  private TimeItem() {
    this.name = null;
    this.timeParamSeconds = 0;
    this.isNormalInterval = false;
    this.isNanobarsInterval = false;
  }

  public TimeItem(String name, int timeParamSeconds) {
    this(name, timeParamSeconds, false, false);
  }

  /**
   * Delegates with the value narrowed to int and checks the range afterwards, so a value above
   * Integer.MAX_VALUE still throws; no lower bound is enforced.
   */
  public TimeItem(String name, long timeParamSeconds, boolean normalInterval, boolean nanobarsInterval) {
    this(name, (int) timeParamSeconds, normalInterval, nanobarsInterval);
      if (timeParamSeconds > Integer.MAX_VALUE) {
          throw new IllegalArgumentException("Time parameter can be max of " + Integer.MAX_VALUE);
      }
  }

  public TimeItem(String name, long timeParamSeconds) {
    this(name, timeParamSeconds, false, false);
  }

  public TimeItem(String name, int timeParamSeconds, boolean isNormalInterval, boolean isNanobarsInterval) {
    this.name = name;
    this.timeParamSeconds = timeParamSeconds;
    this.isNormalInterval = isNormalInterval;
    this.isNanobarsInterval = isNanobarsInterval;
  }

  @Override
  public TimeItem clone() {
    return new TimeItem(name, timeParamSeconds, isNormalInterval, isNanobarsInterval);
  }

  @Override
  public boolean equals(Object other) {
    // An argument that is not a TimeItem falls back to identity comparison.
    return other instanceof TimeItem ? ((TimeItem) other).timeParamSeconds == timeParamSeconds
        : super.equals(other);
  }

  @Override
  public String toString() {
    // The name is what a combo box shows for the item.
    return name;
  }

}
