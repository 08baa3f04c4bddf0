package velox.api.layer1.correlationtracker.beans;

import java.util.concurrent.TimeUnit;

public enum ResetInterval {
    MINUTE_1("1 minute", 1, TimeUnit.MINUTES),
    MINUTES_5("5 minutes", 5, TimeUnit.MINUTES),
    MINUTES_15("15 minutes", 15, TimeUnit.MINUTES),
    MINUTES_30("30 minutes", 30, TimeUnit.MINUTES),
    HOUR_1("1 hour", 1, TimeUnit.HOURS),
    HOURS_4("4 hours", 4, TimeUnit.HOURS),
    DAY_1("1 day", 1, TimeUnit.DAYS);

    private final String label;
    private final long duration;
    private final TimeUnit unit;

    ResetInterval(String label, long duration, TimeUnit unit) {
        this.label = label;
        this.duration = duration;
        this.unit = unit;
    }

    public long toNs() {
        return unit.toNanos(duration);
    }

    @Override
    public String toString() {
        return label;
    }
}
