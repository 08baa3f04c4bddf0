package velox.bookmap;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>Data of a CVD indicator: a series of equidistant points starting at
 * a start time with a fixed step, optionally limited to a maximum number
 * of points.</p>
 */
public class CumulativeVolumeDelta{
    /**
     * One CVD sample. A flagged point stops shiftToBase, and its flag carries over to a point that
     * replaces it in addPointUntil.
     */
    public static class Point2 {
        public int value;
        public boolean flagged;
        public List<Object> payload;

        public Point2(int value, List<Object> payload, boolean flagged) {
            this.value = value;
            this.flagged = flagged;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return "[" + value + "]";
        }
    }

    /**
     * Consecutive series of data changed by a step.
     */
    private LinkedList<Point2> points = new LinkedList<>();

    /**
     * Initially set at 'null' meaning 'unlimited', can be changed by calling
     * {@link #setMaxSize(int)}.
     */
    private Integer maxSize = null;

    /**
     * Volatile, so a finish() on one thread is seen by isFinished() on another. The other fields
     * have no such guarantee.
     */
    private volatile boolean finished = false;

    /**
     * Time of the first point.
     */
    private long startTime;

    /**
     * Time between consecutive points.
     */
    private long step;


    public void setStartTime (long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStep(long step) {
        this.step = step;
    }

    public long getStep() {
        return step;
    }

    /**
     * Time just past the last point. For example, start 1000, step 10 and 3 points give 1030.
     */
    public long getEndTime() {
        return startTime + step * points.size();
    }

    /**
     * Allow data to be added further with no {@link #maxSize} limit.
     */
    public void clearMaxSize () {
        maxSize = null;
    }

    public void addPoint(Point2 point) {
        points.add(point);
        trimToMaxSize();
    }

    public boolean isFinished() {
        return finished;
    }

    public void finish() {
        finished = true;
    }

    /**
     * <p>Fills points up to given time, then replaces the last point with given one.
     * If the replaced point was flagged, the new point gets the flag too.</p>
     *
     * @param time Up to which time to fill points.
     *
     * @return True if point(s) were trimmed to fit {@link #maxSize}.
     */
    public boolean addPointUntil(Point2 point, long time) {
        fillUntil(time);
        // On an empty series nothing is replaced; the point is just appended.
        if (points.size() > 0) {
            Point2 last = points.removeLast();
            point.flagged = point.flagged || last.flagged;
        }
        points.add(point);

        return trimToMaxSize() > 0;
    }

    /**
     *
     * <p>Adds points repeating the last value until the end time passes given time.
     * Used by {@link #addPointUntil(Point2, long)}.</p>
     *
     * @param time
     * @return True if some points were trimmed to adhere to {@link #maxSize}.
     */
    public boolean fillUntil(long time) {
        int value = points.isEmpty() ? 0 : points.getLast().value;
        long trimmed = 0;
        // Whole steps still missing. step must not be zero, since long division by zero throws
        // ArithmeticException.
        long delta = (time - getEndTime()) / step;
        // When the gap exceeds maxSize, startTime jumps ahead so the loop adds only about maxSize
        // points rather than many that would be trimmed at once.
        if (maxSize != null && maxSize > 0 && delta > maxSize) {
            startTime += ((delta - maxSize) * step);
        }

        // Add points to fill lacking intervals of time.
        while (getEndTime() <= time) {
            points.add(new Point2(value, null, false));
        }

        return (trimmed + trimToMaxSize()) > 0;
    }



    private int trimToMaxSize() {
        int trimmed = 0;
        // A null or non-positive maxSize means no limit. Each dropped point moves startTime one
        // step, so the end time stays put.
        while (maxSize != null && maxSize > 0 && points.size() > maxSize) {
            points.removeFirst();
            startTime += step;
            trimmed++;
        }

        return trimmed;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        trimToMaxSize();
    }

    /**
     * This is the internal list itself, so changes made through it skip maxSize trimming.
     */
    public LinkedList<Point2> getPoints() {
        return points;
    }

    /**
     * Shifts points down by the value of the first point, stopping at the
     * first flagged point. If no flagged point was encountered,
     * {@code oldMaxValue + firstPointValue} is returned, otherwise
     * {@code oldMaxValue} is returned without changes.
     *
     * @param oldMaxValue
     * @return
     */
    public int shiftToBase(int oldMaxValue) {
        int newMaxValue = oldMaxValue;
        if (points.size() > 0) {
            boolean encounteredFlag = false;
            // Example: unflagged values 5, 7, 9 become 0, 2, 4, and an oldMaxValue of 10 returns
            // 15. A flagged point and everything after it keep their values.
            int firstPointValue = points.get(0).value;
            for (int i = 0; i < points.size(); i++) {
                Point2 point = points.get(i);
                if (point.flagged) {
                    encounteredFlag = true;
                    break;
                } else {
                    point.value = point.value - firstPointValue;
                }
            }
            if (!encounteredFlag) {
                newMaxValue += firstPointValue;
            }
        }
        return newMaxValue;
    }

    @Override
    public String toString() {
        return "[CVD@" + hashCode() + ": " + points.size() + "/" + maxSize + "]";
    }
}
